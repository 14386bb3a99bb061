/*
 * Keeps a table of recently visited instruments on top of RecentConidHelper, keyed by a conidex
 * column, with both the saved and shown limits fixed at 12. The static entry point opens a helper,
 * records the visit when the instrument qualifies, then maintains and closes the database.
 */
package com.lannelor.shared.db.recentvisited;

import android.content.Context;

import com.lannelor.shared.db.RecentConidHelper;
import com.lannelor.shared.db.RecentConidRecord;

import contract.ConidEx;
import contract.SecType;

public class RecentVisitedHelper extends RecentConidHelper {

    private final static String TABLE_NAME = "recentVisited";

    public RecentVisitedHelper(Context context) {
        super(context, "atwsRecentVisited", 5);
    }

    public static void insertOrUpdateRecentRecordIfAllowed(Context context, ConidEx conidEx, SecType secType) {
        RecentVisitedHelper helper = new RecentVisitedHelper(context.getApplicationContext());
          // Overnight instruments are never recorded; crypto is keyed by its numeric conid, stocks
          // by the conid-with-exchange string, and any other type leaves id null, so nothing is
          // inserted.
          if (!conidEx.isOvernight()) {
            String id = null;
            if (SecType.isCrypto(secType)) {
                id = String.valueOf(conidEx.conid());
            } else if(secType.isStock()) {
                id = conidEx.conIdExchange();
            }
            if (id != null) {
                helper.insertOrUpdateRecentRecord(new RecentVisitedRecord(id, System.currentTimeMillis()));
            }
        }
        // Runs even when nothing was inserted, and close follows so each call releases its helper.
        helper.maintainDb();
        helper.close();
    }
    @Override
    public int savedItemsCount() {
        return idsCount();
    }

    @Override
    public int shownItemsCount() {
        return RecentVisitedHelper.idsCount();
    }

    private static int idsCount() {
        return 12;
    }

    @Override
    public String loggerName() {
        return "RecentVisitedHelper";
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public RecentConidRecord createRecordForDBUpgrade(String id, String conidex, long createTime) {
        return new RecentVisitedRecord(conidex, createTime);
    }

    @Override
    public String idColumnName() {
        return "conidex";
    }
}
