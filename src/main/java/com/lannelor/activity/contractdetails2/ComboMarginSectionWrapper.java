/*
 * Shows margin values from the market-data record and starts hidden. Each record update makes it
 * visible only while any of six margin fields holds a value. The constructor feeds the record's
 * sec type into onSecTypeUpdated. On each new sec type, that method rebuilds the flags and the
 * MktDataWrapper panel through sectionInit, then enables the subscription with that type. While
 * the section is expanded, record updates also refresh the panel using the current show mode. The
 * title gets an extra header whose info sign is wired to a FAQ entry.
 */
package com.lannelor.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import contract.ContractInfo;
import contract.SecType;

import control.Record;

import java.util.ArrayList;

import mktdata.FlagsHolder;

public class ComboMarginSectionWrapper extends BaseCdSectionWrapper
{
	public ComboMarginSectionWrapper(ViewGroup parent, ICdSectionHelper helper, ContractInfo contractInfo)
	{
		super(ID.id(), parent, helper, contractInfo, R.layout.contract_details_section_combo_margin, ID.captionId());

		// set initial sec type
		SecType st = SecType.get(helper.record().secType());
		// m_secType is still null at this point, so any non-null sec type counts as a change in
		// onSecTypeUpdated.
		if (!SecType.isNULL(st))
		{
			onSecTypeUpdated(st);
		}

	}
	@Override
	public void onInflated()
	{
		BaseUIUtil.visibleOrGone(sectionRoot(), false);
	}

	@Override
	public void onRecordChangedInUI(Record r)
	{
		showSection(isMarginDataFilled(r));

		// The panel is null until sectionInit has run, which happens only after a non-null sec
		// type arrives.
		if (isExpanded() && m_contractDetailsPanel != null)
		{
			int showMode = BaseUIUtil.getMktDataShowMode(r, r.getExchangeOrListingExchange(), false);
			m_contractDetailsPanel.updateFromRecord(r, showMode);
		}
	}
	public final boolean isMarginDataFilled(Record rec)
	{
		// A record with only MARGIN_MAINTENANCE set still returns true, because any one non-null
		// field is enough.
		return BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_INITIAL_LONG.recordValue(rec))
			|| BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_INITIAL_SHORT.recordValue(rec))
			|| BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_INITIAL.recordValue(rec))
			|| BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG.recordValue(rec))
			|| BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT.recordValue(rec))
			|| BaseUtils.isNotNull(ContractDetailsMarketField.MARGIN_MAINTENANCE.recordValue(rec));
	}
	@Override
	public void onSecTypeUpdated(SecType secType)
	{
		// Repeating the current sec type does nothing, so the section is not rebuilt or
		// resubscribed; secType itself must be non-null.
		if (!secType.equals(m_secType))
		{
			super.onSecTypeUpdated(secType);

			// re-initialize section for the new sec type
			m_secType = secType;
			sectionInit();

			// subscribe
			BaseCDSectionSubscription sub = subscription();
			sub.secType(m_secType);
			sub.setSubscribed(true);
		}
	}
	@Override
	public void init(Object sectionModel)
	{}
	@Override
	public FlagsHolder flags()
	{
		return m_flags;
	}

	public void sectionInit()
	{
		// Only BAG gets margin flags; any other type gets an empty flag list and the root is set
		// GONE.
		if (m_secType.equals(SecType.BAG))
		{
			m_flags = ContractDetailsMarketField.createFlagsList(ContractDetailsMarketField.MARGIN_FLAGS);
		}
		else
		{
			m_flags = ContractDetailsMarketField.createFlagsList(new ArrayList<ContractDetailsMarketField>());
			sectionRoot().setVisibility(View.GONE);
		}

		// initialize ui
		ViewGroup panelContainer = sectionContainer();
		// The panel is built with margin flags for every sec type, whatever flags the section
		// reports.
		m_contractDetailsPanel = new MktDataWrapper(helper(), contractInfo(), ContractDetailsMarketField.MARGIN_FLAGS, panelContainer);

		View separatorView = panelContainer.findViewById(R.id.separator);
		// The container layout must include this separator view, since findViewById returning null
		// would throw here.
		separatorView.setVisibility(View.GONE);

		// hide the header because we are making a custom header
		View header = panelContainer.findViewById(R.id.margins_header_container);
		header.setVisibility(View.GONE);
	}

	@Override
	public View initTitle(String caption)
	{
		View title = super.initTitle(caption);

		ViewGroup headerRoot = (ViewGroup) title.findViewById(R.id.sectionTitleExtraContainer);
		// With a non-null root this inflate attaches the header into headerRoot, which makes the
		// infoSign lookup below possible.
		LayoutInflater.from(title.getContext()).inflate(R.layout.contract_details_section_combo_margin_header, headerRoot);

		// initialize info click
		View infoImage = headerRoot.findViewById(R.id.infoSign);
		FAQUtils.setupViewForFAQ_WL(infoImage, "android_margin_info");
		return title;
	}

	public MktDataWrapper m_contractDetailsPanel;
	public SecType m_secType;
	public FlagsHolder m_flags;

	/**
	 * Supplies both the id and caption passed to the super constructor.
	 */
	public static CdSectionWrapperId ID = CdSectionWrapperId.COMBO_MARGIN;

}
