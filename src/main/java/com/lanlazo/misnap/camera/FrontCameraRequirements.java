/*
 * Fixed requirement values for the front-facing camera: 1280x720 high and 640x480 low resolution,
 * no autofocus needed, areAspectRatiosDifferent true and a maximum aspect ratio difference of 0.0.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

public class FrontCameraRequirements implements ICameraRequirements{
    @Override
    public int getFacingDirection() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraSize getHighResDimensions() {
        return new CameraSize(1280, 720);
    }

    @Override
    public CameraSize getLowResDimensions() {
        return new CameraSize(640, 480);
    }

    @Override
    public boolean isAutoFocusRequired() {
        return false;
    }

    @Override
    public boolean areAspectRatiosDifferent() {
        return true;
    }

    @Override
    public float getMaxAspectRatioDifference() {
        return 0.0f;
    }
}
