/*
 * Installs a BaseFormatter whose English parsing and formatting both use NumberUtils' default
 * decimal format for the given pattern.
 */
package com.lannelor.shared.app;

import java.text.ParseException;

import utils.BaseFormatter;
import utils.NumberUtils;

public class AFormatter extends BaseFormatter {
    public static void initInstance() {
        BaseFormatter.initInstance(new AFormatter());
    }

    @Override
    public double parseEn(String aFormat, String aEn) throws ParseException {
        // Parse failures reach the caller as ParseException.
        return NumberUtils.getDefaultDecimalFormat(aFormat).parse(aEn).doubleValue();
    }

    @Override
    public String formatEn(String aFormat, double aValue) {
        return NumberUtils.getDefaultDecimalFormat(aFormat).format(aValue);
    }
}
