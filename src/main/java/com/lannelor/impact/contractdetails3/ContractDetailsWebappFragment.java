/*
 * Hosts a REST web app as one section of the contract details page, configured by a
 * SectionDescriptor read lazily from the fragment arguments. The descriptor supplies the section
 * name used in the subscription key, an optional custom layout, margins, the header's title and
 * link, and the callback given to the subscription. onCreateViewGuarded wraps the web app view in
 * a section wrapper, onViewCreatedGuarded looks up the header views, and onResumeGuarded fills the
 * header from the descriptor. The instance is retained across configuration changes, so on
 * recreation the view built earlier is returned instead of a new one.
 */
package com.lannelor.impact.contractdetails3;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;

import ui.ViewUtils;

import callbacks.SubscriptionCallback;

import records.MarketDataRecord;

import logging.AppLogger;

import org.json.JSONException;

import subscription.BaseSubscription.SubscriptionKey;

import webapp.WebAppType;

import text.StringUtils;

/**
 * Web app section for the contract details
 *
 */
public class ContractDetailsWebappFragment<SubsT extends WebappSubscription> extends RestWebAppFragment<SubsT> implements SectionHost
{
	/**
	 * Last record given to updateUiFromRecord; it is only stored and exposed through record().
	 */
	private MarketDataRecord m_record;
	/**
	 * Cached after the first successful read from the arguments.
	 */
	private SectionDescriptor m_sectionDescriptor;
	/**
	 * Set through setContainer; its title is passed on when the header link is tapped.
	 */
	private ContractContainer m_container;

	/**
	 * Wrapper for the container with the section header
	 */
	public ViewGroup m_wrapperContainer;
	private ViewGroup m_sectionHeader;
	private TextView m_titleView;
	private TextView m_linkView;

	/**
	 * Relies on onViewCreatedGuarded having looked up the header views; a missing title or link
	 * view is skipped.
	 */
	private void updateHeader()
	{
		SectionDescriptor sectionDecr = sectionDescriptor();
		if (sectionDecr == null)
		{
			logger().err(".updateHeader section descriptor is null");
			return;
		}
		if (sectionDecr.isHeaderVisible())
		{
			// Example: title empty and link text "More" leaves the title hidden, the link shown
			// and the header visible; both empty hides the header.
			boolean anyVisible = false;
			if (m_titleView != null)
			{
				m_titleView.setText(sectionDecr.title());
				anyVisible = StringUtils.isNotEmpty(sectionDecr.title());
				ViewUtils.setVisible(m_titleView, anyVisible);
			}
			if (m_linkView != null)
			{
				m_linkView.setText(sectionDecr.linkText());
				boolean linkVisible = StringUtils.isNotEmpty(sectionDecr.linkText());
				ViewUtils.setVisible(m_linkView, linkVisible);
				anyVisible |= linkVisible;	// header is shown if the title or the link is visible
				// The listener is set again on every resume and casts the subscription to
				// WebappSubscription.
				m_linkView.setOnClickListener( v -> ((WebappSubscription)getSubscription()).onLinkClicked(m_container.title()));
			}
			ViewUtils.setVisible(m_sectionHeader, anyVisible);
		}
		else
		{
			ViewUtils.setVisible(m_sectionHeader, false);
		}
	}

	@Override
	public void setContainer(ContractContainer _container)
	{
		m_container = _container;
	}

	public ContractContainer container()
	{
		return m_container;
	}

	@Override
	public WebAppType webappType()
	{
		return WebAppType.RestApi_SSO;
	}

	@Override
	public String loggerName()
	{
		return "ContractDetailsWebappFragment";
	}

	@Override
	public SubscriptionKey createSubscriptionKey()
	{
		// Built once and cached, so later calls return the same key.
		if (m_subscriptionKey == null)
		{
			Bundle bundle = getArguments();
			// The counter comes from the fragment arguments, then from the activity's intent; -1
			// means neither has one.
			int counter = bundle != null ? bundle.getInt("com.lannelor.intent.counter", -1) : -1;
			Activity act = getActivityEarly();
			if (act == null)
			{
				AppLogger.err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
			}
			if (counter == -1 && act != null)
			{
				counter = act.getIntent().getIntExtra("com.lannelor.intent.counter", -1);
			}
			// A null section name makes the string "<class name>_null" by Java string
			// concatenation.
			String subsName = getClass().getName() + '_' + sectionName();
			SubscriptionKey parent = createActivitySubscriptionKey();
			// The counter is part of the key only when one was found.
			m_subscriptionKey = (counter == -1 ?
					new SubscriptionKey(subsName, parent) :
					new SubscriptionKey(subsName, parent, counter));
		}
		return m_subscriptionKey;
	}

	@Override
	public int getWebDrivenLayout()
	{
		SectionDescriptor sectionDscr = sectionDescriptor();
		if (sectionDscr != null)
		{
			int customLayout = sectionDscr.layoutId();
			// Integer.MIN_VALUE marks "no custom layout", so the default section layout is used.
			if (customLayout != Integer.MIN_VALUE)
			{
				return customLayout;
			}
		}
		return R.layout.web_driven_layout_cd_section;
	}

	@Override
	public boolean isWebViewHScrollVisible()
	{
		return false;
	}

	@Override
	public boolean isWebViewVScrollVisible()
	{
		return false;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);
		// Retaining the instance keeps m_wrapperContainer across configuration changes, which the
		// restore path in onCreateViewGuarded reuses.
		setRetainInstance(true);
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup container, Bundle _savedInstanceState)
	{
		View newView = null;
		// On restore, the retained wrapper or the existing content view is reused; only if both
		// are null is the view built again.
		if (_savedInstanceState != null)
		{
			newView = m_wrapperContainer != null ? m_wrapperContainer : contentView();
			if (newView != null)
			{
				return newView;
			}
		}
		// The wrapper may be null; then the web app view is inflated against the caller's
		// container and returned unwrapped.
		m_wrapperContainer = SectionHost.inflateWrapper(sectionDescriptor(),
										   inflater,
										   container
										  );

		ViewGroup sectionContainer = m_wrapperContainer != null ? m_wrapperContainer.findViewById(R.id.cd_section) : null;
		newView = super.onCreateViewGuarded(inflater, sectionContainer != null ? sectionContainer : container, _savedInstanceState);
		if (sectionContainer != null)
		{
			// The web app view is placed inside the wrapper's cd_section slot, under the section
			// header.
			sectionContainer.addView(newView);
		}
		// Margins from the descriptor go on the web_app_container view inside the new view, not on
		// the wrapper.
		updateMargins(newView, sectionDescriptor(), R.id.web_app_container);
		return m_wrapperContainer != null ? m_wrapperContainer : newView;
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();
		updateHeader();
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws IllegalAccessException, java.lang.InstantiationException, JSONException
	{
		super.onViewCreatedGuarded(view, savedInstanceState);
		m_titleView = view.findViewById(R.id.section_title);
		m_linkView = view.findViewById(R.id.section_link);
		m_sectionHeader = view.findViewById(R.id.cd_section_header);
	}

	public void updateMargins(View newView, SectionDescriptor sectionDscr, int containerId)
	{
		if (sectionDscr != null)
		{
			View containerView = newView.findViewById(containerId);
			// Margins are applied only when the found view is a ViewGroup; a missing id leaves the
			// view unchanged.
			if (containerView instanceof ViewGroup)
			{
				SectionHost.applyMargins(containerView, sectionDscr);
			}
		}
	}

	@Override
	public void updateUiFromRecord(MarketDataRecord _record)
	{
		m_record = _record;
	}

	@Override
	public MarketDataRecord record()
	{
		return m_record;
	}

	@Override
	public SectionDescriptor sectionDescriptor()
	{
		// Reads the descriptor lazily because the arguments are available only after the fragment
		// is created.
		if (m_sectionDescriptor == null)
		{
			Bundle args = getArguments();
			if (args != null)
			{
				m_sectionDescriptor = (SectionDescriptor)args.getSerializable("impact.contractdetails.sectionDescriptor");
			}
		}
		return m_sectionDescriptor;
	}

	@Override
	public String sectionName()
	{
		// Returns null when no descriptor was passed in the arguments.
		return sectionDescriptor() != null ? sectionDescriptor().name() : null;
	}

	@Override
	public void sendMessageToWebApp(String _message)
	{
		sendToWebApp(_message);
	}

	@Override
	public SubsT newSubscriptionInstance(SubscriptionKey key, SubscriptionCallback updateTarget)
	{
		// Unchecked cast: the base WebappSubscription is returned as SubsT.
		return (SubsT) new WebappSubscription(key, updateTarget);
	}

	@Override
	public SubsT createSubscription(SubscriptionKey key, Object... args)
	{
		Bundle fragArgs = getArguments();
		// The descriptor is read again from the arguments, and its callback becomes the
		// subscription's update target.
		SectionDescriptor sectionDescriptor = fragArgs != null ? (SectionDescriptor)
				fragArgs.getSerializable("impact.contractdetails.sectionDescriptor") : null;
		return newSubscriptionInstance(key, sectionDescriptor.subscriptionCallback());
	}
}
