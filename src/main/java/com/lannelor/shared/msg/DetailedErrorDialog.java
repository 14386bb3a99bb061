/*
 * Shows an error message in an IconDialog whose layout adds a collapsible details section. After
 * the base constructor inflates that layout, init fills the details from AdvErrorDialogData. It
 * wires one shared click listener to both the details button and the triangle icon. Each toggle
 * flips the details visibility and the triangle direction together, and records the new state into
 * the data object through errorMsgExpanded.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.TriangleDrawable;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.AdvErrorDialogData;

public class DetailedErrorDialog extends IconDialog
{
    public AdvErrorDialogData m_data;
    public TextView m_detailsButton;
    public TextView m_detailsText;
    public View m_triangle;
    public TriangleDrawable m_triangleDrawable;

    public DetailedErrorDialog(Activity activity, int requestId, AdvErrorDialogData data, Runnable okCallback, Runnable cancelCallback)
    {
        super(activity, requestId, data.msg(), null, okCallback, cancelCallback);
        init(data);
    }

    public DetailedErrorDialog(Activity activity, int requestId, AdvErrorDialogData data)
    {
        this(activity, requestId, data, null, null);
    }

    /**
     * Runs after the superclass constructor, so containerView() already holds the inflated
     * detailed_error_dlg layout. m_clickListener is a field initializer and is therefore assigned
     * before this call.
     */
    public void init(AdvErrorDialogData data)
    {
        m_data = data;
        m_detailsButton = containerView().findViewById(R.id.detailsButton);
        m_detailsText = containerView().findViewById(R.id.detailsText);
        m_triangle = containerView().findViewById(R.id.triangle);
        // The triangle drawable and both listeners are set up only when details exist, so the
        // listener never runs with a null drawable. Without details, the button and text are
        // hidden.
        if (BaseUtils.isNotNull(data.details()))
        {
            m_detailsButton.setOnClickListener(m_clickListener);
            m_detailsText.setText(data.details());
            m_detailsButton.setVisibility(View.VISIBLE);
            m_detailsText.setVisibility(data.expanded() ? View.VISIBLE : View.GONE);
            // The triangle takes the theme's primary text color and points south when expanded,
            // east when collapsed.
            m_triangleDrawable = new TriangleDrawable(BaseUIUtil.getColorFromTheme(getContext(), android.R.attr.textColorPrimary));
            m_triangleDrawable.direction(data.expanded() ? TriangleDrawable.Direction.SOUTH : TriangleDrawable.Direction.EAST);
            m_triangle.setBackground(m_triangleDrawable);
            m_triangle.setOnClickListener(m_clickListener);
        }
        else
        {
            m_detailsButton.setVisibility(View.GONE);
            m_detailsText.setVisibility(View.GONE);
        }
    }

    public final View.OnClickListener m_clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (m_detailsText.getVisibility() == View.VISIBLE)
            {
                m_detailsText.setVisibility(View.GONE);
                m_triangleDrawable.direction(TriangleDrawable.Direction.EAST);
                // invalidate makes the triangle view redraw with the drawable's new direction.
                m_triangle.invalidate();
                if (m_data != null)
                {
                    m_data.errorMsgExpanded(false);
                }
            }
            else
            {
                m_detailsText.setVisibility(View.VISIBLE);
                m_triangleDrawable.direction(TriangleDrawable.Direction.SOUTH);
                m_triangle.invalidate();
                if (m_data != null)
                {
                    m_data.errorMsgExpanded(true);
                }
            }
        }
    };

    @Override
    public int rootLayoutId()
    {
        return R.layout.detailed_error_dlg;
    }
}
