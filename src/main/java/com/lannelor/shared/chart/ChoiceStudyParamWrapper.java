/*
 * Edits a choice study parameter with a drop-down. The constructor inflates the choice layout into
 * the parameter's editor holder, fills a spinner from the parameter's choices for the security
 * type, and preselects the current value. saveParams() writes the selected string back to the
 * parameter.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import chart.StudyParameter;

import com.lannelor.shared.R;

import java.util.Arrays;
import java.util.List;

public class ChoiceStudyParamWrapper extends StudyParamWrapper
{
	public final Spinner m_spinner;
	public ArrayAdapter m_adapter;
	public final StudyParameter.ParameterChoice m_param;

	public ChoiceStudyParamWrapper(View dialogRoot, StudyParameter.ParameterChoice param, StudyParamsWrapper studyParamsWrapper)
	{
		super(dialogRoot, param, studyParamsWrapper);
		m_param = param;
		Context ctx = dialogRoot.getContext();

		ViewGroup editorHolder = (ViewGroup)paramView().findViewById(R.id.study_param_editor_holder);
        View editorContainer = LayoutInflater.from(ctx).inflate(R.layout.study_param_choice,  editorHolder, false);
        setEditor(editorHolder, editorContainer);
        
        m_spinner = (Spinner)editorContainer.findViewById(R.id.dropDown);
		// Choices and the value index are both looked up with the same secType() key, so the index
		// matches the adapter's positions.
		String locale = secType();
		List<String> listDataSource = Arrays.asList(param.getChoices(locale).toStrArray());
		m_adapter = new ArrayAdapter(ctx, R.layout.support_simple_spinner_dropdown_item, listDataSource);
		m_spinner.setAdapter(m_adapter);
		
		int valueIndex = param.getValueIndex(locale);
		// -1 means the current value is not among the choices, and the first choice is then shown.
		m_spinner.setSelection(valueIndex != -1 ? valueIndex : 0);
	}

	@Override
	public void saveParams()
	{
		// The adapter holds only Strings, so the selected item casts to String.
		String value = (String)m_spinner.getSelectedItem();
		m_param.value(value);
	}

}
