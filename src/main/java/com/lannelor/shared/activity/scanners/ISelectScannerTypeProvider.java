/*
 * Gives the scanner-type selection logic its host activity and the intent that launched it.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;
import android.content.Intent;

public interface ISelectScannerTypeProvider {

    Activity    getActivity     ();
    Intent      getIntent       ();

}
