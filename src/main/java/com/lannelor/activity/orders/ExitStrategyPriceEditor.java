/*
 * A price spinner editor for exit strategy orders. It adjusts the inherited text field to be
 * end-aligned with no padding, returns its selection as a Double, and passes any value chosen
 * outside the adapter to an optional callback set through nonAdapterValueSelectedCallback.
 */
package com.lannelor.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.lannelor.shared.ui.editor.PriceAdapter;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.util.IBaseCallBack;

public class ExitStrategyPriceEditor extends TwsSpinnerEditor<PriceAdapter> {

    public IBaseCallBack m_nonAdapterValueSelectedCallback;

    public ExitStrategyPriceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onInit(Context context, AttributeSet attrs, int defStyleAttr, View label, ListView list) {
        super.onInit(context, attrs, defStyleAttr, label, list);
        m_selectedET.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
        m_selectedET.setPadding(0, 0, 0, 0);
    }

    @Override
    public void clearFocus() {
        // Clears focus from the inner text field as well as from the editor itself.
        m_selectedET.clearFocus();
        super.clearFocus();
    }

    @Override
    public void onNonAdapterValueSelected(CharSequence selectionStr) {
        if (m_nonAdapterValueSelectedCallback != null) {
            m_nonAdapterValueSelectedCallback.done(selectionStr);
        }
    }

    @Override
    public Double getSelection(){
        return (Double)super.getSelection();
    }

    public void nonAdapterValueSelectedCallback(IBaseCallBack nonAdapterValueSelectedCallback) {
        m_nonAdapterValueSelectedCallback = nonAdapterValueSelectedCallback;
    }
}
