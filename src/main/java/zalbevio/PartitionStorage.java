/*
 * Keeps a tree of partitions. Root partitions go in m_partitions, child partitions are attached to
 * their parent root, and every partition is indexed by row id. A separate list of copies of the
 * roots is what getPartitionsUiCopy hands out. Updates change the stored partitions in place, then
 * replace that copy list with a new one instead of editing it.
 */
package zalbevio;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import utils.S;

public class PartitionStorage {

    /**
     * Root partitions only, in the order they were added; this stays null until the first root is
     * added.
     */
    public List m_partitions;
    public List m_partitionsUiCopy;
    /**
     * Holds every added partition, roots and children alike; a later partition with the same row
     * id replaces the earlier entry.
     */
    public Map m_partitionByRowId = new HashMap();
    public String m_positionsHolderId;

    /**
     * Partitions are added in list order, so a child must come after its parent root to be
     * attached to it; otherwise it becomes a root.
     */
    public PartitionStorage(List partitions) {
        for (Partition p : (List<Partition>)partitions) {
            addPartition(p);
        }
        createPartitionsUiCopy();
    }

    public void setPositionsHolderId(String positionsHolderId) {
        if (Control.logAll()) {
            S.warning("PartitionStorage.setPositionsHolderId() " + positionsHolderId);
        }
        m_positionsHolderId = positionsHolderId;
    }

    public Partition getPartition(String rowId) {
        return (Partition)m_partitionByRowId.get(rowId);
    }

    /**
     * Returns the first root, or null when S.isNull holds for the root list.
     */
    public Partition getSinglePartition() {
        return !S.isNull(m_partitions) ? (Partition)m_partitions.get(0) : null;
    }

    /**
     * The parent search looks only at roots, not at their children, so a partition whose parent is
     * itself a child is stored as a root. The partition is indexed by row id before it is placed,
     * so getPartition finds it in either case.
     */
    public final void addPartition(Partition partition) {
        String rowId = partition.partitionRowId();
        m_partitionByRowId.put(rowId, partition);
        
        String parentRowId = partition.parentPartitionRow(); 
        if ( BaseUtils.isNotNull( parentRowId ) ) {
            Partition rootPartition = null;
            if ( m_partitions != null ) {
                for ( Partition p: (List<Partition>)m_partitions ) {
                    if ( BaseUtils.equals( p.partitionRowId(), parentRowId ) ) {
                        rootPartition = p;
                        break;
                    }
                }
                
                // A found parent takes the partition as its child, and the partition is then kept
                // out of the roots list.
                if ( rootPartition != null ) {
                    rootPartition.addChild( partition );
                    return;
                } else {
                    S.err( "Root partitions with id=" + parentRowId + " not found - will pot this partition as root node" );
                }
            } else {
                S.err( "No root partitions defined to find a parent with id=" + parentRowId + " - will put this partition as root node" );
            }
        }
        
        // This is reached by partitions with no parent id and by those whose parent was not found.
        if ( m_partitions == null ) {
            m_partitions = new ArrayList();
        }
        m_partitions.add(partition);
    }

    /**
     * Merges the incoming data into the stored partition through update, and then takes a
     * createCopy of the result. That copy replaces the matching entry in the UI list and is
     * returned. An unknown row id only logs a warning and returns null.
     */
    public Partition onUpdate(Partition updated) {
        String rowId = updated.partitionRowId();
        Partition current = getPartition(rowId);
        if (current != null) {
            current.update(updated);
            current = current.createCopy();
            updatePartitionsUiCopy(current);
            return current;
        } else {
            S.warning("not found partition with rowId=" + rowId);
        }
        return null;
    }

    /**
     * When there are no roots, nothing happens and the previous copy list is kept; it is null at
     * first.
     */
    public final void createPartitionsUiCopy() {
        if (m_partitions != null) {
            m_partitionsUiCopy = new ArrayList(m_partitions.size());
            for (Partition p : (List<Partition>)m_partitions) {
                Partition copy = p.createCopy();
                m_partitionsUiCopy.add(copy);
            }
        }
    }

    /**
     * Builds a new list instead of editing the old one, so a list already returned by
     * getPartitionsUiCopy does not change. For example, copies [A,B] with an updated B' give a new
     * list [A,B'].
     */
    public final void updatePartitionsUiCopy(Partition updated) {
        if (m_partitionsUiCopy != null) {
            String rowId = updated.partitionRowId();
            List copy = new ArrayList(m_partitionsUiCopy.size());
            boolean found = false;
            for (Partition p : (List<Partition>)m_partitionsUiCopy) {
                if (BaseUtils.equals(p.partitionRowId(), rowId)) {
                    p = updated;
                    found = true;
                }
                copy.add(p);
            }
            if (found) {
                m_partitionsUiCopy = copy;
            } else {
                // not a root: rebuild the copies from the stored roots, which hold the updated child
                createPartitionsUiCopy();
            }
        }
    }

    public List getPartitionsUiCopy() {
        return m_partitionsUiCopy;
    }

    public String positionsHolderId() {
        return m_positionsHolderId;
    }
}
