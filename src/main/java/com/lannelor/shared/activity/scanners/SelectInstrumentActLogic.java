/*
 * Controller for the instrument-picking screen. init fills a list in the content view with the
 * manager's scanner instruments. A tap on a row starts the scanner-type screen for a result,
 * passing the tapped instrument's code as the INSTRUMENT_CODE extra. The provider supplies the
 * activity used for inflating, building intents and starting the next screen, so init must run
 * before createIntent, startSelectScannerType or findViewById are used.
 */
package com.lannelor.shared.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scanner.CodeText;
import scanner.ScannerInstrument;

/**
 * Instrument selection controller
 */
public class SelectInstrumentActLogic {

	public View m_contentView;
	public ISelectInstrumentProvider m_provider;

	/**
	 * Init data
	 * @param provider GUI layer provider
	 */
	public void init(ISelectInstrumentProvider provider, View contentView) {

		m_provider = provider;
		m_contentView = contentView;
		
		// Looked up within the content view stored just above, so the two field assignments must
		// come first.
		ListView list = (ListView) findViewById(R.id.scanners_list);

		list.setAdapter(new SelectInstrumentListAdapter(AScannersManager.instance().scannerInstruments(), m_provider.getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// list.getAdapter() is read at click time rather than captured earlier, so the
				// position is resolved against whatever adapter the list holds then, including any
				// header wrapping.
				CodeText item = ((ScannerInstrument) list.getAdapter().getItem(position));
				Intent intent = SelectInstrumentActLogic.this.createIntent();
				intent.putExtra("INSTRUMENT_CODE", item.code());
				startSelectScannerType(intent);
			}
		});

		View header = m_provider.getActivity().getLayoutInflater().inflate(R.layout.scanner_list_header, null);
		TextView text = (TextView) header.findViewById(R.id.above_table_text);
		// The header is added only when the inflated layout contains the title text view;
		// otherwise the list is shown with no header at all.
		if (text != null) {
			text.setText(L.getString(R.string.SELECT_INSTRUMENT));
			// Passing false makes the header row non-selectable, so tapping it is not handled as
			// choosing an instrument.
			list.addHeaderView(header, null, false);
		}
	}

	public Intent createIntent() {
		return new Intent(m_provider.getActivity(), SharedFactory.getClassProvider().getSelectScannerTypeActivity());
	}

	public void startSelectScannerType(Intent intent) {
		m_provider.getActivity().startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_TYPE);
	}

	public View findViewById(int id) {
		return m_contentView.findViewById(id);
	}

	/**************************************************************************
	 * Instruments list adapter
	 **************************************************************************/

	public static class SelectInstrumentListAdapter extends FixedSingleRowListAdapter{

		public SelectInstrumentListAdapter(List instruments, Context context) {
			// When the manager has no instrument list yet, an empty list is used instead, so the
			// adapter is never given null.
			super(instruments == null ? new CopyOnWriteArrayList() : instruments, context);
		}

		@Override
		public String getText(List list, int position) {
			return ((ScannerInstrument)list.get(position)).text();
		}
	}

}
