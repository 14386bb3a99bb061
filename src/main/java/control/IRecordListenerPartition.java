/*
 * A record listener that also exposes partition allocation flags.
 */
package control;

import portfolio.PartitionAllocationFlagsHolder;

public interface IRecordListenerPartition extends IRecordListener {
    PartitionAllocationFlagsHolder partitionFlags();
}
