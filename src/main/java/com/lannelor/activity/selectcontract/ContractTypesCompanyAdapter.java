/*
 * Each content row shows a TypeGroupCompanySection's company name and symbol, with text matching
 * m_searchedTickerExp highlighted. Tapping a row opens the first section of the company's bond
 * subsection when there is one, and otherwise runs a name search with the row's search key. All
 * rows share the same pattern, and searchedTickerExp must set it before rows are bound.
 */
package com.lannelor.activity.selectcontract;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;

import contract.ContractMessage;
import contract.ContractSelector;
import contract.TypeGroupCompanySection;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import java.util.regex.Pattern;

import utils.S;

public class ContractTypesCompanyAdapter extends ContractTypesBaseAdapter
{
	// pattern searched ticker to highlight it in search result
	public Pattern m_searchedTickerExp;

	public ContractTypesCompanyAdapter(QueryContractActivity activity)
	{
		super(activity);
	}

	@Override
	public RecyclerView.ViewHolder createSpecViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder vholder;
		View item;
		item = inflater().inflate(R.layout.query_contract_company_card, parent, false);
		vholder = new ContractTypeCompanyViewHolder(item);
		return vholder;
	}

	@Override
	public void bindSpecViewHolder(RecyclerView.ViewHolder vholder, int position)
	{
		((ContractTypeCompanyViewHolder) vholder).updateView((TypeGroupCompanySection) groups().get(position),
				m_searchedTickerExp);
	}

	public class ContractTypeCompanyViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView m_symbol;
		public final TextView m_company;
		public final TextView m_extPosHolder;
		/**
		 * One span per holder, reused by setHighlightedText on every bind.
		 */
		public final ForegroundColorSpan m_highlightSpan;
		/**
		 * Holds the section from the last updateView so the click handler acts on whatever row is
		 * currently bound; it is null until the first bind.
		 */
		public TypeGroupCompanySection m_subSection;

		public ContractTypeCompanyViewHolder(View itemView)
		{
			super(itemView);

			m_symbol = itemView.findViewById(R.id.symbol);
			m_company = itemView.findViewById(R.id.company);
			m_extPosHolder = itemView.findViewById(R.id.ext_pos_holder);

			BaseUIUtil.accessabilityDescription(m_company, R.string.COMPANY, "COMPANY");

			int highlightColor = BaseUIUtil.getColorFromTheme(itemView, R.attr.primary_text);
			m_highlightSpan = new ForegroundColorSpan(highlightColor);

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onItemClick();
				}
			});
		}

		public void updateView(TypeGroupCompanySection subSection, Pattern searchPtrn)
		{
			m_subSection = subSection;

			// companyHeader is used only when companyName is null. If both are null, company stays
			// null and is passed on that way.
			String company = subSection.companyName();
			if (company == null)
			{
				String tmpVal = subSection.companyHeader();
				if (tmpVal != null)
				{
					company = tmpVal;
				}
			}

			UIUtil.setHighlightedText(m_company, company, searchPtrn, m_highlightSpan);

			final String symbol = subSection.symbol();
			// The symbol is forced to left-to-right direction before highlighting so it reads
			// correctly in RTL layouts; the accessibility description below uses the plain symbol.
			UIUtil.setHighlightedText(m_symbol, BaseUIUtil.forceLTRTextDirection(symbol).toString(),
					searchPtrn, m_highlightSpan);
			BaseUIUtil.accessabilityDescription(m_symbol, symbol, "SYMBOL");
			BaseUIUtil.updateExtPosHolder(m_extPosHolder, subSection.extPosHolder());
		}

		/**
		 * Procedure to be performed if user selected this group
		 */
		private void onItemClick()
		{
			final QueryContractActivity activity = activity();
			TypeGroupSubsection bondSection = m_subSection.bondSubSection();
			// The bond path needs a non-null subsection whose sections list passes the S.isNull
			// check, and only the first section in that list is used.
			TypeGroupSection section = bondSection == null || S.isNull(bondSection.sections()) ? null : (TypeGroupSection) (bondSection.sections().get(0));
			if (section != null)
			{
				activity.sectionSelected(bondSection, section, ContractSelector.QuickAddToWatchlist.ADD);
			}
			else
			{
				// Without a bond section, the row falls back to a traditional search by name using
				// the stored search key.
				activity.query(m_subSection.searchKey(), ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL);
			}
		}
	}

	/**
	 * Must be invoked before onBindViewHolder.
	 */
	public void searchedTickerExp(Pattern searchedTickerExp)
	{
		m_searchedTickerExp = searchedTickerExp;
	}
}
