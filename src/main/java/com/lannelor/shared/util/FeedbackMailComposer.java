/*
 * Masks account strings for feedback mail: digits become X except in the last two positions, so
 * for "U1234567" positions 1 to 5 give X and "67" stays.
 */
package com.lannelor.shared.util;

import com.ib.utils.IbCommonUtils;

public abstract class FeedbackMailComposer {
    public static String maskAccount(String value) {
        return IbCommonUtils.buildProcessedString((index) -> {
            int pos = (Integer) index;
            if (pos >= value.length())
                return null;
            boolean isNumber = Character.isDigit(value.charAt(pos));
            if (isNumber && pos < value.length() - 2)
                return "X";
            return value
                    .substring(pos, pos + 1);

        });
    }
}
