package com.lannelor.camera;

import java.nio.ByteBuffer;

/**
 * <p>
 * 可以针对摄像机上移动的实时框架实现自定义图像分析程序的接口。它的目标是抽象摄影机执行的图像分析和动作（例如渲染图像叠加）并提供一个更内聚的接口来获取图像。
 * <p>
 * A interface to implement custom image analysis over real time frames moving on a
 * camera. Its goal is to abstract performing an image analysis and act upon it
 * (e.g. render an image overlay) and provide a more cohesive interface for
 * fetching the image above.
 */
public interface FrameProcessor {

  /**
   * <p>
   * 当需要处理一个新的框和元数据信息时，从摄影机请求进行图像分析与连续图像迭代。目标是封装一些涉及内存和平衡图像转换以及一个对上下文有意识的解释层的能力，以交互用户操作和元数据的方式。
   * <p>
   * Called request image analysis over a consecutive set of image iterations from
   * the camera when a new frame is available with the new frame, meta data
   * information. The goal is to encapsulate some abstraction over dealing with
   * memory and balanced image transformation together with a context conscious
   * interpretation layer over interacting user action and metadata.
   *
   * @param data             A view over the frame buffer. Allows for in place route
   *                         of the byte buffer.
   * @param frameMetadata    Frame metadata including width, height and frame
   *                         rotation.
   * @param graphicOverlay   An interface to on screen rendered overlay.
   *                         The overlay gives a reference back to the sdk
   *                         provided layer responsible for hosting the on
   *                         screen rendered view.
   *                         <p>
   *                         overlay提供了一个引用，回到了由SDK提供的负责托管屏幕渲染视图的层上。
   */
  void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

  // Is called to when the processor should be disabled and destroyed.
  // In order to prevent memory leaks it is suggested to clean over here.
  void stop();
}
