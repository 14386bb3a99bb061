package com.lanlazo.misnap.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The replay of an asset folder's frames goes on, frame after frame, while its surface is not ready to draw on, and
 * past the folder's last frame, whose end it posts (Mend SequentialFrameLoader.java).
 */
@RunWith(RobolectricTestRunner.class)
public class SequentialFrameLoaderTest {

	@Test
	public void replaysWhileSurfaceNotReady() {
		SequentialFrameLoader loader = new SequentialFrameLoader(RuntimeEnvironment.getApplication(), "replay", 100, 201, true, 0);
		List<byte[]> shown = new ArrayList<>();
		loader.mDrawableLoaded = true;
		loader.mPreviewCallback = shown::add;
		loader.setPreviewDisplay(new NotReadySurface());
		loader.startPreview();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, shown.size());
	}

	/** A surface not (or no longer) ready: it gives no canvas, and, as a Surface does, takes back only the canvas it gave */
	private static class NotReadySurface implements SurfaceHolder {
		@Override public Canvas lockCanvas() { return null; }
		@Override public Canvas lockCanvas(Rect dirty) { return null; }
		@Override public void unlockCanvasAndPost(Canvas canvas) { throw new IllegalArgumentException("canvas object must be the same instance that was previously returned by lockCanvas"); }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Rect getSurfaceFrame() { return new Rect(); }
		@Override public Surface getSurface() { return null; }
	}
}
