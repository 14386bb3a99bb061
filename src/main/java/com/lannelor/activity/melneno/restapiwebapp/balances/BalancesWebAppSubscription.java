/*
 * Subscription behind the balances web app. It registers a local broadcast receiver when
 * constructed and unregisters it in cleanup, so the receiver lives from construction until
 * cleanup. On subscribe it obtains an instance id and installs a BALANCES WebDrivenCommand in
 * Control, then removes it on unsubscribe before signing off. Incoming JSON goes through the
 * transparent-message path, the handshake uses the iServer variant with an empty extras payload,
 * and URLs are built by BalancesURLLogic, which switches off every optional URL flag it overrides.
 */
package com.lannelor.activity.melneno.restapiwebapp.balances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

import org.json.JSONObject;

import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class BalancesWebAppSubscription extends RestWebAppSubscription {

    /**
     * Command installed by onSubscribeImpl; it is kept so onUnsubscribe unsets the same instance.
     */
    public WebDrivenCommand      m_command;

    public BalancesWebAppSubscription (BaseSubscription.SubscriptionKey key, RestWebAppDataHolder restWebAppDataHolder) {
        super(key, restWebAppDataHolder);

        // Registration goes through the application-level instance, so it does not depend on any
        // activity, and only cleanup removes it again.
        LocalBroadcastManager.getInstance(TwsApp.instance()).registerReceiver(m_broadCastsReceiver,
                new IntentFilter("PortfolioPagesEditorClosed"));
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.BALANCES;
    }

    public void onSubscribeImpl() {
        super.onSubscribeImpl();

        // The instance id must be set before the command is built, because instanceId() is passed
        // into the WebDrivenCommand constructor.
        initInstanceId();

        WebDrivenCommand cmd = new WebDrivenCommand(processor(), instanceId(), screenType().type());
        Control.instance().setCommand(cmd);
        m_command = cmd;
    }

    @Override
    public void onUnsubscribe() {
        // Removes the exact command instance stored in onSubscribeImpl.
        Control.instance().unsetCommand(m_command);

        signOff();
        super.onUnsubscribe();
    }

    @Override
    public String preProcessReceivedData(JSONObject jo) {
        return processTransparentMessageFromIserver(jo);
    }

    @Override
    public void doHandshake() {
        iServerHandshakeImpl();
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        // The payload carries the web-app version and a null second argument; the empty override
        // adds no extra fields to the JSON.
        return new WebDrivenHandshakePayload(webAppVersion(), null) {
            @Override
            public void putExtrasToPayload(JSONObject jo) {
            }
        };
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        // m_webAppInitData is the inherited init data, passed along with the BALANCES type.
        return new BalancesURLLogic(this,  RestWebAppType.BALANCES, m_webAppInitData);
    }

    @Override
    public void cleanup(IBaseFragment f) {
        LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(m_broadCastsReceiver);

        super.cleanup(f);
    }

    @Override
    public String loggerName() {
        return "BalancesWebAppSubscription";
    }

    public final BroadcastReceiver m_broadCastsReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a match with the filtered action, the subscription is marked as not subscribed.
            if (BaseUtils.equals(intent.getAction(), "PortfolioPagesEditorClosed")) {
                // portfolio pages editor was closed
                setSubscribed(false);
            }
        }
    };

    /**
     * Link-requester URL logic for balances: demo SSO skipping follows the shared condition, and
     * all nine add* switches return false, so each of those options is turned off.
     */
    public static class BalancesURLLogic extends CombinatorLinkRequesterURLLogic {
        public BalancesURLLogic(RestWebAppUrlLogic.IRestWebappProvider host, RestWebAppType type, RestWebAppDataHolder dataHolder) {
            super(host, type, dataHolder);
        }

        @Override
        public boolean allowSkipWebAppSsoForDemo() {
            return IWebDrivenContextProvider.allowSkipSSOCommonCondition();
        }

        @Override
        public boolean addConvertAndDepositSupport() {
            return false;
        }

        @Override
        public boolean addClientInfo() {
            return false;
        }

        @Override
        public boolean addSessionId() {
            return false;
        }

        @Override
        public boolean addLanguage() {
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

        @Override
        public boolean addTimeZone() {
            return false;
        }

        @Override
        public boolean addEnvironment() {
            return false;
        }

        @Override
        public boolean addTheme() {
            return false;
        }
    }
}
