/*
 * Holds the video web app session state and filters its messages in both directions.
 * toggle_webapp_size messages from the web app are handled here and passed on to the fragment, and
 * server messages are reduced to the payload of BT messages. Once the client starts, a stored
 * video URL is sent to the web app as an open_video action. Unsubscribing is skipped while
 * PipUtils reports picture-in-picture, so the session survives while the video plays in the small
 * window.
 */
package com.lannelor.activity.video;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.PipUtils;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class VideoSubscription extends WebDrivenSubscription {


  public String m_videoUrl;
  /**
   * Starts at "regular" and is replaced by each size request; simulateToggleWebappSize flips it.
   */
  public String m_webAppSize = "regular";

  public String m_title;
  public boolean m_webAppFullScreen;


  public VideoSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
    super(subscriptionKey);
  }

  @Override
  public void onUnsubscribe() {
    // While in PiP the unsubscribe is dropped, leaving the session running.
    if (!PipUtils.isInPictureInPicture()) {
      super.onUnsubscribe();
    }
  }

  @Override
  public BaseSubscription.SurvivalLevel survivalLevel() {
    return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
  }

  @Override
  public String preProcessCustomSentData(JSONObject data, String field) throws JSONException {
    if ("toggle_webapp_size".equals(field)) {
      JSONObject payload = data.getJSONObject("data");
      S.log("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + payload);
      String size = payload.optString("size");
      String title = payload.optString("title");
      S.log(" size=" + size + "; title=" + title);
      // An empty or missing size is ignored, but null is still returned below.
      if (BaseUtils.isNotNull(size)) {
        try {
          onToggleWebappSize(size, title);
        } catch (Exception e) {
          S.err("onToggleWebappSize error: " + e, e);
        }
      }
      // Returns null for this field after handling it locally.
      return null;
    } else {
      return super.preProcessCustomSentData(data, field);
    }
  }

  public void simulateToggleWebappSize() {
    // Alternates sizes: from "regular" it requests "extended" with a fixed title; otherwise it
    // requests "regular" with a null title, which VideoActivity shows as the VIDEO string.
    onToggleWebappSize(BaseUtils.equals(m_webAppSize, "regular") ? "extended" : "regular", BaseUtils.equals(m_webAppSize, "regular") ? "Real Vision" : null);
  }


  private void onToggleWebappSize(String size, String title) {
    // The size is recorded even when no fragment is attached.
    m_webAppSize = size;
    VideoFragment fragment = (VideoFragment) fragment();
    if (null != fragment) {
      fragment.onToggleWebappSize(size, title);
    }
  }


  @Override
  public WebDrivenCommand.Type screenType() {
    return WebDrivenCommand.Type.VIDEO;
  }

  @Override
  public List webAppDownloadFlags() {
    // The PIC_IN_PIC flag is requested only when PiP is allowed; otherwise the list is null.
    return PipUtils.allowPip() ? Arrays.asList(new String[]{"PIC_IN_PIC"}) : null;
  }

  @Override
  public WebDrivenHandshakePayload handshakePayload() {
    return new WebDrivenHandshakePayload(webAppVersion(), null) {
      @Override
      public void putExtrasToPayload(JSONObject payload) {
        // no extras for the video web app
      }
    };
  }

  @Override
  public String preProcessReceivedData(JSONObject message) {
    try {
      // The payload is read from "P" and the type from "T"; if either is missing, a JSONException
      // is thrown and the method returns null.
      JSONObject payload = message.getJSONObject("P");
      String type = message.getString("T");
      if (S.extLogEnabled()) S.log("VideoSubscription.preProcessReceivedData: " + message);
      // A "BT" type, in any case, passes its payload on; "HS" (exact match) yields null; any other
      // type is logged as unexpected but its payload is still returned.
      if (!S.equalsIgnoreCase(type, "BT")) {
        if (BaseUtils.equals(type, "HS")) {
          payload = null;
        } else {
          S.err("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + type + "\", " + message);
        }
      }
      return payload != null ? payload.toString() : null;
    } catch (JSONException e) {
      S.log(e.getMessage(), true);
      return null;
    }
  }

  @Override
  public void processUserInputMessage(JSONObject message, JSONObject payload) throws JSONException {
    super.processUserInputMessage(message, payload);
    // Each user input message also carries the web app version under "V".
    message.put("V", webAppVersion());
  }

  @Override
  public void processClientStartedMessage(JSONObject message, JSONObject payload) throws JSONException {
    super.processClientStartedMessage(message, payload);
    // Sends {"action":"open_video","data":{"url":...}} only when createSubscription found a link
    // tool and query.
    if (null != m_videoUrl) {
      JSONObject data = new JSONObject().put("url", m_videoUrl);
      JSONObject jsonObject = new JSONObject().put("action", "open_video").put("data", data);
      contextProvider().sendToWebApp(jsonObject.toString());
    }
  }

  @Override
  public String fileName() {
    return "video.html";
  }

  @Override
  public boolean isReloadRequire(IWebDrivenContextProvider provider, String relativeFilePath) {
    return false;
  }

  public String title() {
    return m_title;
  }

  public void videoUrl(String videoUrl) {
    m_videoUrl = videoUrl;
  }

  public void webAppFullScreen(boolean webFullScreen, String title) {
    m_webAppFullScreen = webFullScreen;
    m_title = title;
  }

  public boolean webAppFullScreen() {
    return m_webAppFullScreen;
  }
}
