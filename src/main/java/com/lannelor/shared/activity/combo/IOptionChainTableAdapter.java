/*
 * Table operations for the option chain: scroll listening and subscription of displayed rows, mode
 * and header changes, data refresh and record updates.
 */
package com.lannelor.shared.activity.combo;

import control.Record;

public interface IOptionChainTableAdapter  {
    void initScrollAndSubscribe();

    void disallowStkLeg();

    void clearScrollListening();

    void startScrollListening();

    void setRowsNotRequestedIfNotReceived();

    void subscribeDisplayedRowsDelayed();

    void notifyDataSetChanged();

    void initialDataLoaded();

    void adjustHeaders();

    void changeMode(boolean isMarket);

    void updateFromRecord(Record record);
}
