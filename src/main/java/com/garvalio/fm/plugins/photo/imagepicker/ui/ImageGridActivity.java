/*
 * Lists image paths from the media store, newest first, in an adapter whose position 0 becomes the
 * camera tile when that is enabled. A tap opens the camera, returns one image, or toggles a tick.
 * Camera shots and single picks go through chosen, which may swap to a crop view first. Each pick
 * ends in finishWith, which puts the list into the result intent.
 */
package com.garvalio.fm.plugins.photo.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.garvalio.fm.R;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker: a grid of the device's images, with a camera tile first when the picker shows it.
 * Single mode returns the tapped image, multi mode the ticked ones on OK, up to the select limit.
 * With the extra TAKE the camera opens at once. With crop on, the image is cropped to the focus
 * size and saved to the crop path first. It finishes with RESULT_CODE_ITEMS and the items.
 */
public class ImageGridActivity extends Activity {
    /**
     * The only request code onActivityResult handles.
     */
    private static final int REQUEST_CAMERA = 1001;

    private final ImagePicker picker = ImagePicker.getInstance();
    private final List<ImageItem> images = new ArrayList<>();
    /**
     * Matched by object identity, since ImageItem has no equals. This works because the same
     * objects from images are reused.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private BaseAdapter adapter;
    /** Where the camera writes: the capture path, or a new file in the cache without one. */
    private File capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this path the camera starts before any layout is set, so the grid and adapter are
        // never built.
        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            takePicture();
            return;
        }
        setContentView(R.layout.image_grid);
        loadImages();
        // The offset of the first image: with the camera tile shown, position 1 shows images[0].
        final int first = picker.isShowCamera() ? 1 : 0;
        // Thumbnails are square, a third of the screen width; a 1080 px wide screen gives 360 px.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return first + images.size();
            }

            @Override
            public Object getItem(int position) {
                // Null marks the camera tile, and both getView and onTap rely on that.
                return position < first ? null : images.get(position - first);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Views are recycled, so both branches below reset visibility and checked state.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.image_grid_item, parent, false);
                }
                ImageView thumb = view.findViewById(R.id.iv_thumb);
                CheckBox check = view.findViewById(R.id.cb_check);
                ImageItem item = (ImageItem) getItem(position);
                view.findViewById(R.id.tv_camera).setVisibility(item == null ? View.VISIBLE : View.GONE);
                if (item == null) {
                    thumb.setImageResource(R.drawable.ic_camera);
                    check.setVisibility(View.GONE);
                } else {
                    picker.getImageLoader().displayImage(ImageGridActivity.this, item.path, thumb, size, size);
                    check.setVisibility(picker.isMultiMode() ? View.VISIBLE : View.GONE);
                    check.setChecked(selected.contains(item));
                }
                return view;
            }
        };
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTap((ImageItem) adapter.getItem(position));
            }
        });
        View ok = findViewById(R.id.btn_ok);
        ok.setVisibility(picker.isMultiMode() ? View.VISIBLE : View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing OK with nothing ticked does nothing.
                if (!selected.isEmpty()) {
                    finishWith(selected);
                }
            }
        });
    }

    private void loadImages() {
        // Only the file path column is read, with rows ordered newest-added first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With a null cursor, images stays empty and only the camera tile can appear.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            images.add(new ImageItem(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
        }
        cursor.close();
    }

    private void onTap(ImageItem item) {
        // Order matters: the camera tile first, then an immediate pick in single mode, then
        // toggling in multi mode. With a limit of 9 and nine ticked, tapping a ticked image
        // removes it, while tapping a new one shows the toast.
        if (item == null) {
            takePicture();
        } else if (!picker.isMultiMode()) {
            chosen(item);
        } else if (selected.contains(item)) {
            selected.remove(item);
        } else if (selected.size() >= picker.getSelectLimit()) {
            Toast.makeText(this, getString(R.string.picker_limit, picker.getSelectLimit()), Toast.LENGTH_SHORT).show();
        } else {
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /** Asks the camera to write a picture to the capture path. */
    private void takePicture() {
        // TextUtils.isEmpty treats null and "" alike; the fallback file name uses the current time
        // in milliseconds.
        capture = !TextUtils.isEmpty(picker.getCapturePath()) ? new File(picker.getCapturePath())
                : new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        capture.getParentFile().mkdirs();
        // The authority is the package name plus ".fileprovider". It must match a declared
        // provider that covers this path, or getUriForFile throws IllegalArgumentException.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", capture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Started from this activity, so the answer comes to its own onActivityResult and not the
        // launcher's.
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK) {
            chosen(new ImageItem(capture.getPath()));
        } else if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            finish();
        }
    }

    private void chosen(ImageItem item) {
        if (!picker.isCrop()) {
            finishWith(item);
            return;
        }
        // Replaces the grid with the crop view inside the same activity.
        setContentView(R.layout.image_crop);
        final CropImageView crop = findViewById(R.id.cv_crop);
        crop.setFocusSize(picker.getFocusWidth(), picker.getFocusHeight());
        crop.setImageBitmap(BitmapFactory.decodeFile(item.path));
        findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap cropped = crop.getCropBitmap(picker.getFocusWidth(), picker.getFocusHeight());
                    // Unlike the capture path, an empty crop path is used as it is; only null
                    // falls back to a cache file.
                    String path = picker.getCropPath() != null ? picker.getCropPath()
                            : new File(getCacheDir(), System.currentTimeMillis() + "_crop.jpg").getPath();
                    new File(path).getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(path);
                    // Saved as JPEG at quality 90.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    finishWith(new ImageItem(path));
                } catch (Exception e) {
                    // Any failure shows its message and leaves the crop screen open for another
                    // try.
                    Toast.makeText(ImageGridActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void finishWith(ImageItem item) {
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        finishWith(items);
    }

    private void finishWith(ArrayList<ImageItem> items) {
        // The result code is RESULT_CODE_ITEMS rather than RESULT_OK, so callers must check for
        // that code.
        setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        finish();
    }
}
