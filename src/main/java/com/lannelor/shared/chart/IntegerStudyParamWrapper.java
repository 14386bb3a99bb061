/*
 * Binds an integer study parameter to an editor view. The constructor gives the editor an
 * IntegerAdapter bounded by the parameter's min and max. saveParam writes the edited text back to
 * the parameter.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.view.View;

import chart.StudyParameter;

import com.lannelor.shared.ui.editor.IntegerAdapter;

public class IntegerStudyParamWrapper extends BaseNumberStudyParamWrapper
{
    public final StudyParameter.ParameterInteger m_param;
    
    public IntegerStudyParamWrapper(final Context context, 
                                    final View editorView, 
                                    final StudyParameter.ParameterInteger param, 
                                    final StudyParamsWrapper parent)
    {
        super(editorView, param, parent);
        m_param = param;
        
        final int min = param.min();
        final int max = param.max();
        
        final IntegerAdapter adapter = new IntegerAdapter(context, min, max);
        editor().setAdapter(adapter);
    }
    
    @Override
    public void saveParam(final String paramStr)
    {
        // Parsing and printing again stores a canonical decimal, so "007" is saved as "7". Text
        // that is not an int throws NumberFormatException to the caller, and the parameter is left
        // unchanged.
        final int value = Integer.parseInt(paramStr);
        m_param.value(Integer.toString(value));
    }
}
