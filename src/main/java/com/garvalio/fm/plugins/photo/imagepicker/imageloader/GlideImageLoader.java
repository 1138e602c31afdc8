/*
 * Loads a local file into an ImageView through Glide, sized to the given width and height and
 * center-cropped to fill it, with the request tied to the activity.
 */
package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/** Loads the picker's thumbnails with Glide. */
public class GlideImageLoader {
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(new File(path)).override(width, height).centerCrop().into(imageView);
    }
}
