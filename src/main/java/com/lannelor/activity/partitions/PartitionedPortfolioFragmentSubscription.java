/*
 * Manages the market data subscription of the partitioned portfolio table. It lets the base
 * portfolio subscription do the work, but only while the partition portfolio feature is allowed.
 * onSubscribe and preBind check Control's allowed features on each call; when the feature is off,
 * they log an error instead of calling the base. Expanded rows get a child subscription whose
 * flags are the inherited ones plus FORMATTED_POSITION. cleanup also cleans the table model after
 * the base cleanup.
 */
package com.lannelor.activity.partitions;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.portfolio.BasePortfolioFragmentSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;

import control.Control;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class PartitionedPortfolioFragmentSubscription extends BasePortfolioFragmentSubscription
{
    private final static String TAG = "PartitionedPortfolioFragmentSubscription";

    public PartitionedPortfolioFragmentSubscription(PartitionedPortfolioTableModel model, BaseSubscription.SubscriptionKey subscriptionKey)
    {
        super(model, subscriptionKey);
    }

    @Override
    public ChildSubscription createChildSubscription()
    {
        ChildSubscription cs = new ExpandedRowSubscription(this){
            public FlagsHolder m_flags = null;
            @Override
            public FlagsHolder mktDataFlags()
            {
                // Built on the first request and cached in m_flags, so later calls on the same
                // child subscription return the same holder with FORMATTED_POSITION already added.
                if (m_flags == null)
                {
                    m_flags = new FlagsHolder(super.mktDataFlags());
                    m_flags.add(MktDataField.FORMATTED_POSITION);
                }
                return m_flags;
            }

            @Override
            public String loggerName()
            {
                return "PartitionedPortfolioFragmentSubscription.ExpandedRowSubscription";
            }
        };
        return cs;
    }

    @Override
    public String loggerName()
    {
        return TAG;
    }

    @Override
    public void cleanup(IBaseFragment baseFragment)
    {
        // The base cleanup runs first, then the table model's own cleanup, which forwards to its
        // partition logic.
        super.cleanup(baseFragment);
        PartitionedPortfolioTableModel tableModel;
        tableModel = (PartitionedPortfolioTableModel) model();
        tableModel.cleanup();
    }

    @Override
    public void onSubscribe()
    {
        if (Control.instance().allowedFeatures().allowPartitionPortfolio())
        {
            super.onSubscribe();
        }
        else
        {
            logger().err(".onSubscribe PartitionPortfolio becomes NOT allowed");
        }
    }

    @Override
    public void preBind(IBaseFragment baseFragment)
    {
        if (Control.instance().allowedFeatures().allowPartitionPortfolio())
        {
            super.preBind(baseFragment);
        }
        else
        {
            logger().err(".preBind PartitionPortfolio becomes NOT allowed");
        }
    }
}
