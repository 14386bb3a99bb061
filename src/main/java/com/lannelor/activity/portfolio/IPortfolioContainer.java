/*
 * Lets a portfolio host switch pages, noting whether the user chose the page; the result is a
 * boolean.
 */
package com.lannelor.activity.portfolio;

public interface IPortfolioContainer {
    boolean switchToPortfolioPage(final PortfolioPageNames viewId, final boolean manualSelection);
}
