/*
 * The contract RecentHelper stores: column values plus the lookup id.
 */
package com.lannelor.shared.db;

import android.content.ContentValues;

public interface RecentRecord
{
    ContentValues createContentValues();
    String id();
}
