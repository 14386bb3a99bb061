/*
 * Builds and opens web URLs from stored misc URLs with built-in fallbacks, and loads server links
 * into Config. The shared step is miscUrlOrFallback: a missing stored URL is logged and replaced
 * by the default. createMiscUrl then appends query parameters, and openMiscUrl passes the result
 * to the client. Sign-up URLs get parameters chosen by TwsSignupType, promotion fallbacks depend
 * on the build type, and requestRestApiEndpointAndFaqUrl stores the server links that FAQUtils
 * reads from Config.
 */
package com.lannelor.shared.util;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import links.ILinksProcessor;
import links.LinkData;

import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.ICallback;
import utils.S;

import melneno.RestWebAppType;

public abstract class LinksUtils {

    public static void openMiscUrl(String urlKey, String fallbackUrl) {
        openMiscUrl(urlKey, fallbackUrl, null, null);
    }

    public static void openMiscUrl(String urlKey, String fallbackUrl, String title, Map additionalData) {
        // Built before logging, so the log shows the final URL with its parameters.
        String url = createMiscUrl(urlKey, fallbackUrl, additionalData);
        S.log(String.format("Opening %s", url), true);
        BaseClient.instance().openUrl(url, true, title);
    }

    public static void openWhyIBUrl() {
        openMiscUrl(MiscUrlStorage.whyIbUrl(), "https://www.tradeportal.example/mobile/whyib.php");
    }

    public static void openIbSignUpWebPage() {
        Map<String, String> additionalParams = new HashMap<>();
        // Unknown adds only the upload and scanner parameters.
        updateIbSignUpUrl(additionalParams, TwsSignupType.Unknown);
        openMiscUrl(MiscUrlStorage.signUpUrl(), "https://gdcdyn.tradeportal.example/Universal/Application", null, additionalParams);
    }

    public static String ibSignUpWebPage(TwsSignupType type) {
        Map<String, String> additionalParams = new HashMap<>();
        updateIbSignUpUrl(additionalParams, type);
        String urlKey;
        // Continuing an application uses its own stored URL or a built-in login page, so the
        // sign-up default passed to createMiscUrl only matters for other types.
        if (type == TwsSignupType.ContinueApplication) {
            urlKey = MiscUrlStorage.continueApplication();
            if (BaseUtils.isNull(urlKey)) {
                urlKey = "https://ndcdyn.tradeportal.example/sso/Login";
            }
        } else {
            urlKey = MiscUrlStorage.signUpUrl();
        }
        return createMiscUrl(urlKey, "https://gdcdyn.tradeportal.example/Universal/Application", additionalParams);
    }

    public static void updateIbSignUpUrl(Map<String, String> additionalParams, TwsSignupType type) {
        // Individual falls through into Universal, so it gets ft=T plus the Universal parameters
        // and hardware info. NonIndividual has no case and adds nothing.
        switch (type) {
            case Individual:
                additionalParams.put("ft", "T");
            case Universal:
                additionalParams.put("ibkr", "T");
                additionalParams.put("hardware_info", BaseDeviceInfo.instance().hardwareInfo());
                break;
            case ContinueApplication:
                additionalParams.put("c", "t");
                break;
            case Unknown:
                additionalParams.putAll(BaseUrlLogic.supportUploadAndScannerParams());
                break;
        }
    }

    public static String getGlobalTraderSignUpWebPage() {
        return miscUrlOrFallback(MiscUrlStorage.signUpUrl(), "https://www.tradeportal.example/Universal/Application?globalTrader=T&ft=T");
    }

    public static String getImpactSignUpVirtualWebPage() {
        // ft=T is appended after the stored or fallback URL is chosen, so it goes onto whichever
        // is used. The fallback already has a query, giving impact=T&ft=T.
        return miscUrlOrFallback(MiscUrlStorage.signUpUrl(), "https://www.tradeportal.example/Universal/Application?impact=T") + "&ft=T";
    }

    public static String createPromotionWebAppFallbackUrl(String retainedUrl) {
        // "{prodOrNightly}/" becomes "nightly/" on daily or dev builds and is removed otherwise.
        return retainedUrl.replace("{prodOrNightly}/", ADeviceInfo.isDailyOrDev() ? "nightly/" : "");
    }

    public static String getPromotionWebAppUrl() {
        // Impact builds pick the global-trader or impact template, other builds the android one; a
        // stored promotion URL wins in every case.
        if (AllowedFeatures.impactBuild()) {
            if (AllowedFeatures.globalTrader()) {
                return miscUrlOrFallback(
                        MiscUrlStorage.promotionUrl()
                        , createPromotionWebAppFallbackUrl("https://api.tradeapi.example/intimpact/{prodOrNightly}/globaltrader1/globaltrader.html#/promo/"));
            } else {
                return miscUrlOrFallback(
                        MiscUrlStorage.promotionUrl()
                        , createPromotionWebAppFallbackUrl("https://api.tradeapi.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
            }
        } else {
            return miscUrlOrFallback(
                    MiscUrlStorage.promotionUrl()
                    , createPromotionWebAppFallbackUrl("https://api.tradeapi.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
        }

    }

    public static String priceMgmtInfoFallbackURL() {
        if (Control.whiteLabeled()) {
            return "https://www.partnersite.example/en/index.php?f=43423";
        } else {
            return "https://www.tradeportal.example/en/index.php?f=43423";
        }
    }

    public static String failOverMidPriceUrl() {
        if (Control.whiteLabeled()) {
            // White-labeled builds have no mid-price fallback and get an empty string.
            return "";
        } else {
            return "https://www.tradeportal.example/en/index.php?f=36735";
        }
    }

    public static String hsbcDisclaimerLink() {
        // A cached disclaimer response with a URL takes priority over the built-in page.
        CqeServiceResponse response = CQEManager.getInstance().getCachedResponse("hsbc_disclaimer");
        if (response != null && BaseUtils.isNotNull(response.disclaimerUrl())) {
            return response.disclaimerUrl();
        }
        return "https://www.bankpartner.example/terms/world-trader-disclaimer/";
    }

    public static String createMiscUrl(String urlKey, String defaultUrl, Map additionalData) {
        String url = miscUrlOrFallback(urlKey, defaultUrl);
        StringBuilder builder = new StringBuilder(url);
        BaseUrlLogic.appendParams(builder, additionalData);
        return builder.toString();
    }

    public static String miscUrlOrFallback(String urlKey, String defaultUrl) {
        // urlKey is the stored URL value itself, not a lookup key; callers pass MiscUrlStorage
        // results.
        String url = urlKey;
        if (BaseUtils.isNull(url)) {
            S.err("Misc url is missing using fallback: " + defaultUrl);
            url = defaultUrl;
        }
        return url;
    }

    public static void requestRestApiEndpointAndFaqUrl() {
        // The "faq" key supplies the base URL that FAQUtils.getFaqBaseUrl reads.
        List<String> linkKeys = Arrays.asList(
                "rest_telemetry",
                "eu_costs_report_ibkr",
                "faq",
                "fyifaq",
                "ibotticket",
                RestWebAppType.CES_and_RATING2.codeName());
        LinksCache.instance().requestMultiLinks(linkKeys, new ILinksProcessor() {
            @Override
            public void onLinks(Map legalLinks) {
                List<LinkData> restTelemetryUrlList = (List<LinkData>) legalLinks.get("rest_telemetry");
                // Only the first LinkData in each list is used.
                LinkData restTelemetryUrlData =  S.isNotNull(restTelemetryUrlList) ? restTelemetryUrlList.get(0) : null;
                String restTelemetryUrl = restTelemetryUrlData != null ? restTelemetryUrlData.url(): null;
                // The telemetry URL also gets its own Config setter, besides the per-key store in
                // the loop below.
                if (!BaseUtils.isNull(restTelemetryUrl)) {
                    Config.INSTANCE.restTelemetryUrl(restTelemetryUrl);
                } else {
                    S.err(String.format("LinksUtils.request-> '%s' failed: no links:%s", "rest_telemetry", legalLinks));
                }
                Set<String> keys = legalLinks.keySet();
                // Each returned key, including "rest_telemetry", is stored under its own name. A
                // key with no URL is only logged, and Config is not touched for it.
                for (String key : keys) {
                    List<LinkData> cachedDataList = (List<LinkData>) legalLinks.get(key);
                    LinkData cachedData = S.isNotNull(cachedDataList) ? cachedDataList.get(0) : null;
                    String url = cachedData != null ? cachedData.url() : null;
                    if (!BaseUtils.isNull(url)) {
                        Config.INSTANCE.serverLinksUrl(key, url);
                    } else {
                        S.err(String.format("LinksUtils.request-> '%s' failed: no links:%s", key, legalLinks));
                    }
                }
            }

            @Override
            public void fail(String message) {
                // Failure only logs, so Config keeps its earlier links and readers such as
                // FAQUtils use their fallbacks.
                S.err("LinksUtils.requestRestApiEndpoint can't receive link for REST API. Reason:" + message);
            }
        });
    }

    /**
     * Subclasses implement only the success path; fail just logs.
     */
    public abstract static class LinkResponseCallback implements ICallback {
        @Override
        public void fail(String message) {
            S.err("Should not be called when fetching Url.");
        }
    }

    /**
     * Chooses which parameters updateIbSignUpUrl adds and, for ContinueApplication, which URL
     * ibSignUpWebPage uses.
     */
    public enum TwsSignupType {
        Individual,
        NonIndividual,
        ContinueApplication,
        Unknown,
        Universal;

    }
}
