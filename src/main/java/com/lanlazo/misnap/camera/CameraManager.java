package com.lanlazo.misnap.camera;

/**
 * The camera side of a capture session; its name tags the camera log.
 */
public class CameraManager {
}
