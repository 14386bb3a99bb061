/*
 * Instrument column that renders a quote row's symbol, exchange and description, laying out combo
 * rows differently from single contracts. update filters out unsuitable rows, sets text size,
 * margin, style and line limits, then fills in the symbol, exchange and description.
 * updateDescription handles the description text and, outside impact builds, its direction,
 * alignment and colour by security type.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import utils.HtmlToText;

public class RecordContractDetailsColumn extends Column {
	/**
	 * Default description size; the smaller legs size is used for combos when decoration is on.
	 */
	public final static int DESC_TEXT_DEF_SIZE = L.getDimensionPixels(R.dimen.orders_font_size);
	public final static int DESC_LEGS_TEXT_SIZE = L.getDimensionPixels(R.dimen.orders_exchange_font_size);
	
	
	public static class ContractDetailsViewHolder extends BaseContractDetailsViewHolder {
		/**
		 * When false, combo rows keep the default description size.
		 */
		public boolean m_decorateComboDesc = true;

		public ContractDetailsViewHolder(View container) {
			// 95 is the default symbol string width passed to the base holder.
			this(container, 95);
		}
		
		public ContractDetailsViewHolder(View container, int symbolStringWidth) {
			super(container, symbolStringWidth);
		}
		
		public ContractDetailsViewHolder(View container, int symbolStringWidth, boolean decorateComboDesc) {
			this(container, symbolStringWidth);
			m_decorateComboDesc = decorateComboDesc;
		}

		@Override public void update(BaseTableRow mktTableRow) {
			// Non-quote and auxiliary rows return without touching the views, so they keep
			// whatever they showed before.
			if( !(mktTableRow instanceof BaseQuotesTableRow)){
				return;
			}
			if(mktTableRow.auxiliary()){
				return;
			}
			final boolean isCombo = mktTableRow.containsComboLegs();

			TextView description = description();
			if (description instanceof FixedColumnTextView) {
				((FixedColumnTextView) description).textSize(isCombo && m_decorateComboDesc ? DESC_LEGS_TEXT_SIZE : DESC_TEXT_DEF_SIZE);
			}

			ViewGroup.LayoutParams descriptionLayoutParams = description.getLayoutParams();
			// The margin is reset only for RelativeLayout parents; other layouts keep theirs.
			if (descriptionLayoutParams instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams) descriptionLayoutParams).leftMargin = 0;
			}
			description.setTypeface(description.getTypeface(), Typeface.NORMAL);

			// Combo descriptions may wrap up to 100 lines, while single contracts stay on one line
			// and show the exchange text instead.
			description.setMaxLines(isCombo? 100 : 1);

			setAddInfoVisibility(isCombo ? View.GONE : View.VISIBLE);


			BaseQuotesTableRow quotesRow = (BaseQuotesTableRow)mktTableRow;

			setSymbolText(symbolString(quotesRow));
			setSymbolTextColor(primaryColor());
			addInfoText(quotesRow.quoteItem().getExchangeForDisplay(context()));
			updateDescription(quotesRow);
		}


		public CharSequence symbolString(BaseQuotesTableRow mktTableRow) {
			// A null symbol becomes empty; for combos a non-empty description4 follows after a
			// space, so symbol "ABC" with content "X" gives "ABC X".
			StringBuilder sb = new StringBuilder(BaseUtils.notNull(mktTableRow.getSymbolString(false)));
			if(mktTableRow.containsComboLegs()){
	        	String content = mktTableRow.quoteItem().description4();
				if(!BaseUtils.isNull(content)){
					sb.append(" ").append(BaseUtils.isNull(content)? "" : content);
				}
	        }            
			return sb.toString();
		}

		public void updateDescription(BaseQuotesTableRow quotesRow) {
			TextView description = description();

			description.setMaxLines(quotesRow.containsComboLegs() ? 100 : 1);

			// The description is null-safe and stripped of HTML tags before being shown.
			String descString = HtmlToText.removeTags(BaseUtils.notNull(quotesRow.getDescription()));

			// Direction, alignment and colour are forced only when not an impact build; otherwise
			// the view keeps its existing settings.
			if (!AllowedFeatures.impactBuild()) {
				description.setTextDirection(View.TEXT_DIRECTION_LTR);
				description.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
				String secType = quotesRow.quoteItem().secType();
				description.setTextColor(getDescColor(secType));
			}
			description.setText(descString);
		}
	}
	
	
	public RecordContractDetailsColumn() {
		// Default width 50 with the INSTRUMENT header.
		this(50, L.getString(R.string.INSTRUMENT));
	}	
	
	public RecordContractDetailsColumn(int width, String ... headers) {
		super(width, Gravity.START, R.id.COLUMN_0, headers);
	}


	@Override
	public ViewHolder createViewHolder(View container) {
		return new ContractDetailsViewHolder(container);
	}

}
