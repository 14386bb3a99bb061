/*
 * Wraps the platform android.hardware.Camera behind IFrameGenerator and registers itself as the
 * platform's preview, picture and autofocus callback, forwarding each event to the callback the
 * caller last supplied. openCameraInstance has to succeed first: until then isReady is false, and
 * the calls that reach the camera do nothing, return null, or answer their callback with a
 * failure. Every IFrameGenerator method is synchronized on the wrapper; the three platform
 * callbacks are not.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;

public class CameraWrapper implements IFrameGenerator, Camera.PreviewCallback, Camera.PictureCallback,
        Camera.AutoFocusCallback {
    public static final String TAG = CameraManager.class.getName();
    public CameraParamMgr paramManager;
    public CameraHardwareChecker hardwareChecker;
    public Camera camera;
    public ICameraRequirements cameraRequirements;
    public PreviewCallback previewCallback;
    public PictureCallback pictureCallback;
    public AutoFocusCallback autoFocusCallback;
    /**
     * Stays -1 until a camera opens; release() does not reset it, so it keeps the last opened id.
     */
    public int openedCameraId = -1;
    /**
     * Set only after Camera.open succeeds and cleared by release(); isReady needs both this flag
     * and a non-null camera.
     */
    public volatile boolean cameraOpened;

    public CameraWrapper(Context ctx, CameraParamMgr paramMgr) {
        cameraOpened = false;
        this.paramManager = paramMgr;
        hardwareChecker = new CameraHardwareChecker(ctx);
    }

    @Override
    public synchronized boolean isReady() {
        return camera != null && cameraOpened;
    }

    @Override
    public synchronized void openCameraInstance() throws Exception {
        // An open wrapper returns here without reading the parameter manager, so a changed facing
        // choice has no effect until release().
        if (cameraOpened) {
            return;
        }

        // Any value other than CAMERA_FACING_BACK selects the front camera; e.g. 0 gives back, 1
        // gives front.
        int cameraId = paramManager.getUseFrontCamera() == Camera.CameraInfo.CAMERA_FACING_BACK ?
                Camera.CameraInfo.CAMERA_FACING_BACK :
                Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraRequirements = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? new BackCameraRequirements() : new FrontCameraRequirements();

        // Checked after cameraRequirements is set, so getCameraRequirements reflects the requested
        // facing even when this throws.
        if (!hardwareChecker.hasCameraHardware()) {
                throw new Exception("MiSnap: Camera Hardware does not exist");
        }

        // Reached when release() left the old reference behind with the flag cleared; dropping it
        // makes the null check after the loop reflect only this attempt.
        if (null != camera) {
            camera.release();
            camera = null;
            cameraOpened = false;
        }

        // Tries ids in order; the first id with the required facing that opens wins, and a failed
        // open moves on to the next matching id.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == cameraRequirements.getFacingDirection()) {
                try {
                    this.camera = Camera.open(i);
                    openedCameraId = i;
                    Utils.setCameraId(openedCameraId);
                    cameraOpened = true;
                    break;
                } catch (Exception e) {
                    // camera is non-null here only if the exception came after the assignment,
                    // such as from Utils.setCameraId; that camera is then released and the search
                    // continues.
                    if (null != this.camera) {
                        this.camera.release();
                        this.camera = null;
                        cameraOpened = false;
                    }
                }
            }
        }

        if (null == camera) {
            throw new Exception("MiSnap: Trouble starting native Camera");
        }
    }

    @Override
    public synchronized void release() {
        // Only the flag is cleared; the camera field keeps the released object, which
        // openCameraInstance later discards.
        if (isReady()) {
            cameraOpened = false;
            camera.release();
        }
    }

    @Override
    public synchronized CameraParametersWrapper getParameters() {
        if (isReady()) {
            try {
                // Null both when not ready and when the platform call throws, so callers must
                // check for null.
                return new CameraParametersWrapper(camera.getParameters());
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    @Override
    public synchronized void setParameters(CameraParametersWrapper params) {
        if (isReady()) {
            // Starts from the camera's current parameters, so settings not copied below keep their
            // present values.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(params.getPreviewSize().getWidth(), params.getPreviewSize().getHeight());
            parameters.setPictureSize(params.getPictureSize().getWidth(), params.getPictureSize().getHeight());
            parameters.setPreviewFormat(params.getPreviewFormat());
            parameters.setPictureFormat(params.getPictureFormat());
            parameters.setJpegQuality(params.getJpegQuality());

            // A null flash or focus mode, or a rotation of Integer.MIN_VALUE, leaves that setting
            // as it is.
            if (params.getFlashMode() != null) {
                parameters.setFlashMode(params.getFlashMode());
            }

            if (params.getFocusMode() != null) {
                parameters.setFocusMode(params.getFocusMode());
            }

            if (params.getRotation() != Integer.MIN_VALUE) {
                parameters.setRotation(params.getRotation());
            }

            // Extra keys from a JSON object, each sent as an int; a key whose value can't be read
            // as an int is logged and skipped while the rest still apply.
            Iterator<String> iter = params.getMiscValues().keys();

            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    int value = params.getMiscValues().getInt(key);
                    parameters.set(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            camera.setParameters(parameters);
        }
    }

    @Override
    public synchronized void setDisplayOrientation(int degrees) {
        if (isReady()) {
            camera.setDisplayOrientation(degrees);
        }
    }

    @Override
    public synchronized void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (isReady()) {
            camera.setPreviewDisplay(holder);
        }
    }

    @Override
    public synchronized void startPreview() {
        if (isReady()) {
            camera.startPreview();
        }
    }

    @Override
    public synchronized void stopPreview() {
        if (isReady()) {
            camera.stopPreview();
        }
    }

    @Override
    public synchronized void takePicture(PictureCallback callback) {
        if (isReady()) {
            this.pictureCallback = callback;
            // Only the JPEG callback is registered, with shutter, raw and postview null, so
            // onPictureTaken receives JPEG bytes.
            camera.takePicture(null, null, null, this);
        } else {
            // When not ready, the caller is answered at once, on this thread, with null data.
            callback.onPictureTaken(null);
        }
    }

    @Override
    public synchronized void autoFocus(AutoFocusCallback callback) {
        if (this.isReady()) {
            this.autoFocusCallback = callback;
            camera.autoFocus(this);
        } else {
            callback.onAutoFocus(false);
        }
    }

    @Override
    public synchronized void cancelAutoFocus() {
        if (this.isReady()) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public synchronized void setPreviewCallback(PreviewCallback callback) {
        if (isReady()) {
            // Null detaches the platform callback but keeps the old forwarding target; when not
            // ready the callback is not stored at all, so it must be set after opening.
            if (callback == null) {
                camera.setPreviewCallback(null);
            } else {
                this.previewCallback = callback;
                camera.setPreviewCallback(this);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Forwards to the callback stored by the latest autoFocus call.
        autoFocusCallback.onAutoFocus(success);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Skips delivery when the platform passes no camera; otherwise forwards to the latest
        // takePicture callback.
        if (camera != null) {
            pictureCallback.onPictureTaken(data);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (camera != null) {
            previewCallback.onPreviewFrame(data);
        }
    }

    @Override
    public synchronized int getCurrentOpenedCameraId() {
        return openedCameraId;
    }

    @Override
    public synchronized ICameraRequirements getCameraRequirements() {
        return this.cameraRequirements;
    }
}
