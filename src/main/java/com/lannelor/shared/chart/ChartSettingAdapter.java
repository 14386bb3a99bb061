/*
 * Base adapter for a selectable list of chart settings. Its constructor has the subclass build the
 * ChartSetting array from strings. Each row is a TextView inflated from a layout, bound with the
 * setting's caption and accessibility caption. The setting tags translate between list positions
 * and selection data in both directions.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.SelectableAdapter;

import utils.ArString;

public abstract class ChartSettingAdapter extends SelectableAdapter {


    public static class ViewHolder extends SelectableAdapter.ViewHolder {
        public final TextView m_content;

        public ViewHolder(final TextView textView, final ChartSettingAdapter adapter) {
            super(textView, adapter);
            m_content = textView;
        }
    }

    /**
     * Never null: it becomes an empty array when the subclass returns null, which gives
     * getItemCount a result of zero.
     */
    public final ChartSetting[] m_chartSettings;
    public final LayoutInflater m_inflater;
    public final int m_itemResource;

    public ChartSettingAdapter(ArString chartSettings, Context context) {
        this(chartSettings, context, R.layout.chart_settings_recycler_view_item);
    }

    public ChartSettingAdapter(ArString chartSettings, Context context, int itemResource) {
        // This runs inside the base constructor, before any subclass field is initialised.
        // Implementations must therefore build their result only from the argument.
        ChartSetting[] createdSettings = createChartSettings(chartSettings);
        m_chartSettings = createdSettings == null ? new ChartSetting[0] : createdSettings;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_itemResource = itemResource;
    }

    public abstract ChartSetting[] createChartSettings(ArString chartPeriods);


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root view of the item layout must be a TextView, because it is cast directly.
        final TextView textView = (TextView) m_inflater.inflate(m_itemResource, parent, false);
        return new ViewHolder(textView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders always come from onCreateViewHolder, so this cast to the local ViewHolder type
        // holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // The selectable base binds its part first, then the text and description are set from the
        // setting at that position.
        super.onBindViewHolder(holder, position);
        final ChartSetting chartSetting = m_chartSettings[position];

        holder.m_content.setText(chartSetting.caption());
        holder.m_content.setContentDescription(chartSetting.accessibilityCaption());
    }

    @Override
    public int getItemCount() {
        return m_chartSettings.length;
    }

    @Override
    public String getData(int position) {
        return m_chartSettings[position].tag();
    }

    @Override
    public int getPosition(Object chartSettingTag) {
        // The tag must be a String; any other type fails the cast with a ClassCastException.
        return getPosition((String) chartSettingTag);
    }

    /**
     * Linear scan in which the first matching tag wins. For tags ["1d", "1w"], "1w" gives 1 and an
     * unknown tag gives -1.
     */
    public int getPosition(String chartSettingTag) {
        for (int i = 0; i < m_chartSettings.length; i++) {
            if (m_chartSettings[i].tag().equals(chartSettingTag)) {
                return i;
            }
        }
        return -1;
    }

    public interface ChartSetting {
        String tag();

        CharSequence caption();

        CharSequence accessibilityCaption();
    }
}
