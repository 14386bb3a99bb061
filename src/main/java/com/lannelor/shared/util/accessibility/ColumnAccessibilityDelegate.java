/*
 * Gives a view's accessibility node a localized table-header role description after the logged
 * base delegate has done its own node setup.
 */
package com.lannelor.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class ColumnAccessibilityDelegate extends LoggedAccessibilityDelegate {

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat infoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, infoCompat);
        // The label is looked up again on every node initialization.
        infoCompat.setRoleDescription(L.getString(R.string.ACCESSIBILITY_TABLE_HEADER));
    }
}
