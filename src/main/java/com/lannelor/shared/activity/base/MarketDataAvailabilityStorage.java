/*
 * Keeps symbol strings together with the code and text of an exchange CodeText, holds them across
 * parcelling, and turns them into a prompt message and a yes or no dialog. The dialog's answer
 * comes back through an IMarketDataAvailabilityDialogCallback. storeItems then records each stored
 * text and exchange code pair with the chosen availability in persistent storage, and clear
 * empties the lists.
 */
package com.lannelor.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import scanner.CodeText;

public class MarketDataAvailabilityStorage implements Parcelable {
	/**
	 * Index i of all three lists describes one entry. add, clear and the parcel methods change all
	 * three together so they stay aligned.
	 */
	public final ArrayList m_symbolStrings = new ArrayList(); // <String>
	public final ArrayList m_exchanges = new ArrayList(); // <String>
	public final ArrayList m_secTypes = new ArrayList(); // <String>
	
	public static final Parcelable.Creator<MarketDataAvailabilityStorage> CREATOR = new Parcelable.Creator<MarketDataAvailabilityStorage>() {
		public MarketDataAvailabilityStorage createFromParcel(Parcel in) {
			return new MarketDataAvailabilityStorage(in);
		}

		public MarketDataAvailabilityStorage[] newArray(int size) {
			return new MarketDataAvailabilityStorage[size];
		}
	};
	
	public MarketDataAvailabilityStorage() {
	}

	public MarketDataAvailabilityStorage(Parcel in) {
		this();
		// Lists are read in the same order writeToParcel writes them; changing one order without
		// the other would mix up the lists.
		ClassLoader loader = this.getClass().getClassLoader();
		in.readList(m_symbolStrings, loader);
		in.readList(m_exchanges, loader);
		in.readList(m_secTypes, loader);
	}

	public int describeContents() {
		return 0;
	}
	
	public boolean add(String symbolString, CodeText exchangeCodeText) {
		boolean addItem = true;
		// An entry is skipped when its symbol is already listed and its exchange code is already
		// listed. The returned flag tells whether it was added.
		if (m_symbolStrings.contains(symbolString) && m_exchanges.contains(exchangeCodeText.code())) {
			addItem = false;
		}
		if (addItem) {
			m_symbolStrings.add(symbolString);
			m_exchanges.add(exchangeCodeText.code());
			m_secTypes.add(exchangeCodeText.text());
		}
		return addItem;
	}
	
	public void storeItems(boolean dataIsAvailable) {
		for (int i = 0; i < m_secTypes.size(); i++) {
			SharedFactory.getPersistentStorage().addDataAvailability((String)m_secTypes.get(i), (String)m_exchanges.get(i), dataIsAvailable);
		}
		// Persistent storage is saved only when at least one entry was recorded.
		if (m_secTypes.size() > 0)
			SharedFactory.getPersistentStorage().saveDataAvailability();
	}
	
	public void clear() {
		m_symbolStrings.clear();
		m_exchanges.clear();
		m_secTypes.clear();
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(m_symbolStrings);
		out.writeList(m_exchanges);
		out.writeList(m_secTypes);
	}
	
	public CharSequence getMessage() {
		int count = m_symbolStrings.size();
		// Duplicates are removed through a HashSet, so each name appears once in no set order.
		// Symbols A, B, A give " A, B" or " B, A": a leading space, then commas only between
		// names.
		Set set = new HashSet(m_symbolStrings);
		StringBuffer sb = new StringBuffer(count * 5);
		sb.append(" ");
		int i = -1;
		for (Iterator iter = set.iterator(); iter.hasNext(); ) {
			i++; 		
			sb.append((String)iter.next());
			if (i < (set.size() - 1)) {
				sb.append(", ");
			}
		}
		return L.getString(R.string.DATA_AVAILABILITY_STR, sb.toString());
	}
	
	public static AlertDialog createMarkedDataPromptDialog(Context context, final IMarketDataAvailabilityDialogCallback callBack) {
		AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(context);
		builder.setMessage(callBack.getMdDialogMessage())
				.setPositiveButton(R.string.YES,
					new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which) {
							callBack.onDataAvailabilitySelected(true);
						}
				})
				.setNegativeButton(R.string.NO,
						new DialogInterface.OnClickListener() {
							public void onClick (DialogInterface dialog, int which) {
								callBack.onDataAvailabilitySelected(false);
							}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Dismissing without a choice clears the stored entries instead of
							// reporting an answer.
							public void onCancel (DialogInterface dialog) {
								callBack.clearStorage();
							}
					});
		return builder.create();
	}
}
