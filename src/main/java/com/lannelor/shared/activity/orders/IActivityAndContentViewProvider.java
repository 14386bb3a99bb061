/*
 * Gives order-entry components their host activity, view lookup and content container, plus a hook
 * for reporting an account change.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface IActivityAndContentViewProvider
{
   Activity getActivityIfSafe();
   Activity getActivity();
   View findViewById(int resId);
   ViewGroup contentView();
   
   void notifyAccountChanged(final Account account);   
   
}
