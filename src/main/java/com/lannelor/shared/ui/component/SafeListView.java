/*
 * Wraps a ListView so that, once a fragment is attached through fragment(), layout passes are
 * skipped with a logged warning while that fragment's getActivityIfSafe returns null.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lannelor.activity.base.SharedBaseFragment;

import utils.S;

public class SafeListView extends ListView {
    public SharedBaseFragment m_fragment;

    public SafeListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void layoutChildren() {
        // With no fragment set, layout always proceeds.
        if (m_fragment != null && m_fragment.getActivityIfSafe() == null) {
            S.warning(String.format("SafeListView.layoutChildren blocked, \"%s\" is NOT already safe", m_fragment));
        } else {
            super.layoutChildren();
        }
    }

    public void fragment(final SharedBaseFragment fragment) {
        m_fragment = fragment;
    }
}
