/*
 * Lets plugin callers choose photos from the gallery or take one with the camera, and answers them
 * with file paths. Both private methods read request fields (count, isCrop, cropWidth, cropHeight,
 * path) into the ImagePicker instance, start ImageGridActivity for a result and answer from the
 * receiver callback: pickPhoto with a JSON array of paths, capture with one path string. Each
 * callback answers once: success when data is present, the result is RESULT_CODE_ITEMS and the
 * request code is its own, otherwise the error "cancelled".
 */
package com.garvalio.fm.plugins.photo;

import android.content.Intent;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.imageloader.GlideImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PhotoApi extends PluginBase {

    /**
     * Distinct request codes let each receiver confirm that a result belongs to its own launch, 32
     * for picking and 33 for capture.
     */
    private static final int PICK_REQUEST_CODE = 32;
    private static final int CAPTURE_REQUEST_CODE = 33;

    @Override
    public String name() {
        return "fm.photo";
    }

    private void pickPhoto(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                // Defaults to 9; any count above 1 turns on multi mode, so count 1 gives single
                // selection while count 3 allows up to three images.
                final int count = request.getInt("count", 9);
                boolean isCrop = request.getBoolean("isCrop", false);
                imagePicker.setMultiMode(count > 1);
                // Without a path, the capture and crop paths stay as the picker instance already
                // has them.
                if (request.has("path")) {
                    String path = request.getString("path", "");
                    imagePicker.setCapturePath(path);
                    // Swaps the last extension for a suffix, e.g. "/sdcard/a.jpg" gives
                    // "/sdcard/a_crop.jpg"; a name without one gets the suffix appended.
                    String cropPath = path.replaceFirst("(\\.[^./]*)?$", "_crop.jpg");
                    imagePicker.setCropPath(cropPath);
                }
                imagePicker.setCrop(isCrop);
                // Both crop sides default to the screen width, so an unspecified box is square; a
                // request with only cropWidth 400 on a 1080 px wide screen gets a 400 by 1080 box.
                int focusWidth = request.getInt("cropWidth", getScreenWidth());
                int focusHeight = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(focusWidth); //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
                imagePicker.setFocusHeight(focusHeight);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);
                imagePicker.setSelectLimit(count);    //选中数量限制
                imagePicker.setShowCamera(true);      //显示拍照按钮

                Intent intent = new Intent(context, ImageGridActivity.class);

                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, PICK_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (null != data) {
                            // Only RESULT_CODE_ITEMS with non-null data answers the paths; any
                            // other result, such as the user backing out, answers an error.
                            if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                                ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                                // A mismatched request code falls through to the cancelled error.
                                if (requestCode == PICK_REQUEST_CODE) {
                                    JSONArray paths = new JSONArray();
                                    // Paths keep the order of the returned item list.
                                    for (ImageItem image : images) {
                                        paths.put(image.path);
                                    }
                                    response.onSuccess(paths);
                                    return;
                                }
                            }
                        }
                        response.onError("cancelled");
                    }
                });



            }
        });

    }

    private void capture(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String path = request.getString("path", "");
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                imagePicker.setCapturePath(path);
                // Cuts at the last dot, so "/sdcard/a.jpg" gives "/sdcard/a_crop.jpg"; unlike
                // pickPhoto's regex this expects the path to contain a dot, and path is read here
                // without a has check, defaulting to empty.
                String cropPath = path.substring(0, path.lastIndexOf(".")) + "_crop.jpg";
                imagePicker.setCropPath(cropPath);
                boolean isCrop = request.getBoolean("isCrop", false);


                // Multi mode and the select limit are not set in this method, so capture keeps
                // whatever values the picker instance already carries.
                imagePicker.setCrop(isCrop);
                int focusWidth = request.getInt("cropWidth", getScreenWidth());
                int focusHeight = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(focusWidth); //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
                imagePicker.setFocusHeight(focusHeight);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);
                imagePicker.setShowCamera(true);      //显示拍照按钮

                Intent intent = new Intent(context, ImageGridActivity.class);
                // Besides the request code, this extra is the only launch difference from
                // pickPhoto.
                intent.putExtra(ImagePicker.EXTRA_TAKE, true);

                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, CAPTURE_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (null != data) {
                            if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                                ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                                if (requestCode == CAPTURE_REQUEST_CODE) {
                                    // Only the first returned item is answered, as a plain string
                                    // rather than an array.
                                    response.onSuccess(images.get(0).path);
                                    return;
                                }
                            }
                        }
                        response.onError("cancelled");
                    }
                });
            }
        });

    }

}
