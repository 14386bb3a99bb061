/*
 * Adapts the shared scanners manager to this app. The saved scanner string and the reset flag are
 * read and written through the Config singleton, and saveConfig() does nothing. Cloud scanner
 * calls go to CloudScannersManager only when the feature is allowed and the user is paid. Static
 * helpers build the Intent that opens the filter editor for a local or cloud scanner, and turn the
 * editor's returned bundle into CodeText filters.
 */
package com.lannelor.shared.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scanner.CodeText;
import scanner.LocalScanner;
import scanner.ScannersManager;

public class AScannersManager extends ScannersManager {

    /**
     * The feature flag from Control and the paid-user check must both hold.
     */
    public static boolean allowCloudScanners() {
        return Control.instance().allowedFeatures().allowCloudScanners()
                && SharedFactory.getClient().isPaidUser();
    }

    /**
     * Creates the single instance lazily, in the inherited s_instance field, on the first call.
     */
    public static ScannersManager instance() {
        if( s_instance == null ) {
            s_instance = new AScannersManager();
        }
        return s_instance;
    }

    public static Config config() {
        return Config.INSTANCE;
    }

    @Override
    public boolean resetScanners() {
        return config().resetScanners();
    }

    @Override
    public void resetScanners(boolean set) {
        config().resetScanners(set);
    }

    @Override
    public String scannersStr() {
        return config().scannersStr();
    }

    @Override
    public void scannersStr(String str) {
        config().scannersStr(str);
    }

    @Override
    public void saveConfig() { }

    @Override
    public List cloudScannerList() {
        // Without cloud access the list is null, not empty.
        return allowCloudScanners()
                ? CloudScannersManager.instance().cloudScannerList()
                : null;
    }

    @Override
    public boolean cloudScannerFailed() {
        // Without cloud access this reports failure.
        return allowCloudScanners()
                ? CloudScannersManager.instance().cloudScannerFailed()
                : true;
    }

    /**
     * For a local scanner, the editor receives the scanner's instrument code and name.
     */
    public static Intent createEditScannerIntent(Context context, LocalScanner scanner) {
        Intent intent = new Intent(context, SharedFactory.getClassProvider().getEditFiltersActivity());
        intent.putExtra("INSTRUMENT_CODE", scanner.instrument().code());
        intent.putExtra("SCANNER_NAME", scanner.scannerContent().name());
        return intent;
    }

    /**
     * For a cloud scanner, the raw blob is passed instead of an instrument code.
     */
    public static Intent createEditScannerIntent(Context context, String scannerName, String blob) {
        Intent intent = new Intent(context, SharedFactory.getClassProvider().getEditFiltersActivity());
        intent.putExtra("CCP_CLOUD_JSON_SCANNER", blob);
        intent.putExtra("SCANNER_NAME", scannerName);
        return intent;
    }

    /**
     * Each key of the parcelable's filter bundle becomes one CodeText holding that key's string
     * value, in the bundle's key iteration order. The Intent must carry the parcelable.
     */
    public static java.util.List getScannerFilters(Intent intent) {
        EditFiltersActLogic.EditFilterParcelable parcelable = intent.getParcelableExtra(EditFiltersActLogic.EditFilterParcelable.EDIT_FILTER_PARCELABLE);
        BaseBundle settingsBundle = parcelable.getFilterValues();
        java.util.List newFilters = new CopyOnWriteArrayList();
        for( String code : settingsBundle.keySet() ) {
            newFilters.add( new CodeText( code, settingsBundle.getString(code ) ) );
        }
        return newFilters;
    }
}
