/*
 * Subscription for the combo-margin contract-details section. It is ready once a section wrapper
 * is bound and a non-null sec type is set. On subscribe it registers the section with the record
 * listener before subscribing.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.shared.persistent.CdSectionWrapperId;

import contract.SecType;

import utils.S;

public class ComboMarginCDSectionSubscription extends BaseCDSectionSubscription
{
	public ComboMarginCDSectionSubscription(Activity activity)
	{
		super(activity, CdSectionWrapperId.COMBO_MARGIN.id());
	}

	@Override
	public boolean isReadyToSubscribe()
	{
		return section() != null && !SecType.isNULL(secType());
	}

	@Override
	public void bind(ContractDetailsActivity2 activity)
	{
		final BaseCdSectionWrapper sectionWrapper = getSectionFromActivity(activity);
		if (sectionWrapper == null)
		{
			// Execution continues after finishing, so section is set to null and
			// isReadyToSubscribe stays false.
			activity.finish();
			S.err("No section wrapper for section subscription, " + "id=" + id());
		}

		section(sectionWrapper);
	}

	@Override
	public void onSubscribe()
	{
		recordListener().listenableWithFlags(section());
		super.subscribe(false);
	}

}
