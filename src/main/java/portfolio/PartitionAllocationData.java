/*
 * Keeps the per-account list of partition allocations current from a text update stream and
 * answers display queries over it. applyUpdate splits an update into partition segments,
 * parseUpdate turns each segment into a key/value map, and each map is applied to the
 * PartitionAllocation found by its id. A segment carrying the snapshot key "s" replaces the whole
 * list and resets the forbidden-for-account flag. New partitions can be created only after such a
 * segment in the same update. The query methods scan the current list for the total row, the core
 * row, non-zero rows or rows matching a criteria.
 */
package portfolio;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.ICriteria;
import utils.S;
import utils.StringUtils;

public class PartitionAllocationData {
    /**
     * Replaced by a fresh list on each snapshot instead of being cleared, so a loop already
     * iterating the old list finishes on the old contents.
     */
    public CopyOnWriteArrayList m_allAllocations;
    public boolean m_partitionsForbiddenForAccount;

    public PartitionAllocationData() {
        m_allAllocations = new CopyOnWriteArrayList();
    }

    public void applyUpdate(String partitionsUpdate) {
        // Both flags are local to one call, so a snapshot must come earlier in the same update
        // string than the partitions it creates.
        boolean receivedSnapshot = false;
        boolean waitingForSnapshotLogged = false;
        for (String partition : (List<String>) StringUtils.split(partitionsUpdate, FixUtils.GRP_SEP)) {
            Map<String, String> singlePartitionValues = PartitionAllocationData.parseUpdate(partition);
            if (singlePartitionValues.containsKey("s")) {
                m_allAllocations = new CopyOnWriteArrayList();
                // Only the exact value "1" sets the flag; a snapshot without an err key clears it.
                m_partitionsForbiddenForAccount = "1".equals(singlePartitionValues.get("err"));
                receivedSnapshot = true;
            }
            String id = singlePartitionValues.get("id");
            if (BaseUtils.isNotNull(id)) {
                PartitionAllocation currentAllocation = this.getPartitionAllocation(id);
                if (currentAllocation == null) {
                    if (receivedSnapshot) {
                        currentAllocation = new PartitionAllocation();
                        currentAllocation.id(id);
                        m_allAllocations.add(currentAllocation);
                    } else if (!waitingForSnapshotLogged) {
                        // unknown partitions are only created from a snapshot; warn once per update
                        S.warning("waiting for snapshot. partition update skipped: " + partitionsUpdate);
                        waitingForSnapshotLogged = true;
                    }
                }
                if (currentAllocation != null) {
                    // Known partitions are updated even when no snapshot came in this update; a
                    // new one has its id set before its first applyUpdate.
                    currentAllocation.applyUpdate(singlePartitionValues);
                }
            }
        }
    }

    public PartitionAllocation getPartitionAllocation(String id) {
        return PartitionAllocationData.getPartitionById(m_allAllocations, id);
    }

    /**
     * Linear scan that returns the first allocation whose id equals the given id, or null when
     * none matches.
     */
    public static PartitionAllocation getPartitionById(List allocations, String id) {
        for (PartitionAllocation allocation : (List<PartitionAllocation>) allocations) {
            if (!allocation.id().equals(id)) continue;
            return allocation;
        }
        return null;
    }

    /**
     * Example: the segment "id=7<FLD_SEP>s" gives {id=7, s=""}; a field without '=' maps to an
     * empty string, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseUpdate(String partitionsUpdate) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (String keyValue : (List<String>) StringUtils.split(partitionsUpdate, FixUtils.FLD_SEP)) {
            List pair = StringUtils.split(keyValue, "=");
            result.put((String) pair.get(0), pair.size() > 1 ? (String) pair.get(1) : "");
        }
        return result;
    }

    /**
     * Checks the feature flag first, so the record's allocation data is not read when partition
     * portfolios are disabled.
     */
    public static boolean showAllocationSection(Record record) {
        if (Control.instance().allowedFeatures().allowPartitionPortfolio()) {
            return PartitionAllocationData.showAllocationSection(record.getPartitionAllocationData().getNonZeroPartitionAllocations());
        }
        return false;
    }

    public static boolean showAllocationSection(List pas) {
        return Control.instance().allowedFeatures().allowPartitionPortfolio() && !S.isNull(pas);
    }

    public List getNonZeroPartitionAllocations() {
        ArrayList<PartitionAllocation> result = new ArrayList<PartitionAllocation>();
        for (PartitionAllocation partitionAllocation : (CopyOnWriteArrayList<PartitionAllocation>) m_allAllocations) {
            // Skips the total row and any row whose formatted position fails isNotNull or equals
            // "0"; the result is a new list that later snapshots do not change.
            if (partitionAllocation.total()) continue;
            String formattedPosition = partitionAllocation.formattedPosition();
            if (!BaseUtils.isNotNull(formattedPosition) || BaseUtils.equals(formattedPosition, "0")) continue;
            result.add(partitionAllocation);
        }
        return result;
    }

    public List getPartitionsForCriteria(ICriteria criteria) {
        ArrayList partitions = new ArrayList();
        for (PartitionAllocation partitionAllocation : (CopyOnWriteArrayList<PartitionAllocation>) m_allAllocations) {
            if (!criteria.accept(partitionAllocation)) continue;
            partitions.add(partitionAllocation);
        }
        return partitions;
    }

    /**
     * Returns the first row flagged as total, or null before any snapshot has added one.
     */
    public PartitionAllocation totalAllocation() {
        for (PartitionAllocation allocation : (CopyOnWriteArrayList<PartitionAllocation>) m_allAllocations) {
            if (!allocation.total()) continue;
            return allocation;
        }
        return null;
    }

    public PartitionAllocation coreAllocation() {
        for (PartitionAllocation allocation : (CopyOnWriteArrayList<PartitionAllocation>) m_allAllocations) {
            if (!allocation.isCore()) continue;
            return allocation;
        }
        return null;
    }

    public boolean partitionsForbiddenForAccount() {
        return this.m_partitionsForbiddenForAccount;
    }
}
