/*
 * Gives the instrument-selection screen logic access to its hosting Android activity.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;

public interface ISelectInstrumentProvider {

    Activity    getActivity     ();

}
