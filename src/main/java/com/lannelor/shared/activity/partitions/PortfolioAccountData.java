/*
 * Exposes a partition's account values as cells that read the current PartitionAllocation each
 * time data() is called. update swaps that allocation in place, so the same cell objects show new
 * values without being rebuilt. The three annotate methods fetch the entries keyed nl, el and foh
 * from the allocation's annotateFieldData.
 */
package com.lannelor.shared.activity.partitions;

import account.AccountAnnotateData;

import portfolio.Partition;
import portfolio.PartitionAllocation;

public class PortfolioAccountData {
	/**
	 * Base for one displayed value: subclasses supply data(), and the highlighting flag is fixed
	 * at construction.
	 */
	public abstract static class PortfolioAccountCell {
		public boolean m_highLighting;

		public abstract String data();

		public PortfolioAccountCell(boolean highLighting) {
			m_highLighting = highLighting;
		}

		public boolean highLighting() {
			return m_highLighting;
		}
	}

	/**
	 * Every cell reads this through the enclosing instance. The constructor sets it via update
	 * after the cell fields are initialized, but before any cell can be read.
	 */
	public PartitionAllocation m_partitionAllocation;

	public PortfolioAccountData(Partition partition) {
		update(partition);
	}

	public AccountAnnotateData annotateNetLiqFieldData() {
		// A ClassCastException results if the entry under nl is of another type; the el and foh
		// methods cast the same way.
		return (AccountAnnotateData)m_partitionAllocation.annotateFieldData().get("nl");
	}

	public AccountAnnotateData annotateExLiqFieldData() {
		return (AccountAnnotateData)m_partitionAllocation.annotateFieldData().get("el");
	}

	public AccountAnnotateData annotateFundsFieldData() {
		return (AccountAnnotateData)m_partitionAllocation.annotateFieldData().get("foh");
	}

	public void update(Partition partition) {
		m_partitionAllocation = partition.partitionAllocation();
	}

	/**
	 * Each cell is created in a field initializer and never reassigned, so callers may keep a cell
	 * across updates.
	 */
	public final PortfolioAccountCell m_netLiq   = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.netLiq();
		}
	};
	public PortfolioAccountCell delta() {
		return m_delta;
	}

	public PortfolioAccountCell exLiq() {
		return m_exLiq;
	}

	public PortfolioAccountCell fundsOnHold() {
		return m_fundsOnHold;
	}

	public PortfolioAccountCell mntMng() {
		return m_mntMng;
	}

	public PortfolioAccountCell netLiq() {
		return m_netLiq;
	}

	public PortfolioAccountCell rlzd() {
		return m_rlzd;
	}

	public PortfolioAccountCell sma() {
		return m_sma;
	}

	public PortfolioAccountCell theta() {
		return m_theta;
	}

	public PortfolioAccountCell unrlzd() {
		return m_unrlzd;
	}

	public PortfolioAccountCell vega() {
		return m_vega;
	}

	public final PortfolioAccountCell m_fundsOnHold   = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.fundsOnHold();
		}
	};

	public final PortfolioAccountCell m_mntMng   = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.mntMng();
		}
	};

	/**
	 * Only this cell and m_rlzd pass true, so they are the two with highlighting set.
	 */
	public final PortfolioAccountCell m_unrlzd   = new PortfolioAccountCell(true) {
		@Override
		public String data() {
			return m_partitionAllocation.formattedUnrealizedPnl();
		}
	};

	public final PortfolioAccountCell m_exLiq    = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.exLiq();
		}
	};

	public final PortfolioAccountCell m_sma      = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.sma();
		}
	};

	public final PortfolioAccountCell m_rlzd     = new PortfolioAccountCell(true) {
		@Override
		public String data() {
			return m_partitionAllocation.realizedPnl();
		}
	};

	public final PortfolioAccountCell m_delta    = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.delta();
		}
	};

	public final PortfolioAccountCell m_theta    = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.theta();
		}
	};

	public final PortfolioAccountCell m_vega     = new PortfolioAccountCell(false) {
		@Override
		public String data() {
			return m_partitionAllocation.vega();
		}
	};
}
