/*
 * Adds the two flag holders that RecordListener.listenableWithFlags takes from a listenable and
 * stores as its own.
 */
package com.lannelor.shared.md;

import mktdata.FlagsHolder;

import portfolio.PartitionAllocationFlagsHolder;

public interface IRecordListenableWithFlags extends IRecordListenable {

    FlagsHolder flags();
    PartitionAllocationFlagsHolder partitionFlags();

}
