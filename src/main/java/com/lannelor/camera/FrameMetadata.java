package com.lannelor.camera;

/**
 * Describes a camera frame handed to a FrameProcessor: its width, height and rotation.
 */
public class FrameMetadata {
  public final int width;
  public final int height;
  public final int rotation;

  public FrameMetadata(int width, int height, int rotation) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }
}
