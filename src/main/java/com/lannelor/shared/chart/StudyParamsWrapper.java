/*
 * Builds the parameter panel shown when a study row is expanded. The constructor inflates the
 * panel, creates one parameter row per StudyParameter through createParamWrapper, seeds each row
 * with the parameter's current value, and shows the study description. saveParams forwards to
 * every row and always reports success, which lets StudyWrapper.expand(false) collapse.
 */
package com.lannelor.shared.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import chart.StudyParameter;
import chart.StudySettings;

import com.lannelor.shared.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudyParamsWrapper
{
    public final ViewGroup		m_root;
    public final Dialog		m_dialog;
    public final StudySettings	m_study;
    public final String		m_secType;
    public AlertDialog 		m_descriptionDialog;

    /**
     * Parameter rows in creation order; fillParams appends to this list.
     */
    public final List m_wrappers	= new ArrayList();

    public StudyParamsWrapper(Dialog dialog, StudySettings study, String secType)
    {
        m_dialog	= dialog;
        m_study		= study;
        m_secType	= secType;

        LayoutInflater inflater	= LayoutInflater.from(dialog.getContext());

        m_root = (ViewGroup)inflater.inflate(R.layout.study_params_expander, null);

        fillParams(m_dialog.getContext());

        String 		description	= study.description();
        TextView 	descrView	= (TextView)m_root.findViewById(R.id.description);
        descrView.setText(description);
    }

    /**
     * Closes the description dialog if one is open and forgets it.
     */
    public void dismiss()
    {
        if (m_descriptionDialog != null)
        {
            m_descriptionDialog.dismiss();
            m_descriptionDialog = null;
        }
    }

    public boolean saveParams()
    {
        for (Object wrapper : m_wrappers)
        {
            ((StudyParamWrapper)wrapper).saveParams();
        }

        return true;
    }

    /**
     * Clears the holder's views and adds one inflated row per parameter, in params() order.
     */
    public void fillParams(Context ctx)
    {
        ViewGroup paramsHolder = (ViewGroup)m_root.findViewById(R.id.params_holder);
        paramsHolder.removeAllViews();

        {
            List<StudyParameter> params = m_study.params();
            for (Iterator itr = params.iterator(); itr.hasNext(); )
            {
                StudyParameter param = (StudyParameter)itr.next();

                View 				paramView	= LayoutInflater.from(ctx).inflate(R.layout.study_param_item, null);
                StudyParamWrapper 	wrapper		= createParamWrapper(ctx, paramView, param, this);

                wrapper.setValue(param.value());
                m_wrappers.add(wrapper);

                paramsHolder.addView(paramView);
            }
        }
    }

    /**
     * Chooses the row class from the numeric parameter type: 1 and 4 give a choice row, 2 an
     * integer row and 3 a double row, while any other value falls back to a plain row showing only
     * the name. The casts assume the parameter object matches its type code; otherwise a
     * ClassCastException is thrown.
     */
    public final StudyParamWrapper createParamWrapper(Context ctx, View paramView, StudyParameter param, StudyParamsWrapper dialogWrapper)
    {
        int paramType = param.type();

        switch (paramType)
        {
            case				1:
            case				4:
                return	new ChoiceStudyParamWrapper
                        (
                                paramView,
                                (StudyParameter.ParameterChoice)param,
                                dialogWrapper
                        );

            case				2:
                return	new IntegerStudyParamWrapper(ctx, paramView, (StudyParameter.ParameterInteger)param, dialogWrapper);

            case				3:
                return	new DoubleStudyParamWrapper(ctx, paramView, (StudyParameter.ParameterDouble)param, dialogWrapper);
        }

        return new StudyParamWrapper(paramView, param, dialogWrapper);
    }

    @Override
    public String toString()
    {
        return "StudyParamsWrapper[" + "study=" + m_study + "]";
    }

    public View root()
    {
        return m_root;
    }

    public String secType()
    {
        return m_secType;
    }
}
