/*
 * A portfolio adapter that lets the regular portfolio model ask for a viewport sync. The request
 * is posted to the UI thread and runs only if the adapter is still bound at that time.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;

import zalbevio.ZalbeVioType;

public abstract class BaseRegularPortfolioAdapter extends BasePortfolioAdapter {

	private IBasePortfolioTableContext getPortfolioContext() {
		// The adapter context must implement IBasePortfolioTableContext, or this cast throws
		// ClassCastException.
		return (IBasePortfolioTableContext)getContext();
	}

	public BaseRegularPortfolioTableModel regularPortfolioModel() {
		return (BaseRegularPortfolioTableModel) tableModel();
	}

	public BaseRegularPortfolioAdapter(final IBaseTableAdapterContext context, final ZalbeVioType portfolioType,
									   final BaseTableModel model, final int textID, final int column, final int row, final Layout layout) {
		super(context, portfolioType, model, textID, column, row, layout);
	}

	public void forceViewportCheck(final boolean thirdparty) {
		runOnUiThread( () -> {
			if (bound()) {
				getPortfolioContext().viewportSynch(thirdparty);
			}
		});
	}
}
