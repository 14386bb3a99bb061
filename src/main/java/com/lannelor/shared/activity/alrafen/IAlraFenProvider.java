/*
 * The screen that hosts the table: its activity and intent, opening live orders, recentering on a
 * row, and starting activities in RW mode.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Activity;
import android.content.Intent;

public interface IAlraFenProvider
{
  Activity getActivity();
  void openLiveOrders();

  void recenterTable(int selectRow);

  void startActivityRWMode(Intent intent);

  Intent getIntent();

  /**
   * AlraFenTableModel finishes the activity after an order-rules error unless this returns false.
   */
  default boolean closeScreenWhenError() {
    return true;
  }
}
