/*
 * RelativeLayout for table cells that keeps no measurement cache of its own. When asked to
 * invalidate it, the request passes one level up, and only if the direct parent also implements
 * IMeasureCacheInvalidate.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.lannelor.shared.ui.component.IMeasureCacheInvalidate;

public class ContractAddInfoCellLayout extends RelativeLayout implements IMeasureCacheInvalidate {

    public ContractAddInfoCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidateMeasureCache() {
        ViewParent parent = getParent();
        // A parent of any other type, or no parent at all, ends the call without doing anything.
        if(parent instanceof IMeasureCacheInvalidate) {
            ((IMeasureCacheInvalidate) parent).invalidateMeasureCache();
        }
    }
}
