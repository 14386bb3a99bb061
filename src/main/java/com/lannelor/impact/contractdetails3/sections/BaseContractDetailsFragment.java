/*
 * Base for contract-details section fragments whose layout, name and header come from section
 * data. The section data is read through a ContractDetails3SectionFragLogic built from the
 * fragment arguments in onAttachGuarded, so getLayoutResId, sectionName and sectionData only give
 * real values after attach. onCreateViewGuarded can wrap the section layout in a wrapper view from
 * IContractDetailsFragment. onResumeGuarded then refreshes the header from the same section data.
 * No live data is subscribed: createSubscription hands back the shared null subscription.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer;
import com.lannelor.impact.contractdetails3.components.ContractDetails3SectionFragLogic;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import org.json.JSONException;

public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T> implements IContractDetailsFragment {
    /**
     * Set through setContainer and cleared in onDestroy, so a destroyed fragment no longer holds
     * the container.
     */
    private IContractDetailsFragmentsContainer m_container;
    private ContractDetails3SectionFragLogic m_fragLogic;
    /**
     * Not assigned in this class; updateHeader toggles it, and visibleOrGone receives null unless
     * a subclass sets it.
     */
    protected ViewGroup m_sectionHeader;
    protected TextView m_titleView;

    public int getLayoutResId() {
        ContractDetails3SectionData sectionData = sectionData();
        if (sectionData != null) {
            return sectionData.layoutResId();
        }
        logger().err(".getLayoutResId section data is null");
        // Integer.MIN_VALUE marks "no layout", which happens when section data is missing, for
        // example before onAttachGuarded has built the frag logic.
        return Integer.MIN_VALUE;
    }

    @Override
    public String sectionName() {
        return m_fragLogic != null ? m_fragLogic.sectionName() : null;
    }

    /**
     * The empty body means the parent's onCreateGuarded work does not run for these sections.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onAttachGuarded(@NonNull Context context) {
        super.onAttachGuarded(context);
        // Every section-data lookup goes through this object, so it must exist before
        // onCreateViewGuarded asks for the layout id.
        m_fragLogic = new ContractDetails3SectionFragLogic(getArguments());
    }

    @NonNull
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A wrapper is used only when a parent container exists and
        // createSectionWrapperViewIfNeeded returns a view; otherwise both locals stay null and the
        // bare section layout is returned.
        ViewGroup sectionWrapper = null;
        View wrapperView = null;
        if (container != null) {
            wrapperView = IContractDetailsFragment.createSectionWrapperViewIfNeeded(sectionData(), inflater, container);
            if (wrapperView != null) {
                sectionWrapper = wrapperView.findViewById(R.id.cd_section);
            }
        } else {
            logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
        }
        // Inflating against the wrapper's cd_section gives the section view that parent's layout
        // params. With attachToRoot false, it has to be added by hand below.
        View view = inflater.inflate(getLayoutResId(), sectionWrapper != null ? sectionWrapper : container, false);
        if (sectionWrapper != null) {
            sectionWrapper.addView(view);
        }
        // Margins go on the inner section view, not on the wrapper.
        IContractDetailsFragment.updateMargins(view, sectionData());
        // The caller gets the outermost view: the wrapper when one was made, else the section
        // layout itself.
        return wrapperView == null ? view : wrapperView;
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The lookup runs on the returned view, so section_title is found in either the wrapper or
        // the section layout.
        m_titleView = view.findViewById(R.id.section_title);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Unchecked cast of the shared null subscription to T.
        return (T) BaseSubscription.NULL_SUBSCRIPTION;
    }

    public void updateHeader() {
        final ContractDetails3SectionData data = sectionData();
        if (data == null) {
            logger().err(".updateHeader section sectionData is null");
            return;
        }
        // The header shows only when the section asks for one and has a title.
        final boolean visible = data.showHeader() && BaseUtils.isNotNull(data.title());
        BaseUIUtil.visibleOrGone(m_sectionHeader, visible);
        // When the header is hidden, the title view is left as it was, with no text reset.
        if (m_titleView != null && visible) {
            m_titleView.setText(BaseUtils.notNull(data.title()));
            BaseUIUtil.visibleOrGone(m_titleView, BaseUtils.isNotNull(data.title()));
        }
    }

    @Override
    public ContractDetails3SectionData sectionData() {
        return m_fragLogic != null ? m_fragLogic.sectionData() : null;
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so nothing during teardown reaches the old container.
        m_container = null;
        super.onDestroy();
    }

    @Override
    public void setContainer(IContractDetailsFragmentsContainer container) {
        m_container = container;
    }

    public IContractDetailsFragmentsContainer getContainer() {
        return m_container;
    }
}
