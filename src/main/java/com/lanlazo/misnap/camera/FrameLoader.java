/*
 * Replaces the camera with one still image, loaded from an asset or drawable, behind
 * IFrameGenerator. openCameraInstance loads it into two forms: NV21 bytes handed to the preview
 * callback, and a bitmap stretched to the screen that is drawn on the preview surface and
 * compressed by takePicture. The image's width and height become the only preview and picture size
 * offered by getParameters. startPreview repeats the same frame from the main looper until
 * stopPreview, while setParameters and setDisplayOrientation are ignored.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanlazo.imaging.ImageLoader;
import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.imaging.PreviewFrameConverter;
import com.lanlazo.misnap.storage.CameraInfoCacher;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameLoader implements IFrameGenerator {
    /**
     * Held weakly; once cleared, loading returns false and scaleToScreen returns bitmaps unscaled.
     */
    public WeakReference mActivityContext;
    public Handler mUiHandler;
    /**
     * Result of the last load; gates isReady and startPreview.
     */
    public boolean mDrawableLoaded;

    public PreviewCallback mPreviewCallback;
    public SurfaceHolder mRenderSurface;
    public String mInjectedFileName;
    /**
     * Read with mFileLocation in loadImageAndSetInternalVariables: 101 means raw NV21 data and 100
     * a decodable image, while 201 means assets and 200 drawable resources; drawables accept only
     * 100, and any other pairing loads nothing.
     */
    public int mFileType;  //101, 100
    public int mFileLocation;  //201, 200
    /**
     * Frame bytes handed to the preview callback on every tick.
     */
    public byte[] mRawNv21;
    public boolean mIsBackCamera;
    public int mImageWidth;
    public int mImageHeight;
    /**
     * 1 means portrait; any other value is treated as landscape.
     */
    public int mOrientation;
    public Bitmap mBitmap;

    public FrameLoader(Context context, String fileName, int fileType, int fileLocation, boolean isBackCamera, int orientation) {
        this.mInjectedFileName = fileName;
        this.mFileType = fileType;
        this.mFileLocation = fileLocation;
        this.mIsBackCamera = isBackCamera;
        this.mOrientation = orientation;
        this.mActivityContext = new WeakReference<>(context);
        this.mUiHandler = new Handler(Looper.getMainLooper());

        resetCameraInfoCache();
    }

    public final void resetCameraInfoCache() {
        Context activity = (Context) mActivityContext.get();
        if (activity != null) {
            // Marks preview size, picture size and resolution as not calculated in the cache for
            // this loader's facing; skipped once the context is gone.
            CameraInfoCacher cameraCacher = new CameraInfoCacher(activity.getApplicationContext(), mIsBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraCacher.setPreviewSizeCalculated(false);
            cameraCacher.setPictureSizeCalculated(false);
            cameraCacher.setResolutionCalculated(false);
        }
    }

    @Override
    public void openCameraInstance() {
        // The only place mDrawableLoaded is set, so a failed load leaves isReady false.
        mDrawableLoaded = loadImageAndSetInternalVariables();
    }

    public boolean loadImageAndSetInternalVariables() {
        boolean successfullyLoaded = false;
        Context context = (Context) mActivityContext.get();
        if (context != null) {
            Bitmap bitmap;
            int[] size;
            // YUV assets carry their size in the name; a name that parseImageSize rejects shows
            // its message in a toast and fails the load.
            if (this.mFileLocation == 201 && this.mFileType == 101) {
                this.mRawNv21 = ImageLoader.loadYUVFromAssets(context, this.mInjectedFileName);
                try {
                    size = parseImageSize(this.mInjectedFileName);
                } catch (Exception e) {
                    Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return false;
                }
                initYuvBitmapFile(this.mRawNv21, size[0], size[1]);
                successfullyLoaded = true;
            } else if (this.mFileLocation == 201 && this.mFileType == 100) {
                bitmap = ImageLoader.loadBitmapFromAssets(context, this.mInjectedFileName);
                prepareBitmap(bitmap);
                successfullyLoaded = true;
            } else if (this.mFileLocation == 200 && this.mFileType == 100) {
                int resourceId = context.getResources().getIdentifier(this.mInjectedFileName, "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, and the load then
                // reports false.
                if (resourceId != 0) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                    prepareBitmap(bitmap);
                    successfullyLoaded = true;
                }
            }
        }

        return successfullyLoaded;
    }

    public final void prepareBitmap(Bitmap b) {
        if (1 == mOrientation) { // if it's portrait
            // Both portrait branches yield landscape NV21 data and a portrait bitmap: a 1920x1080
            // source converts as is and displays rotated to 1080x1920, while a 1080x1920 source
            // displays as is and converts rotated; either way the reported size is 1920x1080.
            if (b.getWidth() > b.getHeight()) { // wider than tall: convert as is, then rotate
                mRawNv21 = PreviewFrameConverter.convertBitmapToNv21(b);
                b = rotateBitmap(b); // swap height and width
            } else {
                // otherwise rotate the bitmap before converting
                mRawNv21 = PreviewFrameConverter.convertBitmapToNv21(rotateBitmap(b));
            }

            mImageWidth = b.getHeight();
            mImageHeight = b.getWidth();
        } else { // landscape
            mImageWidth = b.getWidth();
            mImageHeight = b.getHeight();
            mRawNv21 = PreviewFrameConverter.convertBitmapToNv21(b);
        }

        mBitmap = scaleToScreen(b);
    }

    public void initYuvBitmapFile(byte[] raw, int width, int height) {
        byte[] rawJpeg = yuvToJpeg(raw, width, height);
        // Decoded only for display; the NV21 bytes stay as loaded, unrotated.
        mBitmap = JPEGProcessor.convertJpegToBitmap(rawJpeg);

        if (1 == mOrientation) {
            mBitmap = rotateBitmap(mBitmap);
        }

        // The reported size is the file's, unaffected by the display rotation.
        mImageWidth = width;
        mImageHeight = height;
        mBitmap = scaleToScreen(mBitmap);
    }

    public final byte[] yuvToJpeg(byte[] raw, int width, int height) {
        // Null strides let YuvImage compute them for tightly packed NV21 of the given size.
        YuvImage yuvImage = new YuvImage(raw, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream outputJpeg = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, outputJpeg);

        return outputJpeg.toByteArray();
    }

    public final int[] parseImageSize(String fileName) throws Exception {
        // The whole name must match, e.g. frames/a_imgsize1280x720.yuv gives {1280, 720}; digits
        // too large for an int make Integer.valueOf throw, which the caller also turns into a
        // toast.
        Pattern pattern = Pattern.compile(".*imgsize(\\d+)x(\\d+)\\.yuv"); //needs double backslashes
        Matcher matcher = pattern.matcher(fileName);
        if (!matcher.matches()) {
            throw new Exception("Your asset filename " + fileName + " doesn't include \"imgsize<width>x<height>\" at the end of the filename.");
        } else {
            String width = matcher.group(1);
            String height = matcher.group(2);

            int[] dims = {Integer.valueOf(width), Integer.valueOf(height)};
            return dims;
        }
    }

    @Override
    public void release() {
        mRenderSurface = null;
        if (mBitmap != null) {
            // Recycles the display bitmap, then resets the cached camera info as the constructor
            // does.
            mBitmap.recycle();
        }
        resetCameraInfoCache();
    }

    @Override
    public CameraParametersWrapper getParameters() {
        return buildParameters();
    }

    @Override
    public void setParameters(CameraParametersWrapper params) {
        //stub
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        //stub
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        mRenderSurface = holder;
    }

    @Override
    public void startPreview() {
        // Without a loaded image or a preview callback nothing is scheduled.
        if (mDrawableLoaded && mPreviewCallback != null) {
            int delay = 500;
            // Runs on the main looper every 500 ms, delivering the same frame and redrawing the
            // bitmap at the origin, until stopPreview clears the handler.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPreviewCallback.onPreviewFrame(mRawNv21);

                        Canvas canvas = mRenderSurface.lockCanvas();
                        if (canvas != null && mBitmap != null) {
                            canvas.drawBitmap(mBitmap, 0, 0, null);
                            mRenderSurface.unlockCanvasAndPost(canvas);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Rescheduled even after a NullPointerException, such as when no surface has
                    // been set.
                    mUiHandler.postDelayed(this, delay);
                }
            }, delay);
        }
    }

    @Override
    public void stopPreview() {
        // Removing all callbacks and messages stops the repeating frame runnable.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void takePicture(PictureCallback callback) {
        // Compresses the screen-scaled display bitmap, not the source image, at quality 50 and
        // returns synchronously.
        int quality = 50;
        byte[] imgFrame = JPEGProcessor.convertBitmapToJpeg(mBitmap, quality);
        callback.onPictureTaken(imgFrame);
    }

    public final Bitmap scaleToScreen(Bitmap bitmap) {
        Context context = (Context) this.mActivityContext.get();
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        if (context != null) {
            // Stretches to the display's full width and height, so the aspect ratio is not kept.
            bitmapWidth = context.getResources().getDisplayMetrics().widthPixels;
            bitmapHeight = context.getResources().getDisplayMetrics().heightPixels;
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        }

        return bitmap;
    }

    public final Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Quarter turn counterclockwise, which swaps width and height.
        matrix.postRotate(-90);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public final CameraParametersWrapper buildParameters() {
        List<CameraSize> previewSizes = new ArrayList();
        List<CameraSize> pictureSizes = new ArrayList();
        List<String> focusModes = new ArrayList();
        List<String> flashModes = new ArrayList();

        // Offers exactly the loaded image's size for preview and picture; before a load it is 0x0.
        previewSizes.add(new CameraSize(mImageWidth, mImageHeight));
        pictureSizes.add(new CameraSize(mImageWidth, mImageHeight));
        focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        focusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
        focusModes.add(Camera.Parameters.FOCUS_MODE_INFINITY);
        flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);

        return new CameraParametersWrapper(previewSizes, pictureSizes, flashModes, focusModes);
    }

    @Override
    public void autoFocus(AutoFocusCallback callback) {
        // Always reports success at once, on the caller's thread.
        callback.onAutoFocus(true);
    }

    @Override
    public void cancelAutoFocus() {

    }

    @Override
    public boolean isReady() {
        return mDrawableLoaded;
    }

    @Override
    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    @Override
    public int getCurrentOpenedCameraId() {
        // Fixed id; no camera hardware is opened.
        return 0;
    }

    @Override
    public ICameraRequirements getCameraRequirements() {
        // A new requirements object per call, chosen from the constructor's facing flag.
        if (mIsBackCamera) {
            return new BackCameraRequirements();
        } else {
            return new FrontCameraRequirements();
        }
    }
}
