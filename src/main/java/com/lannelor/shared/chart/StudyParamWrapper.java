/*
 * Holds the row view of one study parameter, writes the parameter's name into it, and takes the
 * security type from the owning StudyParamsWrapper.
 */
package com.lannelor.shared.chart;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chart.StudyParameter;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class StudyParamWrapper
{
    public View m_paramView;
    public final StudyParamsWrapper m_dialogWrapper;
    /**
     * Offsets of one component gap on each side horizontally and 100 above and below.
     */
    public final Rect		BTN_EXTEND_RECT = new Rect(

            -L.getDimensionPixels(R.dimen.component_gap),
            -100,
            L.getDimensionPixels(R.dimen.component_gap),
            100
    );

    public StudyParamWrapper(View paramNameView, StudyParameter param, StudyParamsWrapper dialogWrapper)
    {
        m_paramView = paramNameView;
        m_dialogWrapper = dialogWrapper;

        TextView 	nameView	= (TextView)paramNameView.findViewById(R.id.study_param_name);
        nameView.setText(param.name());
    }

    public void saveParams()
    {

    }

    public String secType()
    {
        return m_dialogWrapper.secType();
    }

    /**
     * Attaches the editor view to the given holder; editorView must not already have a parent,
     * since Android rejects adding a view that has one.
     */
    public void setEditor(ViewGroup ethalon, View editorView)
    {
        ViewGroup editorHolder = ethalon;

        editorHolder.addView(editorView);
    }

    public View paramView()
    {
        return m_paramView;
    }

    public void setValue(String string)
    {

    }
}
