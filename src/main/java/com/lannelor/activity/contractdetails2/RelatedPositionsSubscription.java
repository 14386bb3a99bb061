/*
 * Keeps the related-positions table model between activity bind and unbind, and forwards lifecycle
 * events from the contract details screen to it. On bind it links the model to the adapter of the
 * current section view. On unbind it detaches the activity's adapter from its model. Market data
 * for the rows is requested only while the section is expanded, and an unsubscribe that does not
 * keep the existing request clears the rows entirely.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;

public class RelatedPositionsSubscription extends BaseCDSectionSubscription {

    public RelatedPositionsTableModel m_relatedPositionsTM;

    /**
     * Takes a plain Activity and narrows it to ContractDetailsActivity2; any other activity type
     * fails the cast.
     */
    public void bind(Activity activity) {
        bind((ContractDetailsActivity2)activity);
    }

    public void unbind(Activity activity) {
        unbind((ContractDetailsActivity2)activity);
    }

    public RelatedPositionsSubscription(Activity activity) {
        super(activity, CdSectionWrapperId.RELATED_POS.id());
    }

    @Override
    public void bind(ContractDetailsActivity2 activity) {
        super.bind(activity);

        RelatedPositionsSectionWrapper section = (RelatedPositionsSectionWrapper)section();
        RelatedPositionsTableModelAdapter adapter = null;
        if (section != null) {
            adapter = section.adapter();
        }
        // The link is made only when both a section adapter and a stored model exist. bindModel
        // then reconnects the adapter to the model, for example after the view was recreated.
        if ((adapter != null) && (m_relatedPositionsTM != null)) {
            m_relatedPositionsTM.adapter(adapter);
            adapter.bindModel();
        }
    }

    @Override
    public void unbind(ContractDetailsActivity2 activity) {
        super.unbind(activity);
        // The adapter is taken from the activity rather than from the section, which may no longer
        // be available at this point.
        BaseFixedColumnTableModelAdapter adapter = activity.getRelatedPositionsTableModelAdapter();
        if (adapter != null) {
            adapter.unbindModel();
        }
    }

    @Override
    public void subscribe(boolean keepExistingRequest) {
        super.subscribe(keepExistingRequest);

        boolean expanded = isExpanded();
        if (expanded && (m_relatedPositionsTM != null)) {
            m_relatedPositionsTM.subscribeData();
        }
    }

    @Override
    public void unsubscribe(boolean keepExistingRequest) {
        super.unsubscribe(keepExistingRequest);
        if (m_relatedPositionsTM != null) {
            // Not keeping the request means clearing: the rows drop their records and the model
            // empties its rows.
            m_relatedPositionsTM.unsubscribeData(!keepExistingRequest);
        }
    }
    
    private boolean isExpanded() {
        BaseCdSectionWrapper section = section();
        return ((section != null) && (section.isExpanded()));
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (m_relatedPositionsTM != null) {
            m_relatedPositionsTM.expanded(expanded);
        }
    }

    @Override
    public void resubscribeOnExpandedStateChange(BaseCdSectionWrapper sectionWrapper) {
        // The passed wrapper is not used here; the model itself checks its expanded flag and
        // whether it is already subscribed.
        if (m_relatedPositionsTM != null) {
            m_relatedPositionsTM.resubscribeOnExpandedStateChange();
        }
    }

    public RelatedPositionsTableModel relatedPositionsTableModel() {
        return m_relatedPositionsTM;
    }

    public void relatedPositionsTableModel(RelatedPositionsTableModel relatedPositionsTM) {
        m_relatedPositionsTM = relatedPositionsTM;
    }
}
