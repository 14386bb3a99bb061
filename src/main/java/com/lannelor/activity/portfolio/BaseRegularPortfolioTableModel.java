/*
 * Subscription, resubscription and viewport calls are passed straight to m_helper. The queued-task
 * handling and adapter binding are inherited from BasePortfolioTableModel. A forced viewport check
 * goes through the adapter onto the UI thread; the fragment then reads the first visible row and
 * calls onViewportPositionChanged, which forwards it to the helper.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.IZalbevioTableModel;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.zalbevio.ZalbeVioBaseLogic;

/**
 * Regular portfolio model that hands subscription and viewport work to an ZalbeVioBaseLogic
 * helper. The helper must be set before any of these calls.
 */
public abstract class BaseRegularPortfolioTableModel  extends BasePortfolioTableModel implements IZalbevioTableModel {

	public ZalbeVioBaseLogic m_helper;


	public BaseRegularPortfolioTableModel(BasePortfolioAdapter adapter) {
		super(adapter);
	}

	@Override
	public BaseTableModel tableModel() {
		return this;
	}

	@Override
	public void forceViewportCheck(final boolean thirdparty) {
		final BaseRegularPortfolioAdapter adapter = (BaseRegularPortfolioAdapter)adapter();
		if (adapter != null) {
			adapter.forceViewportCheck(thirdparty);
		}
	}

	public void onViewportPositionChanged(final int pos, final boolean thirdparty) {
		m_helper.viewportPositionChanged(pos, thirdparty);
	}

	@Override
	public void subscribeData() {
		m_helper.subscribeData();
	}

	@Override
	public void unsubscribeData() {
		// super clears the queued UI tasks before the helper unsubscribes.
		super.unsubscribeData();
		m_helper.unsubscribeData();
	}

	@Override public void adapter(IBaseTableModelAdapter adapter) {
		super.adapter(adapter);
		// Detaching unbinds the helper. Attaching only replays the queued tasks through super.
		if (adapter == null) {
			m_helper.unbind();
		}
	}

	public void resubscribeData() {
		// This always passes true to the helper's resubscribeData.
		helper().resubscribeData(true);
	}

	public void resubscribeDataIfNeeded() {
		helper().resubscribeDataIfNeeded();
	}

	@Override
	public void onData() {
		BaseActivity.notifyOnData();
	}

	public ZalbeVioBaseLogic helper() {
		return m_helper;
	}

	public void helper(final ZalbeVioBaseLogic helper) {
		m_helper = helper;
	}
}
