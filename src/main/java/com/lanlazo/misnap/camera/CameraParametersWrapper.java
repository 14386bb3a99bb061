/*
 * One of two constructors fills the fields, either by copying a platform Camera.Parameters or from
 * given size and mode lists. After that, callers read the values through getters that return the
 * fields as they are, or change them directly, since every field but miscValues is public and
 * mutable. The list constructor leaves formats, quality, flash and focus at their field
 * initializers, and neither constructor sets rotation, so only a caller's assignment changes it.
 */
package com.lanlazo.misnap.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Camera settings free of the platform Camera, so injected frames can offer them too. Flash and
 * focus stay null and the rotation Integer.MIN_VALUE while unset; misc values are extra int
 * parameters by name.
 */
public class CameraParametersWrapper {
    public List<CameraSize> supportedPreviewSizes;
    public List<CameraSize> supportedPictureSizes;
    public List<String> supportedFlashModes;
    public List<String> supportedFocusModes;
    public CameraSize previewSize;
    public CameraSize pictureSize;
    public int previewFormat = ImageFormat.NV21;
    public int pictureFormat = ImageFormat.JPEG;
    public int jpegQuality = 100;
    public String flashMode;
    public String focusMode;
    public int rotation = Integer.MIN_VALUE;
    public final JSONObject miscValues = new JSONObject();

    public CameraParametersWrapper(Camera.Parameters parameters) {
        // toSizes turns a null platform list into an empty one, so the two size lists are never
        // null here, while the flash and focus mode lists are kept as the platform returns them
        // and may be null.
        supportedPreviewSizes = toSizes(parameters.getSupportedPreviewSizes());
        supportedPictureSizes = toSizes(parameters.getSupportedPictureSizes());
        supportedFlashModes = parameters.getSupportedFlashModes();
        supportedFocusModes = parameters.getSupportedFocusModes();
        previewSize = new CameraSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
        pictureSize = new CameraSize(parameters.getPictureSize().width, parameters.getPictureSize().height);
        previewFormat = parameters.getPreviewFormat();
        pictureFormat = parameters.getPictureFormat();
        jpegQuality = parameters.getJpegQuality();
        flashMode = parameters.getFlashMode();
        focusMode = parameters.getFocusMode();
    }

    /**
     * The first size of each list is the one in use.
     */
    public CameraParametersWrapper(List<CameraSize> previewSizes, List<CameraSize> pictureSizes, List<String> flashModes, List<String> focusModes) {
        supportedPreviewSizes = previewSizes;
        supportedPictureSizes = pictureSizes;
        supportedFlashModes = flashModes;
        supportedFocusModes = focusModes;
        // get(0) throws on an empty list, so each size list passed in must hold at least one size.
        previewSize = previewSizes.get(0);
        pictureSize = pictureSizes.get(0);
    }

    /**
     * A null list gives an empty result rather than null; otherwise the result holds one
     * CameraSize copy per platform size, in the same order.
     */
    public static List<CameraSize> toSizes(List<Camera.Size> sizes) {
        List<CameraSize> result = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                result.add(new CameraSize(size.width, size.height));
            }
        }
        return result;
    }

    public CameraSize getPreviewSize() {
        return previewSize;
    }

    public CameraSize getPictureSize() {
        return pictureSize;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public int getPictureFormat() {
        return pictureFormat;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public int getRotation() {
        return rotation;
    }

    public JSONObject getMiscValues() {
        return miscValues;
    }
}
