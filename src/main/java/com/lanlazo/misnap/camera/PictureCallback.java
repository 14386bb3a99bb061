package com.lanlazo.misnap.camera;

/**
 * Receives the JPEG bytes of a picture, or null when no picture could be taken.
 */
public interface PictureCallback {
    void onPictureTaken(byte[] data);
}
