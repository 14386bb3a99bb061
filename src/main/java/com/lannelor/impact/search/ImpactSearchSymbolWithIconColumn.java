/*
 * Symbol search column with an icon whose only change is to use Impact-specific layouts for its
 * cells and its header.
 */
package com.lannelor.impact.search;

import com.lannelor.activity.selectcontract.SearchSymbolWithIconColumn;
import com.lannelor.handydsa.R;

public final class ImpactSearchSymbolWithIconColumn extends SearchSymbolWithIconColumn
{
    public ImpactSearchSymbolWithIconColumn(String colHeader, int weight)
    {
        super(colHeader, weight);
    }

    @Override
    public void setLayoutIds()
    {
        cellLayoutId(R.layout.impact_contract_and_addinfo_with_icon);
        headerCellLayoutId(R.layout.impact_symbol_header_cell);
    }
}
