/*
 * Replays a folder of numbered asset frames instead of one image, loading the next frame after
 * each tick. Frame numbers start at 1 and advance on every load; when no file matches the next
 * number, a ShutdownEvent is posted on the default EventBus and the load fails.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Canvas;

import com.lanlazo.misnap.events.ShutdownEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SequentialFrameLoader extends FrameLoader {
    public int mFrameIndex;
    public int mFrameCount;
    public String mFrameFolder;

    public SequentialFrameLoader(Context context, String fileFolder, int fileType, int fileLocation, boolean isBackCamera, int orientation) {
        super(context, fileFolder, fileType, fileLocation, isBackCamera, orientation);
        // The folder also sits in mInjectedFileName until the first load replaces it.
        mFrameFolder = fileFolder;
        mFrameIndex = 1;
    }

    @Override
    public boolean loadImageAndSetInternalVariables() {
        // Any type other than 101 looks for .jpg files.
        String extension = (this.mFileType == 101) ? "yuv" : "jpg";
        // Moves to the next index before loading. A null name posts a ShutdownEvent and loads
        // nothing.
        mInjectedFileName = findFrameAsset(mFrameIndex++, extension);
        if (mInjectedFileName == null) {
            EventBus.getDefault().post(new ShutdownEvent(5, "RESULT_ERROR_REPLAY_FINISHED"));
            return false;
        }

        return super.loadImageAndSetInternalVariables();
    }

    @Override
    public void startPreview() {
        if (mDrawableLoaded && mPreviewCallback != null) {
            // Spreads the folder over about ten seconds: 40 entries give 10000/40 = 250 ms;
            // mFrameCount counts every entry in the folder and is 0, giving 500 ms, until a
            // listing succeeds or when the folder is empty.
            final int delay = mFrameCount > 0 ? 10000/mFrameCount : 500;

            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null callback or surface ends the loop, since nothing is reposted.
                    if (mPreviewCallback != null && mRenderSurface != null) {
                        mPreviewCallback.onPreviewFrame(mRawNv21);

                        Canvas canvas = mRenderSurface.lockCanvas();
                        if (canvas != null) {
                            canvas.drawBitmap(mBitmap, 0, 0, null);
                            mRenderSurface.unlockCanvasAndPost(canvas);
                        }

                        // Prepares the next frame for the following tick; its result is not
                        // checked.
                        loadImageAndSetInternalVariables();
                        mUiHandler.postDelayed(this, delay);
                    }
                }
            }, delay);
        }
    }

    public final String findFrameAsset(int frameNumber, String fileExtension) {
        // Frame 7 looks for a name starting with frame_007 and ending with the extension; the
        // first such entry in list order is returned with the folder prefix.
        final String frameFormattedNumber = String.format("%03d", frameNumber);
        Context context = (Context) this.mActivityContext.get();
        if( context != null ) {
            try {
                String[] frameFiles = context.getAssets().list(mFrameFolder);
                mFrameCount = frameFiles.length;

                for (String file : frameFiles) {
                    if (file.startsWith("frame_" + frameFormattedNumber) && file.endsWith(fileExtension)) {
                        return mFrameFolder + "/" + file;
                    }
                }
            } catch (IOException e) {
                // A listing failure is logged and falls through to null, which the caller treats
                // as the end of the replay.
                e.printStackTrace();
            }
        }

        return null;
    }
}
