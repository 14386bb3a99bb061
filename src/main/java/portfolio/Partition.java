/*
 * Message describing one row of a partitioned portfolio view. It holds tag values, an optional
 * list of child rows that forms a tree, and a PartitionAllocation with the row's display figures.
 * Whenever a PARTITIONED_POSITION_DATA tag is added through add, its text is parsed and merged
 * into the allocation, so the allocation keeps up with the tags. The accessors read single
 * FixTags, and the copy constructor duplicates the whole subtree.
 */
package portfolio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messages.BaseMessage;
import messages.tags.FixTag;
import messages.tags.FixTags;
import messages.tags.StringTag;

public class Partition extends BaseMessage {
    public final PartitionAllocation m_partitionAllocation;
    /**
     * This list is null until the first addChild, or until this object is copied from a partition
     * that has children. Callers of childPartitions must handle null.
     */
    public List m_childPartitions;

    public Partition() {
        super("");
        m_partitionAllocation = new PartitionAllocation();
    }

    public Partition(Partition src) {
        super(src.type());
        // The allocation is copied before the tags are re-added below, so each position-data tag
        // is applied again on top of the copied values.
        m_partitionAllocation = new PartitionAllocation(src.m_partitionAllocation);
        timeout(src.timeout());
        if (src.m_childPartitions == null) {
            m_childPartitions = null;
        } else {
            int size = src.m_childPartitions.size();
            m_childPartitions = new ArrayList(size);
            // Each child is copied recursively through createCopy, so the copy shares no child
            // Partition objects with the source.
            for (Partition child : ((List<Partition>) src.m_childPartitions)) {
                Partition childCopy = child.createCopy();
                m_childPartitions.add(childCopy);
            }
        }
        for (FixTag srcTag : src.tags()) {
            add(srcTag);
        }
    }

    public Partition createCopy() {
        return new Partition(this);
    }

    public String partitionRowId() {
        return FixTags.PARTITION_ROW_ID.get(this);
    }

    public Integer partitionRowType() {
        return FixTags.PARTITION_ROW_TYPE.get(this);
    }

    public Integer expanded() {
        return FixTags.EXPANDED.get(this);
    }

    public Integer partitionRowSubType() {
        return FixTags.PARTITION_ROW_SUB_TYPE.get(this);
    }

    public Integer portfolioHolder() {
        return FixTags.PORTFOLIO_HOLDER.get(this);
    }

    public String bgColor() {
        return m_partitionAllocation.bgColor();
    }

    public String fgColor() {
        return m_partitionAllocation.color();
    }

    public String parentPartitionRow() {
        return FixTags.PARENT_ORDER_ID.get(this);
    }

    public String title() {
        return FixTags.CONTRACT_DESCRIPTION_1.get(this);
    }

    public String account() {
        return FixTags.ACCOUNT.get(this);
    }

    public String partitionedPositionData() {
        return FixTags.PARTITIONED_POSITION_DATA.get(this);
    }


    public boolean isExpanded() {
        return isTrue(expanded());
    }

    public boolean isPortfolioHolder() {
        return isTrue(portfolioHolder());
    }

    public void addChild(Partition child) {
        if (m_childPartitions == null) {
            m_childPartitions = new ArrayList();
        }
        m_childPartitions.add(child);
    }

    /**
     * Only exactly 1 counts as true; null, 0 and 2 all give false.
     */
    public static boolean isTrue(Integer i) {
        return i == null ? false : (i == 1) ? true : false;
    }

    @Override
    public Partition add(FixTag tag) {
        super.add(tag);
        updatePartitionedPositionIfNeeded(tag);
        return this;
    }

    public void update(Partition data) {
        for (FixTag tag : data.tags()) {
            update(tag);
        }
    }

    /**
     * This acts only on the PARTITIONED_POSITION_DATA tag. Its string value is parsed into a key
     * map and merged into the allocation, where absent keys keep their earlier values.
     */
    public final void updatePartitionedPositionIfNeeded(FixTag tag) {
        if (tag.tagDescription() == FixTags.PARTITIONED_POSITION_DATA) {
            Map dataMap = PartitionAllocationData.parseUpdate((String) ((StringTag) tag).value());
            this.m_partitionAllocation.applyUpdate(dataMap);
        }
    }

    /**
     * The result is null both when the sub-type tag is absent and when its id matches no constant,
     * and in either case isAccount and isAllPositions are false.
     */
    public PartitionSubType getPartitionSubType() {
        Integer psType = partitionRowSubType();
        return psType != null ? PartitionSubType.lookup(psType) : null;
    }

    public boolean isAccount() {
        return getPartitionSubType() == PartitionSubType.ACCOUNT;
    }

    public boolean isAllPositions() {
        return getPartitionSubType() == PartitionSubType.ALL_POSITIONS_BY_CONTRACT;
    }

    public List childPartitions() {
        return m_childPartitions;
    }

    public PartitionAllocation partitionAllocation() {
        return m_partitionAllocation;
    }


    public enum PartitionSubType {

        ACCOUNT(1),
        ALL_POSITIONS_BY_CONTRACT(2),
        ;
        private final int m_id;

        private PartitionSubType(int i) {
            m_id = i;
        }

        /**
         * A linear scan over the constants. For example, id 2 gives ALL_POSITIONS_BY_CONTRACT and
         * id 3 gives null.
         */
        public static PartitionSubType lookup(int id) {
            for (PartitionSubType pst : values()) {
                if (pst.m_id == id) {
                    return pst;
                }
            }
            return null;
        }
    }

}
