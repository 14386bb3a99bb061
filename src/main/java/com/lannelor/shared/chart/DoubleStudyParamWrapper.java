/*
 * Edits a double study parameter with a numeric editor. It uses a signed adapter when the
 * parameter's minimum is negative and a plain one otherwise, both with the parameter's min, max
 * and step.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.view.View;

import chart.StudyParameter;

import com.lannelor.shared.ui.editor.DoubleAdapter;
import com.lannelor.shared.ui.editor.SignedDoubleAdapter;

import utils.S;

public class DoubleStudyParamWrapper extends BaseNumberStudyParamWrapper
{
	public final StudyParameter.ParameterDouble m_param;
	
	public DoubleStudyParamWrapper(Context context, View dialogRoot, StudyParameter.ParameterDouble param,  StudyParamsWrapper studyParamsWrapper)
	{
		super(dialogRoot, param, studyParamsWrapper);
		m_param = param;

		double step = m_param.step();
		double min = m_param.min();
		double max = m_param.max();
		DoubleAdapter adapter;
		if (min < 0)
			adapter = new SignedDoubleAdapter(context, min, max, step, 2);
		else
			adapter = new DoubleAdapter(context, min, max, step, 2);
		
		editor().setAdapter(adapter);
	}

	@Override
	public void saveParam(String value)
	{
		try
		{
			m_param.value(value);
		}
		catch(Exception e)
		{
			// A value the parameter rejects is logged and not rethrown, so saving the remaining
			// parameters goes on.
			S.err("unable to parse Double value '" + value + "' : " + e, e);
		}
	}
}
