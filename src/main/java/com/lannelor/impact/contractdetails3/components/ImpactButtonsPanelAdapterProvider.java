/*
 * Adds an underlying-record accessor and separate flags for enabling and showing swap to the base
 * buttons-panel provider.
 */
package com.lannelor.impact.contractdetails3.components;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;

import control.Record;

public interface ImpactButtonsPanelAdapterProvider extends BaseButtonsPanelAdapter.IBaseButtonsPanelAdapterProvider
{
    Record underlyingRecord();

    boolean enableSwap();
    boolean showSwap();
}
