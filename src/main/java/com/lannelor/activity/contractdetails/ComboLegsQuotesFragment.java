/*
 * Quotes list of a combo's legs, built from the arguments the activity passes in.
 * createSubscription records the parent conid-exchange, and the subscription's page tracker builds
 * one non-persistable combo-legs page with a quote per leg conid. Subscribe and unsubscribe
 * requests for the rows both go to Control.requestLegMktData together with the parent ConidEx.
 * Expanded rows use a child subscription keyed by the same parent.
 */
package com.lannelor.activity.contractdetails;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.quotes.BaseRegularQuotesFragment;
import com.lannelor.activity.quotes.QuotesAdapter;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;

import contract.ConidEx;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import lang.CL;

public class ComboLegsQuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> {


    /**
     * Set in createSubscription and read by requestMktDataInternal and createChildSubscription, so
     * both depend on the subscription having been created first.
     */
    private String m_parentConidEx;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        hideTabs();
    }

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The passed key and args are ignored; a fresh key from createSubscriptionKey and the
        // current layout type are used instead.
        LegsQuotesSubscription s = new LegsQuotesSubscription(createSubscriptionKey(), layoutType());
        m_parentConidEx = getArguments().getString("com.lannelor.activity.conidExchange");
        return s;
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter a) {
        QuotesTableRow row = (QuotesTableRow)((QuotesAdapter)a).getSortedRowItem(position);
        // Clicks pass through unless showGfisAttribution() is on and the row is auxiliary, in
        // which case the click does nothing.
        if (!Control.instance().allowedFeatures().showGfisAttribution() || !row.auxiliary()) {
            super.onListItemClick(position, a);
        }
    }

    @Override
    public String getTitle() {
        return pageTracker().getPageName(pageTracker().currPage());
    }

    public class LegsQuotesSubscription extends QuotesSubscription {

        public LegsQuotesSubscription(BaseSubscription.SubscriptionKey key, String layoutType) {
            super(key, layoutType);
        }

        @Override
        public QuotesPageTracker createPageTracker(final String layoutType) {
            return new QuotesPageTracker(layoutType) {
                @Override
                public void loadPages() {
                    // With no leg list in the arguments, the page is still added, just empty.
                    QuotePage qp = new QuotePage(CL.get(CL.COMBO_LEGS), false,  layoutType);
                    ArrayList<String> comboLegsConids = ComboLegsQuotesFragment.this.getArguments()
                            .getStringArrayList("com.lannelor.combo.contractdetails.legs.conids");
                    if (comboLegsConids != null) {
                        for (String conid : comboLegsConids) {
                            addQuote(qp, storage().getOrCreateComboLeg(conid));
                        }
                    }
                    pages().add(qp);
                }

                @Override
                public boolean isPersistable() {
                    return false;
                }
                @Override
                public boolean addDefaultPage() {
                    return false;
                }
            };
        }

        @Override
        public void requestUnsubscribeMarketData() {
            // Collects the records of the current rows, skipping rows without one, and sends them
            // through the same leg call used for subscribing.
            List rows = new ArrayList(rows().size());
            for (QuotesTableRow tr : (List<QuotesTableRow>) rows()) {
                Record r = tr.getRecord();
                if (r != null) {
                    rows.add(r);
                }
            }
            requestMktDataInternal(rows);
        }

        @Override
        public void requestSubscribeMarketData(List rows) {
            requestMktDataInternal(rows);
        }

        public final void requestMktDataInternal(List rows) {
            Control.instance().requestLegMktData(rows, new ConidEx(m_parentConidEx));
        }

        @Override
        public ChildSubscription createChildSubscription() {
            return new ExpandedRowSubscription(this, m_parentConidEx);
        }
    }
}
