/*
 * Hosts one VideoFragment built from the launching intent's extras and serves as its container,
 * acting on the fragment's size, picture-in-picture and back requests. Picture-in-picture state is
 * copied into PipUtils when it is requested, on each mode change, and reset in onStop, and the
 * toolbar is hidden while that mode lasts. Back from the web app and dismissing the PiP window
 * both close through finishWebAppActivity, which then asks PipUtils to bring the main task
 * forward.
 */
package com.lannelor.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PipUtils;
import com.connection.util.BaseUtils;

import utils.BaseDeviceInfo;
import utils.S;

public class VideoActivity extends WebDrivenFragmentActivity<VideoFragment> implements IVideoFragmentContainer {


  @Override
  public VideoFragment createFragment() {
    VideoFragment fragment = new VideoFragment();
    // The extras become fragment arguments, which createSubscription and loadWebViewData later
    // read for the tool link, query and feed id.
    fragment.setArguments(getIntent().getExtras());
    // Without this call the fragment keeps its Integer.MAX_VALUE sentinel and getWebDrivenLayout
    // falls back to the base layout.
    fragment.customLayout(R.layout.video_fragment_fullscreen_layout);
    return fragment;
  }


  @Override
  public boolean isNavigationRoot() {
    return false;
  }

  @Override
  public boolean openInRoot() {
    return isNavigationRoot();
  }

  @Override
  public boolean enableImpactTradeLaunchpad() {
    return false;
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Tapping the title to enter PiP is wired up only in development builds.
    if (BaseDeviceInfo.instance().isDevelopmentVersion()) {
      getTwsToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          requestPip();
        }
      });
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Resets the PiP flag that VideoSubscription.onUnsubscribe checks before it unsubscribes.
    PipUtils.onPictureInPicture(false);
  }

  @Override
  public void onPipModeCloseWithDismiss() {
    finishWebAppActivity();
  }

  @Override
  public void finishWebAppActivity() {
    super.finishWebAppActivity();
    PipUtils.moveMainTaskToFront(VideoActivity.class);
  }

  @Override
  public View wrapContentPanelIfNeeded(View fragmentContentPanel) {
    return fragmentContentPanel;
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_nofyi_back;
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    PipUtils.onPictureInPicture(isInPictureInPictureMode);
    // The toolbar is gone while in PiP and shown again on leaving it.
    BaseUIUtil.visibleOrGone(getTwsToolbar(), !isInPictureInPictureMode);
  }

  @Override
  public void toggleWebAppSize(boolean webAppFullScreen, String title) {
    S.log("VideoActivity.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);
    // A null or empty title falls back to the VIDEO string; the fullscreen flag is only logged
    // here.
    setTitle(BaseUtils.isNull(title) ? L.getString(R.string.VIDEO) : title);
    BaseActivity.updateIconsVisibility(this);
  }

  @Override
  public void requestPip() {
    if (PipUtils.allowPip()) {
      Rational ratio = new Rational(16, 9);
      // The flag is set before the mode switch is requested; onPictureInPictureModeChanged later
      // sets it again from the actual state.
      PipUtils.onPictureInPicture(true);
      // Actions are built for PLAY mode, which gives a single Pause button.
      enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).setActions(VideoFragment.getPipRemoteActions(this, VideoFragment.VideoMode.PLAY)).build());
    }
  }

  @Override
  public void onWebAppBack() {
    finishWebAppActivity();
  }
}
