/*
 * PartitionedPortfolioRow is one row of a grouped portfolio table; its kind comes from
 * PartitionedPortfolioRowType and its content from one holder: a PartitionPositionData for
 * position, leg and cash rows, or a SectionData, SubsectionData or PieRow for group rows. A row
 * built from an IBaseTopRowData copies that data's id and type, and the data then attaches itself
 * to the row through initRow. A SectionData keeps an ordered list of SubsectionData, and every
 * BaseSectionData keeps an ordered list of PartitionPositionData. Each child's index, last flag
 * and parent are renumbered whenever a list is set or changed. Section values are read through
 * provider interfaces, and update(Partition) is forwarded to the holder that matches the row type.
 */
package com.lannelor.shared.activity.partitions;

import amc.datamodel.portfolio.CommonPortfolioRow;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;
import control.SharedAbstractRecordData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import portfolio.Partition;
import portfolio.Position;
import portfolio.PositionData;

import ui.table.CtExpanderChartParams;

import utils.S;

public class PartitionedPortfolioRow extends CommonPortfolioRow {
	/**
	 * Set at construction, but type() can rewrite POSITION into CASH, CASH_HEADER_ROW or
	 * METALS_HEADER_ROW on first read, so callers go through type() rather than this field.
	 */
	public PartitionedPortfolioRowType m_type;
	public PartitionedPortfolioRowsAnimation m_animation;
	public final String m_id;
	public PartitionPositionData m_positionData;
	public PieRow m_pieData;
	public SectionData m_sectionData;
	public SubsectionData m_subsectionData;
	/**
	 * Raw list of LEG rows, created and cached by getChildRows.
	 */
	public List m_legs;
		
	/**
	 * Leg rows are rebuilt only when the cached count differs from the position's leg count. With
	 * two legs and two cached rows, the same row objects are returned again. The same list
	 * instance is always returned, so callers holding it see later changes.
	 */
	@Override public List getChildRows() {
		if (m_legs == null)  m_legs = new ArrayList();
		Position pos = position();
		// With combo positions disallowed or no position present, the cache is emptied and the row
		// reports no children.
		if (!PartitionAllocationHelper.allowComboPositions() || pos == null) {
			m_legs.clear();
		} else if (m_legs.size() != pos.legs().size()) {
			m_legs.clear();
			for (Iterator it = pos.legs().values().iterator(); it.hasNext(); ) {
				PartitionPositionData data = new PartitionPositionData((Position)it.next());
				// Every leg row shares the parent's position-data id and has type LEG, while its
				// own PartitionPositionData draws a fresh "p" id from the counter.
				PartitionedPortfolioRow r = new PartitionedPortfolioRow(m_positionData.id(), PartitionedPortfolioRowType.LEG);
				r.m_positionData = data;
				m_legs.add(r);
			}
		}
		return m_legs;
	}
	
	@Override public Position position() { return m_positionData == null ? null : m_positionData.position(); }
	
	/**
	 * initRow runs after id and type are set, so the data can store itself in the matching field,
	 * as SectionData does with m_sectionData.
	 */
	public PartitionedPortfolioRow(IBaseTopRowData data) { this(data.id(), data.getType());  data.initRow(this); }
	public PartitionedPortfolioRow(String id, PartitionedPortfolioRowType type) { m_id = id;  m_type = type; }
	/**
	 * Leg rows are built eagerly here, so a combo position has its children as soon as it is
	 * constructed.
	 */
	public PartitionedPortfolioRow(PartitionPositionData positionData) {
		this(positionData.id(), PartitionedPortfolioRowType.POSITION);
		m_positionData = positionData;
		getChildRows();
	}
	
	@Override public String expanderSubscriptionKeyString() { return m_positionData == null ? null : m_positionData.conIdExchange(); }
	@Override public ConidEx expanderSubscriptionKey() { return m_positionData == null ? null : m_positionData.conidEx(); }
	
	@Override public CtExpanderChartParams chartParams() { return m_positionData == null ? null : m_positionData.chartParams();	}
	
	@Override public String toString() { return "PartitionedPortfolioRow[id=" + m_id + ", type=" + m_type + "]"; }
	
	@Override public boolean isLeg() { return type() == PartitionedPortfolioRowType.LEG; }
	@Override public boolean isCashRow() { return type() == PartitionedPortfolioRowType.CASH; }
	
	/**
	 * This method and getExchangeOrListingExchange dereference position() without a null check, so
	 * they only work on rows that carry a position.
	 */
	@Override public SecType secType() { return SecType.get( position().secType() ); }
	/**
	 * A non-empty directed exchange wins. Otherwise SharedAbstractRecordData chooses between the
	 * exchange and the listing exchange.
	 */
	@Override public String getExchangeOrListingExchange() {
		Position pos = position();
		return BaseUtils.isNull(pos.directedExchange())
			? SharedAbstractRecordData.getExchangeOrListingExchange(pos.exch(), pos.listingExchange())
			: pos.directedExchange();
	}
	@Override public String getSymbolStr() {
		// Reads the field directly instead of going through position(), so it needs m_positionData
		// to be set.
		Position pos = m_positionData.m_position;
		return PositionData.getSymbolStr(pos, SecType.get(pos.secType()));
	}
	
	/**
	 * Rows of any type other than section, subsection or pie ignore the partition.
	 */
	public void update(Partition p) {
		PartitionedPortfolioRowType t = type();
		if (t == PartitionedPortfolioRowType.SECTION)  m_sectionData.update(p);
		else if (t == PartitionedPortfolioRowType.SUBSECTION)  m_subsectionData.update(p);
		else if (t == PartitionedPortfolioRowType.PIE)  m_pieData.update(p);
	}
	
	@Override public String extPosHolder() { return m_positionData.extPosHolder(); }
	@Override public String directedExchange() { return m_positionData.directedExchange(); }
	
	public String id() { return m_id; }
	
	/**
	 * A POSITION type is narrowed by checking the position's flags in the order cash, cash header,
	 * metals header. The result is stored in m_type, so later calls skip the checks. This needs
	 * positionData() to be non-null for POSITION rows.
	 */
	public PartitionedPortfolioRowType type() {
		if (m_type == PartitionedPortfolioRowType.POSITION) {
			if (positionData().position().isCash())  m_type = PartitionedPortfolioRowType.CASH;
			else if (positionData().position().isCashHeaderRow())  m_type = PartitionedPortfolioRowType.CASH_HEADER_ROW;
			else if (positionData().position().isMetalsHeaderRow())  m_type = PartitionedPortfolioRowType.METALS_HEADER_ROW;
		}
		return m_type;
	}
	public PartitionPositionData positionData() { return m_positionData; }
	public PieRow pieData() { return m_pieData; }
	public SectionData sectionData() { return m_sectionData; }
	public SubsectionData subSectionData() { return m_subsectionData; }
	/**
	 * Always null for this row class.
	 */
	public WizardData wizardData() { return null; }
	

	public PartitionedPortfolioRowsAnimation animation() { return m_animation; }
	public void animation(PartitionedPortfolioRowsAnimation a) { m_animation = a; }

	/**
	 * When both are set, the subsection holder takes precedence over the section holder.
	 */
	public BaseSectionData baseSectionData() { return m_subsectionData == null ? m_sectionData : m_subsectionData; }
	
	
	
	

	
	/**
	 * The cast picks the String constructor, which wraps the null id in a BaseTopRowDataProvider
	 * with background colour -1.
	 */
	public static abstract class WizardData extends BaseTopRowData {
		protected WizardData() { super((String) null); }
	}
	
	
	
	


	/**
	 * A top-level group. m_upperSection links to an enclosing section and is fixed at
	 * construction; the subsections are supplied later through setSubsections.
	 */
	public static abstract class SectionData extends BaseSectionData {
		public List m_subsections;
		public ISectionDataProvider m_provider;
		public final SectionData m_upperSection; 

		public SectionData(ISectionDataProvider provider, SectionData upperSection) {
			// The base constructor only copies expanded and bgColor from the provider and keeps no
			// reference to it, so the provider is stored here for provider().
			super(provider);
			m_provider = provider;
			m_upperSection = upperSection;
		}
		@Override public ISectionDataProvider provider() { return m_provider; }
		
		@Override public PartitionedPortfolioRowType getType() { return PartitionedPortfolioRowType.SECTION; }
		
		@Override public void initRow(PartitionedPortfolioRow r) { r.m_sectionData = this; }
		
		/**
		 * The list is kept by reference. It is renumbered, and then each subsection receives this
		 * section as parent and this section's current bgColor. Passing null fails in
		 * updateIndexes.
		 */
		public void setSubsections(List subsections) {
			m_subsections = subsections;
			updateIndexes();
			for (Iterator it = m_subsections.iterator(); it.hasNext(); ) {
				SubsectionData data = (SubsectionData)it.next();
				data.parent(this);
				data.bgColor( bgColor() );
			}
			
		}
		
		/**
		 * This is separate from BaseSectionData's private updateIndexes, which numbers positions;
		 * private methods are not overridden. With three subsections, the indexes are 0, 1 and 2,
		 * and only index 2 is marked last.
		 */
		public final void updateIndexes() {
			int size = m_subsections.size();
			for (int index = 0; index < size; index++) {
				SubsectionData positionData = (SubsectionData) m_subsections.get(index);
				positionData.index(index);
				positionData.last(index == size - 1);
			}
		}
		
		public boolean isAllPositions() { return m_provider.isAllPositions(); }
		public int cornerColor() { return m_provider.cornerColor(); }
		
		public String account() { return m_provider.account(); }
		public PortfolioAccountData accountData() { return m_provider.accountData(); }


		/**
		 * Returns false until setSubsections has supplied a list.
		 */
		public final boolean hasSubsectionPortfolioHolder(String id) {
			if (m_subsections != null)
				for (Iterator it = m_subsections.iterator(); it.hasNext(); ) {
					if (((SubsectionData)it.next()).hasPortfolioHolder(id))  return true;
				}
			return false;
		}
		
		/**
		 * Matches this section's own id or the id of any of its subsections.
		 */
		@Override public boolean hasPortfolioHolder(String id) {
			return super.hasPortfolioHolder(id) || hasSubsectionPortfolioHolder(id);
		}

		public static interface ISectionDataProvider extends BaseSectionData.IBaseSectionDataProvider {
			PortfolioAccountData accountData();
			boolean isAllPositions();
			String account();
			int cornerColor();
		}
		
		public List subsections() { return m_subsections; }

		/**
		 * Unlike hasSubsectionPortfolioHolder, this method needs m_subsections to be set. It
		 * returns true as soon as one subsection reports Interactive Advisors.
		 */
		public boolean hasIAPartitions() {
			for (int i = 0, size = m_subsections.size(); i < size; i++) {
				if ( ((SubsectionData)m_subsections.get(i)).isInteractiveAdvisors() )  return true;
			}
			return false;
		}
	}

	
	
	
	
	/**
	 * A second-level group. Its index, last flag and parent are assigned by the owning SectionData
	 * in setSubsections.
	 */
	public static abstract class SubsectionData extends BaseSectionData {
		public int m_index;
		public boolean m_last;
		public SectionData m_parent;
		
		public String unrealizedPnl() { return m_provider.unrealizedPnl(); }
		public String unrealizedPnlPct() { return m_provider.unrealizedPnlPct(); }
		
		@Override public PartitionedPortfolioRowType getType() { return PartitionedPortfolioRowType.SUBSECTION; }
		
		@Override public void initRow(PartitionedPortfolioRow r) { r.m_subsectionData = this; }
		
		/**
		 * Returned by provider(), which all inherited BaseSectionData getters route through.
		 */
		public final ISubsectionDataProvider m_provider;
		
		public void parent(SectionData parent) { m_parent = parent; }
		public void index(int index) { m_index = index; }
		public void last(boolean last) { m_last = last; }
		
		public SubsectionData(ISubsectionDataProvider provider) {
			super(provider);
			m_provider = provider;
		}
		@Override public ISubsectionDataProvider provider() { return m_provider; }
		
		public SectionData parent() { return m_parent; }
		
		public boolean isLast() { return m_last; }

		public static interface ISubsectionDataProvider extends BaseSectionData.IBaseSectionDataProvider {
			String unrealizedPnl();
			String unrealizedPnlPct();
		}
	}
	
	
	/**
	 * Shared by sections and subsections: labels come from the provider, plus an expandable flag
	 * and an ordered position list whose entries know their index, last flag and parent.
	 */
	public static abstract class BaseSectionData extends BaseTopRowData {
		public List m_positions;
		public boolean m_expandable = true;
		
		public static interface IBaseSectionDataProvider extends BaseTopRowData.IBaseTopRowDataProvider {
			String title();
			String pnl();
			String mktVal();
			boolean isInteractiveAdvisors();
			String iaModelId();
			boolean isReadonly();
			void update(Partition p);
		}
		
		public boolean isPortfolioHolder() { return provider().isPortfolioHolder(); }
		public String title() { return provider().title(); }
		public String pnl() { return provider().pnl(); }
		public String mktVal() { return provider().mktVal(); }
		public boolean isInteractiveAdvisors() { return provider().isInteractiveAdvisors(); }
		public String iaModelId() { return provider().iaModelId(); }
		public boolean isReadonly() { return provider().isReadonly(); }
		public boolean expandable() { return m_expandable; }
		public List positions() { return m_positions; }
		
		public BaseSectionData(IBaseSectionDataProvider provider) { super(provider); }
		
		/**
		 * Compares this holder's provider id with the given id through BaseUtils.equals.
		 */
		public boolean hasPortfolioHolder(String id) {
			return BaseUtils.equals(id(), id);
		}
		
		/**
		 * Entering the loading state discards the positions, so positions() returns null until
		 * setPositionDatas or addPositionData supplies them again. Leaving the loading state keeps
		 * whatever is present.
		 */
		@Override public void setLoading(boolean loading) {
			super.setLoading(loading);
			if (loading) {
				m_positions = null;
				if (Control.logAll())  S.warning(" positions forgotten since loading on " + this);
			}
		}
		
		/**
		 * The list is stored by reference, then renumbered, and every entry gets this holder as
		 * parent. Passing null fails while renumbering.
		 */
		public void setPositionDatas(List positions) {
			m_positions = positions;
			updateIndexes();
			for (Iterator it = m_positions.iterator(); it.hasNext(); ) {
				PartitionPositionData data = (PartitionPositionData)it.next();
				data.parent(this);
			}
		}
		
		/**
		 * Creates the list on first use. The index must lie within 0..size, as List.add requires.
		 * Inserting at 1 into [a, b] gives [a, new, b] with indexes 0, 1 and 2, and b stays last.
		 */
		public void addPositionData(PartitionPositionData data, int index) {
			if (m_positions == null)  m_positions = new ArrayList();
			m_positions.add(index, data);
			updateIndexes();
			data.parent(this);
		}

		/**
		 * Does nothing when no list exists. The removed entry keeps its old parent, index and last
		 * values.
		 */
		public void deletePositionData(int index) {
			if (m_positions != null) {
				m_positions.remove(index);
				updateIndexes();
			}
		}

		private void updateIndexes() {
			int size = m_positions.size();
			for (int index = 0; index < size; index++) {
				PartitionPositionData positionData = (PartitionPositionData) m_positions.get(index);
				positionData.index(index);
				positionData.last(index == size - 1);
			}
		}

		public void update(Partition p) { provider().update(p); }
		
		public abstract IBaseSectionDataProvider provider();
	}
	
	
	/**
	 * Copies expanded and bgColor from the provider once, at construction. Later changes live in
	 * these fields, not in the provider. Subclasses supply provider() for the id and other values.
	 */
	public static abstract class BaseTopRowData implements IBaseTopRowData {
		public static class BaseTopRowDataProvider implements IBaseTopRowDataProvider {
			public final String m_id;
			public final int m_bgColor;
			
			@Override public boolean isPortfolioHolder() { return false; }
			@Override public boolean expanded() { return false; }
			@Override public String id() { return m_id; }
			@Override public int bgColor() { return m_bgColor; }
			
			public BaseTopRowDataProvider(String id, int bgColor) { m_id = id;  m_bgColor = bgColor; }
		}
		
		public static interface IBaseTopRowDataProvider {
			boolean isPortfolioHolder();
			boolean expanded();
			String id();
			int bgColor();
		}
		
		public boolean m_expanded;
		public boolean m_loading;
		public int m_bgColor;
		@Override public String id() { return provider().id(); }
		
		/**
		 * Only a real change is stored and logged, so repeated calls with the same value are
		 * silent.
		 */
		public void setExpanded(boolean expanded) {
			if (m_expanded != expanded) {
				m_expanded = expanded;
				if (Control.logAll())  S.warning("BaseTopRowData expanded changed to " + expanded + "; on " + this);
			}
		}
		public void setLoading(boolean loading) {
			if (m_loading != loading) {
				m_loading = loading;
				if (Control.logAll())  S.warning("BaseTopRowData loading changed to " + loading + "; on " + this);
			}
		}
		
		public boolean expanded() { return m_expanded; }
		public boolean isLoading() { return m_loading; }
		public int bgColor() { return m_bgColor; }
		public void bgColor(int bgColor) { m_bgColor = bgColor; }
		
		/**
		 * Using only an id gives a background colour of -1.
		 */
		public BaseTopRowData(String id) { this(id, -1); }
		public BaseTopRowData(String id, int bgColor) { this(new BaseTopRowDataProvider(id, bgColor)); }
		public BaseTopRowData(IBaseTopRowDataProvider provider) {
			m_expanded = provider.expanded();
			m_bgColor = provider.bgColor();
		}
		public abstract IBaseTopRowDataProvider provider();
	}
	
	
	public static interface IBaseTopRowData {
		void initRow(PartitionedPortfolioRow r);
		String id();
		PartitionedPortfolioRowType getType();
	}
	
	
	
	
	/**
	 * Wraps one Position for the table. The index, last flag and parent are set by the owning
	 * BaseSectionData.
	 */
	public static class PartitionPositionData {
		public final String m_id;
		/**
		 * Shared by every instance and increased once per construction, so ids run p1, p2, p3 and
		 * so on in creation order.
		 */
		public static int s_counter = 1;
		public int m_index;
		public boolean m_last;
		public BaseSectionData m_parent;
		public Position m_position;
		
		@Override public String toString() { return "PositionData[id=" + m_id + ", position=" + m_position + "]"; }
		
		public String conIdExchange() { return m_position == null ? null : m_position.conidex(); }
		/**
		 * Builds a new ConidEx from the position's conidex string on each call.
		 */
		public ConidEx conidEx() { return m_position == null ? null : new ConidEx( m_position.conidex() ); }
		/**
		 * This method and directedExchange dereference m_position without the null check that
		 * conIdExchange makes.
		 */
		public String extPosHolder() { return m_position.extPosHolder(); }
		public String directedExchange() { return m_position.directedExchange(); }

		/** returns null for a dummy position */
		public CtExpanderChartParams chartParams() {
			Position pos = position();
			// Also dereferences the position, so it needs one to be present.
			return pos.isDummy() ? null : new CtExpanderChartParams(pos);
		}

		public void parent(BaseSectionData parent) { m_parent = parent; }
		public void index(int index) { m_index = index; }
		public void last(boolean last) { m_last = last; }
		
		public PartitionPositionData(Position position) {
			m_id = "p" + Integer.toString(s_counter++);
			m_position = position;
		}
		
		public String id() { return m_id; }
		
		public BaseSectionData parent() { return m_parent; }
		
		public Position position() { return m_position; }
		public void position(Position position) { m_position = position; }
		
		public boolean isLast() { return m_last; }
	}
}
