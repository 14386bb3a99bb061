/*
 * Drives the option exercise web app over a web-driven command channel. Subscribing destroys any
 * previous URL logic, loads the web app through a new one, then registers a WebDrivenCommand with
 * Control. Unsubscribing unregisters that same command and destroys the URL logic. Incoming
 * messages pass through preProcessReceivedData: it answers the handshake with theme and language
 * attributes, closes the activity on a close request and passes prompt payloads on. replyToPrompt
 * sends the user's answer back.
 */
package com.lannelor.activity.exercise;

import android.app.Activity;

import com.lannelor.activity.melneno.ConidExHandshakePayload;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;

import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

/** Subscription driving the option exercise web app. */
public class OptionExerciseSubscription extends WebDrivenSubscription {
    public OptionExerciseSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder initData) {
        super(key);
        // Kept so handshakePayload can send its conid string.
        m_initData = initData;
    }

    @Override
    public String fileName() {
        return null;
    }
    @Override
    public void onSubscribeImpl() {
        // Resets the handshake acknowledgement flag before a new web app is loaded.
        m_handShakeAckReceived.set(false);

        if (m_restWebAppLogic != null) {
            // Any earlier URL logic is destroyed before it is replaced, so at most one remains
            // referenced by this subscription.
            m_restWebAppLogic.destroy();
        }

        final OptionExerciseURLLogic logic = new OptionExerciseURLLogic(RestWebAppType.OPTION_EXERCISE, new RestWebAppDataHolder());

        logic.composeUrlAndLoadWebapp();
        m_restWebAppLogic = logic;

        // The instance id must exist before the command is built, because the command is created
        // with it.
        initInstanceId();

        final WebDrivenCommand cmd = new WebDrivenCommand(processor(), instanceId(), screenType().type());

        Control.instance().setCommand(cmd);
        // Keeping the command lets onUnsubscribe unset exactly the instance registered here.
        m_dispatcherCommand = cmd;
    }

    @Override
    public void onUnsubscribe() {
        // The command is unregistered before the URL logic is destroyed and before the base class
        // unsubscribes.
        Control.instance().unsetCommand(m_dispatcherCommand);

        if (m_restWebAppLogic != null) {
            m_restWebAppLogic.destroy();
        }

        super.onUnsubscribe();
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.OPTION_EXERCISE;
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        // The handshake carries the web app version, a null middle argument and the conid string
        // from m_initData.
        return new ConidExHandshakePayload(webAppVersion(), null, m_initData.conidExStr());
    }

    @Override
    public String preProcessReceivedData(JSONObject json) {
        String ret = null;
        try {
            JSONObject payload = json.getJSONObject("P");
            String msgType = json.getString("T");
            JSONObject jsonOut = new JSONObject();

            // The handshake payload is replaced by a setAttribs action whose data holds the theme
            // and the preferred language.
            if (msgType.equals("HS")) {

                JSONObject attrs = new JSONObject();

                attrs = putThemeIntoJSON(attrs);
                attrs = putPreferredLangIntoJSON(attrs);

                jsonOut.put("action", "setAttribs");
                jsonOut.put("data", attrs);
                payload = jsonOut;

            } else if (!msgType.equals("BT")) {
                if (msgType.equals("PR")) {

                    String action = payload.getString("action");
                    JSONObject data = payload.getJSONObject("data");

                    if (BaseUtils.equals(action, "server")) {
                        String param = data.optString("param");
                        // Only this exact param finishes the activity. Any other server param, or
                        // the case with no activity, still returns null.
                        if (param.equals("tws://closetool/")) {
                            Activity activity = activity();
                            if (activity != null) {
                                activity.finish();
                                return null;
                            }
                        }
                        return null;
                    } else if (BaseUtils.equals(action, "prompt")) {
                        return actionPromptImpl(payload);
                    }
                }
                return null;
            }
            ret = payload.toString();
        } catch (JSONException e) {
            logger().log(e.getMessage(), true);
        }
        return ret;
    }

    public String actionPromptImpl(JSONObject payload) {
        // Returns the whole prompt payload as JSON text.
        return payload.toString();
    }

    @Override
    public void replyToPrompt(JSONObject promptAction) throws JSONException {

        // Wraps the answer as an object with action user_input and the prompt action as data, then
        // sends it as a string.
        JSONObject jsonOut = new JSONObject();
        jsonOut.put("action", "user_input");
        jsonOut.put("data", promptAction);
        send(jsonOut.toString());
    }

    @Override
    public String loggerName() {
        return "OptionExerciseSubscription";
    }

    public RestWebAppDataHolder m_initData;

    public RestWebAppUrlLogic m_restWebAppLogic;
    public WebDrivenCommand m_dispatcherCommand;

    /**
     * URL logic for this web app. It appends the privacy mode to the URL composed by the base
     * class, and it returns false for session id, sharing supports and leaf supports.
     */
    public class OptionExerciseURLLogic extends CombinatorLinkRequesterURLLogic {
        public OptionExerciseURLLogic(RestWebAppType type, RestWebAppDataHolder restWebAppDataHolder) {
            super(OptionExerciseSubscription.this, type, restWebAppDataHolder);
        }

        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder holder) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sb = super.composeURL(holder);
            return BaseUrlLogic.appendPrivacyMode(sb);
        }

        @Override
        public boolean addSessionId() {
            return false;
        }

        @Override
        public boolean addSharingSupports() {
            return false;
        }

        @Override
        public boolean addLeafSupports() {
            return false;
        }
    }
}
