/*
 * The activity shows a full-screen SurfaceView and starts the camera only once that surface exists
 * and camera permission is granted, asking for permission first when needed. Preview frames then
 * go to onPreviewFrame, which tries a QR decode on each and finishes with the text on the first
 * success. Any failure to get or open the camera finishes with RESULT_CAMERA_FAILURE, and
 * destroying the surface stops and releases the camera.
 */
package com.lannelor.activity.barcodedetection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code with the back camera and returns its text. Result code 1 tells the caller that
 * the camera could not be used (none, busy or no permission).
 */
public class BarcodeScanningActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final int RESULT_CAMERA_FAILURE = 1;
    private static final String RESULT = "com.lannelor.activity.barcodedetection.result";
    private static final int REQUEST_CAMERA = 1;

    private final QRCodeReader m_reader = new QRCodeReader();
    private SurfaceHolder m_holder;
    private Camera m_camera;

    /**
     * The result goes to the fragment's onActivityResult under the given request code; on
     * RESULT_OK, getResult(data) gives the decoded text.
     */
    public static void startActivityForResult(Fragment callerFragment, int requestCode) {
        callerFragment.startActivityForResult(new Intent(callerFragment.requireContext(), BarcodeScanningActivity.class), requestCode);
    }

    public static String getResult(Intent data) {
        return data.getStringExtra(RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The holder is kept because the permission answer arrives later and startCamera needs it
        // for the preview display.
        m_holder = holder;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant list from a cancelled request, a denial, or a surface already destroyed
        // all end the activity as a camera failure.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && m_holder != null) {
            startCamera();
        } else {
            failCamera();
        }
    }

    private void startCamera() {
        try {
            // open() gives the first back camera, or null when there is none.
            m_camera = Camera.open();
            if (m_camera == null) {
                failCamera();
                return;
            }
            m_camera.setPreviewDisplay(m_holder);
            m_camera.setPreviewCallback(this);
            m_camera.startPreview();
        } catch (Exception e) {
            failCamera();
        }
    }

    private void failCamera() {
        // The failure result carries no intent, so getResult must not be called for this code.
        setResult(RESULT_CAMERA_FAILURE);
        finish();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        m_holder = null;
        if (m_camera != null) {
            // The preview callback is removed before stop and release, and the field is nulled so
            // a later destroy skips this block.
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
    }

    /**
     * A preview frame is NV21, whose first plane is the luminance the reader needs; a frame
     * without a readable code waits for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After finish() the camera keeps sending frames until the surface is destroyed; this
        // check stops them from being decoded and setting the result again.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame, and false means the image is not mirrored horizontally.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = m_reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
            finish();
        } catch (ReaderException e) {
            // ReaderException covers both no code found and a code that fails to decode; reset
            // clears the reader's state before the next frame.
            m_reader.reset();
        }
    }
}
