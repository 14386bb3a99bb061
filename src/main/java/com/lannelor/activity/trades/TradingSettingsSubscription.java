/*
 * Drives the settings web page. It names the HTML file and PRESETS screen type, builds the
 * handshake from its two fields, filters incoming messages and stamps outgoing user input with the
 * web app version. preProcessReceivedData reads type T and payload P: BT updates the default
 * decision maker and still forwards P, HS is swallowed, and any other type forwards P as text.
 * When the web app finishes, the default trade account manager, if one exists, is notified before
 * the base finish runs.
 */
package com.lannelor.activity.trades;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import orders.DecisionMakersDataManager;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class TradingSettingsSubscription extends WebDrivenSubscription {
    public String m_conidEx;
    public boolean m_openParentPresetIfSpecificIsMissing;

    public TradingSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override public void onFinishWebApp(BaseActivity fragmentActivity) {
        // The notification runs only when a manager instance exists, and it runs before the base
        // finish.
        DefaultTradeAccountManager.instance().ifPresent((Consumer<DefaultTradeAccountManager>) DefaultTradeAccountManager::onTradeSettingsChanged);
        super.onFinishWebApp(fragmentActivity);
    }

    @Override public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.PRESETS;
    }

    /**
     * Flag list supplied when the web app is downloaded.
     */
    @Override public List webAppDownloadFlags() { return Arrays.asList("NATIVE_BACK"); }

    @Override  public WebDrivenHandshakePayload handshakePayload() {
        return new TradingSettingsHandshakePayload(webAppVersion(), m_conidEx, m_openParentPresetIfSpecificIsMissing);
    }

    @Override public String preProcessReceivedData(JSONObject webAppMsg) {
        try {
            // getJSONObject and getString throw JSONException when P or T is missing or of the
            // wrong type; the catch below logs it and the method returns null.
            JSONObject data = webAppMsg.getJSONObject("P");
            String msgType = webAppMsg.getString("T");
            if (S.extLogEnabled())
                S.log(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", webAppMsg));

            // BT is matched ignoring case, while HS must match exactly.
            if (S.equalsIgnoreCase(msgType, "BT")) {
                processDecisionMakerChange(data);
            } else if (BaseUtils.equals(msgType, "HS")) {
                data = null; // handshake payload is not passed on
            }

            if (data != null){
                return data.toString();
            }
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
        }

        // Null means nothing is forwarded to the page.
        return null;
    }

    public final void processDecisionMakerChange(JSONObject data){
        JSONObject payload = data.optJSONObject("data");
        String action = data.optString("action");
        // Acts only on a "response" action with a data object. For example,
        // {"action":"response","data":{"new_decision_maker":"D1"}} sets D1 as the default, and an
        // empty id is ignored.
        if (payload != null && BaseUtils.equals(action, "response")) {
            String decisionMakerId = payload.optString("new_decision_maker");
            if (BaseUtils.isNotNull(decisionMakerId)) {
                DecisionMakersDataManager.INSTANCE.defaultDecisionMaker(decisionMakerId);
            }
        }
    }

    @Override public String fileName() {return "settings.html";}

    public void conidEx(String conidEx) {
        m_conidEx = conidEx;
    }

    public void setOpenParentPresetIfSpecificIsMissing(boolean openParentPresetIfSpecificIsMissing){
        m_openParentPresetIfSpecificIsMissing = openParentPresetIfSpecificIsMissing;
    }

    @Override public void processUserInputMessage(JSONObject message, JSONObject wkEvent) throws JSONException {
        // Adds V after the base processing; JSONObject.put replaces any existing V key.
        super.processUserInputMessage(message, wkEvent);
        message.put("V", webAppVersion());// adds the web app version to the message
    }
}
