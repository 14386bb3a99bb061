/*
 * Builds a bottom sheet fragment from a Bundle of parameters and returns it for the caller to
 * show.
 */
package com.lannelor.shared.interfaces;

import android.os.Bundle;

import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;

public interface ISwapOrderStatusProvider {
    TwsBottomSheetDialogFragment startSwapOrderStatus(Bundle parameters);
}
