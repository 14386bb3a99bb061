/*
 * Backs a time-zone picker list by rendering TimeZoneWrapper items as radio-button rows and
 * handling taps on them. Before the list is shown or tapped, the caller must set the items, the
 * selected index and the owning TimeZoneSelectDialog, because getCount and onItemClick read them
 * without null checks. getView inflates a row once and stores its views in a TimeZoneViewHolder
 * tag. updateView then refills that holder for each position. A tap hands the wrapper to the
 * subclass's processItemClick and then dismisses the dialog.
 */
package com.lannelor.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import java.util.List;

import utils.S;

public abstract class BaseTimeZoneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    public final Context m_context;
    /**
     * Position whose radio button is drawn checked; updateView compares it with each row's
     * position.
     */
    public int m_selectedIndex;
    /**
     * Dialog dismissed after every item click; must be set through dialog(...) before any tap.
     */
    public TimeZoneSelectDialog m_dialog;
    /**
     * Raw list whose elements must all be TimeZoneWrapper, since zone() casts them; null until
     * items() is called, when getCount would throw.
     */
    public List m_items;

    public TimeZoneWrapper zone(int position) {
        return (TimeZoneWrapper) m_items.get(position);
    }

    public BaseTimeZoneAdapter(Context context) {
        m_context = context;
    }

    public int getCount() {
        return m_items.size();
    }

    public Object getItem(int position) {
        return m_items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given; only freshly inflated rows get a holder, so a recycled view
     * must come from this adapter for getTag to yield a TimeZoneViewHolder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflateViewHolder(m_context);
        }
        TimeZoneViewHolder viewHolder = (TimeZoneViewHolder) convertView.getTag();
        updateView(position, viewHolder);
        return convertView;
    }

    public View inflateViewHolder(Context context) {
        View convertView;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the inflater does not apply layout params declared on
        // the row's root element.
        convertView = inflater.inflate(R.layout.timezone_list_item, null);
        // Argument order matters: the constructor takes the summary first, then the time-zone
        // value, the option button, the divider and the help view.
        TimeZoneViewHolder viewHolder = new TimeZoneViewHolder(
                (TextView) convertView.findViewById(R.id.summary),
                (TextView) convertView.findViewById(R.id.timezone_value),
                (RadioButton) convertView.findViewById(R.id.timezone_option),
                convertView.findViewById(R.id.divider),
                convertView.findViewById(R.id.pnl_rolling_help));
        convertView.setTag(viewHolder);
        return convertView;
    }

    public void updateView(int position, TimeZoneViewHolder viewHolder) {
        TimeZoneWrapper timezone = zone(position);
        TextView tvTimeZone = viewHolder.timezoneValue();
        tvTimeZone.setText(timezone.caption());

        boolean checked = selectedIndex() == position;
        viewHolder.timezoneOption().setChecked(checked);
        TextView tvSummary = viewHolder.summary();
        View divider = viewHolder.divider();
        View infoText = viewHolder.infoText();
        // AUTO and CONTRACT_ROLLING rows are bold and show the divider only when their flag is
        // set; regular rows are normal weight and never show it.
        if (timezone.type() != TimeZoneWrapper.TYPE.REGULAR) {
            divider.setVisibility(timezone.showDivider() ? View.VISIBLE : View.GONE);
            tvTimeZone.setTypeface(null, Typeface.BOLD);
        } else {
            divider.setVisibility(View.GONE);
            tvTimeZone.setTypeface(null, Typeface.NORMAL);
        }
        // Only contract-rolling rows show the help icon, which is wired on every bind.
        if (timezone.type() == TimeZoneWrapper.TYPE.CONTRACT_ROLLING) {
            infoText.setVisibility(View.VISIBLE);
            prepareHelpIcon(infoText);
        } else {
            infoText.setVisibility(View.GONE);
        }
        // The summary line is shown only when BaseUtils.isNotNull accepts the text; otherwise it
        // is hidden so it takes no space.
        if (BaseUtils.isNotNull(timezone.summary())) {
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(timezone.summary());
        } else
            tvSummary.setVisibility(View.GONE);
    }

    /**
     * Only ImageView targets get the info drawable and click handler. The handler casts m_context
     * to Activity to open managed dialog 114, so the adapter must be built with an Activity
     * context.
     */
    public final void prepareHelpIcon(View v) {
        if (v instanceof ImageView) {
            ImageView imageView = (ImageView) v;
            imageView.setImageResource(R.drawable.info_new);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) m_context).showDialog(114);
                }
            });
        }
    }

    /**
     * The subclass handles the selection before the dialog is dismissed; a null m_dialog throws
     * only after the selection has been applied.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        TimeZoneWrapper timezone = zone(position);
        processItemClick(timezone, position, id);
        S.debug("timezone selected is " + timezone);
        dialog().dismiss();
    }

    public TimeZoneSelectDialog dialog() {
        return m_dialog;
    }

    public void dialog(TimeZoneSelectDialog dialog) {
        m_dialog = dialog;
    }

    /**
     * Subclass hook that applies the chosen zone; position and id are equal because getItemId
     * returns the position.
     */
    public abstract void processItemClick(TimeZoneWrapper timezone, int position, long id);

    public int selectedIndex() {
        return m_selectedIndex;
    }

    public void selectedIndex(int index) {
        m_selectedIndex = index;
    }

    public void items(List items) {
        m_items = items;
    }

    /**
     * Holds one row's child views so that rebinding avoids repeated findViewById lookups.
     */
    public static class TimeZoneViewHolder {

        public TextView m_timezoneValue;
        public View m_divider;
        public View m_infoText;
        public TextView m_summary;
        public RadioButton m_timezoneOption;

        public TimeZoneViewHolder(TextView summary, TextView timezone, RadioButton timezoneOption, View divider, View m_infoText) {
            m_timezoneValue = timezone;
            m_divider = divider;
            this.m_infoText = m_infoText;
            m_summary = summary;
            m_timezoneOption = timezoneOption;
        }

        public View divider() {
            return m_divider;
        }

        public View infoText() {
            return m_infoText;
        }

        public TextView summary() {
            return m_summary;
        }

        public RadioButton timezoneOption() {
            return m_timezoneOption;
        }

        public TextView timezoneValue() {
            return m_timezoneValue;
        }
    }

    /**
     * Caption, type and summary are fixed at construction; only m_showDivider can change.
     */
    public static class TimeZoneWrapper {

        /**
         * REGULAR rows are plain; AUTO and CONTRACT_ROLLING rows are bold, and CONTRACT_ROLLING
         * also shows the help icon.
         */
        public enum TYPE {
            REGULAR, AUTO, CONTRACT_ROLLING
        }

        public final String m_caption;
        public final TYPE m_type;
        public final String m_summary;
        /**
         * Starts false; there is no setter, so it changes only through direct assignment to this
         * public field.
         */
        public boolean m_showDivider;

        /**
         * Stores an empty string as the summary.
         */
        public TimeZoneWrapper( String caption, TYPE type) {
            this(caption, type, "");
        }

        public TimeZoneWrapper( String caption, TYPE type, String summary){
            m_caption = caption;
            m_type = type;
            m_summary = summary;
        }
        public String caption() {
            return m_caption;
        }

        public boolean showDivider() {
            return m_showDivider;
        }

        public String summary() {
            return m_summary;
        }

        public TYPE type() {
            return m_type;
        }
    }
}
