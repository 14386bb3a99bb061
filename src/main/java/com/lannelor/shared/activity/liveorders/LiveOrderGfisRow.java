/*
 * A record-less, parentless live-orders row that reports itself as auxiliary.
 */
package com.lannelor.shared.activity.liveorders;

public class LiveOrderGfisRow extends LiveOrderRow {

    public LiveOrderGfisRow() {
        super(null, null);
    }

    @Override
    public boolean auxiliary() {
        return true;
    }
}
