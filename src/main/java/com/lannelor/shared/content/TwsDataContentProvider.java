/*
 * Abstract ContentProvider base that holds the constants shared by providers and
 * TwsDataContentConsumer. These are the known authorities, the secure and shared-pref path
 * segments, column names, prebuilt URIs and UriMatchers. extendedLog is the switch that decides
 * whether the consumer logs detailed values.
 */
package com.lannelor.shared.content;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.net.Uri;

import com.connection.auth2.AuthenticationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TwsDataContentProvider extends ContentProvider {

    // The authority is the symbolic name for the provider class
    public static final List<String> s_knownAuthorities = new ArrayList<>(Arrays.asList(new String[]{
            "atws_app.data.shared.anycontentprovider.provider",
            "impact_app.data.shared.anycontentprovider.provider",
            "gt_app.data.shared.anycontentprovider.provider"
    }));

    /**
     * Path segments appended after the authority in every consumer URI.
     */
    protected static final String IB_KEY_SHARED_PREF_PATCH = "ibtws_ibkey_shared_pref_data";
    protected static final String IB_KEY_SECURE_PATCH = "ibtws_ibkey_data";

    // UriMatcher used to match against incoming requests
    public static UriMatcher s_ibKeyDataMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created with NO_MATCH as the default code, so match() returns NO_MATCH for any URI until
     * paths are added to it.
     */
    public static UriMatcher s_ibKeySharedPrefDataMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static UriMatcher s_testMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected static final String IBTWS_TEST_DATA = "encrypted_test_data";
    protected static final String IBTWS_IBKEY_DATA = "ibtws_ibkey_data";

    /**
     * Column names for the key, value and type triple that the consumer inserts on the shared-pref
     * path.
     */
    protected static final String IB_KEY_SHARED_PREF_KEY = "SHARED_PREF_KEY";
    protected static final String IB_KEY_SHARED_PREF_VALUE = "SHARED_PREF_VALUE";
    protected static final String IB_KEY_SHARED_PREF_TYPE = "SHARED_PREF_TYPE";

    // A content URI is a URI that identifies data in a provider
    public static final Uri CONTENT_URI = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/"+ IB_KEY_SECURE_PATCH);
    /**
     * This points at the shared-pref path.
     */
    public static final Uri IB_KEY_SHARED_PREF_CONTENT_URI = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/"+ IB_KEY_SHARED_PREF_PATCH);
    public static final Uri TEST_CONTENT_URI = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_test_data");

    public static boolean s_extendedLog = false;
    /**
     * True when the static flag is set or when authentication secret logging is enabled; consumer
     * methods log detailed values and results only when it holds.
     */
    public static boolean extendedLog() {
        return s_extendedLog || AuthenticationHandler.logAuthSecrets();
    }

}
