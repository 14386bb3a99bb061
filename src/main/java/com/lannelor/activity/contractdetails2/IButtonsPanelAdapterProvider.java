/*
 * Adds integrated-chart support and visibility flags and a combo-loaded flag to the base
 * buttons-panel provider contract.
 */
package com.lannelor.activity.contractdetails2;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;

public interface IButtonsPanelAdapterProvider extends BaseButtonsPanelAdapter.IBaseButtonsPanelAdapterProvider
{
	public boolean supportsIntegratedChart();
	
	public boolean showIntegratedChart();
	
	public boolean isComboLoaded();
}
