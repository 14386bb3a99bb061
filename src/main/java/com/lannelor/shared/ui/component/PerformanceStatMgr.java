/*
 * Gathers profiling counters kept as static fields in the table row, table cell, table adapter and
 * chart classes. It writes them as one multi-line report through S.err and resets them together
 * with its own clock. Everything is static, so the counters and the start time are shared across
 * the process. logStatAndReset logs first and then resets, so each report covers the interval
 * since the previous reset.
 */
package com.lannelor.shared.ui.component;

import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.TableCellTextView;

import utils.S;

public abstract class PerformanceStatMgr 
	{
		public static boolean s_countStat = false;

		public static void logStat( final String header )
			{
				// Elapsed time is nanoseconds divided by 1,000,000 as a float; for example,
				// 2,500,000 ns prints 2.5 ms.
				String logString =  header + ": (" + ((System.nanoTime()-m_resetTimeNano)/1000000f) + " ms) \n";
				logString += " TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.s_measureStat.log() + "\n";
				logString += " TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.s_superMeasureStat.log() + "\n";
				logString += " TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.s_sameMeasuredDim + "\n";
				logString += " TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.s_diffMeasuredDim + "\n";
				logString += " TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.s_measureSkipped + "\n";
				logString += " TableCellTextView.measure" + TableCellTextView.s_measureStat.log() + "\n";
				logString += " TableCellTextView.measureSkipped=" + TableCellTextView.s_measureSkipped + "\n";
				logString += " BaseQuotesAdapter.notifyChange=" + BaseFixedColumnTableRowAdapter.s_notifyChangeStat.log() + "\n";
				logString += " BaseQuotesAdapter.notifyChangeUi=" + BaseFixedColumnTableRowAdapter.s_notifyChangeUiStat.log() + "\n";
				logString += " BaseQuotesAdapter.invisibleRowUpdate=" + BaseFixedColumnTableRowAdapter.s_invisibleRowUpdate + "\n";
				logString += " ChartView.draw=" + ChartView.s_drawStat.log() + "\n";
				S.err(logString);
			}

		public static void resetStat()
			{
				TableRowCellContainerLayout.resetStat();
				TableCellTextView.resetStat();
				BaseFixedColumnTableRowAdapter.resetStat();
				ChartView.resetStat();
				// The clock restarts after the counters are cleared, so the next report's time
				// starts from a cleared state.
				m_resetTimeNano = System.nanoTime();
			}
		
		public static void logStatAndReset( final String header )
			{
				logStat( header );
				resetStat();
			}
		
		/**
		 * Set when the class is initialized, so a report made before any reset measures from the
		 * first use of this class.
		 */
		public static long m_resetTimeNano = System.nanoTime();
	}
