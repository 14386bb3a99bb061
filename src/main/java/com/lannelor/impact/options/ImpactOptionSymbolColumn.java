package com.lannelor.impact.options;

import com.lannelor.impact.portfolio.ImpactPortfolioSymbolColumn;

/**
 * Symbol column of the Impact option expiration list; its rows are portfolio positions.
 */
public class ImpactOptionSymbolColumn extends ImpactPortfolioSymbolColumn {
    public ImpactOptionSymbolColumn(String title, int index) {
        super(title, index);
    }
}
