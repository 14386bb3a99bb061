/*
 * Adds an optional text view shown when the table has no data. setEmptyView stores the view and
 * fills it with emptyString() at once. The text and color setters do nothing while no view is set.
 */
package com.lannelor.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

/** Table adapter that displays message if no data available. */
public abstract class BaseTableWithEmptyViewAdapter extends BaseTableAdapter {
    public TextView m_emptyView;

    public BaseTableWithEmptyViewAdapter(final IBaseFragment fragment, final int layoutId, 
            final Layout layout) {
        super(fragment, layoutId, layout);
    }

    public BaseTableWithEmptyViewAdapter(final IBaseTableAdapterContext context,
            final int layoutId, final Layout layout) {
        super(context, layoutId, layout);
    }

    public BaseTableWithEmptyViewAdapter(final Activity activity, final int rowItemLayoutId,
            final Layout layout) {
        super(activity, rowItemLayoutId, layout);
    }

    @Override
    public void setEmptyText() {
        if (m_emptyView != null) {
            // Reads emptyString() on each call, so an override's current text is shown whenever
            // setEmptyText runs.
            m_emptyView.setText(emptyString());
        }
    }

    public void setEmptyTextColor() {
        if (m_emptyView != null) {
            // The color is resolved from the primary_text attribute of the view's theme.
            m_emptyView.setTextColor(BaseUIUtil.getColorFromTheme(m_emptyView,
                    R.attr.primary_text));
        }
    }

    public String emptyString() {
        // The default message is empty; subclasses override this to show real text.
        return "";
    }

    /**
     * By default the compact empty view is not used.
     */
    public boolean useCompactEmptyView() {
        return false;
    }

    public void setEmptyView(final TextView emptyView) {
        m_emptyView = emptyView;
        // Fills the text right away so a newly attached view does not stay blank until the next
        // setEmptyText call.
        setEmptyText();
    }
}
