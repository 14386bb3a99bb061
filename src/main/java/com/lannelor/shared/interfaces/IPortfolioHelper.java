/*
 * Builds a start Intent for a chosen portfolio page and reports whether a given page is enabled.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

import com.lannelor.activity.portfolio.PortfolioPageNames;

public interface IPortfolioHelper {

    Intent getStartIntent(Context context, PortfolioPageNames tab);

    boolean isPageEnabled(PortfolioPageNames tab);
}
