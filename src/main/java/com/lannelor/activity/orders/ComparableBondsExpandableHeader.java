/*
 * Fills an expandable order-entry section with the comparable bonds from a MuniCompliance result.
 * Each update clears the holder and inflates one row per bond. A row shows the description, the
 * last trade and the opposite side's quote, coloured by the order side. Tapping a row opens
 * contract details for that bond. initComponents must run before updateFromMuniCompliance, because
 * the row holder is only looked up there.
 */
package com.lannelor.activity.orders;

import amc.persistent.QuotePersistentItem;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.OrderEntryExpandableHeader;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.List;

import messages.tags.FixTags;

import orders.MuniCompliance;

public class ComparableBondsExpandableHeader extends OrderEntryExpandableHeader{
	
	public final Context m_context;
	public final LayoutInflater m_layoutInflater;
	public LinearLayout m_comparableBondsHolder;
	/**
	 * Theme colours are resolved once in the constructor and reused for every row's quote span.
	 */
	public final int m_negativeRed;
    public final int m_buyBlue;

	public ComparableBondsExpandableHeader(Context context, View container, int iconResId,
			int titleId, String title, boolean expandedByDefault) {
		super(container, iconResId, titleId, title, expandedByDefault);
		m_context = context;
		m_layoutInflater = LayoutInflater.from(m_context);
		m_negativeRed = BaseUIUtil.getColorFromTheme(m_context, R.attr.common_red_100);;
        m_buyBlue = BaseUIUtil.getColorFromTheme(m_context, R.attr.buy_blue_100);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		hideNumIcon();
		// Stays null until initComponents runs; updateFromMuniCompliance dereferences it.
		m_comparableBondsHolder = (LinearLayout) container().findViewById(R.id.comparable_bonds_holder);
		
	}

	public void updateFromMuniCompliance( MuniCompliance muniCompliance, char side) {
		// A null result leaves the previous rows and visibility untouched.
		if(muniCompliance != null) {
			// Clearing first keeps repeated updates from piling up rows.
			m_comparableBondsHolder.removeAllViews();
			List<MuniCompliance.ComparableBond> comparables = muniCompliance.comparables();
			// An empty comparables list hides the whole section.
			container().setVisibility(comparables.size() > 0 ? View.VISIBLE : View.GONE);
			for(MuniCompliance.ComparableBond comparableBond : comparables) {
				// attachToRoot is false because the row is added explicitly only after
				// loadBondData has filled it.
				View comparableBondView = m_layoutInflater.inflate(R.layout.comparable_bond_item, m_comparableBondsHolder, false);
				loadBondData(comparableBond, comparableBondView, side);
				m_comparableBondsHolder.addView(comparableBondView);
			}
		}
	}
	
	public final void loadBondData(final MuniCompliance.ComparableBond comparableBond, View comparableBondView, char side) {
	    // Only 'B' counts as buy; any other side char is handled as sell.
	    final boolean buy_side = 'B' == side;
        
		TextView title = (TextView)comparableBondView.findViewById(R.id.title);
		TextView description = (TextView)comparableBondView.findViewById(R.id.description);
		TextView last = (TextView)comparableBondView.findViewById(R.id.last);
		TextView bidAsk = (TextView)comparableBondView.findViewById(R.id.bid_ask);
		
		// Each description part goes through notNull before joining, so a missing part cannot
		// throw.
		title.setText(BaseUtils.notNull(comparableBond.mdFieldData(FixTags.CONTRACT_DESCRIPTION_1)) + 
				BaseUtils.notNull(comparableBond.mdFieldData(FixTags.CONTRACT_DESCRIPTION_2)));
		description.setText(comparableBond.mdFieldData(FixTags.DEBT_CLASS));
		
		// For last 101.5 with yield 3.2 this builds "Last: 101.5 (3.2) " followed by the trade
		// date; the parenthesised yield is omitted when it is null.
		StringBuilder lastText = new StringBuilder();
		lastText.append(L.getString(R.string.LAST)).append(": ");
		lastText.append(BaseUtils.notNull(comparableBond.last())).append(" ");
        if(BaseUtils.isNotNull(comparableBond.lastYield())) {
        	lastText.append("(").append(BaseUtils.notNull(comparableBond.lastYield())).append(") ");
        }
        lastText.append(BaseUtils.notNull(comparableBond.lastTradeDate()));
        
		last.setText(lastText.toString());
		
		// The quote needs both price and size. A buyer sees asks and a seller sees bids, i.e. the
		// side they would trade against.
		if(comparableBond.price() != null && comparableBond.size() != null) {
			StringBuilder bidText = new StringBuilder();
			bidText.append(L.getString(buy_side ? R.string.ASK : R.string.BID)).append(": ");
			// The span starts after the label, so only the numbers are coloured. For an ask of
			// 99.8@50 with yield 3.4, "99.8@50 (3.4)" is coloured and "Ask: " is not.
			int colorStart = bidText.length();
			bidText.append(BaseUtils.notNull(comparableBond.price())).append("@").append(BaseUtils.notNull(comparableBond.size()));
			
			if(BaseUtils.isNotNull(comparableBond.yield())) {
	        	bidText.append(" (").append(BaseUtils.notNull(comparableBond.yield())).append(")");
	        }
			
            String textString = bidText.toString();
            SpannableString spannable = new SpannableString(textString);
            // Red on the buy side and blue on the sell side; the exclusive flags keep the span
            // from growing if text is inserted at its edges.
            spannable.setSpan( new ForegroundColorSpan(buy_side ? m_negativeRed : m_buyBlue), colorStart, textString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		    bidAsk.setText(spannable);
		} else {
			// Without a full price and size, the row shows the "no asks" or "no bids" text for the
			// opposite side instead.
			bidAsk.setText(L.getString(buy_side ? R.string.NO_ASKS : R.string.NO_BIDS));
		}
		
		comparableBondView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a minimal quote item from the bond's conid, security type and first
				// description line; the activity class comes from SharedFactory, and the item
				// travels as a parcelable extra.
				QuotePersistentItem item = new QuotePersistentItem.Builder(new ConidEx(comparableBond.conidEx()))
						.secType(comparableBond.mdFieldData(FixTags.SEC_TYPE))
						.description(comparableBond.mdFieldData(FixTags.CONTRACT_DESCRIPTION_1), null, null, null)
						.build();
				ContractSelectedParcelable data = new ContractSelectedParcelable(item);
				Intent intent = new Intent(m_context, SharedFactory.getClassProvider().getContractDetailsActivity());
				
				intent.putExtra("com.lannelor.contractdetails.data", data);
				m_context.startActivity(intent);
			}
		});
	}
	
}
