/*
 * Drives the UserVoice web page and its toolbar. newLogicInstance builds a UserVoiceURLLogic with
 * the relative URL set to userVoice; its flags choose which query parameters are added, and
 * composeURL appends a client version. Page messages pass through preProcessCustomSentData, where
 * native_header messages go to m_headerProcessor on the UI thread. The processor records the left
 * icon type and updates the navigation icon, and closeOnNavMenuClick later reads that type.
 */
package com.lannelor.activity.melneno.restapiwebapp.uservoice;

import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.S;

import melneno.RestWebAppType;

public class UserVoiceSubscription extends RestWebAppSubscription {
    public final NativeHeaderProcessor m_headerProcessor = new NativeHeaderProcessor() {
        @Override
        public void onLeftButton(String icon, String text, String codeName) {
            super.onLeftButton(icon, text, codeName);
            // If the code name maps to no type, m_leftIconType is null and the line below falls
            // back to the back icon.
            m_leftIconType = WebDrivenSubscription.LeftIconType.getByCodeName(codeName);
            setNavigationType(m_leftIconType != null ? m_leftIconType.navDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            refreshToolbar();
        }
    };

    /**
     * Written by the header processor on the UI thread; CLOSE makes a nav menu click close the
     * screen.
     */
    public WebDrivenSubscription.LeftIconType m_leftIconType;

    public UserVoiceSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder initData) {
        super(key, initData);
    }

    public boolean closeOnNavMenuClick() {
        return m_leftIconType == WebDrivenSubscription.LeftIconType.CLOSE;
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        RestWebAppDataHolder initData = m_webAppInitData;
        if (initData == null) {
            logger().warning(".newLogicInstance no webapp init data. New one created");
            // The fresh holder keeps relUrl below from running on null; it is not stored back into
            // m_webAppInitData.
            initData = new RestWebAppDataHolder();
        }

        initData.relUrl("userVoice");

        return new UserVoiceURLLogic(initData);
    }

    @Override
    public String preProcessCustomSentData(JSONObject jsonObject, String controlType) {
        // When handleSsoValidationFailed returns true, the message is not processed further.
        if (handleSsoValidationFailed(controlType)) {
            return null;
        }

        if (S.equalsIgnoreCase("native_header", controlType)) {
            // The header processor updates the toolbar, so it runs on the UI thread; every branch
            // of this method returns null.
            runOnUIThread(() -> m_headerProcessor.run(jsonObject));
        }

        return null;
    }

    public class UserVoiceURLLogic extends CombinatorLinkRequesterURLLogic {

        public UserVoiceURLLogic(RestWebAppDataHolder initData) {
            // Ties the URL logic to this subscription and to the CES_and_RATING2 web app type.
            super(UserVoiceSubscription.this, RestWebAppType.CES_and_RATING2, initData);
        }

        @Override
        public boolean addEnvironment() {
            return false;
        }


        @Override
        public boolean addTimeZone() {
            return false;
        }

        @Override
        public boolean addOriginator() {
            return true;
        }

        @Override
        public boolean addSourceParam() {
            return true;
        }

        @Override
        public boolean addClientInfo() {
            return false;
        }

        @Override
        public boolean addLeafSupports() {
            return false;
        }

        @Override
        public boolean addSharingSupports() {
            return false;
        }

        @Override
        public boolean addConvertAndDepositSupport() {
            return false;
        }

        @Override
        public boolean addAccount() {
            return true;
        }

        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder params) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sb = super.composeURL(params);
            // For example, a daily or dev build appends clientVersion with the value
            // Android/Nightly/ followed by the build id; any other build uses Android/Prod/
            // followed by the build id.
            BaseUrlLogic.appendParam(sb, "clientVersion", "Android/" + (ADeviceInfo.isDailyOrDev() ? "Nightly" : "Prod") + "/" + BaseDeviceInfo.instance().buildIdForExtSrv());
            return sb;
        }
    }

    @Override
    public String loggerName() {
        return "UserVoiceSubscription";
    }
}
