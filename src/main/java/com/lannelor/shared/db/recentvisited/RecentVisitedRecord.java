/*
 * Record keyed only by its conidex: the base id is passed empty and id() returns conidex.
 */
package com.lannelor.shared.db.recentvisited;

import com.lannelor.shared.db.RecentConidRecord;

public class RecentVisitedRecord extends RecentConidRecord {
    public RecentVisitedRecord(String conidex, long created) {
        super("", conidex, created);
    }

    @Override
    public String id() {
        return conidex();
    }
}
