/*
 * Backs the scanners list table. Subscribing asks the shared logic object to request scanners, and
 * the scanners-list subscription from the shared factory drives an hourglass indicator. The
 * hourglass is shown on subscribe only when the manager has no scanner instruments yet. It is
 * cleared either when a request fails or when the table changes after the logic reports a
 * response. Every subscription call is skipped when the subscription manager returns no
 * scanners-list subscription.
 */
package com.lannelor.shared.activity.scanners;

import amc.scanner.IScannersListTableModel;
import amc.table.BaseRowTableModel;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

import scanner.ScannersManager;

/** Table data model for 1 of the scanners */
public class ScannersListTableModel extends BaseTableModel implements IScannersListTableModel {
	
	/**
	 * Built in the constructor from this model; subscribeData and fireTableChanged both consult
	 * it, and logic() hands it out.
	 */
	public final ScannersListLogic m_logic;
	
	public ScannersListTableModel(BaseTableModelAdapter adapter) {
		super(adapter);
		m_logic = new ScannersListLogic(this);
	}

	/** @return my scanners manager */
	@Override
	public ScannersManager manager() { return AScannersManager.instance();  }

	@Override
	public void subscribeData() {
		IScannersListSubscription scannersListSubscription = SharedFactory.getSubscriptionMgr().scannersListSubscription();
		if (scannersListSubscription != null && AScannersManager.instance().scannerInstruments() == null) {// if root scanners list is empty, show hourglass
			scannersListSubscription.showHourglass();
		}
		// The request is sent whether or not the hourglass was shown, including when no
		// subscription exists.
		m_logic.requestScanners();
	}

	@Override
	public void scannersRequestFail(String errorMsg) {
    	IScannersListSubscription scannersListSubscription = SharedFactory.getSubscriptionMgr().scannersListSubscription();
		if (scannersListSubscription != null) {
			// The hourglass is cleared before the failure is passed on, so the error is reported
			// with no indicator still showing.
			scannersListSubscription.clearHourglassStateIfNeeded();
			scannersListSubscription.scannersRequestFailed(errorMsg);
		}
	}

	@Override
	public void fireTableChanged() {
    	IScannersListSubscription scannersListSubscription = SharedFactory.getSubscriptionMgr().scannersListSubscription();
		if (scannersListSubscription != null && m_logic.responseReceived()) {// once the list of scanners has been received, hide hourglass
			scannersListSubscription.clearHourglassStateIfNeeded();
		}
		// The superclass notification runs in every case, even with no subscription or before any
		// response has arrived.
		super.fireTableChanged();
	}
	/** @return logger name */
	@Override
	public String loggerName() {
		return "ScannersListTableModel";
	}

	public ScannersListLogic logic() {
		return m_logic;
	}

	@Override
	public BaseRowTableModel tableModel() {
		return this;
	}

}
