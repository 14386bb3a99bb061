/*
 * Base for study parameters edited through a spinner drop-down. The constructor inflates the
 * number editor layout into the parameter's editor holder and finds the TwsSpinnerEditor. setValue
 * selects a user string in it, and saveParams passes the current selection as text to the
 * subclass's saveParam.
 */
package com.lannelor.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import chart.StudyParameter;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;

public abstract class BaseNumberStudyParamWrapper extends StudyParamWrapper {

    public final TwsSpinnerEditor m_dropDown;

    public BaseNumberStudyParamWrapper(View wrapperContainer, StudyParameter param, StudyParamsWrapper parent) {
        super(wrapperContainer, param, parent);

        ViewGroup container = (ViewGroup) paramView().findViewById(R.id.study_param_editor_holder);
        LayoutInflater inflater = LayoutInflater.from(wrapperContainer.getContext());
        View editorView = inflater.inflate(R.layout.study_param_number, container, false);
        setEditor(container, editorView);
        // Found by searching from wrapperContainer after setEditor, not from the inflated
        // editorView itself.
        m_dropDown = (TwsSpinnerEditor) wrapperContainer.findViewById(R.id.dropDown);
    }

    @Override
    public void setValue(String userString) {
        m_dropDown.setSelection(userString);
    }

    @Override
    public void saveParams() {
        saveParam(getUserString());
    }

    public String getUserString() {
        Object selection = m_dropDown.getSelection();
        // No selection yields null, which saveParams passes to saveParam unchanged.
        return selection == null ? null :selection.toString();
    }

    public TwsSpinnerEditor editor() {
        return m_dropDown;
    }

    public abstract void saveParam(String value);
}
