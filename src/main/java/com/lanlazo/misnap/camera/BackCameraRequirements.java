package com.lanlazo.misnap.camera;

import android.hardware.Camera;

/**
 * Back camera settings: 1920x1080 high res, 1280x720 low res, autofocus needed, and preview and
 * picture of the same aspect ratio.
 */
public class BackCameraRequirements implements ICameraRequirements {
    @Override
    public int getFacingDirection() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraSize getHighResDimensions() {
        return new CameraSize(1920, 1080);
    }

    @Override
    public CameraSize getLowResDimensions() {
        return new CameraSize(1280, 720);
    }

    @Override
    public boolean isAutoFocusRequired() {
        return true;
    }

    @Override
    public boolean areAspectRatiosDifferent() {
        return false;
    }

    @Override
    public float getMaxAspectRatioDifference() {
        return 0.0f;
    }
}
