/*
 * Defines a contract-details news section that is always flat and shown, never collapsible, and
 * backed by an SSO REST web app. The wrapper creates its web-view holder at construction and makes
 * a subscription whose URL logic adds a "from" value of "CD". The subscription shows or hides both
 * the section container and the web content together.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionWrapper;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ContractInfo;

import control.Record;

import melneno.WebAppType;

public class HotNewsCdSectionWrapper extends RestWebAppSectionWrapper
{
	@Override
	public WebAppType webAppType()
	{
		return WebAppType.RestApi_SSO;
	}

	public HotNewsCdSectionWrapper( CdSectionWrapperId id, ViewGroup anchor, ICdSectionHelper helper, ContractInfo contractInfo, int sectionOrder )
	{
		super( id, anchor, helper, contractInfo, sectionOrder );
		// Made non-expandable and given its web view up front, since setExpanded and showSection
		// do nothing for this section.
		expandable( false );
		createWebViewHolder();
	}

	@Override
	public void showSection()
	{
	}

	@Override
	public boolean flatSection()
	{
		return true;
	}

	@Override
	public HotNewsWebAppSectionSubscription createSubscription( CdSectionWrapperId sectionId, boolean expanded, Record record )
	{
		return new HotNewsWebAppSectionSubscription( sectionId, record );
	}

	public static class HotNewsWebAppSectionSubscription extends RestWebAppSectionSubscription
	{
		public HotNewsWebAppSectionSubscription( CdSectionWrapperId wrapperId, Record record )
		{
			// Passes true to the base constructor and no expanded flag from the wrapper, so every
			// instance is built the same way.
			super( wrapperId, true, record );
		}

		/**
		 * URL logic that turns on the "from" value and sets it to "CD".
		 */
		public class HotNewsRestWebAppSectionURLLogic extends RestWebAppSectionURLLogic
		{

			public HotNewsRestWebAppSectionURLLogic( RestWebAppDataHolder holder, RestWebAppUrlLogic.IRestWebappProvider webappProvider )
			{
				super( holder, webappProvider );
			}

			@Override
			public String from()
			{
				return "CD";
			}

			@Override
			public boolean addFrom()
			{
				return true;
			}
		}

		@Override
		public RestWebAppSectionURLLogic createUrlLogic( RestWebAppDataHolder holder )
		{
			return new HotNewsRestWebAppSectionURLLogic( holder, this );
		}

		@Override
		public String loggerName()
		{
			return "HotNewsWebAppSectionSubscription";
		}

		/**
		 * The "lasthot" section container and the web view content both follow the show
		 * flag.
		 */
		@Override
		public void showHotNews( boolean show )
		{
			// Either half may be absent: a missing activity or section skips the container, and a
			// null context provider skips the web content.
			final ContractDetailsActivity2 activity = (ContractDetailsActivity2)activity();
			if( activity != null )
			{
				final BaseCdSectionWrapper hotNewsSection = activity.getSection( CdSectionWrapperId.localIdForR2Section( "lasthot" ) );
				if( hotNewsSection != null )
					BaseUIUtil.visibleOrGone( hotNewsSection.sectionContainer(), show );
			}

			// Assumes the context provider is a PerformanceDetailsWebViewWrapper; any other
			// non-null type would fail this cast.
			final PerformanceDetailsWebViewWrapper webViewWrapper = (PerformanceDetailsWebViewWrapper)contextProvider();
			if( webViewWrapper != null )
				webViewWrapper.contentView().setVisibility( show ? View.VISIBLE : View.GONE );
		}
	}

	@Override
	public void setExpanded( boolean expanded )
	{
		// we are always expanded
	}
}
