/*
 * Callbacks a video fragment uses to resize its host, request picture-in-picture, or leave.
 */
package com.lannelor.activity.video;

public interface IVideoFragmentContainer {

  public void toggleWebAppSize(boolean webAppFullScreen, String title);

  public void requestPip();

  public void onWebAppBack();
}
