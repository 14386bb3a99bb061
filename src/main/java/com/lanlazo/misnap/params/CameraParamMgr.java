package com.lanlazo.misnap.params;

/**
 * Capture settings for the camera; the camera to use is given as a Camera.CameraInfo facing.
 */
public class CameraParamMgr {
    public final int useFrontCamera;

    public CameraParamMgr(int useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public int getUseFrontCamera() {
        return useFrontCamera;
    }
}
