/*
 * Represents a row of the option exercise table: either a top-level position row or a leg row
 * built from PositionData. A top-level row builds its leg rows in its constructor and rebuilds
 * them in getChildRows when the leg count changes. A row counts as a section row when its conid
 * matches an OptionExerciseListSectionRowType.
 */
package com.lannelor.activity.exercise;

import amc.datamodel.portfolio.PortfolioBaseRow;

import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import portfolio.Position;
import portfolio.PositionData;

public class OptionExerciseListRow extends PortfolioBaseRow {

    public OptionExerciseListRow(Position position) {
        super(position);
        m_isLeg = false;
        // Called here so that m_legs is non-null as soon as a top-level row is constructed.
        getChildRows();
    }

    public OptionExerciseListRow(PositionData pd) {
        super(pd);
        m_isLeg = true;
    }

    public final boolean m_isLeg;
    public List m_legs;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OptionExerciseListRow[position=").append(positionData());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean couldBeExpanded() {
        // Depends only on the position having legs; unlike getChildRows, it does not check whether
        // combo positions are allowed.
        return position() != null && !position().legs().isEmpty();
    }

    public OptionExerciseListSectionRowType sectionType() {
        return OptionExerciseListSectionRowType.get(positionData().conidEx());
    }

    public boolean isSectionRow() {
        return sectionType() != null;
    }

    @Override
    public List getChildRows() {
        if (m_legs == null) {
            m_legs = new ArrayList();
        }
        final Position position = positionData().position();
        if (PartitionAllocationHelper.allowComboPositions() && position != null) {
            // Cached leg rows are reused while their count equals the position's leg count. For
            // example, 2 cached rows and 3 legs clears the cache and builds 3 new leg rows.
            if (m_legs.size() != position.legs().size()) {
                m_legs.clear();
                for (Position leg : (Collection<Position>) position.legs().values()) {
                    final PositionData positionData = new PositionData();
                    positionData.position(leg);
                    OptionExerciseListRow r = new OptionExerciseListRow(positionData);
                    m_legs.add(r);
                }
            }
        } else {
            // With combo positions disallowed or no position, the same list object is returned,
            // now empty.
            m_legs.clear();
        }
        return m_legs;
    }

    @Override
    public boolean isLeg() {
        return m_isLeg;
    }
}
