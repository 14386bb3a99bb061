package com.lannelor.shared.ui.table;

/**
 * Supplies the per-row hint that price rendering uses.
 */
public interface ICashPriceSupport {

    /**
     * Returns the hint used when rendering prices.
     */
    public int getPriceRenderingHint();
}
