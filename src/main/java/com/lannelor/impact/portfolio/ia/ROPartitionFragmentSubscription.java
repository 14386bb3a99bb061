/*
 * Subscription state for read-only IA partition screens. It holds the model id, the partition data
 * and the load-positions visibility flag that IAPartitionedPortfolioLogic reads. initPartitionData
 * fetches the data asynchronously and refreshes a bound read-only fragment on the UI thread.
 * preBind refreshes on bind, so data that arrived earlier is shown once a fragment attaches.
 */
package com.lannelor.impact.portfolio.ia;

import android.content.Context;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.partitions.PartitionedPortfolioFragmentSubscription;
import com.lannelor.activity.partitions.PartitionedPortfolioTableModel;
import com.lannelor.activity.partitions.ReadOnlyPartitionFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager.IAPartitionData;

import utils.ICallback;

/**
 * <p><b>Interactive Advisor model partitions are shown using the readonly partition's capabilities.</b></p>
 */
public class ROPartitionFragmentSubscription extends PartitionedPortfolioFragmentSubscription {
    /**
     * Starts visible and is flipped by toggleLoadPositions. While it is true,
     * expandedPartitionRowIds leaves out the sub-partition row.
     */
    public boolean m_loadPositionVisible = true;
    public IAPartitionData m_partitionData;
    public String m_iaModelId;

    public ROPartitionFragmentSubscription(PartitionedPortfolioTableModel table, BaseSubscription.SubscriptionKey key) {
        super(table, key);
    }

    public void initPartitionData(Context context, String modelId) {
        m_iaModelId = modelId;
        // The data manager either returns stored data or requests it, and replies through this
        // callback.
        IAPartitionDataManager.INSTANCE.getOrRequestIAPartitionData(context, modelId, new ICallback() {
            @Override
            public void done(Object o) {
                IAPartitionData partition = (IAPartitionData) o;
                ROPartitionFragmentSubscription.this.m_partitionData = partition;
                IBaseFragment impactBaseFragment = fragment();
                // If no read-only fragment is bound yet, the data is only stored, and preBind
                // refreshes later. runOnUiThread keeps updateUI on the UI thread whichever thread
                // delivers the result.
                if (impactBaseFragment instanceof ReadOnlyPartitionFragment) {
                    ReadOnlyPartitionFragment fragment = (ReadOnlyPartitionFragment) impactBaseFragment;
                    fragment.runOnUiThread(fragment::updateUI);
                }
            }

            @Override
            public void fail(String s) {
                // On failure the error is only logged, and m_partitionData keeps its previous
                // value.
                logger().err("IA Partition Data request failed. Reason: " + s);
            }
        });
    }

    @Override
    public void preBind(IBaseFragment fragment) {
        super.preBind(fragment);

        if (fragment instanceof ReadOnlyPartitionFragment) {
            ((ReadOnlyPartitionFragment) fragment).updateUI();
        }
    }

    public boolean isLoadPositionVisible() {
        return m_loadPositionVisible;
    }

    public void toggleLoadPositions() {
        m_loadPositionVisible = !m_loadPositionVisible;
    }

    @Override
    public String loggerName() {
        return "IAPartitionFragmentSubscription";
    }

    public IAPartitionData partitionData() {
        return  m_partitionData;
    }

    /**
     * Sets both values directly, with no request and no UI refresh.
     */
    public void setPartitionData(String modelId, IAPartitionData partitionData) {
        m_iaModelId = modelId;
        m_partitionData = partitionData;
    }
}
