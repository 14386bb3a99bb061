/*
 * Subscription for the portfolio fragment that carries its PortfolioTableModel. Its child
 * subscription for expanded rows asks for the inherited market-data flags plus FORMATTED_POSITION.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class PortfolioFragmentSubscription extends BasePortfolioFragmentSubscription {

    public PortfolioFragmentSubscription(PortfolioTableModel portfolioModel, BaseSubscription.SubscriptionKey key) {
            super(portfolioModel, key);
        }

    @Override
    public ChildSubscription createChildSubscription() {
        return new ExpandedRowSubscription(this) {
            public FlagsHolder m_flags = null;

            @Override
            public String loggerName() {
                return "PortfolioFragmentSubscription.ExpandedRowSubscription";
            }

            @Override
            public FlagsHolder mktDataFlags() {
                // Built on the first call and cached in m_flags. Later calls return the same
                // holder without asking the superclass again.
                if (m_flags == null) {
                    FlagsHolder flags = new FlagsHolder(super.mktDataFlags());
                    flags.add(MktDataField.FORMATTED_POSITION);
                    m_flags = flags;
                }
                return m_flags;
        }
    };
}

    @Override
    public String loggerName() {
        return "PortfolioFragmentSubscription";
    }
}
