/*
 * Carries the bot launch state and translates messages between the bot server and the web app.
 * handshakePayload picks the intent command payload when an intent id is set, and the origin/order
 * payload otherwise. Incoming HS, BT and NA messages are converted or acted on, while outgoing
 * user input and feedback are wrapped into IN and FB envelopes. The last message id, updated from
 * BT and NA messages, is sent in the handshake and decides whether the download flags include
 * FORCE_SUBSCRIBE.
 */
package com.lannelor.activity.ibbot;

import android.os.Bundle;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class IBBotSubscription extends WebDrivenSubscription {
    public String m_origin;
    public String m_conidEx;
    public OrderDataParcelable m_orderDataForBot;
    public String m_intentId;
    public Bundle m_intentParams;

    public IBBotSubscription(BaseSubscription.SubscriptionKey subscriptionId) {
        super(subscriptionId);
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.BOT;
    }

    /**
     * Stays null until the first BT or NA message arrives. While it is null, FORCE_SUBSCRIBE is
     * added to the download flags.
     */
    public String m_lastMessageId = null;

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        if(BaseUtils.isNull(m_intentId)) {
            return new IBBotHandshakePayload(webAppVersion(), m_lastMessageId, m_origin, m_conidEx, m_orderDataForBot);
        } else {
            return new IBBotHandshakePayloadOpenCommand(webAppVersion(), m_lastMessageId, m_intentId, m_intentParams);
        }
    }

    @Override
    public String preProcessReceivedData(JSONObject wrappedMessage) {
        try {
            JSONObject msg = wrappedMessage.getJSONObject("P");
            final String type = wrappedMessage.getString("T");
            JSONObject botMsg = new JSONObject();

            if (type.equals("HS")) {

                if (msg.has("FG")) {
                    // FG is a bit field that arrives as a string: bit 0 clears web view data and
                    // bit 2 gates reading AID and AK. For example, FG "5" (binary 101) triggers
                    // both.
                    int FG = Integer.parseInt(msg.getString("FG"));

                    if ((FG & 1) == 1) {
                        clearWebViewData();
                    }
                    if (((FG >> 2) & 1) == 1) {
                        // Values are read but not used
                        msg.getString("AID");
                        msg.getString("AK");
                    }
                }
                // The theme, language and encrypted-username helpers are chained, each receiving
                // the previous helper's result.
                JSONObject attributes = putEncryptedUsernameIntoJSON(putPreferredLangIntoJSON(putThemeIntoJSON(new JSONObject())));
                attributes.put("mic", false);
                final int fontSizeSetting = 16;
                attributes.put("size", fontSizeSetting);
                // Animations are off if the fragment flagged the device as slow or if basic
                // display mode is on.
                attributes.put("animationDisabled", IBBotFragment.lowPerformance() || Config.INSTANCE.basicDisplayMode());
                botMsg.put("action", "setAttribs");
                botMsg.put("data", attributes);
            } else if (type.equals("BT")) {
                m_lastMessageId = msg.getString("MID");
                // BT forwards the CT content to the web app as a message action.
                JSONObject content = msg.getJSONObject("CT");
                botMsg.put("action", "message");
                botMsg.put("data", content);
            } else if (type.equals("NA")) {
                // NA records the id but never reaches the web app. Only the url-open action is
                // handled.
                m_lastMessageId = msg.getString("MID");
                if ("url-open".equals(msg.getString("action"))) {
                    processUrlOpenAction(msg);
                }
                return null;
            } else {
                return null;
            }

            return botMsg != null ? botMsg.toString() : null;
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
            return null;
        }
    }

    @Override
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        JSONObject msg = new JSONObject();
        data = data.getJSONObject("data");

        if (!action.equals("userInput") && !action.equals("action")){
            if (!action.equals("vrStart") && !action.equals("vrEnd")) {
                if (action.equals("feedback")) {
                    msg.put("T", "FB");
                    msg.put("P", data);
                    return msg.toString();
                } else if (action.equals("openURL")) {
                    String url = data.getString("url");
                    openUrl(url, true, null);
                }
            }
            return null;
        } else {
            msg.put("T", "IN");
            msg.put("P", data);
            return msg.toString();
        }
    }

    /**
     * Asks the web app to clear its data. It is skipped silently when no context provider is
     * attached.
     */
    public final void clearWebViewData() throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("action", "clear");
        IWebDrivenContextProvider contextProvider = contextProvider();
        if (contextProvider != null) {
            contextProvider.sendToWebApp(msg.toString());
        }
    }

    /**
     * These static switches add the DEFINE and RO_RW download flags.
     */
    public static boolean ALLOW_SEARCH = true;
    public static boolean ALLOW_TRADER_LOGIN = false;

    @Override
    public List webAppDownloadFlags() {
        List<String> flags = new ArrayList<>();

        IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        if (userStorage != null && userStorage.isIBBotNewUser()) {
            userStorage.decreaseIBBotNewUserState();
            flags.add("NEW_USER");
        }

        if (m_lastMessageId == null) {
            flags.add("FORCE_SUBSCRIBE");
        }
        if (ALLOW_SEARCH) {
            flags.add("DEFINE");
        }
        if (ALLOW_TRADER_LOGIN) {
            flags.add("RO_RW");
        }
        flags.add("BOT2_1");
        flags.add("SSO");
        return flags;
    }

    @Override
    public String fileName() {
        return "index.html";
    }

    @Override
    public boolean encryptOutgoingTraffic() {
        return true;
    }

    public void origin(String origin) {
        m_origin = origin;
    }

    public void conidEx(String conidEx) {
        m_conidEx = conidEx;
    }

    public void orderDataForBot(OrderDataParcelable orderDataForBot) {
        m_orderDataForBot = orderDataForBot;
    }

    /**
     * A non-empty id switches the handshake to the open-command payload.
     */
    public void intent(String intentId, Bundle params){
        m_intentId = intentId;
        m_intentParams = params;
    }
}
