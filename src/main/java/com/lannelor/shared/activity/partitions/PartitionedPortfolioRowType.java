/*
 * Lists the row kinds of the partitioned portfolio table, each with a fixed int code returned by
 * type().
 */
package com.lannelor.shared.activity.partitions;

/**
 * TYPES FOR DIFFERENT ROWS
 *
 */
public enum PartitionedPortfolioRowType {
	POSITION(0),
	LEG(1),
	CASH(2),
	SUBSECTION(3),
	SECTION(4),
	PIE(5),
	WIZARD(6),
	CASH_HEADER_ROW(7),
	METALS_HEADER_ROW(8);
	
	private int m_type;
	PartitionedPortfolioRowType(int type) {m_type = type; }
	public int type() { return m_type; };
}
