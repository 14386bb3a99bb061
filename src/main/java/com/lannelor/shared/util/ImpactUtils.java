/*
 * Collects display and feature decisions for the impact UI. These cover a symbol-with-exchange
 * label, whether a record shows its exchange, currency formatting, and white-label switches for
 * the app name, account management and FAQ features.
 */
package com.lannelor.shared.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import lang.CL;

import utils.FeaturesHelper;
import utils.S;

public abstract class ImpactUtils {

    public static CharSequence symbolExchangeSpannableForImpact(Context context, CharSequence symbolText, CharSequence exchangeText) {
        SpannableStringBuilder builder = new SpannableStringBuilder(S.notNull(symbolText));
        builder.append(" ");
        builder.append(S.notNull(exchangeText));
        // The exchange part, including the separating space, is drawn at half size, or 70% under
        // the alternate UI. For "ABC" and "XYZ" the span covers 3 to 7.
        float proportion = 0.5f;
        if (AllowedFeatures.useHsbcUi()) {
            proportion = 0.7f;
        }
        //additionally reduce the exchange font
        builder.setSpan(new RelativeSizeSpan(proportion), S.notNull(symbolText).length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static boolean showExchange(Record record) {
        // A null record gives false; otherwise its fields go to the detailed overload.
        return record != null && ImpactUtils.showExchange(record.impactTradeEligible(),
                record.getExchangeOrListingExchange(),
                record.secType(),
                record.currency(),
                record.extPosHolder(),
                record.directedExchange(),
                record.conidExchObj().isCombo());
    }

    public static boolean showExchange(Boolean impactTradeEligible,
            String caption,
            String originSecType,
            String currency,
            String extPosHolder,
            String directedExchange,
            boolean isCombo) {
        // Hidden for an empty caption, cash or index types, the "SMART" caption, combos and
        // externally held positions. Otherwise shown when global trading is allowed, a directed
        // exchange is set, the item is not trade-eligible, or the currency is not USD. An eligible
        // USD stock meeting none of these shows no exchange, while the same stock in EUR does.
        return BaseUtils.isNotNull(caption)
                && !SecType.CASH.key().equals(originSecType)
                && !SecType.IND.key().equals(originSecType)
                && !"SMART".equals(caption)
                && !isCombo
                && BaseUtils.isNull(extPosHolder)
                && (Control.instance().allowedFeatures().allowImpactGlobal()
                || BaseUtils.isNotNull(directedExchange)
                || !S.safeUnbox(impactTradeEligible, true)
                || (currency != null && !"USD".equals(currency)));
    }
    

    public static String whiteLabeledAppName() {
        // Non-white-labeled builds fill both tags into a string resource; white-labeled builds
        // expand only the app-name tag.
        return !Control.whiteLabeled() ? L.getWhiteLabeledString(R.string.IMPACT_IMPACT_BY_2,
                new String[]{"${mobileTws}", "${companyName}"})
                : CL.applyAllWhiteLabeledTags("${mobileTws}");
    }


    public static String combineValueAndCurrency(String value, String currency) {
        if (BaseUtils.isNotNull(value) && BaseUtils.isNotNull(currency)) {
            // Dollar amounts keep any sign in front, so "-12.5" becomes "-$12.5" and "12.5"
            // becomes "$12.5". Other currencies go after the value, as in "12.5 EUR".
            if ("USD".equals(currency) || "$".equals(currency)) {
                char c = value.charAt(0);
                if (c == '+' || c == '-')
                    value = c + "$" + value.substring(1);
                else
                    value = "$" + value;
            } else {
                value = value + " " + currency;
            }
        }
        return BaseUtils.notNull(value);
    }

    public static boolean showAccountMgmt() {
        return !Control.whiteLabeled();
    }

    public static boolean allowFaqBrowser() {
        // White-labeled builds allow the FAQ browser only when its feature flag is on and the user
        // is not a demo user.
        return !Control.whiteLabeled() || (FeaturesHelper.instance().showFaqBrowserWB() && !Control.instance().userAccountTypes().isDemoUser());
    }

    public static boolean allowFaqTopics() {
        return !Control.whiteLabeled();
    }
}
