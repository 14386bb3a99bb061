/*
 * Shows the positions of one partition, identified by m_partitionId, by adjusting the shared
 * partitioned portfolio logic. The constructor saves the positions holder id already in partition
 * storage. subscribeData puts the partition id in its place, and unsubscribeData puts the saved id
 * back. The flag methods build the encoded row, section and subsection flags that describe what
 * each row shows. expandedPartitionRowIds reads the load-positions state from the subscription, so
 * subscription(...) must be called first.
 */
package com.lannelor.impact.portfolio.ia;

import com.lannelor.activity.partitions.PartitionedPortfolioTableModel;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioLogic;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import portfolio.PartitionAllocationFlagsHolder;

import zalbevio.PartitionStorage;

/**
 * Partitioned portfolio logic which loads only the positions of a single IA partition
 */
public class IAPartitionedPortfolioLogic extends PartitionedPortfolioLogic {
    /**
     * Fixed partition id. Any part after the first '.' is a sub-partition of the numeric prefix
     * before it.
     */
    public final String m_partitionId;
    /**
     * Holder id that was current before this logic subscribed, restored on unsubscribe. It stays
     * null if partition storage was absent at construction.
     */
    public String m_savedPositionsHolderId;
    public ROPartitionFragmentSubscription m_subscription;

    public IAPartitionedPortfolioLogic(PartitionedPortfolioTableModel model, int mdContext, int mdContextPrice, String partitionId) {
        super(model, mdContext, mdContextPrice);
        m_partitionId = partitionId;
        PartitionStorage partitionStorage = control().partitionStorage();
        if (partitionStorage != null) {
            m_savedPositionsHolderId = partitionStorage.positionsHolderId();
        }
    }

    @Override
    public String getRowTypesFlags() {
        // The ro and ia flags on row type 1 depend on feature switches; row type 2 always carries
        // ro. With both switches on, the result is "1,:ro:ia;2,<pnl>:mv:fupl:uplp:ro:ia". With
        // both off, it is "1,;2,<pnl>:mv:fupl:uplp:ro".
        boolean allowRoAccess = AllowedFeatures.allowReadonlyPartition();
        boolean allowIaAccess = AllowedFeatures.allowInteractiveAdvisors();
        return "1," + (allowRoAccess ? ":ro" : "") + (allowIaAccess ? ":ia" : "") + ";" +
                "2" + "," + pnlFlag() + ":" + "mv" + ":" + "fupl" + ":" + "uplp" +
                ":" + "ro" + (allowIaAccess ? ":ia" : "")
                ;
    }

    @Override
    public String getSectionFlags() {
        // Unlike getRowTypesFlags, ro and ia are added here whatever the feature switches say.
        PartitionAllocationFlagsHolder holder = new PartitionAllocationFlagsHolder();
        holder.addFlag("ro");
        holder.addFlag("ia");
        return holder.getEncodedFlags();
    }

    /**
     * Partition storage is intentionally left untouched.
     */
    @Override
    public void cleanPartitionStorage() {
    }

    @Override
    public String getSubsectionFlags() {
        // Same flags as row type 2 in getRowTypesFlags, except that ia is always included.
        PartitionAllocationFlagsHolder holder = new PartitionAllocationFlagsHolder();
        holder.addFlag(PartitionedPortfolioLogic.pnlFlag());
        holder.addFlag("mv");
        holder.addFlag("fupl");
        holder.addFlag("uplp");
        holder.addFlag("ro");
        holder.addFlag("ia");
        return holder.getEncodedFlags();
    }

    @Override
    public String getPositionsHolderId(PartitionStorage partitionStorage) {

        // Without storage, the partition id itself serves as the positions holder id.
        if (partitionStorage == null) {
            return m_partitionId;
        }

        return super.getPositionsHolderId(partitionStorage);
    }

    @Override
    public String expandedPartitionRowIds() {
        // Example: for id "12.3", subPartitionStart is 2 and the prefix is "12.". The result is
        // "12.", FLD_SEP, the section flags and GRP_SEP. While load positions is hidden, "12.3",
        // FLD_SEP, the subsection flags and GRP_SEP follow. An id without '.' gives null.
        int subPartitionStart = m_partitionId.indexOf('.');
        boolean hasSubPartitions = subPartitionStart != -1;

        if (hasSubPartitions) {
            // prefix up to and including the '.'
            String partNumericPrefix = m_partitionId.substring(0, subPartitionStart + 1);

            StringBuilder sb = new StringBuilder();
            sb.append(partNumericPrefix);
                sb.append(FixUtils.FLD_SEP);
                sb.append(getSectionFlags());
                sb.append(FixUtils.GRP_SEP);
            // Needs m_subscription to have been set through subscription(...).
            if (!m_subscription.isLoadPositionVisible()) {
                sb.append(m_partitionId);
                sb.append(FixUtils.FLD_SEP);
                sb.append(getSubsectionFlags());
                sb.append(FixUtils.GRP_SEP);
            }

            return sb.toString();
        }
        return null;
    }

    @Override
    public void subscribeData(boolean firstTimeFragmentCreation) {
        // The holder id must be switched before super subscribes, so the subscription picks up
        // this partition's positions.
        PartitionStorage partitionStorage = control().partitionStorage();
        if (partitionStorage != null) {
            partitionStorage.setPositionsHolderId(m_partitionId);
        }
        super.subscribeData(firstTimeFragmentCreation);
    }

    @Override
    public void unsubscribeData(boolean isUrlChanged) {
        // The saved id is restored only after super has unsubscribed.
        super.unsubscribeData(isUrlChanged);
        PartitionStorage partitionStorage = control().partitionStorage();
        if (partitionStorage != null) {
            partitionStorage.setPositionsHolderId(m_savedPositionsHolderId);
        }
    }

    @Override
    public void onSubsectionClick(int adapterPosition, PartitionedPortfolioRow row, PartitionedPortfolioRowsAnimation rowsAnim, boolean isMovingRight) {
        // Only a click on a collapsed subsection is forwarded to expand it. A click on an expanded
        // one does nothing.
        boolean isExpanded = row.subSectionData().expanded();
        if (!isExpanded) {
            super.onSubsectionClick(adapterPosition, row, rowsAnim, isMovingRight);
        }
        // Collapsing Load Positions is not supported !!!
    }

    public void subscription(ROPartitionFragmentSubscription subscription) {
        m_subscription = subscription;
    }
}
