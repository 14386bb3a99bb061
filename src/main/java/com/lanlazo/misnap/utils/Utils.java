package com.lanlazo.misnap.utils;

public class Utils {
    /**
     * The id of the camera last opened, -1 before any.
     */
    public static volatile int sCameraId = -1;

    public static void setCameraId(int cameraId) {
        sCameraId = cameraId;
    }
}
