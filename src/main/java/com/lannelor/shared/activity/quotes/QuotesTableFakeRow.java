package com.lannelor.shared.activity.quotes;

import control.IRecordListener;

import utils.S;

/**
 * Placeholder row with no quote item. It never subscribes, has no symbol or description, and
 * reports itself as auxiliary.
 */
public class QuotesTableFakeRow extends QuotesTableRow {

	public QuotesTableFakeRow() {
		super(null);
	}
	
	@Override
	public boolean couldBeExpanded() {
		return false;
	}
	
	@Override
	public void subscribe(IRecordListener l, boolean forSnapshot) {
	}
	
	@Override
	public String getSymbolString() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}	
	
	@Override
	public boolean auxiliary() {
		return true;
	}

	@Override
	public void expanded(boolean expand) {
		// Logs an exception without throwing, so an unexpected expand call is recorded but does
		// not crash.
		S.err(new Exception("FAKE ROW EXPAND!"));
	}
}
