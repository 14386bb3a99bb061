/*
 * Symbol column for quotes tables, with id "q.sy" and a width percentage read once from resources
 * into WEIGTH.
 */
package com.lannelor.activity.quotes;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.SymbolColumn;

public class QuotesSymbolColumn extends SymbolColumn {
    public static final int WEIGTH = L.getInteger(R.integer.contract_column_width_percent);
    public QuotesSymbolColumn() {
        super("q.sy",WEIGTH);
    }
}
