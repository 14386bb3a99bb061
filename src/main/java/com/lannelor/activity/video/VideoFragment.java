/*
 * Shows a web-app-driven video player and links it to Android picture-in-picture and fullscreen.
 * While the host is in PiP, a broadcast receiver takes Play/Pause remote-action intents, sends a
 * gaining_focus or losing_focus JSON message to the web app, and swaps the PiP button to the
 * opposite action. Size requests from the web app come in through VideoSubscription and become
 * container calls on the UI thread: a resize, or a PiP request. A custom WebChromeClient moves the
 * video between the normal and fullscreen views and switches orientation, toolbar and window
 * flags. An orientation listener hands rotation back to the user once the device is held sideways.
 */
package com.lannelor.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PipUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebAppType;
import melneno.WebDrivenUrlHolder;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

  /**
   * The PendingIntents built in videoAction and the IntentFilter registered in
   * handlePipButtonReceiver both use this action, so the two must match.
   */
  private static final String ACTION_VIDEO_CONTROL = "com.lannelor.activity.video.control";
  /**
   * The control types also serve as PendingIntent request codes in getPipRemoteActions.
   */
  private static final int CONTROL_TYPE_PLAY = 1;
  private static final int CONTROL_TYPE_PAUSE = 2;

  private static final String VIDEO_FEED_ID_QUERY_KEY = "activeFeed";

  public enum VideoMode {
    PLAY, PAUSE
  }

  private VideoWebChromeClient m_videoWebChromeClient;
  private OrientationEventListener m_orientationListener;
  /**
   * Integer.MAX_VALUE is the sentinel for no custom layout; see getWebDrivenLayout.
   */
  private int m_customLayout = Integer.MAX_VALUE;
  /**
   * Tracks registration so each register and unregister happens once; unregistering a receiver
   * that is not registered throws IllegalArgumentException.
   */
  private boolean m_receiverRegistered = false;

  private BroadcastReceiver m_receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!BaseUtils.equals(action, ACTION_VIDEO_CONTROL)) {
        return;
      }
      // The default of 0 matches neither case, so an intent without a control type is ignored.
      int controlType = intent.getIntExtra("com.lannelor.activity.video.extra_control_type", 0);
      Activity activity = getActivity();
      switch (controlType) {
        case CONTROL_TYPE_PLAY:
          try {
            // After PLAY is sent, the actions are rebuilt in PLAY mode, so the PiP window now
            // offers Pause; the PAUSE branch below does the reverse.
            sendToWebApp(getVideoControlMessage(VideoMode.PLAY));
            activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PLAY)).build());
          } catch (JSONException e) {
            logger().log("JSON error on play video action: " + e.getMessage(), true);
          }
          break;
        case CONTROL_TYPE_PAUSE:
          try {
            sendToWebApp(getVideoControlMessage(VideoMode.PAUSE));
            activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PAUSE)).build());
          } catch (JSONException e) {
            logger().log("JSON error on pause video action: " + e.getMessage(), true);
          }
          break;
      }
    }
  };


  @Override
  public String loggerName() {
    return "VideoFragment";
  }

  @Override
  public String getTitle() {
    return BaseUtils.notNull(getOrCreateSubscription().title());
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer;
  }

  @Override
  public void onAttachGuarded(Context context) {
    super.onAttachGuarded(context);
    // Syncs the receiver with the activity's current PiP state on attach, for example when the
    // fragment attaches while the activity is already in PiP.
    handlePipButtonReceiver();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Unregisters on detach; if the receiver is not registered, the XOR check below makes this a
    // no-op.
    handlePipButtonReceiver(false);
    if (m_orientationListener != null) {
      m_orientationListener.disable();
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // Any PiP change returns orientation to the sensor, releasing the landscape lock set for
    // fullscreen.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    handlePipButtonReceiver(isInPictureInPictureMode);
  }

  @Override
  public void onPipModeCloseWithDismiss() {
    super.onPipModeCloseWithDismiss();
    // Dismissing the PiP window marks the subscription as unsubscribed.
    getSubscription().setSubscribed(false);
  }

  private void handlePipButtonReceiver() {
    if (PipUtils.allowPip()) {
      handlePipButtonReceiver(getActivity().isInPictureInPictureMode());
    }
  }

  private void handlePipButtonReceiver(boolean isInPictureInPictureMode) {
    BaseActivity activity = getBaseActivity();
    // act only when the registration state has to change
    if (PipUtils.allowPip() && activity != null && m_receiverRegistered ^ isInPictureInPictureMode) {
      try {
        if (isInPictureInPictureMode) {
          IntentFilter intentFilter = new IntentFilter(ACTION_VIDEO_CONTROL);
          activity.registerReceiverApiIndependently(m_receiver, intentFilter, false);
          m_receiverRegistered = true;

        } else {
          activity.unregisterReceiver(m_receiver);
          if (m_videoWebChromeClient != null) {
            // Leaving PiP also runs the chrome client's back handling, the same call that
            // onBackPressed tries first.
            m_videoWebChromeClient.onBackPressed();
          }
          m_receiverRegistered = false;
        }
      } catch (IllegalArgumentException e) {
        logger().err("Error registering / unregistering receiver - invalid state");
      }
    }
  }

  /**
   * Builds, for example, {"action":"gaining_focus","data":""} for PLAY and
   * {"action":"losing_focus","data":""} for PAUSE.
   */
  private String getVideoControlMessage(VideoMode videoMode) throws JSONException {
    JSONObject result = new JSONObject();
    String videoEvent;
    switch (videoMode) {
      case PLAY:
        videoEvent = "gaining_focus";
        break;
      case PAUSE:
        videoEvent = "losing_focus";
        break;
      default:
        videoEvent = "UNKNOWN";
    }
    result.put("action", videoEvent);
    result.put("data", "");
    return result.toString();
  }

  @Override
  public int getWebDrivenLayout() {
    // Returns the layout set through customLayout, or the base layout while the sentinel is still
    // in place.
    return m_customLayout == Integer.MAX_VALUE ? super.getWebDrivenLayout() : m_customLayout;
  }

  private static RemoteAction videoAction(Context context, int requestCode, int controlType, int iconResourceId, String description) {
    // Extras are not part of PendingIntent matching, so the distinct request code keeps the Play
    // and Pause intents from resolving to the same PendingIntent and its extras.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(ACTION_VIDEO_CONTROL).putExtra("com.lannelor.activity.video.extra_control_type", controlType), PendingIntent.FLAG_IMMUTABLE);
    Icon icon = Icon.createWithResource(context, iconResourceId);
    return new RemoteAction(icon, description, description, pendingIntent);
  }

  /**
   * Returns one action, the opposite of the given mode: PLAY gives a Pause button and PAUSE gives
   * a Play button.
   */
  public static ArrayList<RemoteAction> getPipRemoteActions(Context context, VideoMode videoMode) {
    ArrayList<RemoteAction> actions = new ArrayList<>();
    switch (videoMode) {
      case PLAY:
        actions.add(videoAction(context, CONTROL_TYPE_PAUSE, CONTROL_TYPE_PAUSE, android.R.drawable.ic_media_pause, "Pause"));
        break;
      case PAUSE:
        actions.add(videoAction(context, CONTROL_TYPE_PLAY, CONTROL_TYPE_PLAY, android.R.drawable.ic_media_play, "Play"));
        break;
      default:
        S.err("Get video actions error. Unknown video mode = " + videoMode);
    }

    return actions;
  }

  public boolean isWebAppFullScreen() {
    return getOrCreateSubscription().webAppFullScreen();
  }

  public void webAppFullScreen(boolean webFullScreen, String title) {
    getSubscription().webAppFullScreen(webFullScreen, title);
  }

  @Override
  public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... payload) {
    VideoSubscription subscription = new VideoSubscription(subscriptionKey);
    if (getArguments().containsKey("com.lannelor.tws.link.tool") && getArguments().containsKey("com.lannelor.uri.query")) {
      subscription.videoUrl(new Uri.Builder().scheme("tws").authority(getArguments().getString("com.lannelor.tws.link.tool")).encodedQuery(getArguments().getString("com.lannelor.uri.query")).toString());
    }
    return subscription;
  }

  public void onWebAppBack() {
    // Back from the web app reaches the container only while this fragment is resumed.
    if (isResumed()) {
      IVideoFragmentContainer container = locateContainer();
      if (null != container) {
        container.onWebAppBack();
      }
    }
  }

  @Override
  public void loadWebViewData(WebDrivenUrlHolder urlHolder) {
    BaseBundle args = getArguments();
    // Appends activeFeed=<id> to the URL and keeps any existing query parameters, so the web app
    // opens that feed.
    if (args != null && args.containsKey("com.lannelor.activity.video.extra_video_feed_id")) {
      String url = Uri.parse(urlHolder.url()).buildUpon().appendQueryParameter(VIDEO_FEED_ID_QUERY_KEY, args.getString("com.lannelor.activity.video.extra_video_feed_id")).toString();
      urlHolder.url(url);
    }
    super.loadWebViewData(urlHolder);
  }

  @Override
  public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
    return new Gen2BaseWebAppProcessor(this) {

      @Override
      public String loggerName() {
        return "VideoFragment.Gen2BaseWebAppProcessor";
      }

      @Override
      public void setupWebViewSettings(WebView webView) {
        super.setupWebViewSettings(webView);
        WebSettings webSetting = webView.getSettings();
        // File-loaded pages may read any origin, and media may start playing without a user
        // gesture.
        webSetting.setAllowUniversalAccessFromFileURLs(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
      }

      @Override
      public WebChromeClient createWebChromeClient() {
        // The cast requires a BaseActivity host.
        final BaseActivity activity = (BaseActivity) getActivity();
        logger().log("createWebChromeClient() activity=" + activity);
        // Each video container is looked up first in the activity's content root and then in the
        // fragment's own content view; either may still be null.
        View nonFullScreenView = activity.findViewByIdFromContentRoot(R.id.non_full_screen_video_layout);
        if (nonFullScreenView == null && VideoFragment.this.contentView() != null) {
          nonFullScreenView = VideoFragment.this.contentView().findViewById(R.id.non_full_screen_video_layout);
        }
        ViewGroup fullScreenView = (ViewGroup) activity.findViewByIdFromContentRoot(R.id.full_screen_video_layout);
        if (fullScreenView == null && VideoFragment.this.contentView() != null) {
          fullScreenView = (ViewGroup) VideoFragment.this.contentView().findViewById(R.id.full_screen_video_layout);
        }
        logger().log(" nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);

        // When the device reads within 10 degrees of 90 or 270 (exclusive, so 81 to 99 or 261 to
        // 279), orientation is released to the user's setting and the listener turns itself off
        // until the next fullscreen toggle enables it.
        final OrientationEventListener listener = new OrientationEventListener(activity) {
          @Override
          public void onOrientationChanged(int orientation) {
            if (epsilonCheck(orientation, 90, 10) || epsilonCheck(orientation, 270, 10)) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
              disable();
            }
          }

          public final boolean epsilonCheck(int a, int b, int epsilon) {
            return a > b - epsilon && a < b + epsilon;
          }
        };

        // Kept so onDetach can disable the listener.
        m_orientationListener = listener;
        m_videoWebChromeClient = new VideoWebChromeClient(nonFullScreenView, fullScreenView, this) {
          @Override
          public void onToggledFullScreen(boolean fullScreen) {
            BaseActivity a = (BaseActivity) getActivity();
            logger().debug(".onToggledFullScreen(fullScreen=" + fullScreen + "), activity=" + a);
            if (a != null) {
              BaseUIUtil.visibleOrGone(a.getTwsToolbar(), !fullScreen);
              // Fullscreen locks to sensor landscape, and the listener then relaxes this to USER
              // once the device has actually turned.
              a.setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              listener.enable();
              // Hide the status bar.
              Window window = a.getWindow();
              WindowManager.LayoutParams layoutParams = window.getAttributes();
              if (fullScreen) {
                // Fullscreen hides the status bar and keeps the screen on; the else branch clears
                // both flags.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
              } else {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
              }
              window.setAttributes(layoutParams);

              View decorView = window.getDecorView();
              // Low-profile mode dims the system bars during fullscreen playback.
              decorView.setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
            }
          }
        };
        return m_videoWebChromeClient;
      }
    };
  }

  @Override
  public boolean onBackPressed() {
    WebView wv = webView();
    logger().log(".onBackPressed() webView=" + wv + "; videoWebChromeClient=" + m_videoWebChromeClient, true);
    // Returns true whenever both the web view and the chrome client exist; only when one is
    // missing does it return false, leaving back to the host.
    if (null != wv && m_videoWebChromeClient != null) {
      boolean result = m_videoWebChromeClient.onBackPressed();
      logger().log(" handled by videoWebChromeClient=" + result, true);
      if (!result) {
        // If the chrome client did not consume back, the press is forwarded to the web app.
        getOrCreateSubscription().sendBackPressToWebApp();
      }
      return true;
    }
    return false;
  }

  public void onToggleWebappSize(final String webAppSize, String title) {
    logger().debug(".onToggleWebappSize() size=" + webAppSize + "; title=" + title);
    // Posted to the UI thread because the container calls change views and window state;
    // getActivity must be non-null when this is called.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Boolean webAppFullScreen;
        // "regular" maps to false and "extended" to true; "condensed" requests PiP with no resize,
        // and any other value is only logged.
        if (BaseUtils.equals(webAppSize, "regular")) {
          webAppFullScreen = false;
        } else if (BaseUtils.equals(webAppSize, "extended")) {
          webAppFullScreen = true;
        } else if (BaseUtils.equals(webAppSize, "condensed")) {
          IVideoFragmentContainer container = locateContainer();
          if (null != container) {
            container.requestPip();
          }
          webAppFullScreen = null;
        } else {
          webAppFullScreen = null;
        }
        logger().log(".onToggleWebappSize() size=" + webAppSize + "; webAppFullScreen=" + webAppFullScreen + "; title=" + title);
        if (webAppFullScreen != null) {
          IVideoFragmentContainer container = locateContainer();
          if (null != container) {
            container.toggleWebAppSize(webAppFullScreen, title);
            // The size and title are stored in the subscription only when a container was found,
            // and getTitle and isWebAppFullScreen read them from there.
            getOrCreateSubscription().webAppFullScreen(webAppFullScreen, title);
          }
        }
      }
    });
  }

  public boolean isVideoFullScreen() {
    return m_videoWebChromeClient != null && m_videoWebChromeClient.isVideoFullScreen();
  }

  private IVideoFragmentContainer locateContainer() {
    Fragment parent = getParentFragment();
    // A parent fragment that implements the interface wins over the activity; null if neither
    // implements it.
    return (parent instanceof IVideoFragmentContainer) ? (IVideoFragmentContainer) parent : (getActivity() instanceof IVideoFragmentContainer) ? (IVideoFragmentContainer) getActivity() : null;
  }

  @Override
  public boolean closeOnNavMenuClick() {
    return true;
  }

  /**
   * Takes effect when getWebDrivenLayout is next read; VideoActivity sets it before returning the
   * new fragment.
   */
  public void customLayout(int layoutId) {
    m_customLayout = layoutId;
  }
}
