/*
 * Shows the bot web app in a web-driven fragment and builds its subscription from the fragment
 * arguments: origin, contract id, order data and an optional intent with parameters. The launch
 * extras decide whether the screen is a navigation root, and that choice picks the back arrow or
 * the menu opener for the toolbar. A timer started in onCreateGuarded and read in
 * sendHandshakeIfNeeded measures web app setup. A single run over two seconds sets a static
 * low-performance flag, which nothing here clears and which the subscription reads to turn off
 * animations. The options list offers a FAQ action, left out in white-labeled builds, that fetches
 * the help link and falls back to a fixed URL.
 */
package com.lannelor.activity.ibbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.WebChromeClientWithExtraInjections;
import com.connection.util.BaseUtils;
import com.connection.util.StatDataNano;

import control.Control;
import control.LinksCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import links.ILinksProcessor;
import links.LinkData;

import org.json.JSONException;

import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

public class IBBotFragment extends WebDrivenFragment<IBBotSubscription> {
    /**
     * Fallback help address, used when the links cache returns no usable link or the request
     * fails.
     */
    private final static String HELP_URL = "https://help.broker.example/bot";

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public boolean isNavigationRoot() {
        return isNavigationRootFromBundle(getArguments());
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.NATIVE_BACK;
    }

    @Override
    public String getTitle() {
        return L.getString(R.string.IBOT);
    }

    /**
     * Static so the activity can ask before its fragment exists. A null bundle, or one with
     * neither key set, yields true.
     */
    public static boolean isNavigationRootFromBundle(Bundle data) {
        // Opened with an origin or as an FYI bot start: not a navigation root
        if (data != null) {
            if (BaseUtils.isNotNull(data.getString("bot_origin")) || data.getBoolean("fyi_bot_start", false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return new Gen2BaseWebAppProcessor(this) {
            @Override
            public WebChromeClient createWebChromeClient() {
                return new WebChromeClientWithExtraInjections(this);
            }

            @Override
            public String loggerName() {
                return "IBBotFragment.Gen2BaseWebAppProcessor";
            }
        };
    }

    /**
     * Copies each launch extra into the new subscription. Order data is read only when its key is
     * present, and the other values are passed as found, so missing keys leave null. With no
     * arguments every field stays null, and the plain handshake then carries neither a BOT block
     * nor CEX.
     */
    @Override
    public IBBotSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... objects) {
        IBBotSubscription subscription = new IBBotSubscription(key);
        Bundle extras = getArguments();
        if (extras != null){
            final OrderDataParcelable orderData = extras.containsKey("com.lannelor.bot.order.data") ? extras.getParcelable("com.lannelor.bot.order.data") : null;
            subscription.orderDataForBot(orderData);
            subscription.origin(extras.getString("bot_origin"));
            subscription.conidEx(extras.getString("bot_conidex"));
            // A non-empty intent id makes the subscription send the open-command handshake instead
            // of the origin/order one.
            subscription.intent(extras.getString("com.lannelor.bot.intent.id"), extras.getBundle("com.lannelor.bot.intent.parameters"));
        }
        return subscription;
    }

    /**
     * Per-fragment timer spanning onCreateGuarded to sendHandshakeIfNeeded. It is armed only while
     * the device has not yet been flagged as low performance.
     */
    private final StatDataNano s_statDataNano = new StatDataNano();

    /**
     * Shared by all instances. Once it is true, later fragments skip the timing and the bot is
     * told to disable animations.
     */
    private static boolean s_lowPerformance;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        if (!s_lowPerformance) {
            // Latency heuristic: a slow setup marks the device as low performance.
            s_statDataNano.active(true);
            s_statDataNano.enter();
        }
        super.onCreateGuarded(savedInstanceState);
        // Keeps this fragment instance, and with it the running timer, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        if (twsToolbarAccessor() != null) {
            // Uses the back arrow when there are no arguments or the screen is not a navigation
            // root, and the menu opener otherwise.
            twsToolbarAccessor().setNavigationType(getArguments() == null || !isNavigationRoot()?TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultMenuOpener());
        }
        new TwsPrivacyModeSnackbar().showIfNeeded(this, contentView());
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // Timing is checked before the base handshake runs, so the span covers creation up to the
        // handshake. For example, a result of 2.5e9 ns exceeds the 2e9 ns threshold and flags the
        // device, while 1.9e9 ns does not.
        if (!s_lowPerformance) {
            final StatDataNano statData = s_statDataNano;
            if (statData.exit() > TimeUnit.SECONDS.toNanos(2)) {
                s_lowPerformance = true;
                logger().warning("Setup of IBot webapp took: " + statData.log());
            }
        }
        // Deactivated whether or not the timing ran.
        s_statDataNano.active(false);
        super.sendHandshakeIfNeeded();
    }

    /**
     * Requests the help link from the links cache asynchronously. Both callbacks end in openURL,
     * which posts to the UI thread, so the callbacks themselves may run on any thread.
     */
    private void openIBotHelpURL(Activity activity){
        LinksCache.instance().requestLinks("IBOT_HELP_LINK", new ILinksProcessor() {
            @Override
            public void onLinks(Map response) {
                List<LinkData> helpLinks = (List<LinkData>) response.get("IBOT_HELP_LINK");
                String helpLinkUrl = null;
                // Only the first link in the list is used.
                if (helpLinks != null && helpLinks.size() > 0) {
                    LinkData linkData = helpLinks.get(0);
                    helpLinkUrl = linkData.url();
                }
                // An empty list leaves helpLinkUrl null, so it also takes the fallback branch.
                if (helpLinks == null || BaseUtils.isNull(helpLinkUrl)){
                    logger().err("No IBot help link in ibot_help_link response.");
                    openURL(activity, HELP_URL);
                } else {
                    openURL(activity, helpLinkUrl);
                }

            }

            @Override
            public void fail(String s) {
                logger().err("Failed to get IBOT_HELP_LINK");
                openURL(activity, HELP_URL);
            }
        });
    }

    /**
     * Does nothing when the activity is null. Shows a short toast when the open attempt returns
     * false.
     */
    private void openURL(Activity activity, String url){
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if(!BaseUIUtil.openUrlIfPossible(activity, url)){
                    Toast.makeText(activity, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns an empty list in white-labeled builds and a single FAQ action otherwise.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> res = new ArrayList<>();

        if (!Control.whiteLabeled()) {
            res.add(new PageConfigContext(
                    R.string.FAQ,
                    PageConfigContext.PageConfigType.ACTION,
                    () -> {
                        final FragmentActivity activity = getActivity();
                        // The dialog is dismissed only while the fragment still has an activity.
                        // The help page opens later, once the link lookup completes.
                        if(activity != null) {
                            openIBotHelpURL(activity);
                            dismissPageConfigurationDialog();
                        }
                    }, null,
                    "FAQ",
                    R.drawable.ic_help
            ));
        }

        return res;
    }

    public static boolean lowPerformance() {
        return s_lowPerformance;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "IBBotFragment";
    }
}
