/*
 * An immutable table row that pairs one carbon-offset transaction with its carbon library, so a
 * history table can render both from a single row object; the values are set once in the
 * constructor and exposed through public final fields as well as the two getters.
 */
package com.lannelor.activity.carbonoffsets;

import amc.table.BaseTableRow;

import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager;

public final class CarbonTransactionHistoryTableRow extends BaseTableRow {

   public final CarbonOffsetsDataManager.Transaction transaction;
   public final CarbonOffsetsDataManager.CarbonLibrary carbonLibrary;

   public CarbonTransactionHistoryTableRow(CarbonOffsetsDataManager.Transaction transaction, CarbonOffsetsDataManager.CarbonLibrary carbonLibrary) {
      this.transaction = transaction;
      this.carbonLibrary = carbonLibrary;
   }

   public final CarbonOffsetsDataManager.CarbonLibrary getCarbonLibrary() {
      return carbonLibrary;
   }

   public final CarbonOffsetsDataManager.Transaction getTransaction() {
      return transaction;
   }

}
