package com.lanlazo.misnap.camera;

/**
 * Receives each preview frame as NV21 bytes.
 */
public interface PreviewCallback {
    void onPreviewFrame(byte[] data);
}
