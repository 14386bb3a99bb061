package com.lannelor.shared.chart;

import android.app.Activity;

import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.md.IRecordListenable;

import control.Side;

import orders.OrderDataRecord;

/**
 * provider of the activity, subscription and callbacks used by FullScreenChartActLogic
 */
public interface IFullScreenChartProvider extends ChartSubscription.IChartActivity, IRecordListenable {

    /**
     * Must give a subscription whose chartSubscription is not null, since the activity logic uses
     * it without a check.
     */
    IFullScreenChartSubscription getISubscription();

    Activity getActivity();

    boolean darkTheme();

    void openOrderEditActivity(Double linePrice, OrderDataRecord record, Side side);

    // called when the chart can paint or reports a non-loading error
    void baseNotifyOnData();
}
