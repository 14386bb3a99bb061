package com.lanlazo.misnap.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraHardwareChecker {
    public final Context context;

    public CameraHardwareChecker(Context ctx) {
        context = ctx;
    }

    /**
     * True when the device has any camera, facing either way.
     */
    public boolean hasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
