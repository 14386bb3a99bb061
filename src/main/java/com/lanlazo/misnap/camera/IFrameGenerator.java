/*
 * Camera-like contract met both by CameraWrapper over the platform camera and by FrameLoader over
 * a loaded image, so callers drive preview, capture, focus and parameters the same way;
 * openCameraInstance comes first, and isReady reports whether it succeeded.
 */
package com.lanlazo.misnap.camera;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IFrameGenerator {
    void openCameraInstance() throws Exception;
    void release();
    CameraParametersWrapper getParameters();
    void setParameters(CameraParametersWrapper params);
    void setDisplayOrientation(int degrees);
    void setPreviewDisplay(SurfaceHolder holder) throws IOException;
    void startPreview();
    void stopPreview();
    void takePicture(PictureCallback callback);
    void autoFocus(AutoFocusCallback callback);
    void cancelAutoFocus();
    boolean isReady();
    void setPreviewCallback(PreviewCallback callback);
    int getCurrentOpenedCameraId();
    ICameraRequirements getCameraRequirements();
}
