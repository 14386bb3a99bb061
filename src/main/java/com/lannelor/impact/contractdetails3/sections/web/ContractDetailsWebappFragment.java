/*
 * Base fragment for a web-app section inside the contract-details screen; the generic parameter
 * picks the subscription subclass a concrete section creates. Section data is read from the
 * fragment arguments in onAttachGuarded. Creating the subscription, naming its key, choosing the
 * layout, wrapping the view and filling the header all depend on that section data. The instance
 * is retained across recreation, so the built views and the cached key survive. The latest record
 * pushed in by the container is kept for subclasses and for the subscription's more link.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer;
import com.lannelor.impact.contractdetails3.components.ContractDetails3SectionFragLogic;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.impact.contractdetails3.sections.IContractDetailsFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Record;

import org.json.JSONException;

import melneno.WebAppType;

public class ContractDetailsWebappFragment<SubsT extends ContractDetailsWebappSubscription>
        extends RestWebAppFragment<SubsT> implements IContractDetailsFragment {
    public ContractDetailsWebappFragment() {
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public SubsT newSubscriptionInstance(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        return (SubsT) new ContractDetailsWebappSubscription(p_subscriptionKey, p_initData);
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey p_subscriptionKey, Object... p_args) {
        // Section data exists only after onAttachGuarded has built m_fragLogic, so creating a
        // subscription before attach throws.
        ContractDetails3SectionData section = sectionData();
        if (section == null) {
            throw new IllegalStateException("Section data was not found");
        }
        return newSubscriptionInstance(p_subscriptionKey, section.restWebAppDataHolder());
    }

    /**
     * Built from the arguments on attach. Until then sectionData and sectionName return null.
     */
    private ContractDetails3SectionFragLogic m_fragLogic;
    private Record m_record;
    private TextView m_linkView;
    private TextView m_titleView;
    private ViewGroup m_sectionHeader;
    /**
     * Outer wrapper view, or null when the section needs none. It survives recreation because the
     * instance is retained.
     */
    ViewGroup m_wrapperContainer;

    /**
     * Set by the hosting container. Its title is passed on when the section link opens the more
     * URL, or an empty string when no container is set.
     */
    private IContractDetailsFragmentsContainer m_container;

    @Override
    public void sendMessageToWebApp(String p_msg) {
        sendToWebApp(p_msg);
    }

    @Override
    public ContractDetails3SectionData sectionData() {
        return m_fragLogic != null ? m_fragLogic.sectionData() : null;
    }

    @Override
    public String sectionName() {
        ContractDetails3SectionData sectionData = sectionData();
        return sectionData != null ? sectionData.sectionName() : null;
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        m_fragLogic = new ContractDetails3SectionFragLogic(getArguments());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Keeps this instance and its fields, such as the built views and the subscription key,
        // across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the retained wrapper, or else the retained content view, is returned
        // without inflating again. If neither exists, the view is built normally.
        if (savedInstanceState != null) {
            View retainedContentView = m_wrapperContainer != null ? m_wrapperContainer : contentView();
            if (retainedContentView != null) {
                return retainedContentView;
            }
        }

        // The wrapper may be null. In that case the web-app view is inflated against the given
        // container and returned on its own.
        m_wrapperContainer = IContractDetailsFragment.createSectionWrapperViewIfNeeded(sectionData(), inflater, container);

        ViewGroup sectionContainer = m_wrapperContainer != null ? (ViewGroup) m_wrapperContainer.findViewById(R.id.cd_section) : null;
        // With a wrapper, the web-app view is inflated against the wrapper's cd_section slot and
        // then added to it explicitly.
        View view = super.onCreateViewGuarded(inflater, sectionContainer != null ? sectionContainer : container, savedInstanceState);
        if (sectionContainer != null) {
            sectionContainer.addView(view);
        }
        // Margins from the section data go on the web_app_container inside the inflated view, not
        // on the wrapper.
        updateMargins(view, sectionData(), R.id.web_app_container);

        return m_wrapperContainer != null ? m_wrapperContainer : view;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // These views are looked up in the returned view, so a layout without them leaves the
        // fields null; updateHeader checks the title and link fields before use.
        m_titleView = view.findViewById(R.id.section_title);
        m_linkView = view.findViewById(R.id.section_link);
        m_sectionHeader = view.findViewById(R.id.cd_section_header);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    private void updateHeader() {
        ContractDetails3SectionData section = sectionData();
        if (section == null) {
            logger().err(".updateHeader section descriptor is null");
            return;
        }
        String title = section.title();
        // The header shows only when the section allows it and has a title. The link is filled in
        // only when a link title is also present.
        if (section.showHeader() && BaseUtils.isNotNull(title)) {
            if (m_titleView != null) {
                m_titleView.setText(title);
                BaseUIUtil.visibleOrGone(m_titleView, true);
            }
            String linkTitle = section.linkTitle();
            boolean showLink = BaseUtils.isNotNull(linkTitle);
            if (m_linkView != null && showLink) {
                m_linkView.setText(linkTitle);
                BaseUIUtil.visibleOrGone(m_linkView, true);
                m_linkView.setOnClickListener(p_v -> {
                    getOrCreateSubscription().openMoreUrl(m_container != null ? m_container.title() : "");
                });
            }
            BaseUIUtil.visibleOrGone(m_sectionHeader, true);
        } else {
            BaseUIUtil.visibleOrGone(m_sectionHeader, false);
        }
    }

    @Override
    public int getWebDrivenLayout() {
        ContractDetails3SectionData section = sectionData();
        if (section != null) {
            int layoutResId = section.layoutResId();
            // Integer.MIN_VALUE marks a section with no layout of its own, so the default section
            // layout is used.
            if (layoutResId != Integer.MIN_VALUE) {
                return layoutResId;
            }
        }
        return R.layout.web_driven_layout_cd_section;
    }

    public void updateMargins(View p_view, ContractDetails3SectionData p_section, int p_containerId) {
        if (p_section != null) {
            // Nothing happens when the section is null or the id does not resolve to a ViewGroup;
            // a failed lookup yields null, which fails the instanceof check.
            View container = p_view.findViewById(p_containerId);
            if (container instanceof ViewGroup) {
                IContractDetailsFragment.updateMargins((ViewGroup) container, p_section);
            }
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Built once and cached in m_subscriptionKey, so later calls return the same key even if
        // the arguments change.
        if (m_subscriptionKey == null) {
            // request counter comes from the fragment arguments first, then from the activity intent
            BaseBundle arguments = getArguments();
            int counter = arguments != null ? arguments.getInt("com.lannelor.intent.counter", -1) : -1;
            Activity activity = getActivityEarly();
            if (activity == null) {
                // A missing activity is only logged. The key is still built, using the argument
                // counter if there is one.
                logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
            }
            if (counter == -1 && activity != null) {
                counter = activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1);
            }
            // Example: a section named X with counter 3 gets the name of this object's runtime
            // class plus _X, and a key carrying 3. When no counter is found (-1), the key is made
            // without one. A null section name appears as the text null.
            String name = getClass().getName() + "_" + sectionName();
            BaseSubscription.SubscriptionKey activitySubscriptionKey = createActivitySubscriptionKey();
            m_subscriptionKey = counter == -1 ? new BaseSubscription.SubscriptionKey(name, activitySubscriptionKey) :
                    new BaseSubscription.SubscriptionKey(name, activitySubscriptionKey, counter);
        }
        return m_subscriptionKey;
    }

    @Override
    public void setContainer(IContractDetailsFragmentsContainer p_container) {
        m_container = p_container;
    }

    public IContractDetailsFragmentsContainer container() {
        return m_container;
    }

    @Override
    public boolean isWebViewVScrollVisible() {
        return false;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsWebappFragment";
    }

    @Override
    public void updateUiFromRecord(Record p_record) {
        // Only stores the record for record(). Subclasses that react to it call this first, as the
        // news fragment does.
        m_record = p_record;
    }

    @Override
    public Record record() {
        return m_record;
    }


}
