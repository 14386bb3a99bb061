/*
 * Base list adapter that shows each item as a single text row, shrinking the text to fit 90% of
 * the screen width. Subclasses supply each row's string through getText. getView reuses rows
 * through a ViewHolder kept in the view's tag.
 */
package com.lannelor.shared.activity.scanners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

public abstract class FixedSingleRowListAdapter extends BaseAdapter {
    public List m_data;
    public final LayoutInflater m_inflater;
    /**
     * 90% of the display width in pixels, using integer math; for example, 1080 px gives 972.
     */
    public final int MAX_WIDTH = 90*BaseUIUtil.getDisplayDimension().widthPixels/100;
    public static class ViewHolder {
        public final TextView m_textView;
        /**
         * The layout's text size, captured once so that each update can restart from it.
         */
        public final float m_origTextSize;
        public final int m_maxWidth;

        public ViewHolder(View view, int maxWidth) {
            m_textView = BaseUIUtil.findTextView(view, R.id.row_text);
            m_origTextSize = m_textView.getTextSize();
            m_maxWidth = maxWidth;
        }

        public void update(String text) {
            // Resets the size before adjustText, so a recycled row shrunk for long text doesn't
            // stay small for short text.
            m_textView.getPaint().setTextSize(m_origTextSize);
            BaseUIUtil.adjustText(m_textView, text, m_maxWidth);
            m_textView.setText(text);
        }
    }

    public  FixedSingleRowListAdapter(List data, Context context) {
        super();
        m_inflater = LayoutInflater.from(context);
        m_data = data;
    }

    public int getCount() {
        // A null list gives zero rows.
        return data() != null ? data().size() : 0;
    }

    public Object getItem(int position) {
        return data().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.single_column_row_new, parent, false);
            holder = new ViewHolder(convertView, MAX_WIDTH);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String text = getText(data(), position);
        holder.update(text);
        return convertView;
    }

    public List data() {
        return m_data;
    }

    public abstract String getText(List data, int position);
}
