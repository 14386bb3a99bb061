/*
 * Shows a dialog for a Record and reports, as a FlagsHolder, the market data that the dialog
 * requires.
 */
package com.lannelor.shared.interfaces;

import androidx.fragment.app.FragmentActivity;

import control.Record;

import mktdata.FlagsHolder;

public interface IOpenCdAuxBottomSheetHelper {

    void showDialog(FragmentActivity context, Record record);

    FlagsHolder requiredMktData();

}
