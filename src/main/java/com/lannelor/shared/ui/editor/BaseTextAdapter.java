/*
 * Base adapter for spinner editors whose rows are single TextViews: getView inflates the drop-down
 * item layout only when no view is recycled, and fills it with getText(position) from the
 * subclass. The ids of items are their positions.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

abstract public class BaseTextAdapter extends BaseAdapter implements TwsSpinnerEditor.ITwsSpinnerEditorAdapter {
    final public LayoutInflater m_inflater;
    final public int m_dropDownItemResource;
    // -3 keeps the height given by the item layout
    public int m_height = -3;

    public BaseTextAdapter(Context context, int dropDownItemResource) {
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_dropDownItemResource = dropDownItemResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be a TextView because of the cast below. The height override
            // is applied only at inflation, so changing m_height later leaves recycled rows as
            // they were.
            convertView = m_inflater.inflate(m_dropDownItemResource, parent, false);
            if (m_height != -3) {
                // Inflating with the parent but without attaching gives the root layout params, so
                // getLayoutParams() is set here.
                convertView.getLayoutParams().height = m_height;
            }
        }
        CharSequence text = getText(position);

        TextView textView = (TextView) convertView;
        textView.setText(text);
        return textView;
    }

    //----------------- BaseAdapter -----------------

    @Override
    public long getItemId(int position) {
        return position;
    }
}
