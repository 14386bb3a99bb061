/*
 * Gates and starts feedback and rating prompts. Rating solicitation needs the feature flag, a
 * build that is not white-labeled, and a paid user. Postponing rewrites the initial display time
 * of the ratings-solicitation FYI intro through the client's FYI intro manager. startFeedback
 * either launches the user voice helper's intent or opens the SSO feedback page in a browser. It
 * logs to the server only when the browser opened.
 */
package com.lannelor.shared.intro;

import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.interfaces.IUserVoiceHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.connection.util.BaseUtils;
import com.ib.utils.IProcessor;

import control.AllowedFeatures;
import control.Control;

import fyi.FYIManager;

import notify.LoggingMessage;

import ssoserver.SsoAction;

/**
 * Util class to configure and start App feedback dialog.
 */
abstract public class FeedbackUtils {

  /** Checks whether user is eligible for review solicitation*/
  public static boolean allowRatingSolicitation() {
    AllowedFeatures af = Control.instance().allowedFeatures();
    return (af.allowRatingSolicitation() && !Control.whiteLabeled() && SharedFactory.getClient().isPaidUser());
  }

  /** Postpones the ratings solicitation intro for six months. */
  public static void postponeFyiIntroSixMonth(FYIIntroDescriptor intro) {
    // 180 days in milliseconds: 180*24*3600 = 15,552,000 still fits in an int, and the 1000L
    // factor makes the product a long, 15,552,000,000.
    final long LAUNCH_SURVEY_INTERVAL_MSEC = 180 * 24 * 3600 * 1000L;
    long launchNextTimeStamp = System.currentTimeMillis() + LAUNCH_SURVEY_INTERVAL_MSEC;
    postponeFyiIntro(launchNextTimeStamp, intro);
  }

  /** Postpones the ratings solicitation intro till the given time. */
  public static void postponeFyiIntro(final long launchNextTimeStamp, FYIIntroDescriptor ignoredIntro) {
    FYIManager fm = SharedFactory.getClient().fyiManager();
    // Without an FYI manager there is no intro to update, so nothing is postponed.
    if (fm == null) return;

    // This cast throws ClassCastException if the manager returns anything other than an
    // FYIIntroManager.
    FYIIntroManager introMgr = (FYIIntroManager) fm.fyiIntroManager();

    //find our dummy fyi intro
    String introId = FYIIntroDescriptor.composeFyiIntroId(FYIIntroManager.MOBILE_RATINGS_SOLICITATION);

    introMgr.processIntro(
            new IProcessor() {
              @Override
              public Object process(Object o) {
                // Bridges the untyped IProcessor call to the typed overload below by casting each
                // element to FYIIntroDescriptor.
                return process((FYIIntroDescriptor) o);
              }

              public Boolean process(FYIIntroDescriptor o) {
                // Only the descriptor with the composed solicitation id gets the new time. The
                // returned Boolean reports whether this element matched.
                boolean found = o.id().equals(introId);
                if (found) {
                  o.initialDisplayTime(launchNextTimeStamp);
                }
                return found;
              }
            }
    );

  }

  /** Composes the feedback log message. */
  public static String createLogMessage(String note, String action) {
    // For example, ("USER_FEEDBACK", "FEEDBACK") gives "USER_FEEDBACK: action - FEEDBACK".
    return note + ": action - " + action;
  }

  public static void sendLogToServer(String action) {
    Control.instance().sendLoggingMessageToServer(createLogMessage("USER_FEEDBACK", action), LoggingMessage.Severity.INFO);
  }

  /** Start UserVoice or Browser, based on the action. */
  public static void startFeedback(Context ctx, String logKey, String logValue) {
    boolean logged = false;

    if (BaseUtils.equals(logKey, "userVoice")) {
      IUserVoiceHelper userVoiceHelper = SharedFactory.getUserVoiceHelper();
      Intent uvIntent = userVoiceHelper.getStartIntent(ctx);
      ctx.startActivity(uvIntent);
    } else if (!AllowedFeatures.impactBuild()) {
      SsoAction.FEEDBACK.initMapForFeedback(logValue);
      logged = AssoAuthenticator.openBrowser(ctx, SsoAction.FEEDBACK);
    }
    // logged stays false on the user voice path and on impact builds, so a message is sent only
    // when openBrowser reports success.
    if (logged) {
      sendLogToServer("FEEDBACK");
  }
  }

  public static void startFeedback(Context ctx) {
    startFeedback(ctx, null, null);
  }
}
