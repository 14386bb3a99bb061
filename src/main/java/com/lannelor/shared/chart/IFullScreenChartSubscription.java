/*
 * What the full-screen chart needs from its subscription: the chart subscription, a settable
 * RecordListener, and the parent subscription passed to the settings dialog.
 */
package com.lannelor.shared.chart;

import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.md.RecordListener;

public interface IFullScreenChartSubscription {
    ChartSubscription chartSubscription();

    RecordListener recordListener();

    void recordListener(RecordListener recordListener);

    ParentSubscription getBaseSubscription();
}
