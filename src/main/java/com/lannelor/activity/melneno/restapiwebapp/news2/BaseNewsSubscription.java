/*
 * Keeps the state of a news webapp and turns the page's "native_header" messages into toolbar
 * state. AllowedFeatures.allowNews3() picks one of two header processors. The legacy one makes the
 * right button the web-driven navigation action with a BACK icon. The news3 one makes the left
 * button the navigation action with its own icon, adds right buttons as title buttons tracked in
 * m_rightButtonCodes, and takes page titles. A stored navigation code makes back presses go to the
 * page, and the fragment reads hasWebDrivenNavigation and hasWebDrivenTitleButtons to limit its
 * toolbar. The state is reset on empty or missing button lists, a successful save, a back action
 * from the page, and on unsubscribe in legacy mode.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2;

import android.util.Pair;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.BackPressMessage;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.RestWebAppType;

/**
 * Subscription for searchable news webapps.
 */
public abstract class BaseNewsSubscription extends RestWebAppSubscription  {
    public BaseNewsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder webAppInitData) {
        super(subscriptionKey, webAppInitData);
    }

    /**
     * Legacy header handling: the right button's code becomes the navigation action that
     * backPressMessage sends to the page, and an empty right list clears it.
     */
    public NativeHeaderProcessor m_headerProcessor = new NativeHeaderProcessor() {
        @Override
        public void onRightButton(String code, String label, String type) {
            m_webDrivenNavigationActionCode = code;

            setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
            refreshToolbar();
        }

        @Override
        public void onEmptyRightButtons() {
            resetWebDrivenNavigationData();
        }
    };

    public NativeHeaderProcessor m_news3HeaderProcessor = new NativeHeaderProcessor() {
        @Override
        public void onLeftButton(String code, String label, String type) {
            m_webDrivenNavigationActionCode = code;

            WebDrivenSubscription.LeftIconType byCodeName = WebDrivenSubscription.LeftIconType.getByCodeName(type);
            // When getByCodeName finds no icon type for the given type string, BACK is used.
            TwsToolbar.NavDefaultDrawable navDefaultDrawable = byCodeName != null ? byCodeName.navDrawable() : TwsToolbar.NavDefaultDrawable.BACK;

            setNavigationType(navDefaultDrawable);
            refreshToolbar();
        }

        @Override
        public void onEmptyLeftButtons() {
            resetWebDrivenNavigationData();
        }

        @Override
        public void onMissingLeftButtons() {
            resetWebDrivenNavigationData();
        }

        @Override
        public void onRightButtonsUpdate() {
            // Clears the buttons added for the previous header, so the onRightButton calls that
            // follow rebuild the set from empty.
            removeTitleButtons(m_rightButtonCodes);
            m_rightButtonCodes.clear();
            refreshToolbar();
        }

        @Override
        public void onRightButton(String code, String label, String type) {
            addTitleButton(label, code, type);
            // Codes are remembered so resetRightTitleButtons and the next update can remove
            // exactly these buttons; a repeated code is stored once.
            m_rightButtonCodes.add(code);
            refreshToolbar();
        }

        @Override
        public void onEmptyRightButtons() {
            resetRightTitleButtons();
        }

        @Override
        public void onMissingRightButtons() {
            resetRightTitleButtons();
        }

        @Override
        public void onTitle(String title) {
            // The fragment title is refreshed only when the page sends a title different from the
            // stored one.
            if (!BaseUtils.equals(title, m_title)) {
                m_title = title;

                updateTitle();
            }
        }
    };

    /**
     * Copy-on-write set, so any iteration works on a snapshot even if the header processors change
     * the set at the same time.
     */
    public Set m_rightButtonCodes = new CopyOnWriteArraySet();

    /**
     * Non-null while the page controls navigation; it decides backPressMessage,
     * hasWebDrivenNavigation and the fragment's toolbar flags.
     */
    public String m_webDrivenNavigationActionCode;
    public String m_title;

    /**
     * Checks whether the url belongs to this webapp.
     */
    public boolean isWebAppUrl(String url) {
        // A prefix match against the base URL; it is false when no URL logic is set.
        return m_restWebAppURLLogic != null && url.startsWith(m_restWebAppURLLogic.baseUrl());
    }

    @Override
    public RestWebAppDataHolder webAppInitData() {
        RestWebAppDataHolder holder = super.webAppInitData();
        // Fails fast with NullPointerException, so callers of this override never receive a null
        // holder.
        Objects.requireNonNull(holder);
        return holder;
    }

    @Override
    public WebDrivenSubscription.OpenUrlState createOpenUrlState() {
        return new WebDrivenSubscription.ExternalNewsOpenState();
    }

    @Override
    public void onFinishWebApp(BaseActivity activity) {
        IBaseFragment fragment = fragment();

        // Fragments other than BaseNewsFragment get no finish handling at all; a non-root news
        // fragment uses the base behaviour.
        if (fragment instanceof BaseNewsFragment) {
            BaseNewsFragment newsFragment = (BaseNewsFragment)fragment;

            if (!newsFragment.isNavigationRoot()) {
                super.onFinishWebApp(activity);
            }
            else {
                newsFragment.onFinishWebApp();
            }
        }
    }

    @Override
    public String preProcessCustomSentData(JSONObject json, String command) throws JSONException {
        // Each command handled here returns null and does not reach
        // super.preProcessCustomSentData.
        if (handleSsoValidationFailed(command)) {
            return null;
        }

        if (BaseUtils.equals("native_header", command)) {
            // Header processing is posted to the UI thread because both processors change the
            // toolbar.
            runOnUIThread(() -> {
                if (AllowedFeatures.allowNews3()) {
                    m_news3HeaderProcessor.run(json);
                }
                else {
                    m_headerProcessor.run(json);
                }
            });
            return null;
        }

        if (BaseUtils.equals("save", command)) {
            JSONObject data = json.optJSONObject("data");
            // A missing "data" object or a missing "success" flag counts as failure and keeps the
            // current navigation state.
            boolean success = data != null ? S.safeUnbox(data.optBoolean("success"), false) : false;

            if (success) {
                resetWebDrivenNavigationData();
            }
            return null;
        }

        return super.preProcessCustomSentData(json, command);
    }

    @Override
    public String sendHeaderActionToWebApp(String s) {
        // The feedback action opens the native form instead of being forwarded to the page.
        if (BaseUtils.equals(s, "COD_OPEN_FEEDBACK")) {
            IBaseFragment fragment = fragment();

            if (fragment instanceof BaseNewsFragment) {
                BaseNewsFragment newsFragment = (BaseNewsFragment)fragment;

                newsFragment.invokeNativeFeedback();
            }
            return null;
        }

        return super.sendHeaderActionToWebApp(s);
    }

    @Override
    public BackPressMessage backPressMessage() {
        // While the page has set a navigation code, a back press sends that code to the page as a
        // native header message instead of the default back message.
        if (BaseUtils.isNotNull(m_webDrivenNavigationActionCode)) {
            return new BackPressMessage(prepareNativeHeaderMessage(m_webDrivenNavigationActionCode).toString());
        }
        else {
            return super.backPressMessage();
        }
    }

    @Override
    public String processBackActionFromWebApp(JSONObject payload) throws JSONException {
        // The page has navigated back itself, so the web-driven navigation is cleared before the
        // base class handles the payload.
        resetWebDrivenNavigationData();
        return super.processBackActionFromWebApp(payload);
    }

    @Override
    public void onUnsubscribe() {
        // With news3 enabled, header navigation and title buttons are kept across unsubscribe;
        // otherwise both are cleared first.
        if (!AllowedFeatures.allowNews3()) {
            resetWebDrivenNavigationData();
            resetRightTitleButtons();
        }

        super.onUnsubscribe();
    }

    private void resetWebDrivenNavigationData() {
        // Removes the button registered under the current navigation code, which may already be
        // null, then restores BACK and redraws the toolbar.
        removeTitleButton(m_webDrivenNavigationActionCode);
        m_webDrivenNavigationActionCode = null;
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        refreshToolbar();
    }

    private void resetRightTitleButtons() {
        removeTitleButtons(m_rightButtonCodes);
        m_rightButtonCodes.clear();
        refreshToolbar();
    }

    public boolean hasWebDrivenNavigation() {
        return BaseUtils.isNotNull(m_webDrivenNavigationActionCode);
    }

    public boolean hasWebDrivenTitleButtons() {
        return !m_rightButtonCodes.isEmpty();
    }

    @Override
    public void doReload(IWebDrivenContextProvider context, String data) {
        if (hasWebDrivenNavigation()) {
            if (context instanceof IBaseFragment) {
                IBaseFragment fragment = (IBaseFragment)context;

                // While the page drives navigation, a fragment restored from saved state is marked
                // unsubscribed and the reload is skipped.
                if (fragment.savedInstanceState() != null) {
                    setSubscribed(false);
                    return;
                }
            }
        }

        super.doReload(context, data);
    }

    /**
     * Refreshes the title of the hosting news fragment on the UI thread.
     */
    public void updateTitle() {
        // Posted to the UI thread because header messages arrive here from
        // preProcessCustomSentData; only a BaseNewsFragment host is updated.
        runOnUIThread(() -> {
            IBaseFragment fragment = fragment();

            if (fragment instanceof BaseNewsFragment) {
                BaseNewsFragment newsFragment = (BaseNewsFragment)fragment;

                newsFragment.updateTitle();
            }
        });
    }

    public String title() {
        return m_title;
    }

    /**
     * URL logic for the SEARCHABLE_NEWS type, with the account and debug flags on and the language
     * flag off.
     */
    public static class NewsURLLogic extends CombinatorLinkRequesterURLLogic {
        public NewsURLLogic(RestWebAppUrlLogic.IRestWebappProvider webappContext, RestWebAppDataHolder webAppInitData) {
            super(webappContext, RestWebAppType.SEARCHABLE_NEWS, webAppInitData);
        }

        @Override
        public RestWebAppDataHolder prepareInitData(RestWebAppDataHolder webAppDataHolder) {
            RestWebAppDataHolder initData = super.prepareInitData(webAppDataHolder);

            // make sure the base url ends with "#/"
            String url = initData.baseUrl();
            if (url != null) {
                // For example, a base URL ending in "/news" becomes ".../news#/", while one
                // already ending in "#/" is left as is.
                url = !url.endsWith("#/") ? url + "#/" : url;

                initData.baseUrl(url);
            }
            return initData;
        }

        @Override
        public boolean addAccount() {
            return true;
        }

        @Override
        public boolean addLanguage() {
            return false;
        }

        @Override
        public String language() {
            Pair<String, String> appAndSystemLang = LanguageManager.getAppAndSystemLang();
            String sysLang = appAndSystemLang.second;
            String appLang = appAndSystemLang.first;

            // App "en" with system "de" gives "en,de"; when both are "en" the result is just "en".
            return !BaseUtils.equals(sysLang, appLang) ? appLang + "," + sysLang : appLang;
        }

        @Override
        public boolean addDebug() {
            return true;
        }
    }
}
