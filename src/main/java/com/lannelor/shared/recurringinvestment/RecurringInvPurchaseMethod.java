/*
 * Maps the SHARES and CASH server codes to constants; getByCodeName scans them and returns null
 * when no code matches.
 */
package com.lannelor.shared.recurringinvestment;

import com.connection.util.BaseUtils;

import java.util.Arrays;

public enum RecurringInvPurchaseMethod {

    SHARES("SHARES"),
    CASH("CASH");

    private final String m_codeName;

    RecurringInvPurchaseMethod(final String codeName) {
        m_codeName = codeName;
    }

    public static RecurringInvPurchaseMethod getByCodeName(final String codeName) {
        return Arrays.stream(values())
                .filter(recurringInvPurchaseMethod -> BaseUtils.equals(codeName, recurringInvPurchaseMethod.m_codeName))
                .findFirst()
                .orElse(null);
    }
}
