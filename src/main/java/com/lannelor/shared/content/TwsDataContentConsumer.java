package com.lannelor.shared.content;

import AlvoVik.IBKey;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import utils.NamedLogger;

public class TwsDataContentConsumer {

    public static final TwsDataContentConsumer s_instance = new TwsDataContentConsumer();
    public final NamedLogger m_logger = new NamedLogger("TwsContentDataConsumer.");
    /**
     * Holds the authority String that last succeeded, or null when none is known; read paths clear
     * it when the cached authority returns nothing.
     */
    public final AtomicReference m_lastIbKeyContentAuthority = new AtomicReference(null);
    /**
     * Once set to true by setTrueIfAvailable, nothing here resets these flags.
     */
    public final AtomicBoolean m_ibKeySecureDataAvailable = new AtomicBoolean();
    public final AtomicBoolean m_ibKeySharedPrefDataAvailable = new AtomicBoolean();

    public boolean isIbKeySecureDataAvailable() {
        return m_ibKeySecureDataAvailable.get();
    }

    public boolean ibKeySharedPrefDataAvailable() {
        return m_ibKeySharedPrefDataAvailable.get();
    }

    /**
     * Requests a single column, though queryDataFromProvider scans whatever columns the cursor
     * actually returns.
     */
    public static String[] PROJECTION = new String[]{
            TwsDataContentProvider.IBTWS_IBKEY_DATA,
    };

    /**
     * Any Throwable from the lookup is logged and swallowed, so callers only ever see a value or
     * null; the finally block logs only whether a value came back.
     */
    public String queryIbKeySecureData() {
        String result = null;
        try {
            result = queryKeyDataInternal(TwsDataContentProvider.IB_KEY_SECURE_PATCH, null);
            if (setTrueIfAvailable(m_ibKeySecureDataAvailable, result)) {
                m_logger.log(" Remote secure data is available.", true);
            }
            return result;
        } catch (Throwable e) {
            // we will log this result later
            m_logger.err("Failed read data", e);
        } finally {
            m_logger.log(String.format("queryIbKeySecureData: %s", BaseUtils.isNotNull(result) ? "NONE-null" : "null"), true);
        }
        return result;
    }

    /**
     * Returns true only on the first transition from unset to set, so the "available" message is
     * logged once. Example: the first non-null result sets the flag and returns true, and later
     * calls return false.
     */
    public static boolean setTrueIfAvailable(final AtomicBoolean availFlag, final String s) {
        if (!availFlag.get() && BaseUtils.isNotNull(s)) {
            availFlag.set(true);
            return true;
        }
        return false;
    }

    /**
     * Parses the stored string; "42" gives 42, while "abc" throws, is logged and yields null, as
     * does a missing value.
     */
    public Integer queryIbKeySharedPrefInt(String key) {
        String val = queryIbKeySharedPref(key, Integer.class.getName());
        if (BaseUtils.isNotNull(val)) {
            try {
                return Integer.valueOf(val);
            } catch (Exception e) {
                m_logger.err("Failed to parse " + val, e);
            }
        }
        return null;
    }

    public String queryIbKeySharedPrefString(String key) {
        return queryIbKeySharedPref(key, String.class.getName());
    }

    /**
     * The provider receives the key and the Java type name as selection arguments, for example key
     * and "java.lang.Integer" for the Int variant.
     */
    public final String queryIbKeySharedPref(String key, String type) {
        String result = null;
        try {
            result = queryKeyDataInternal(TwsDataContentProvider.IB_KEY_SHARED_PREF_PATCH, new String[]{key, type});
            if (setTrueIfAvailable(m_ibKeySharedPrefDataAvailable, result)) {
                m_logger.log("Remote prefs are available.", true);
            }
            return result;
        } catch (Throwable e) {
            // we will log this result later
            m_logger.err("Failed query data", e);
        } finally {
            // The actual value is written to the log only when extended logging is on.
            final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
            if (extLogEnabled) {
                m_logger.log(String.format("queryIbKeySharedPrefString: key=%s, value=%s", key, extLogEnabled ? result : BaseUtils.isNotNull(result) ? "NONE-null" : "null"), true);
            }
        }
        return result;
    }

    /**
     * Trace: cached authority A returns nothing, so the cache is cleared and every known authority
     * is tried in list order, including A again; the first non-null result is cached. If all fail,
     * the cache stays null and null is returned. Exceptions propagate to the caller.
     */
    public final String queryKeyDataInternal(final String path, String[] selectionArgs) {
        String result = null;
        String usingAuthorityContentProvider = (String) m_lastIbKeyContentAuthority.get();
        final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
        if (BaseUtils.isNotNull(usingAuthorityContentProvider)) {
            if (extLogEnabled) {
                m_logger.log(String.format("queryKeyDataInternal patch='%s' using last authority ='%s'", path, usingAuthorityContentProvider), extLogEnabled);
            }
            result = queryDataFromProvider(usingAuthorityContentProvider, path, selectionArgs);
        }
        if (BaseUtils.isNull(result)) {
            // try alternative authorities
            m_lastIbKeyContentAuthority.set(null);

            for (String authority : TwsDataContentProvider.s_knownAuthorities) {
                if (extLogEnabled) {
                    m_logger.log(String.format("queryKeyDataInternal patch='%s' using NEXT authority ='%s'", path, authority), extLogEnabled);
                }
                result = queryDataFromProvider(authority, path, selectionArgs);
                if (BaseUtils.isNotNull(result)) {
                    usingAuthorityContentProvider = authority;
                    m_lastIbKeyContentAuthority.set(usingAuthorityContentProvider);
                    break;
                }

            }
        }
        return result;
    }

    public final String queryDataFromProvider(final String authority, final String keyPatch, String[] selectionArgs) {
        // Authorities rejected by isValidAuthority are never queried and read as no data.
        if (!isValidAuthority(authority)) {
            return null;
        }

        String result = null;
        final Uri uri = Uri.parse("content://" + authority + "/" + keyPatch);

        final ContentResolver contentResolver = SharedFactory.getTwsApp().instance().getContentResolver();
        if (contentResolver != null) {
            // The MIME type is fetched only for the log line below.
            final String type = contentResolver.getType(uri);
            final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
            if (extLogEnabled) {
                m_logger.log(String.format("queryDataFromProvider uri=%s, TYPE=%s, selectionArgs=%s", uri, type, selectionArgs != null ? Arrays.asList(selectionArgs) : "null"), extLogEnabled);
            }
            Cursor cursor = contentResolver.query(uri, PROJECTION, null, selectionArgs, null);
            if (cursor != null) {
                final String[] columnNames = cursor.getColumnNames();

                // Scans rows, then columns, and returns the first value BaseUtils accepts, closing
                // the cursor first. Example: row one holds null and row two holds a value, so row
                // two's value is returned. If none qualifies, the last value read is returned.
                while (cursor.moveToNext()) {
                    for (String s : columnNames) {
                        final int colIndex = cursor.getColumnIndex(s);
                        if (colIndex != -1) {
                            result = cursor.getString(colIndex);
                            if (!BaseUtils.isNull(result)) {
                                if (extLogEnabled) {
                                    m_logger.log("queryDataFromProvider result:" + s + "=" + result, extLogEnabled);
                                }
                                cursor.close();
                                return result;
                            }
                        } else {
                            // Unknown columns are logged and skipped, and the scan continues.
                            m_logger.err("queryDataFromProvider:Unknown column with name =" + s);
                        }
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * An authority that resolves to no installed provider still counts as valid. A provider in
     * this app's own package is skipped, so the app never reads its own data back. A provider
     * signed differently from this app is also rejected.
     */
    public final boolean isValidAuthority(String authority) {
        Context ctx = SharedFactory.getTwsApp().instance();
        PackageManager pm = ctx.getPackageManager();
        ProviderInfo provider = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider != null) {
            if (BaseUtils.equals(provider.applicationInfo.packageName, ctx.getApplicationInfo().packageName)) {
                final boolean logEnabled = TwsDataContentProvider.extendedLog();
                if (logEnabled) {
                    m_logger.log(String.format("queryDataFromProvider: skipped '%s' since current packageName'%s' matches with authority owner='%s'", authority, ctx.getApplicationInfo().packageName, provider.applicationInfo), logEnabled);
                }

                return false;
            }
            if (pm.checkSignatures(ctx.getApplicationInfo().packageName, provider.applicationInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                m_logger.err(String.format("queryDataFromProvider: skipped '%s' since signature of authority owner='%s' does not match", authority, provider.applicationInfo.packageName));
                return false;
            }
        }
        return true;
    }

    /**
     * The data is stored under the IBTWS_TEST_DATA column at the secure path.
     */
    public boolean insertSecureKeyData(final String data) {
        ContentValues map = new ContentValues();
        map.put(TwsDataContentProvider.IBTWS_TEST_DATA, data);
        return insertKeyData(TwsDataContentProvider.IB_KEY_SECURE_PATCH, map);
    }

    /**
     * The Integer and String overloads build the same key, value and type triple for the
     * shared-pref path.
     */
    public boolean insertSharedPrefIntValue(String key, Integer value, String type) {
        ContentValues map = new ContentValues();
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_KEY, key);
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_VALUE, value);
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_TYPE, type);
        return insertKeyData(TwsDataContentProvider.IB_KEY_SHARED_PREF_PATCH, map);
    }

    public boolean insertSharedPrefIntValue(String key, String value, String type) {
        ContentValues map = new ContentValues();
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_KEY, key);
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_VALUE, value);
        map.put(TwsDataContentProvider.IB_KEY_SHARED_PREF_TYPE, type);
        return insertKeyData(TwsDataContentProvider.IB_KEY_SHARED_PREF_PATCH, map);
    }

    /**
     * A cached authority is the only one tried, so its failure returns false without walking the
     * list. Every authority is cached only after passing isValidAuthority, either here, in the
     * delete path or through queryDataFromProvider. Any Throwable gives false.
     */
    public final boolean insertKeyData(String path, final ContentValues data) {
        boolean result = false;
        try {
            String usingAuthorityContentProvider = (String) m_lastIbKeyContentAuthority.get();
            final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
            if (BaseUtils.isNotNull(usingAuthorityContentProvider)) {
                // there is known authority - try it first
                if (extLogEnabled) {
                    m_logger.log("insertKeyDataInternal: using last authority " + usingAuthorityContentProvider, extLogEnabled);
                }

                result = insertDataToContentProviderInternal(usingAuthorityContentProvider, path, data);
            } else {
                for (String authority : TwsDataContentProvider.s_knownAuthorities) {
                    if (!isValidAuthority(authority)) {
                        continue;
                    }

                    if (extLogEnabled) {
                        m_logger.log("insertKeyDataInternal: using next authority " + authority, extLogEnabled);
                    }
                    result = insertDataToContentProviderInternal(authority, path, data);
                    if (result) {
                        m_lastIbKeyContentAuthority.set(authority);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            m_logger.err("failed insert", t);
        }
        return result;
    }

    /**
     * The MIME type is fetched only for logging; success is decided by the Uri that insert
     * returns.
     */
    public final boolean insertDataToContentProviderInternal(String authorityContentProvider, String path, ContentValues data) {
        final Uri uri = Uri.parse("content://" + authorityContentProvider + "/" + path);

        final ContentResolver contentResolver = SharedFactory.getTwsApp().instance().getContentResolver();
        if (contentResolver != null) {
            final String type = contentResolver.getType(uri);
            final Uri insertResult = contentResolver.insert(uri, data);
            final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
            if (extLogEnabled) {
                m_logger.log(String.format("insertDataToContentProviderInternal: type=%s, values ='%s', result='%s'", type, data, insertResult), extLogEnabled);
            }
            // Success means the provider returned a Uri for the inserted data.
            return insertResult != null;
        }
        return false;
    }

    /**
     * Any Throwable during the delete is logged and reported as false.
     */
    public boolean deleteSharedPref(final String key) {
        boolean result = false;
        try {
            result = deleteSharedPrefInternal(key);
        } catch (Throwable e) {
            m_logger.err("Failed to remove " + key, e);
        }
        return result;
    }

    public final boolean deleteSharedPrefInternal(final String key) {
        // The key is passed as the only selection argument with a null where clause, so the
        // provider decides how to match it.
        String[] whereClause = new String[]{key};

        String usingAuthorityContentProvider = (String) m_lastIbKeyContentAuthority.get();
        final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
        if (BaseUtils.isNotNull(usingAuthorityContentProvider)) {
            // there is known authority - try it first
            if (extLogEnabled) {
                m_logger.log("insertKeyDataInternal: using last authority " + usingAuthorityContentProvider, extLogEnabled);
            }
            // As with inserts, a cached authority is tried alone with no fallback to the list.
            return deleteSharedPref(usingAuthorityContentProvider, whereClause);
        } else {
            for (String authority : TwsDataContentProvider.s_knownAuthorities) {
                if (!isValidAuthority(authority)) {
                    continue;
                }

                if (extLogEnabled) {
                    m_logger.log("insertKeyDataInternal: using next authority " + authority, extLogEnabled);
                }
                boolean result = deleteSharedPref(authority, whereClause);
                if (result) {
                    m_lastIbKeyContentAuthority.set(authority);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Success means at least one row was reported deleted; for example, a result of 1 gives true
     * and 0 gives false.
     */
    public final boolean deleteSharedPref(String authority, String[] whereClause) {
        final Uri uri = Uri.parse("content://" + authority + "/" + TwsDataContentProvider.IB_KEY_SHARED_PREF_PATCH);

        final ContentResolver contentResolver = SharedFactory.getTwsApp().instance().getContentResolver();
        if (contentResolver != null) {
            final String type = contentResolver.getType(uri);
            final int deleteResult = contentResolver.delete(uri, null, whereClause);
            final boolean extLogEnabled = TwsDataContentProvider.extendedLog();
            if (extLogEnabled) {
                m_logger.log(String.format("deleteSharedPref:type='%s' result=%s", type, Arrays.asList(whereClause)), extLogEnabled);
            }
            return deleteResult != 0;
        }
        return false;
    }


    /**
     * Diagnostic pass that logs the MIME types of both paths for each valid authority. Exceptions
     * are caught per authority, so one failing provider does not stop the loop.
     */
    public void pingContentProviders() {

        for (String authority : TwsDataContentProvider.s_knownAuthorities) {
            if (!isValidAuthority(authority)) {
                continue;
            }
            m_logger.log(String.format("pingContentProviders: NEXT authority ='%s'", authority), m_logger.extLogEnabled());
            try {
                String type;
                Uri uri;
                final ContentResolver contentResolver = SharedFactory.getTwsApp().instance().getContentResolver();
                if (contentResolver != null) {
                    uri = Uri.parse("content://" + authority + "/" + TwsDataContentProvider.IB_KEY_SECURE_PATCH);
                    type = contentResolver.getType(uri);
                    m_logger.log(String.format("pingContentProviders: for '%s' type ='%s'", uri, type), true);

                    uri = Uri.parse("content://" + authority + "/" + TwsDataContentProvider.IB_KEY_SHARED_PREF_PATCH);
                    type = contentResolver.getType(uri);
                    m_logger.log(String.format("pingContentProviders: for '%s' type ='%s'", uri, type), true);
                    if (BaseUtils.isNotNull(type)) {
                        // This query goes through the cached or known authorities, not necessarily
                        // the authority being pinged.
                        final String val = queryIbKeySharedPrefString(IBKey.getAppActivatedKey());
                        final boolean ibKeyActivated = IBKey.isIbKeyActivated(val);
                        m_logger.log(String.format("pingContentProviders: remote IBKey is %s", ibKeyActivated ? "Activated" : "NOT Activated OR remote app Waking Up"), true);
                    } else {
                        m_logger.log("pingContentProviders: remote content provider isn't available.");
                    }
                } else {
                    m_logger.err("pingContentProviders: no content resolver found.");
                }
            } catch (Throwable e) {
                m_logger.err("pingContentProviders:", e);
            }
        }
    }

    /**
     * Returns the instance created when the class loads.
     */
    public static TwsDataContentConsumer instance() {
        return s_instance;
    }
}
