/*
 * Builds and refreshes the market-data and margin part of a contract details screen. The
 * constructor reads theme colors and binds six margin rows in the margins panel. It then clears up
 * to three column containers and inflates one name/value row per REGULAR field, spreading the rows
 * across the columns it found. Each row is wrapped in a SubAdapter kept in m_mktFields, and the
 * margin rows are kept in m_marginDataList. updateFromRecord later walks both lists with a Record
 * and the market state, refreshing margins first and then values, text colors and backgrounds
 * depending on the state.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.contractdetails2.ContractDetailsMarketField.FieldType;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.StringSubAdapter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.ICashPriceSupport;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;

import contract.ContractInfo;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_INITIAL;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_INITIAL_LONG;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_INITIAL_SHORT;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_MAINTENANCE;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT;
import static com.lannelor.activity.contractdetails2.ContractDetailsMarketField.getMarginHeader;
import static com.connection.util.BaseUtils.isNotNull;
import static java.util.Collections.unmodifiableList;

public class MktDataWrapper {
	public final ICashPriceSupport m_cashPriceSupport;

	public final ViewGroup		m_wholeMarginsContainer;
	public final TextView		m_marginsTitle;

	// colors
	public final int			m_haltedBgColor;
	public final int			m_delayBgColor;
	public final int			m_textColorPrimary;
	public final int			m_haltedColor;
	public final int			m_frozenColor;

	public final List<SubAdapter>	m_mktFields;

	public final List<MarginInfoData> m_marginDataList;

	/**
	 * Binds one inflated row: the value TextView goes to the base adapter and the label gets the
	 * field's label resource. Formatting and coloring choices are delegated to the market field.
	 */
	public class SubAdapter extends StringSubAdapter {
		public final ContractDetailsMarketField m_marketField;

		/** Keeps reference to TextView for value */
		public SubAdapter( View parent, ContractDetailsMarketField marketField) {
			super( parent, R.id.value, PrivacyDisplayMode.NORMAL);
			this.m_marketField = marketField;

			TextView titleTextView = BaseUIUtil.findTextView(parent(), R.id.label);
			int key = m_marketField.labelResourceId();
			// A label id of zero or less means no label, so the text is cleared and the row shows
			// an empty title.
			if( key > 0) {
				titleTextView.setText( key);
			}else {
				titleTextView.setText( "");
			}
		}

		public void updateFromRecord(Record record) {
			final String s = recordValue( record);
			// The price renderer is primed with the same string that setText shows next, using the
			// hint looked up through m_cashPriceSupport.
			if (supportPriceRendering()) PriceRenderer.prepare( m_cashPriceSupport, textView(), s);
			setText(s );
		}

		public String recordValue(Record record) { return m_marketField.recordValue(record); }

		public boolean supportPriceRendering() { return m_marketField.supportPriceRendering(); }

		public boolean supportColoring() { return m_marketField.supportColoring(); }

		public boolean supportBackgroundColoring() { return m_marketField.supportBackgroundColoring(); }
	}

	/**
	 * Pairs one margin field with its label and value views in the margins panel, and remembers
	 * the last text shown so widths can be measured for alignment.
	 */
	public class MarginInfoData {
		public final ContractDetailsMarketField m_field;
		public final TextView m_label;
		public final TextView m_value;
		public String m_lastValue;

		public float textWidth() {
			// Width in pixels of the last shown value, measured with the value view's paint. It is
			// 0 when the view is missing or the value fails isNotNull, and updateMargins then
			// leaves that row's padding alone.
			return m_value != null && isNotNull( m_lastValue) ? m_value.getPaint().measureText( m_lastValue) : 0;
		}

		public MarginInfoData(ViewGroup container, ContractDetailsMarketField field, int labelResId, int valueResId) {
			m_field = field;
			m_label = container.findViewById( labelResId);
			m_value = container.findViewById( valueResId);
		}

		public void update(Record record) {
			// With no record, visibility and m_lastValue stay as they were.
			if (record == null) return;

			boolean visibleInUI = m_field.visibleInUI( record);
			BaseUIUtil.visibleOrGone( m_label, visibleInUI);
			BaseUIUtil.visibleOrGone( m_value, visibleInUI);
			m_lastValue = m_field.recordValue( record);
			if (m_value != null) m_value.setText( m_lastValue);
		}

		/**
		 * Replaces only the start padding and keeps the other three, so repeated calls set rather
		 * than accumulate padding.
		 */
		public void setStartPadding(int padding) {
			m_value.setPaddingRelative( padding, m_value.getPaddingTop(), m_value.getPaddingEnd(), m_value.getPaddingBottom());
		}
	}

	public MktDataWrapper(ICdSectionHelper helper, final ContractInfo ci,
			List<ContractDetailsMarketField> mktFields, ViewGroup root) {
		// Looks up the record for this contract on every call, so the hint follows the current
		// record rather than one captured here.
		m_cashPriceSupport = () -> Control.instance().getRecord(ci).priceRenderingHint();

		Activity activity = helper.activity();
		m_haltedBgColor =BaseUIUtil.getColorFromTheme(activity, R.attr.halted_bg);
		m_delayBgColor = BaseUIUtil.getColorFromTheme(activity, R.attr.delayed_bg);
		m_textColorPrimary = BaseUIUtil.getColorFromTheme(activity, R.attr.primary_text);
		m_haltedColor = BaseUIUtil.getColorFromTheme(activity, R.attr.halted_fg);
		m_frozenColor = BaseUIUtil.getColorFromTheme(activity, R.attr.frozen_fg);

		m_mktFields = new ArrayList<>();

		View infoView = root.findViewById(R.id.infoSign);
		FAQUtils.setupViewForFAQ_WL(infoView, "android_margin_info");

		// margins container
		m_wholeMarginsContainer = root.findViewById( R.id.margins_panel);
		m_marginsTitle = root.findViewById(R.id.marginsTitle);
		m_marginDataList = unmodifiableList(Arrays.asList( //
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_INITIAL,            R.id.label_margin_initial,             R.id.value_margin_initial),
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_INITIAL_LONG,       R.id.label_margin_initial_long,        R.id.value_margin_initial_long),
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_INITIAL_SHORT,      R.id.label_margin_initial_short,       R.id.value_margin_initial_short),
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_MAINTENANCE,        R.id.label_margin_maintenance,         R.id.value_margin_maintenance),
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_MAINTENANCE_LONG,   R.id.label_margin_maintenance_long,    R.id.value_margin_maintenance_long),
				new MarginInfoData( m_wholeMarginsContainer, MARGIN_MAINTENANCE_SHORT,  R.id.label_margin_maintenance_short,   R.id.value_margin_maintenance_short)));

		// Only the column containers present in the layout are collected, so the count can be 0 to
		// 3. That count drives both the gap filler rule and the row distribution below.
		List<ViewGroup> columns = new ArrayList<ViewGroup>();

		ViewGroup c = (ViewGroup)root.findViewById(R.id.mktdata_column1);
		if (c != null) columns.add(c);

		c = (ViewGroup)root.findViewById(R.id.mktdata_column2);
		if (c != null) columns.add(c);

		c = (ViewGroup)root.findViewById(R.id.mktdata_column3);
		if (c != null) columns.add(c);


		for (ViewGroup col : columns)
			col.removeAllViews();

		// Removes the gap filler from the caller's own list, first occurrence only, unless exactly
		// two columns exist.
		if (columns.size() != 2) {	//Clear the blank space if the columns don't setup for it
			mktFields.remove(ContractDetailsMarketField.GAP_FILLER);
		}

		// Only REGULAR fields get rows; other field types are dropped here.
		List<ContractDetailsMarketField> filteredMktFields = new ArrayList<ContractDetailsMarketField>();
		for (ContractDetailsMarketField field : mktFields)
			if (field.fieldType() == FieldType.REGULAR)
				filteredMktFields.add(field);

		LayoutInflater inflater = helper.getLayoutInflater();

		for (int i=0; i<filteredMktFields.size(); ++i) {
			ContractDetailsMarketField mktField = filteredMktFields.get(i);

			ViewGroup v;
			// Rows go to columns in contiguous blocks by index. With 5 fields and two columns,
			// 5/2.0 = 2.5, so indices 0-2 go to the first column and 3-4 to the second. With 7
			// fields and three columns the cut points are 2.33 and 4.67, giving 0-2, 3-4 and 5-6.
			// At least one column must exist whenever a REGULAR field is present.
			if (columns.size() < 2)
				v = columns.get(0);
			else if (columns.size() < 3)
				v = i < filteredMktFields.size() / 2.0 ? columns.get(0) : columns.get(1);
			else
				v = i<filteredMktFields.size() / 3.0 ? columns.get(0) : i<filteredMktFields.size() * 2.0 / 3.0 ? columns.get(1) : columns.get(2);

			inflateRowViewAndPopulateAdapter(inflater, v, mktField);
		}
	}

	/**
	 * Inflates without attaching (false), then adds the row explicitly so it gets the container's
	 * layout params. The new SubAdapter is appended to m_mktFields in display order.
	 */
	public final void inflateRowViewAndPopulateAdapter(LayoutInflater inflater, ViewGroup parentContainer,
			ContractDetailsMarketField mktField) {
		View parent = inflater.inflate(R.layout.contract_details_name_value_new,
				parentContainer, false);

		parentContainer.addView(parent);

		SubAdapter subAdapter = new SubAdapter( parent, mktField);
		m_mktFields.add(subAdapter);
	}

	public final int getDefMdBgColor() { return L.getColor( R.color.transparent_black); }

	/**
	 * Margins are refreshed for every state. State 4 stops there. State 2 only resets backgrounds
	 * to the default, without touching values or text colors. Any other state updates values and
	 * then decorations.
	 */
	public void updateFromRecord(Record record, int marketState) {
		updateMarginTitle( record);
		updateMargins( record);

		boolean validSession = marketState != 4;

		if( validSession) {
			boolean soft = marketState == 2;
			if (soft) {
				setMdBgColor(getDefMdBgColor());
			} else {
				updateValues(record);
				updateDecorations(marketState);
			}
		}
	}

	public final void updateMarginTitle(Record r) {
		String s = getMarginHeader( r);
		// An empty header leaves the previous title text in place.
		if( m_marginsTitle != null && isNotNull( s))
			m_marginsTitle.setText( L.getString( R.string.MARGIN_REQUIREMENTS) + " " + s);
	}

	public final void updateValues(Record record) {
		for (SubAdapter mf : m_mktFields) mf.updateFromRecord(record);
	}

	public final void updateMargins(Record r) {
		JSONObject margin = r.margin();
		// The whole panel is hidden when the record has no margin object, and the rows are then
		// not updated.
		BaseUIUtil.visibleOrGone( m_wholeMarginsContainer, margin != null);
		if( margin == null) return;

		for( MarginInfoData mfi : m_marginDataList) mfi.update( r);
		// Right-aligns the values: each row's start padding is the widest value's width minus its
		// own. With widths 40, 55 and 30, the max is 55 and the paddings become 15, 0 and 25. Rows
		// with width 0 are skipped.
		float maxWidth = 0;
		for( MarginInfoData mfi : m_marginDataList) {
			float f = mfi.textWidth();
			if( f > maxWidth) maxWidth = f;
		}
		for( MarginInfoData mfi : m_marginDataList) {
			float f = mfi.textWidth();
			if( f > 0) mfi.setStartPadding((int)(maxWidth - f));
		}
	}

	public final void updateDecorations(int marketState) {
		// Halted coloring applies only for state 5, and only when the allowed features do not
		// allow halted.
		final boolean halted = marketState  == 5 && !Control.instance().allowedFeatures().allowHalted();

		setMdBgColor(mdBackground(halted, marketState));

		// Every row first gets the halted or primary text color. When not halted, rows that
		// support coloring are then overwritten with the frozen color in state 6, or with primary
		// again otherwise.
		int textColor = halted ? m_haltedColor : m_textColorPrimary;
		for (StringSubAdapter aMktField : m_mktFields)
			aMktField.setColor(textColor);

		// set proper frozen/regular color for corresp fields if not halted
		if (!halted) {
			int cl = marketState == 6 ? m_frozenColor : m_textColorPrimary;
			for (SubAdapter aMktField : m_mktFields)
				if (aMktField.supportColoring())
				aMktField.setColor(cl);
		}
	}

	/**
	 * Rows whose field does not support background coloring keep their current background.
	 */
	public final void setMdBgColor(int color) {
		for (SubAdapter f : m_mktFields)
			if (f.supportBackgroundColoring())
				f.setBackgroundColor(color);
	}

	/**
	 * State 1 is checked first, so it wins over halted; otherwise the default transparent black is
	 * used.
	 */
	public final int mdBackground(boolean halted, int ms) {
		return (ms == 1) ? m_delayBgColor :
					halted ? m_haltedBgColor :
						getDefMdBgColor();
	}


}
