/*
 * Keeps one shared set of picker options in a single instance. A caller sets mode, limits, crop
 * sizes and paths before opening the picker screen, and the screen reads them while it runs.
 * Defaults are multi-select, a limit of 9, the camera tile shown and cropping off.
 */
package com.garvalio.fm.plugins.photo.imagepicker;

import com.garvalio.fm.plugins.photo.imagepicker.imageloader.GlideImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

/** The picker's settings, shared by the caller that sets them and the screens that read them. */
public final class ImagePicker {
    /** The result code of a finished pick, with the items under {@link #EXTRA_RESULT_ITEMS}. */
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    /** The intent extra that opens the camera at once. */
    public static final String EXTRA_TAKE = "TAKE";

    /**
     * Created once; every getInstance returns it, so settings carry over to later pickers until
     * changed.
     */
    private static final ImagePicker INSTANCE = new ImagePicker();

    /**
     * Null until set; the grid uses it for every thumbnail, so it must be set before the picker
     * opens.
     */
    private GlideImageLoader imageLoader;
    private boolean multiMode = true;
    /**
     * Null or empty means the camera writes to a new cache file.
     */
    private String capturePath;
    /**
     * Null means the crop is saved to a new cache file.
     */
    private String cropPath;
    private boolean crop;
    /**
     * Zero until set; it sets both the crop frame and the size of the saved crop.
     */
    private int focusWidth;
    private int focusHeight;
    /** The crop frame's shape; the rectangle is the only one. */
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * Checked only when a new image is ticked in multi mode.
     */
    private int selectLimit = 9;
    private boolean showCamera = true;

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public GlideImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(GlideImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public String getCapturePath() {
        return capturePath;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
