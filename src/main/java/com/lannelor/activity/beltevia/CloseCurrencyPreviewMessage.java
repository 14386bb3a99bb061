/*
 * Builds the encrypted "CL" request, with sub-type "C", that asks for a preview of closing the
 * given currencies at 100 percent, tagged with the order origin. The manual order time and cancel
 * time are included only when they are positive.
 */
package com.lannelor.activity.beltevia;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class CloseCurrencyPreviewMessage extends BaseMessage {

    public CloseCurrencyPreviewMessage(List<String> p_currencies, String p_orderOrigin, long manualOrderTime, long manualCancelCancelTime) {
        super("CL");
        addRequestId();
        add(FixTags.SUBMSG_TYPE.mkTag("C"));
        add(FixTags.AVAILABLE_CURRENCY_SYMBOL.mkTag(convertToSendableString(p_currencies)));
        add(FixTags.PERCENT_AMOUNT.mkTag(100));
        add(FixTags.ORDER_ORIGIN.mkTag(p_orderOrigin));
        // A time of 0, which is what a missing argument yields, leaves the tag out.
        if (manualOrderTime > 0) {
            add(FixTags.MANUAL_ORDER_TIME.mkTag(manualOrderTime));
        }
        if (manualCancelCancelTime > 0) {
            add(FixTags.MANUAL_ORDER_CANCEL_TIME.mkTag(manualCancelCancelTime));
        }
    }

    /**
     * Joins with a bare comma, for example [EUR, GBP] gives "EUR,GBP"; an empty list gives "".
     */
    public final String convertToSendableString(List<String> p_currencies) {
        StringBuilder symbolsText = new StringBuilder();
        for (int i = 0; i < p_currencies.size(); i++) {
            symbolsText.append(p_currencies.get(i));
            if (i < p_currencies.size() - 1) {
                symbolsText.append(",");
            }
        }
        return symbolsText.toString();
    }

    public static CloseCurrencyPreviewMessage createMessage(List<String> p_currencies, String p_orderOrigin, long manualOrderTime, long manualOrderCancelTime) {
        return new CloseCurrencyPreviewMessage(p_currencies, p_orderOrigin, manualOrderTime, manualOrderCancelTime);
    }

    @Override
    public boolean isEncryptRequired() {
        return true;
    }
}
