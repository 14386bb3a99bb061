/*
 * Operations a partitioned portfolio table model offers: portfolio refresh, loading state reset,
 * UI-thread dispatch, expanded-row and partition info events, and viewport checks.
 */
package com.lannelor.shared.activity.partitions;

import com.lannelor.shared.ui.table.BaseTableModel;

public interface IPartitionedPortfolioTableModel {
  void onPortfolio(boolean includeTotal);

  void clearLoadingState();

  void runInUIThread(Runnable runnable);

  void fireExpandedKeyDeleted();

  void firePartitionInfoDialog(String partitionId);

  void fireRestoreExpandedRow(String key, int newTop);

  BaseTableModel tableModel();

  void forceViewportCheck(boolean doResetViewPort);
}
