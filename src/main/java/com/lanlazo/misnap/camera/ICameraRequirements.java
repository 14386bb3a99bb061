package com.lanlazo.misnap.camera;

/**
 * What a capture needs from one camera: which way it faces, the sizes to aim for and whether it
 * must focus.
 */
public interface ICameraRequirements {
    int getFacingDirection();
    CameraSize getHighResDimensions();
    CameraSize getLowResDimensions();
    boolean isAutoFocusRequired();
    boolean areAspectRatiosDifferent();
    float getMaxAspectRatioDifference();
}
