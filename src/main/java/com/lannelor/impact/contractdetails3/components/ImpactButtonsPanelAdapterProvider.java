package com.lannelor.impact.contractdetails3.components;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;

/**
 * Adds swap-button state to the base buttons panel adapter provider.
 */
public interface ImpactButtonsPanelAdapterProvider extends BaseButtonsPanelAdapter.IBaseButtonsPanelAdapterProvider
{
    boolean enableSwap();
    boolean showSwap();
}
