package com.lannelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The on-screen view drawn over the camera preview; handed to a FrameProcessor with each frame.
 */
public class GraphicOverlay extends View {
  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
