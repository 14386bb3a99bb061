/*
 * Screen-side hooks for modifying an order: content view, inflater, status bar color and transmit.
 */
package com.lannelor.shared.activity.alrafen;

import android.view.LayoutInflater;
import android.view.View;

public interface IAlraFenModifyOrderProvider
{
  View contentView();

  void doTransmit(int transmitMode);

  LayoutInflater getLayoutInflater();

  int statusBarColor();
}
