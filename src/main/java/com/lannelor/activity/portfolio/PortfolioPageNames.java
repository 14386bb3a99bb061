/*
 * Lists the portfolio pages, each with a short symbol code, and maps a symbol back to its page.
 */
package com.lannelor.activity.portfolio;

import com.connection.util.BaseUtils;

public enum PortfolioPageNames
{
    POSITIONS("P"),
    OPTIONS("O"),
    ORDERS("OR"),
    IMPACT_LENS("I"),
    FIN_LENS("F"),
    BALANCES("B");

    private final String m_symbol;

    PortfolioPageNames(String symbol)
    {
        m_symbol = symbol;
    }

    /**
     * Scans values() in declared order and returns the page whose symbol matches, or null when
     * none does.
     */
    public static PortfolioPageNames bySymbol(String symbol)
    {
        for (PortfolioPageNames page : values())
        {
            if (BaseUtils.equals(symbol, page.m_symbol)) return page;
        }
        return null;
    }

    public String symbol()
    {
        return m_symbol;
    }
}
