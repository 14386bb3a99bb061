/*
 * Options-menu handling shared with a PDF activity, which forwards its menu callbacks here: it
 * inflates the menu, hides the about item unless Control.standaloneProbLab() is true, and opens
 * the intro screen for quick_start.
 */
package com.lannelor.activity.pdf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.lannelor.handydsa.R;

import control.Control;

public class PdfConfigLogic {
	public final Activity m_activity;

	public PdfConfigLogic(final Activity activity, final int optionsResId) {
		m_activity = activity;
		activity.findViewById(optionsResId);
	}

	/**
	 * Returns true only for quick_start; false lets the caller fall back to its own handling.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {

		case R.id.quick_start:
			result = true;
			PdfContractActivity.showPdfIntro(m_activity);
			break;

		default:
			break;
		}
		
		return result;
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		m_activity.getMenuInflater().inflate(R.menu.pdf_contract_standalone_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (!Control.standaloneProbLab())
			menu.findItem(R.id.about).setVisible(false);
		
		return true;
	}
	
}
