package com.lannelor.shared.ui.table;

/**
 * Reports the market-data field ids a column needs.
 */
public interface IMktDataColumn  {
    Integer[] getMktDataField();
}
