/*
 * Connects FAQ help to the UI and builds the intents that show FAQ pages in a web-app activity. A
 * view set up through setupViewForFAQ_WL is hidden on white-labeled builds. On other builds it
 * gets a click listener that calls openFaq, which finds the top-most activity and starts the
 * intent from openFaqPrepareIntent. That intent's base URL comes from getFaqBaseUrl, and the FAQ
 * tag is the relative URL. The base is the "faq" server link that
 * LinksUtils.requestRestApiEndpointAndFaqUrl stores in Config, then the stored misc URL, then a
 * built-in default.
 */
package com.lannelor.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import utils.S;

public abstract class FAQUtils {

    /**
     * FAQ tag for currency conversion: the global-trader tag when that feature is on, otherwise
     * the impact tag.
     */
    public static String fixConvTag() {
        return AllowedFeatures.globalTrader() ? "globaltrader_fxconv" : "fxconv_impact";
    }

    /**
     * Ignores its argument, since setupViewForFAQ tests it with null, so the FAQ shows exactly
     * when the build is not white-labeled.
     */
    public static final Predicate s_showFAQBuildCriteria = (o) -> !Control.whiteLabeled();

    public static void setupViewForFAQ_WL(View o, String faq) {
        setupViewForFAQ_WL(o, faq, null);
    }

    public static void setupViewForFAQ_WL(View o, String faq, Integer dialogTitleResId) {
        setupViewForFAQ_WL(o, faq, dialogTitleResId, false);
    }

    public static void setupViewForFAQ_WL(View o, String faq, Integer dialogTitleResId, boolean isTransactionDetails) {
        // The title resource is looked up only when the click happens, and a null resource id
        // gives a null title.
        FAQUtils.setupViewForFAQ(o, s_showFAQBuildCriteria, v -> FAQUtils.openFaq(faq, dialogTitleResId != null ? L.getString(dialogTitleResId) : null, isTransactionDetails));
    }

    public static void setupViewForFAQ(View v, Predicate buildCriteria, View.OnClickListener listener) {
        if (v != null) //could be not in inflated layout
        {
            // Checked once at setup: a false result hides the view (gone) without attaching any
            // listener.
            boolean showFaq = buildCriteria.test(null);
            if (showFaq) {
                v.setOnClickListener(listener);
            } else {
                BaseUIUtil.visibleOrGone(v, false);
            }
        }
    }

    public static void openFaq(String tag, int titleResId) {
        // A resource id of 0 means no title, so no string lookup is made.
        openFaq(tag, titleResId == 0 ? null : L.getString(titleResId));
    }

    public static void openFaq(String tag, String title) {
        openFaq(tag, title, false);
    }

    public static void openFaq(String tag, String title, boolean isTransactionDetails) {
        // Static callers have no Context, so the top-most activity is used. When there is none,
        // the failure is only logged and nothing opens.
        Activity topMost = SharedFactory.topMostActivity();
        if (topMost != null) {
            openFaq(topMost, tag, title, isTransactionDetails);
        } else {
            S.err("LinksUtils.openFAQ Failed to open FAQ page '" + tag + "' due absent activity");
        }
    }

    public static void openFaq(Context context, String tag, String title, boolean isTransactionDetails) {
        Intent i = openFaqPrepareIntent(context, tag, title, null/*displayRules*/, isTransactionDetails);
        context.startActivity(i);
    }

    public static Intent openFaqPrepareIntent(Context context, String tag, String title, List displayRules) {
        return openFaqPrepareIntent(context, tag, title, displayRules, false);
    }

    public static Intent openFaqPrepareIntent(Context context, String tag, String title, List displayRules, boolean isTransactionDetails) {
        String base = getFaqBaseUrl();
        if (BaseUtils.isNotNull(base)) {
            Intent i = new Intent(context, SharedFactory.getClassProvider().getFAQWebAppActivity());
            i.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder()
                    .baseUrl(base)
                    .relUrl(tag)
                    .title(title)
                    .displayRules(displayRules));
            // Asks for a transparent activity on transaction-details pages; the shorter overloads
            // always pass false.
            i.putExtra("com.lannelor.activity.transparent", isTransactionDetails);
            return i;
        }
        // Reached when no base URL is available; callers then get null instead of an intent.
        S.err(String.format("'%s' misc url is missing using! Couldn't open FAQ page for '%s' tag.", "faq_tag", tag));
        return null;
    }

    public static String getFaqBaseUrl() {
        String base;
        // A server-provided link takes priority over the stored misc URL and the built-in default.
        base = Config.INSTANCE.serverLinksUrl("faq");
        if (BaseUtils.isNull(base)) {
            base = LinksUtils.miscUrlOrFallback(MiscUrlStorage.faqBaseUrl(), "https://www.tradeportal.example/portal.proxy/v1/portal/faq/tag/");
        }
        return base;
    }

    /**
     * Unlike openFaqPrepareIntent, the caller gives the full base URL and a query map, no tag or
     * transparent flag is set, and the base is not checked.
     */
    public static Intent openFaqContainerIntent(Context context, String baseUrl, String title, List displayRules, Map uriQuery) {
        Intent i = new Intent(context, SharedFactory.getClassProvider().getFAQWebAppActivity());
        i.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder()
                .baseUrl(baseUrl)
                .title(title)
                .displayRules(displayRules)
                .uriQuery(uriQuery));
        return i;
    }
}
