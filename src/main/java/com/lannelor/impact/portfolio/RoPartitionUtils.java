/*
 * Static helpers for read-only partitions: a public simulation flag and a method that passes the
 * group name to ReadOnlyPartitionActivity.
 */
package com.lannelor.impact.portfolio;

import com.lannelor.activity.partitions.ReadOnlyPartitionActivity;

public abstract class RoPartitionUtils {

    public static boolean s_simulateRoPartitions = false;

    public static void openRoPartition(final String groupName) {
        ReadOnlyPartitionActivity.openROPartition(groupName);
    }
}
