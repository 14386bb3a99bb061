/*
 * Abstract base for screens served by a REST web app, also acting as the bridge that records
 * iServer request ids and receives user-input events from the page. On subscribe, the subclass's
 * newLogicInstance supplies a fresh RestWebAppUrlLogic, which is subscribed and asked to compose
 * the URL and load the web app; unsubscribe destroys it, removes the command for each request id
 * recorded as sent, and drops record subscriptions. A custom numeric keyboard's text is held in
 * m_keyboardCurrentText and sent to the page as a "user_input" message after each key or wheel
 * choice. While the logic reports an SSO validation failure, outgoing data is suppressed.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.impact.app.web.IWebappToIserverBridge;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.orders.oe2.Oe2KeyboardView;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenDownloadPayload;
import melneno.WebDrivenHandshakePayload;

public abstract class RestWebAppSubscription extends WebDrivenSubscription implements IWebappToIserverBridge
{
    public RestWebAppUrlLogic m_restWebAppURLLogic;
    public final RestWebAppDataHolder m_webAppInitData;

    /**
     * Copy-on-write, so iterating in unregisterCommand works on a snapshot while ids are added or
     * removed on other paths; null, empty and duplicate ids are never added.
     */
    public final List<String> m_iServerSentRequestIds = new CopyOnWriteArrayList<>();

    @Override
    public void doHandshake() { }

    @Override
    public String fileName()
    {
        return null;
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload()
    {
        return null;
    }

    @Override
    public WebDrivenDownloadPayload initialDownloadPayload() {

        return null;
    }

    public RestWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder webAppInitData )
    {
        super(key);
        // In daily or dev builds with a custom URL, a holder is created when none was passed, so
        // m_webAppInitData is non-null in that case; otherwise it may stay null.
        String webAppNoSSOCustomUrl = Config.INSTANCE.reuters2NoSsoCustomUrl();
        if (  BaseDeviceInfo.instance().isDailyOrDevBuild() &&  BaseUtils.isNotNull(webAppNoSSOCustomUrl)) {

            if( webAppInitData == null )
                webAppInitData = new RestWebAppDataHolder();

            webAppInitData.baseUrl(webAppNoSSOCustomUrl);
            webAppInitData.skipSsoAuthentication(true);
            S.warning( "RestWebAppSubscription: is using custom URL: " + webAppNoSSOCustomUrl + ", it will skip SSO authentication");
        }
        m_webAppInitData = webAppInitData;
    }

    public RestWebAppDataHolder webAppInitData(){
        return m_webAppInitData;
    }

    public RestWebAppDataHolder getOrCreateWebAppInitData()
    {
        // A new holder made here is not stored, so later calls return a different one.
        return  m_webAppInitData == null ? new RestWebAppDataHolder() : m_webAppInitData;
    }

    public abstract RestWebAppUrlLogic newLogicInstance();

    //region web2native bridge
    public String m_keyboardCurrentText = "0";
    
    @Override
    public void handleUserInputEvents(final String msgType, final JSONObject data){
        // Runs on the UI thread and does nothing when no fragment is attached.
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                RestWebAppFragment restFragment = (RestWebAppFragment) fragment();
                if (restFragment == null)
                    return;
                if (data != null) {
                    // A wheel selection only updates the current text; other data sets the text
                    // and shows input with its skin class and options, and "user_input_on" turns
                    // input on while any other type turns it off.
                    if (data.has("sel_option_value")) {
                        m_keyboardCurrentText = data.optString("sel_option_value");
                    } else {
                        m_keyboardCurrentText = data.optString("text");
                        String skinClass = data.optString("skin_class");
                        JSONArray options = data.optJSONArray("options");
                        restFragment.initializeUserInput("user_input_on".equals(msgType), skinClass, options);
                    }
                } else {
                    restFragment.initializeUserInput("user_input_on".equals(msgType), null, null);
                }
            }
        });
    }

    public void onCharacterClicked(final Oe2KeyboardView.KeyboardAction action) {
        // Applying the action to an empty string tells whether it produces a character; a null or
        // empty result means an editing action such as delete.
        String newCharacter = action.applyAction("");
        if (BaseUtils.isNotNull(newCharacter)) {
            // From "0", another "0" is ignored, "." is applied to "0", and any other character
            // replaces the text, so "5" gives "5".
            if ("0".equals(m_keyboardCurrentText)) {
                if ("0".equals(newCharacter)) {
                    return;
                } else if (".".equals(newCharacter)) {
                    m_keyboardCurrentText = action.applyAction(m_keyboardCurrentText);
                } else {
                    m_keyboardCurrentText = newCharacter;
                }
            } else {
                //check if it can insert character
                String afterDot = "", decimalSeparator = ".";
                // Limits the digits after the last dot: "1.2" has one, so a key is applied, while
                // "1.23" has two, so further keys are ignored.
                int commaIndex = m_keyboardCurrentText.lastIndexOf(decimalSeparator);

                if (commaIndex != -1) {
                    afterDot = m_keyboardCurrentText.substring(commaIndex + 1);
                }
                if (commaIndex == -1 || afterDot.length() <= decimalSeparator.length()) {
                    m_keyboardCurrentText = action.applyAction(m_keyboardCurrentText);
                } else {
                    return;
                }
            }
        } else {
            // An editing action that leaves no text resets it to "0".
            String newText = action.applyAction(m_keyboardCurrentText);
            if (BaseUtils.isNotNull(newText)) {
                m_keyboardCurrentText = newText;
            } else {
                m_keyboardCurrentText = "0";
            }
        }
        try {
            JSONObject json = new JSONObject()
                    .put("action", "user_input")
                    .put("data", new JSONObject().put("text", m_keyboardCurrentText));

            // Each accepted key sends the whole current text, not just the new character.
            contextProvider().sendToWebApp(json.toString());
        } catch (JSONException e) {
            S.err("Json containing the data from custom keyboard cannot be created.", e);
        }
    }

    public void onInputWheelSelected(final String selectedValue) {
        try {
            JSONObject json = new JSONObject()
                    .put("action", "user_input")
                    .put("data", new JSONObject().put("sel_option_key", selectedValue));
            // Only the selected option key is sent; the keyboard text is not changed here.
            contextProvider().sendToWebApp(json.toString());
        } catch (JSONException e) {
            S.err("Json containing the data from custom keyboard's wheel cannot be created.", e);
        }
    }

    //endregion

    @Override
    public boolean allowToSendPrivacyModeMessage() {
       IWebDrivenContextProvider contextProvider =contextProvider();
       // Privacy-mode messages are allowed only once a context provider exists and its page has
       // loaded.
       return contextProvider != null ? contextProvider.pageLoaded() : false;
    }

    @Override
    public void onSubscribeImpl()
    {
        // A new logic instance is created on every subscribe, replacing any earlier one.
        m_restWebAppURLLogic = newLogicInstance();
        m_restWebAppURLLogic.subscribe();

        m_restWebAppURLLogic.composeUrlAndLoadWebapp();
    }

    @Override
    public void onUnsubscribe()
    {
        // Nulling the logic makes handleSsoValidationFailed report no failure until the next
        // subscribe.
        if( m_restWebAppURLLogic!=null)
        {
            m_restWebAppURLLogic.destroy();
            m_restWebAppURLLogic = null;
        }
        unregisterCommand();

        unSubscribeRecords( true );
    }

    @Override
    public  void unregisterCommand(){
        // Each id recorded through registerRequestIdAsSent has its command removed from Control.
        for (String requestId : m_iServerSentRequestIds){
            Control.instance().removeCommand(requestId);
        }
    }

    public void onPageLoaded(String urlPattern, Integer errorCode) {

    }
//region /errors handling
    @Override
    public String preProcessCustomSentData(JSONObject json, String action) throws JSONException {

        if( handleSsoValidationFailed(action))
            return null;

        return super.preProcessCustomSentData(json, action);
    }

    public  boolean handleSsoValidationFailed( String action )
    {
        // Without a logic instance, before subscribe or after unsubscribe, the action is never
        // treated as an SSO failure.
        if( m_restWebAppURLLogic == null )
            return false;
        return m_restWebAppURLLogic.handleSsoValidationFailed(action, contextProvider());
    }

    @Override
    public  WebDrivenCommand.Type screenType()
    {
        return null;
    }

    @Override
    public String preProcessReceivedData(JSONObject json)
    {
        return null;
    }

    @Override
    public boolean errorHandle(int requestID, String errorMessage)
    {
        // Returns true even when no context provider exists, after only logging the error.
        IWebDrivenContextProvider contextProvider = contextProvider();
        if( contextProvider == null ){
            logger().err( ".errorHandle: no consumer found");
            return true;
        }

        IWebDrivenContextProvider.processError( requestID, errorMessage, contextProvider );
        return true;
    }
    
    @Override
    public void registerRequestIdAsSent(String requestID) {
        if (BaseUtils.isNotNull(requestID) && !m_iServerSentRequestIds.contains(requestID))
            m_iServerSentRequestIds.add(requestID);
    }

    @Override
    public void unregisterRequestIdAsSent(String requestID) {
        m_iServerSentRequestIds.remove(requestID);
    }

    //endregion

}
