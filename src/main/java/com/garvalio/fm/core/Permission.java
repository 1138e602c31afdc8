/*
 * Groups the runtime permissions that plug-ins pass to requestPermissions, and defines the
 * callback that is told whether all of them were granted.
 */
package com.garvalio.fm.core;

import android.Manifest;

/** The permission sets that plug-ins ask for. */
public final class Permission {
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    public interface PermissionReceiver {
        void onRequestPermissionsResult(boolean granted);
    }

    private Permission() {
    }
}
