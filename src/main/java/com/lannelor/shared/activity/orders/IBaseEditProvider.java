/*
 * Minimal host contract for an edit screen: view lookup, activity access, failure reporting and a
 * request to refresh the main order.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public interface IBaseEditProvider
{
   View findViewById(int resId);
   Activity getActivity();
   
   void orderRequestFailed(final String errorDescription);
   
   void updateMainOrderFromOrderData();
}
