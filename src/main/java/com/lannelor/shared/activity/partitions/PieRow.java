/*
 * Holds a pie chart row's slices, total entry, theme and provider, and rebuilds the slices from a
 * partition's delimited position string. The constructor and update store the partition and then
 * parse. parseAllocations splits the string into groups of key=value fields and copies the known
 * keys onto the slice named by each group's id. PieView reads allocations(), total() and theme()
 * to draw.
 */
package com.lannelor.shared.activity.partitions;

import com.lannelor.shared.chart.PieRowTheme;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import utils.StringUtils;

public class PieRow extends PartitionedPortfolioRow.BaseTopRowData  {
	public List                                 m_allocations;
    public PieRowTheme            			 m_theme;
    public Allocation                         m_totalAllocation;
    public IBaseTopRowDataProvider            m_provider;
    public Partition                          m_partition;

    @Override    
    public PartitionedPortfolioRowType getType() {
    	return PartitionedPortfolioRowType.PIE;
    }

    @Override    
    public void initRow(PartitionedPortfolioRow row) {
    	row.m_pieData = this;
    }
    
    public PieRow(String id, Partition partition) {
    	super(id);
    	theme(PieRowTheme.THEME_LIGHT);
    	m_provider = new BaseTopRowDataProvider(id, 1);
    	m_partition = partition;
    	parseAllocations();
    }

    public void update(Partition partition) {
    	m_partition = partition;
    	parseAllocations();
    }
    
    /**
     * Returns the slice with this id, or appends a new one holding only the id, creating the list
     * if needed. A result is therefore never null, and repeated ids update the same slice.
     */
    public final Allocation getAllocationById(String id) {
    	if (null == m_allocations)
    		m_allocations = new ArrayList();
    	for (Object obj : m_allocations) {
    		if (((Allocation)obj).id().equals(id))
    			return (Allocation)obj;
    	}
		Allocation allocation = new Allocation();
	    allocation.id(id);
	    
	    m_allocations.add(allocation);
    	
    	return allocation;
    }

    public final void parseAllocations() {
		// no partition data available (e.g. design-time preview)
		if (null == m_partition) {
			return;
		}
		// Example: groups id=a,pt=40% and id=a,cl=255 (fields joined by FixUtils.FLD_SEP) leave
		// one slice a with percentage 40% and color 255. Within a group, a repeated key keeps its
		// last value.
		for (Object group : StringUtils.split(m_partition.partitionedPositionData(), FixUtils.GRP_SEP)) {
			Map simbIds = new HashMap();
			for (Object field : StringUtils.split((String)group, FixUtils.FLD_SEP)) {
				List keyValue = StringUtils.split((String)field, "=");
				simbIds.put(keyValue.get(0), keyValue.get(1));
			}
			// The reset runs before this group's id is handled, so the group that starts a
			// snapshot becomes its first slice.
			if (simbIds.containsKey("s")) {
				// new start
				m_allocations = null;
		        m_totalAllocation = null;
			}
			String id = (String)simbIds.get("id");
			if (BaseUtils.isNotNull(id)) {
				Allocation allocation = getAllocationById(id);
				
				String simbId = (String)simbIds.get("c");
				if (null != simbId) {
					allocation.caption(simbId);
				}
				simbId = (String)simbIds.get("pt");
				if (null != simbId) {
					allocation.percentage(simbId);
				}
				simbId = (String)simbIds.get("cl");
				if (null != simbId) {
					// Integer.parseInt throws NumberFormatException on a non-numeric cl, pas or
					// pae, which ends the parse partway.
					allocation.color(Integer.parseInt(simbId));
				}
				simbId = (String)simbIds.get("pas");
				if (null != simbId) {
					allocation.pieChartAngleStart(Integer.parseInt(simbId));
				}
				simbId = (String)simbIds.get("pae");
				if (null != simbId) {
					allocation.pieChartAngleEnd(Integer.parseInt(simbId));
				}
				simbId = (String)simbIds.get("t");
				// Only the presence of t matters. The marked slice also stays in the list, and a
				// later t group replaces it as the total.
				if (null != simbId) {
					m_totalAllocation = allocation;
				}
			}
		}
    }
    
    public String total() {
        return null == m_totalAllocation ? null : m_totalAllocation.caption();
    }

    /**
     * Without a parsed total, a new Allocation is made that is not added to the list, so it
     * appears in total() but not in allocations().
     */
    public void total(String v) {
        if (null == m_totalAllocation)
        	m_totalAllocation = new Allocation();
        m_totalAllocation.caption(v);
    }

    public List allocations() {
        return m_allocations;
    }

    public void allocations(List allocations) {
        m_allocations = allocations;
    }

	@Override
	public IBaseTopRowDataProvider provider() {
		return m_provider;
	}
 	
	public PieRowTheme theme() {
		return m_theme;
	}

	public void theme(PieRowTheme theme) {
		m_theme = theme;
	}
}
