/*
 * This subscription reads the web app's native_header messages and feeds them into the screen
 * title, the toolbar's right button and the back action. preProcessCustomSentData receives each
 * custom message and hands native_header payloads to m_headerProcessor on the UI thread. The
 * processor stores the title and the left-button action in fields that title() and
 * backPressMessage read later.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.settings;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.BackPressMessage;
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import org.json.JSONObject;

import utils.S;

public abstract class BaseLensSettingsWebAppSubscription extends RestWebAppSubscription{

    public BaseLensSettingsWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder webAppInitDataHolder) {
        super(key, webAppInitDataHolder);
    }
    
    /**
     * This field is set by onLeftButton. While it is non-empty, a back press is sent to the web
     * app instead of using the default handling.
     */
    public String m_actionForUpperBackButton;
    
    // Handles the native header sent by the web app: title, right button and back action.
    public NativeHeaderProcessor m_headerProcessor = new NativeHeaderProcessor() {
        @Override
        public void onTitle(String text) {
            // The title is kept so that the fragment's getTitle can return it later.
            m_title = text;
            setupTitle(text);
        }

        @Override
        public void onRightButton(String action, String icon, String text) {
            addTitleButton(icon, action, text);
        }
        
        @Override
        public void onLeftButton(String action, String icon, String text) {
            m_actionForUpperBackButton = action;
        }

    };
    
    /**
     * The title is applied on the UI thread. It reaches the toolbar only when the current fragment
     * is a BaseLensSettingsWebAppFragment, and is passed through BaseUtils.notNull first.
     */
    public void setupTitle(String title) {
        runOnUIThread(() -> {
            IBaseFragment baseFragment = fragment();
            if (baseFragment instanceof BaseLensSettingsWebAppFragment) {
                ((BaseLensSettingsWebAppFragment) baseFragment).setupTitle(BaseUtils.notNull(title));
            }
        });
    }
    
    public String m_title;
    
    @Override
    public String preProcessCustomSentData(JSONObject jo, String action) {
        // When handleSsoValidationFailed reports the action as handled, no further processing is
        // done.
        if (handleSsoValidationFailed(action)) {
            return null;
        }
        // The action is matched without regard to case, and the JSON is parsed on the UI thread
        // because the processor callbacks touch views.
        if (S.equalsIgnoreCase("native_header", action)) {
            runOnUIThread(() -> {
                m_headerProcessor.run(jo);
            });
        }
        // Every path returns null.
        return null;
    }
    
    @Override
    public BackPressMessage backPressMessage() {
        // forward the back action to the web app when the header defined one
        return BaseUtils.isNotNull(m_actionForUpperBackButton) ? 
                new BackPressMessage(prepareNativeHeaderMessage(m_actionForUpperBackButton).toString(), BackPressMessage.Type.DONT_WAIT_RESPONSE) : super.backPressMessage();
    }
    
    public String title() {
        return m_title;
    }
    

}
