/*
 * A parcelable holder of one image path, so picker results can travel in an intent's extras. The
 * path is the only value written and read back.
 */
package com.garvalio.fm.plugins.photo.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** One image of the picker: its file path. */
public class ImageItem implements Parcelable {
    public String path;

    public ImageItem(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written and read as a single string in the same order; a null path comes back as null.
        dest.writeString(path);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source.readString());
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
