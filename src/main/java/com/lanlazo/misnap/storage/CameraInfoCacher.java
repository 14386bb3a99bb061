package com.lanlazo.misnap.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers per camera facing whether its preview size, picture size and resolution have been
 * worked out, in shared preferences so it lasts between captures.
 */
public class CameraInfoCacher {
    public static final String PREFS_NAME = "MiSnapCameraInfo";
    public final SharedPreferences prefs;
    public final String prefix;

    public CameraInfoCacher(Context context, int cameraFacing) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefix = "camera" + cameraFacing + ".";
    }

    public void setPreviewSizeCalculated(boolean calculated) {
        prefs.edit().putBoolean(prefix + "previewSizeCalculated", calculated).apply();
    }

    public void setPictureSizeCalculated(boolean calculated) {
        prefs.edit().putBoolean(prefix + "pictureSizeCalculated", calculated).apply();
    }

    public void setResolutionCalculated(boolean calculated) {
        prefs.edit().putBoolean(prefix + "resolutionCalculated", calculated).apply();
    }
}
