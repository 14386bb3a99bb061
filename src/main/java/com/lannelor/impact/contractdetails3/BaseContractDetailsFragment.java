/*
 * Base for contract details section fragments whose layout and header come from a
 * SectionDescriptor, which is read lazily from the fragment arguments. On first view creation it
 * asks SectionHost for a section wrapper and inflates the descriptor's layout into the wrapper's
 * cd_section group, or under the parent when there is no wrapper, then binds the section. After
 * the view is created it looks up the title view, and each resume refreshes header visibility and
 * title text. The container is set from outside through setContainer and cleared in onDestroy.
 */
package com.lannelor.impact.contractdetails3;

import utils.StringUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;

import views.ViewUtils;

import logging.AppLogger;

import org.json.JSONException;

import subscription.Subscription;
import subscription.Subscription.SubscriptionKey;

public abstract class BaseContractDetailsFragment<T extends Subscription> extends BaseFragment<T> implements SectionHost {

    private ContractContainer m_container;
    private SectionDescriptor m_sectionDescriptor;
    public TextView m_titleView;
    public ViewGroup m_sectionHeader;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Returns the shared empty subscription cast to T; ContractDetailsLegsFragment overrides this
     * with a real subscription.
     */
    @Override
    public T createSubscription(SubscriptionKey key, Object... args) {
        //noinspection unchecked
        return (T) Subscription.EMPTY;
    }

    public ContractContainer getContainer() {
        return m_container;
    }

    /**
     * Logs and returns Integer.MIN_VALUE when the arguments hold no descriptor; the result goes
     * straight to inflate in onCreateViewGuarded.
     */
    int getLayoutResId(){
        SectionDescriptor descriptor = sectionDescriptor();

        if (descriptor != null){
            return descriptor.layoutId();
        }else {
            AppLogger.error("BaseContractDetailsFragment.getLayout section descriptor is null");
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = rootView();

        // Builds views only when rootView() yields null, so an existing root is reused rather than
        // inflated again.
        if (view == null) {
            ViewGroup sectionContent = null;
            ViewGroup section = SectionHost.createSectionView(sectionDescriptor(), inflater, parent);
            if (section != null) {
                sectionContent = section.findViewById(R.id.cd_section);
            }

            // Inflates the content against sectionContent or parent only for layout params
            // (attachToRoot false), then adds it to sectionContent explicitly; with no wrapper,
            // the bare content becomes the returned view.
            View v = inflater.inflate(getLayoutResId(),
                    sectionContent != null ? sectionContent : parent, false);
            if (sectionContent != null) {
                sectionContent.addView(v);
            }
            view = section != null ? section : v;
            // bindSection gets the inner content view, not the wrapper.
            SectionHost.bindSection(v, sectionDescriptor());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        m_container = null;
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws IllegalAccessException, InstantiationException, JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Searches the whole returned view, which includes the wrapper when one was created.
        m_titleView = view.findViewById(R.id.section_title);
    }

    @Override
    public SectionDescriptor sectionDescriptor() {
        // Reads the descriptor from the arguments once and caches it; without arguments it stays
        // null and the lookup is retried on the next call.
        if (m_sectionDescriptor == null){
            Bundle args = getArguments();
            if (args != null){
                m_sectionDescriptor = (SectionDescriptor) args.getSerializable("impact.contractdetails.sectionDescriptor");
            }
        }
        return m_sectionDescriptor;
    }

    @Override
    public void setContainer(ContractContainer container) {
        m_container = container;
    }

    public void updateHeader(){
        SectionDescriptor sectionDescriptor = sectionDescriptor();
        if (sectionDescriptor == null){
            AppLogger.error("BaseContractDetailsFragment.updateHeader section descriptor is null");
            return;
        }
        boolean headerVisible = sectionDescriptor.isHeaderVisible();
        // Shows or hides the header from the descriptor flag; title text is touched only when the
        // title view exists and the header is visible.
        ViewUtils.setVisible(m_sectionHeader, headerVisible);
        if (m_titleView != null && headerVisible){
            String title = sectionDescriptor.getTitle();
            // Passes the title through StringUtils.orEmpty and shows the title view only when
            // StringUtils.hasText holds. So a null title leaves the header visible but hides the
            // title.
            m_titleView.setText(StringUtils.orEmpty(title));
            ViewUtils.setVisible(m_titleView, StringUtils.hasText(sectionDescriptor.getTitle()));
        }
    }
}
