/*
 * Screen-side hooks for order entry on top of IRecordListenable: view lookup, inflater, activity,
 * title view, status bar color, transmit, and a flag for user-made changes.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.md.IRecordListenable;

public interface IAlraFenOrderEntryProvider extends IRecordListenable
{
  int statusBarColor();

  LayoutInflater getLayoutInflater();

  <T extends View> T findViewById(int viewId);

  Activity getActivity();

  void doTransmit(int transmitMode);

  TextView getTitleView();

  void changedByUser(boolean b);

  }
