package com.lannelor.impact.options;

import com.lannelor.activity.portfolio.PortfolioLastColumn;
import com.lannelor.handydsa.R;

/**
 * Last price column of the Impact option expiration list, with the Impact table header.
 */
public class ImpactOptionLastColumn extends PortfolioLastColumn {
    public ImpactOptionLastColumn(String keyTitle, int weight) {
        super(keyTitle, weight);
        cellLayoutId(R.layout.impact_column_cell);
        cellResourceId(R.id.TEXT);
        headerCellLayoutId(R.layout.impact_table_header_cell);
    }
}
