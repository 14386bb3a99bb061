/*
 * Compact position and daily P&L view whose values come from a partition allocation rather than
 * from the record alone.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;

import com.lannelor.activity.contractdetails.BasePositionOnlyWrapper;
import com.lannelor.handydsa.Client;

import contract.SecType;

import control.Control;
import control.Record;

import portfolio.PartitionAllocation;

public class PartitionedPositionOnlyWrapper extends BasePositionOnlyWrapper {

    public PartitionedPositionOnlyWrapper(View root) {
        super(root);
    }

    public void update(Record record, PartitionAllocation part2, int mktDataShowMode) {
        record(record);

        String pos = SecType.isBond(SecType.get(record.secType())) ?
                part2.formattedPosition() : part2.pos();
        setPositionAndColors(pos, record.showPositionContext());

        // P&L is blank when contract P&L is disallowed. It is flagged as halted only if the record
        // is halted and halted data is not allowed.
        setPnlValue(Client.instance().allowContractPnl() ? part2.dailyPnl() : "", record.halted() && !Control.instance().allowedFeatures().allowHalted(), mktDataShowMode, record.hasBaseValueConversion());
    }

    /**
     * The record-only refresh from the base class does nothing, so values change only through the
     * allocation overload above.
     */
    @Override
    public void update(Record r, int mktDataShowMode) {
        // do nothing
    }
}
