/*
 * Controller for the scanner-type screen reached from the instrument list. init reads the
 * INSTRUMENT_CODE extra from the provider's intent, looks that instrument up in the manager's list
 * and shows its scan types. Tapping a type starts the filter-editing screen for a result, passing
 * the instrument code, the type code and NEW_SCANNER set to true. A non-selectable header shows
 * the instrument name in the theme's secondary text colour, followed by a prompt in the accent
 * colour. The provider and content view are stored first in init, and every other method depends
 * on them.
 */
package com.lannelor.shared.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scanner.CodeText;
import scanner.ScannerInstrument;
import scanner.ScannerUtil;

/**
 * Scanner type selection controller for a new scanner
 */
public class SelectScannerTypeActLogic {

	public View m_contentView;
	/**
	 * Set once in init from the intent's instrument code, and read again by the click handler when
	 * it builds the next intent.
	 */
	public ScannerInstrument m_instrument;
	public ISelectScannerTypeProvider m_provider;

	/**
	 * Init data
	 * @param provider GUI layer provider
	 */
	public void init(ISelectScannerTypeProvider provider, View contentView) {

		m_provider = provider;
		m_contentView = contentView;

		String instrumentCode = getIntent().getStringExtra("INSTRUMENT_CODE");
		List instruments = AScannersManager.instance().scannerInstruments();
		// The code is expected to be in the manager's current list, because the index returned by
		// ScannerUtil.indexOfCode is used directly for get.
		m_instrument = (ScannerInstrument) instruments.get(ScannerUtil.indexOfCode(instruments, instrumentCode));
		ListView list = (ListView) findViewById(R.id.scanners_list);

		// A null scanTypes list reaches the adapter as an empty list, giving a screen with only
		// the header.
		list.setAdapter(new SelectScannerTypeListAdapter(m_instrument.scanTypes(), m_provider.getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				CodeText item = ((CodeText) list.getAdapter().getItem(position));
				Intent intent = SelectScannerTypeActLogic.this.createIntent();
				intent.putExtra("INSTRUMENT_CODE", m_instrument.code());
				intent.putExtra("SCANNER_TYPE_CODE", item.code());
				// From this screen the flag is always true; the instrument and type codes travel
				// alongside it.
				intent.putExtra("NEW_SCANNER", true);
				startEditFilters(intent);
			}
		});

		View header = m_provider.getActivity().getLayoutInflater().inflate(R.layout.scanner_list_header, null);
		TextView text = (TextView) header.findViewById(R.id.above_table_text);
		if (text != null) {
			list.addHeaderView(header, null, false);
			// For an instrument whose text is "Stocks", the header reads "Stocks / " in the
			// secondary colour, then the localized select prompt in the accent colour.
			SpannableString instrName = new SpannableString(m_instrument.text() + " / ");
			// The span covers exactly 0..length of this string, and being exclusive at both ends
			// it does not stretch over the prompt appended later.
			instrName.setSpan(new ForegroundColorSpan(BaseUIUtil.getColorFromTheme(text.getContext(), R.attr.secondary_text)), 0, instrName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setText(instrName);
			SpannableString selectType = new SpannableString(L.getString(R.string.SELECT_SCANNER_TYPE));
			selectType.setSpan(new ForegroundColorSpan(BaseUIUtil.getColorFromTheme(text.getContext(), R.attr.colorAccent)), 0, selectType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// append keeps the span already set on the text, so both colours end up in one
			// TextView.
			text.append(selectType);
		}
	}

	public Intent createIntent() {
		return new Intent(m_provider.getActivity(), SharedFactory.getClassProvider().getEditFiltersActivity());
	}

	public void startEditFilters(Intent intent) {
		m_provider.getActivity().startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_FILTER);
	}

	public final Intent getIntent() {
		return m_provider.getIntent();
	}

	public View findViewById(int id) {
		return m_contentView.findViewById(id);
	}

	/**************************************************************************
	 * Scanner types list adapter
	 **************************************************************************/

	public static class SelectScannerTypeListAdapter extends FixedSingleRowListAdapter{

		public SelectScannerTypeListAdapter(List instruments, Context context) {
			// Receives the instrument's scan types; a null list becomes an empty one, so getText
			// always indexes a real list.
			super(instruments == null ? new CopyOnWriteArrayList() : instruments, context);
		}

		@Override
		public String getText(List list, int position) {
			return ((CodeText)list.get(position)).text();
		}
	}
}
