/*
 * Decides, right after login, whether a PROD user's settings and watchlist should be taken over
 * from the matching PAPER user's local config or from either user's cloud copy, and writes the
 * result into the PROD preferences. The constructor starts migrateApplicantPaperSettingsIfNeeded.
 * It first moves plain-named config files to their encrypted names, then copies PAPER settings
 * locally, then queues a background task that fetches the PROD and then the PAPER cloud
 * timestamps. WatchlistTimestampHolder collects the four timestamps and picks the newest source,
 * and migrateWatchlistIfNeeded copies or downloads that watchlist and records its name. The
 * Runnable given to the constructor is the completion signal and runs at the end of each path
 * except the exits for a disconnected control or missing login parameters.
 */
package com.lannelor.shared.activity.base;

import amc.connection.LoginParameters;

import android.app.Application;
import android.content.Context;

import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.PreferencesWrapper;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.web.ImpactRemoteAPI;
import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import login.UserCredentials;

import storage.manager.CloudStorageManager;
import storage.manager.CloudStorageTaskWorker;

import utils.DateFormatHelper;
import utils.ICallback;
import utils.S;
import utils.StringUtils;

public class ConfigMigrationState {
    /**
     * Test-only override: when non-null, the watchlist callback in migrateWatchlistIfNeeded
     * records this source instead of the chosen one, and first seeds a fixed sample watchlist if
     * PROD has no stored "quotes".
     */
    public static WatchlistSource s_simulateS3watchlistMigrateSource;//for s3 migration simulation
    /**
     * Completion signal supplied by the caller; run once migration has finished or been skipped,
     * but not on the disconnect or missing-login-parameters exits.
     */
    public final Runnable m_callBack;

    /**
     * Application data directory from ApplicationInfo; the shared_prefs paths built by
     * createUserFilePath and hasUserSettings are rooted here.
     */
    static public String dataDir() {
        return SharedFactory.getTwsApp().instance().getApplicationInfo().dataDir;
    }

    /**
     * Migration starts from the constructor, so m_callBack must be assigned first: the synchronous
     * early returns already read it.
     */
    public ConfigMigrationState(Runnable a_callBack) {
        m_callBack = a_callBack;
        migrateApplicantPaperSettingsIfNeeded();
    }

    public static Control control() {
        return Control.instance();
    }

    //- copy settings from PAPER to LIVE after Applicant login with PROD credentials
    //- Check exist files if(from), if (to) exists and overwrites (SHOW_WELCOME, EncLevels, isEncodedNames) in From and SAVE to TO
    //- Check if exist WATCHLIST_KEY_LIST in files From and CopyTO and Migrate on demand from cloud
    public final void migrateApplicantPaperSettingsIfNeeded() {
        // In case CANT access 'control' due disconnect or 'login parameters' - just exit
        Control control = control();
        // Both exits here return without running m_callBack, unlike the later no-migration exits.
        if (control.isConnected() == false) {
            S.log("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return;
        }
        final LoginParameters loginParameters = SharedFactory.getClient().loginParameters();
        if (loginParameters == null) {
            S.log("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            return;
        }
        final UserCredentials userCredentials = loginParameters.userCredentials();
        final String paperUserName = userCredentials.paperUserName();
        final String prodUserName = userCredentials.loginOrNameFromAlias();

        // Seems can't find the only one place when instead of encrypted 'user file name' wast stored original one
        // But in case this would occur - lets save migrate opportunity on flight.
        // Since later Encrypted one would be used instead of original one.
        copyToEncryptedConfigFileIfNeeded(paperUserName);
        copyToEncryptedConfigFileIfNeeded(prodUserName);

        // Config names from here on use the encrypted user names; the two calls above have already
        // moved any plain-named file to these names, so its data is still found.
        final String paperFileUserName = StringUtils.encryptUserFileName(paperUserName);
        final String prodFileUserName = StringUtils.encryptUserFileName(prodUserName);
        final UserAccountTypes accountTypes = control.userAccountTypes();
        // Counts as a PROD login only when the account is neither a prod-like paper account nor a
        // demo user; otherwise migration runs only when the forced cloud flag is set.
        boolean prodLogin = !accountTypes.isProdLikePaperAccount() && !accountTypes.isDemoUser();

        // test parameters
        boolean forcedAllowCloud = control().isForcedAllowCloud();
        S.log("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + prodLogin + "; forcedAllowCloud=" + forcedAllowCloud);

        if (!prodLogin && !forcedAllowCloud) {
            S.log(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                    prodLogin ? "PROD" : "PAPER or DEMO", userCredentials.isSimulatedTradingPaperUser() ? "is available" : "is NOT available"), true);
            m_callBack.run();
            return;
        }

        //- Check exist files if(from), if (to) exists and overwrites (SHOW_WELCOME, EncLevels, isEncodedNames) in From and SAVE to TO
        final Application application = SharedFactory.getTwsApp().instance();
        // These two PreferencesWrapper objects are handed to every later step, which reads from
        // paperConfig and writes into prodConfig.
        final PreferencesWrapper paperConfig = new PreferencesWrapper(UserPersistentStorage.userConfigName(paperFileUserName), application);
        // Shared between this method and the asynchronous cloud callbacks; fields not set before
        // findNewerWatchlistSource runs keep their default of zero.
        final WatchlistTimestampHolder changeDatesHolder = new WatchlistTimestampHolder();

        // The branch below migrates unless the user is not an applicant and prodConfig already
        // holds PAPER_USER_LOGGED_IN_AS_APPLICANT set to false; an absent key or a true value both
        // lead into migration.
        final PreferencesWrapper prodConfig = new PreferencesWrapper(UserPersistentStorage.userConfigName(prodFileUserName), application);
        // 2. check if not Applicant
        if (control.allowedFeatures().isApplicant() || !(prodConfig.containsKey("PAPER_USER_LOGGED_IN_AS_APPLICANT") && prodConfig.getBool("PAPER_USER_LOGGED_IN_AS_APPLICANT") == false)) {
            // 2.1 check whether the PAPER user was logged in as Applicant

            if (paperConfig.getBool("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
                // 2.1.1 take the PAPER watchlist timestamp
                changeDatesHolder.m_paperWatchListTimeStamp = paperConfig.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);
                // A missing WATCH_LIST_CHANGE_TIMESTAMP reads as Long.MAX_VALUE, the same value
                // this code stores elsewhere for an unknown time.
                S.log(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                        prodFileUserName, DateFormatHelper.formatFixDateEng(new Date(changeDatesHolder.m_paperWatchListTimeStamp))));
            } else {
                S.log(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", prodFileUserName));
                // Long.MAX_VALUE marks the PAPER config time as unknown when the PAPER user never
                // logged in as applicant.
                changeDatesHolder.m_paperWatchListTimeStamp = Long.MAX_VALUE;
            }

            // Like the PAPER value, a missing LIVE timestamp reads as Long.MAX_VALUE.
            changeDatesHolder.m_liveWatchListTimeStamp = prodConfig.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);

            // Settings in MIGRATE_KEY_LIST are copied synchronously here, before the cloud task is
            // queued, so the watchlist step later writes into an already updated prodConfig.
            migrateUserSettingIfNeeded(prodConfig, paperConfig, prodFileUserName, paperFileUserName);
        } else {
            S.log(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
            // This exit and the no-PROD-login exit above run m_callBack directly on the calling
            // thread.
            m_callBack.run();
            return;
        }

        // 3. request the cloud watchlist timestamps (PROD, then PAPER) and migrate the newest watchlist
        CloudStorageTaskWorker.instance().addTask(new Runnable() {
            @Override public void run() {
                // construct paperCloudManager

                final CloudStorageManager prodCloudMgr = control.storageManager();
                // Without a PROD storage manager no cloud timestamps are fetched, so the choice
                // rests on the two config timestamps and null managers are passed on.
                if (prodCloudMgr == null) {
                    S.log("mapProdToPaper-'importDeviceConfiguration' Cloud-Storage isn't available.");
                    // call directly migrate for cloud watchlists Cloud configuration isn't available
                    migrateWatchlistIfNeeded(null, changeDatesHolder.findNewerWatchlistSource(), paperConfig, prodConfig, null, null);
                    return;
                }

                // A second manager is built for the PAPER user with the same vendor, server and
                // access key as the PROD one.
                final CloudStorageManager paperCloudMgr = CloudStorageManager.create(paperFileUserName, control.storageVendorType(), control.storageVendorServer(), control.storageVendorAccessKey(), true);

                // Both users' cloud files share this device-specific name; only the owning manager
                // differs.
                final String storageFileName = WatchlistSyncHelper.storageFileName(WatchlistSyncHelper.currentDevice());
                S.log("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + storageFileName);

                // The PAPER request is made from inside the PROD callback, so the timestamps
                // arrive in order. Migration starts only after both arrive, or after PROD alone
                // when there is no PAPER user name.
                prodCloudMgr.downloadFile(storageFileName, new LastModifiedRemoteWatchList("PROD-" + prodFileUserName) {
                    @Override public void onFieldReceived(long value) {
                        String toPrint = !S.isNull(value) ? DateFormatHelper.formatFixDateEng(new Date(value)) : "NULL";
                        S.log(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", fieldName(), toPrint));
                        // An unknown time is stored as Long.MAX_VALUE; not-found and failure
                        // responses also arrive here as Long.MAX_VALUE through
                        // LastModifiedRemoteWatchList.
                        changeDatesHolder.m_liveCloudWatchListTimeStamp = S.isNull(value) ? Long.MAX_VALUE : value;

                        // get cloud with paperUserName
                        if (BaseUtils.isNotNull(paperFileUserName)) {
                            paperCloudMgr.downloadFile(storageFileName, new LastModifiedRemoteWatchList("PAPER-" + paperFileUserName) {
                                @Override public void onFieldReceived(long value) {
                                    String toPrint = !S.isNull(value) ? DateFormatHelper.formatFixDateEng(new Date(value)) : "NULL";
                                    S.log(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", fieldName(), toPrint));
                                    changeDatesHolder.m_paperCloudWatchListTimeStamp = S.isNull(value) ? Long.MAX_VALUE : value;

                                    // start migration once callback received
                                    final WatchlistSource watchlistSource = changeDatesHolder.findNewerWatchlistSource();
                                    // Migration, and with it m_callBack, runs from this nested
                                    // callback, not from the constructor's thread.
                                    migrateWatchlistIfNeeded(storageFileName, watchlistSource, paperConfig, prodConfig, paperCloudMgr, prodCloudMgr);
                                }
                            });
                        } else {
                            S.warning("no paperUserName = skip request TimeStamp for PAPER user");
                            // Without a PAPER user name the PAPER cloud timestamp is never set, so
                            // it keeps its default when the source is chosen.
                            migrateWatchlistIfNeeded(storageFileName, changeDatesHolder.findNewerWatchlistSource(), paperConfig, prodConfig, paperCloudMgr, prodCloudMgr);
                        }
                    }
                });
            }
        });

        // Runs once the cloud task is queued, without waiting for the watchlist migration; it is
        // skipped on every early return above.
        impactPreferencesMigration(application);
    }

    /**
     * Holds the four watchlist change times in milliseconds (PAPER and LIVE config, LIVE and PAPER
     * cloud) that findNewerWatchlistSource compares.
     */
    public static class WatchlistTimestampHolder {
        public long m_paperWatchListTimeStamp;
        public long m_liveWatchListTimeStamp;
        public long m_liveCloudWatchListTimeStamp;
        public long m_paperCloudWatchListTimeStamp;

        /**
         * Two times closer than this count as equal, so a source replaces the current choice only
         * when it is more than 10 seconds newer.
         */
        public static long GRACE_PERIOD = 10_000;  //10 sec grace

        /**
         * Starts with LIVE_CONFIG and lets PAPER config, PAPER cloud and LIVE cloud in turn
         * replace the winner when newer by more than GRACE_PERIOD. Each candidate is compared with
         * the current winner's time. Example: live config 100_000 and paper config 200_000 give
         * PAPER_CONFIG; paper cloud 205_000 is within 10_000, so it stays; live cloud 300_000 then
         * gives LIVE_CLOUD.
         */
        public WatchlistSource findNewerWatchlistSource() {
            WatchlistSource result = WatchlistSource.LIVE_CONFIG;
            long liveMigrateTimeStamp = m_liveWatchListTimeStamp;

            // Values that S.isNull rejects are skipped; a candidate within the grace period loses
            // to the earlier one, so ties favour LIVE_CONFIG.
            if (!S.isNull(m_paperWatchListTimeStamp) && isTimeBigger(m_paperWatchListTimeStamp, liveMigrateTimeStamp)) {
                result = WatchlistSource.PAPER_CONFIG;
                liveMigrateTimeStamp = m_paperWatchListTimeStamp;
            }

            if (!S.isNull(m_paperCloudWatchListTimeStamp) && isTimeBigger(m_paperCloudWatchListTimeStamp, liveMigrateTimeStamp)) {
                result = WatchlistSource.PAPER_CLOUD;
                liveMigrateTimeStamp = m_paperCloudWatchListTimeStamp;
            }

            if (!S.isNull(m_liveCloudWatchListTimeStamp) && isTimeBigger(m_liveCloudWatchListTimeStamp, liveMigrateTimeStamp)) {
                result = WatchlistSource.LIVE_CLOUD;
            }

            S.log("findNewerWatchlistSource() ret=" + result);
            return result;
        }

        /**
         * True when the right value counts as null per S.isNull, or when left exceeds right by
         * more than GRACE_PERIOD, since && binds tighter than ||. Example: 1_000_020_000 against
         * 1_000_000_000 differs by 20_000, giving true; 1_000_005_000 differs by 5_000, giving
         * false.
         */
        public static boolean isTimeBigger(long leftValue, long rightValue) {
            return S.isNull(rightValue)
                   || Math.abs(leftValue - rightValue) > GRACE_PERIOD && leftValue > rightValue;  // 10 sec grace
        }
    }

    /**
     * Base for the timestamp requests: subclasses supply onFieldReceived, and not-found or failure
     * responses become Long.MAX_VALUE so the request chain continues instead of stopping.
     */
    public abstract static class LastModifiedRemoteWatchList extends CloudStorageManager.DownloadLastModifiedHandler {
        public final String m_userLogPrefix;

        public LastModifiedRemoteWatchList(String a_userLogPrefix) {
            m_userLogPrefix = a_userLogPrefix;
        }

        /**
         * Progress and file content are ignored; only the value passed to onFieldReceived matters.
         */
        @Override public void onProgressInt(final int percent) {}

        @Override public void onFileDownloadCompleted(byte[] content) {}

        @Override public void onNotFound() {
            S.err(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", m_userLogPrefix));
            onFieldReceived(Long.MAX_VALUE);
        }

        @Override public void onFailureInt(final String errorReason) {
            S.err(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", m_userLogPrefix, errorReason));
            onFieldReceived(Long.MAX_VALUE);
        }

        /**
         * Field name handed to the base handler and printed in the subclasses' log lines.
         */
        @Override public String fieldName() {return "Last-Modified";}
    }

    /**
     * Downloads the chosen cloud watchlist into prodConfig and runs the given callback from each
     * terminal handler.
     */
    public static class RemoteWatchListDownloader extends CloudStorageManager.DownloadProgressHandler {
        public final Runnable m_callBack;
        public final PreferencesWrapper m_prodConfig;

        public RemoteWatchListDownloader(PreferencesWrapper a_prodConfig, Runnable a_callBack) {
            m_prodConfig = a_prodConfig;
            m_callBack = a_callBack;
        }

        @Override public void onProgressInt(final int percent) {}

        /**
         * A parse error is logged and leaves pages null, so prodConfig stays unchanged but the
         * callback still runs.
         */
        @Override public void onFileDownloadCompleted(byte[] content) {
            S.log("RemoteWatchListDownloader.onFileDownloadCompleted() payload=" + content);
            Vector pages = null;
            try {
                pages = WatchlistSyncHelper.parseWatchlistXml(content);
            } catch (final Exception ex) {
                S.err("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud" + new String(content), ex);
            }

            S.log(" parseWatchlistXml=" + pages);

            if (pages != null) {
                // Pages are re-encoded into the local "quotes" format, and INITIALIZED_FROM_CLOUD
                // is set alongside.
                String toWrite = QuotePagePersistentItem.encodePages(pages);
                S.log("mapProdToPaper-ConfigMigrationState toWrite=" + toWrite);
                m_prodConfig.put("quotes", toWrite);
                m_prodConfig.put("INITIALIZED_FROM_CLOUD", true);
            }

            m_callBack.run();
        }

        /**
         * Not-found and failure leave prodConfig as it is and still complete the migration.
         */
        @Override public void onNotFound() {
            S.err("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            m_callBack.run();
        }

        @Override public void onFailureInt(final String errorReason) {
            S.err(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", errorReason));
            m_callBack.run();
        }
    }

    /**
     * Fire-and-forget: the service result is only logged, and neither outcome touches the configs
     * or m_callBack.
     */
    public final void impactPreferencesMigration(final Context context) {

        if (AllowedFeatures.allowImpactSettingMigration() == false) {
            S.warning("ConfigMigrationState.impactPreferencesMigration migration is not allowed");
            return;
        }

        ImpactRemoteAPI.restoreUserSettings(context, new ICallback() {
            @Override
            public void done(final Object result) {
                // Forwards the generic result to the String overload below.
                done((String) result);
            }

            // only log the response on migration success
            public void done(final String migrationResponse) {
                S.log("ConfigMigrationState.impactPreferencesMigration. Migration request successful. Service response: " + migrationResponse, true);
            }

            // only log error on migration failure
            @Override
            public void fail(final String migrationError) {
                S.err("ConfigMigrationState.impactPreferencesMigration. Migration request failed with reason: " + migrationError);
            }
        });
    }

    /**
     * Records which source was used and then runs m_callBack. PAPER_CONFIG is copied
     * synchronously, cloud sources are downloaded first, and LIVE_CONFIG needs no copy.
     * storageFileName and both managers may be null when cloud storage was unavailable.
     */
    public final void migrateWatchlistIfNeeded(final String storageFileName, final WatchlistSource source, final PreferencesWrapper paperConfig, final PreferencesWrapper prodConfig,
                                          final CloudStorageManager paperCloudMgr, final CloudStorageManager prodCloudMgr) {
        // Shared completion step: it writes watchlist_migrate_source into prodConfig and then
        // signals the outer callback, so each call must run it exactly once.
        final Runnable callback = new Runnable() {
            @Override public void run() {
                // Local copy because the captured parameter is final and the simulation may
                // replace it.
                WatchlistSource source2 = source;
                S.log("migrateWatchlistIfNeeded.callback.run() watchlistSource=" + source2);

                // simulate migration for test only!
                if (s_simulateS3watchlistMigrateSource != null) {
                    S.debug("simulateS3watchlistMigrateTarget -> source=" + source2);
                    // fill a hardcoded watchlist when none is stored, for simulation purpose
                    if (BaseUtils.isNull(prodConfig.getStr("quotes"))) {
                        S.err("simulate hardcoded watchlist from s3");
                        Vector pages = WatchlistSyncHelper.parsePredefinedFormatPages("$Favorites,416904@CBOE,265598,3691937");

                        String toWrite = QuotePagePersistentItem.encodePages(pages);
                        prodConfig.put("quotes", toWrite);
                        S.log(" hardcodedWatchlists=" + pages);
                    }

                    source2 = s_simulateS3watchlistMigrateSource;
                }

                String sourceName = source2.getName();
                S.log("migrate sourceName=" + sourceName);
                // Stored for LIVE_CONFIG too, so later readers can tell which source the watchlist
                // came from.
                prodConfig.put("watchlist_migrate_source", sourceName);

                ConfigMigrationState.this.m_callBack.run();
            }
        };

        if (source == WatchlistSource.LIVE_CONFIG) {
            // LIVE watchlist is already in place
            S.log("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
        } else {
            S.log(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", source), true);

            // for PAPER_CONFIG copy the WatchList keys to prod Config storage
            if (source == WatchlistSource.PAPER_CONFIG) {
                // Only keys in WATCHLIST_KEY_LIST are copied, and PAPER_PROD_MIGRATION_APPLIED
                // records that this copy happened.
                prodConfig.copyFrom(paperConfig, UserPersistentStorage.WATCHLIST_KEY_LIST);
                prodConfig.put("PAPER_PROD_MIGRATION_APPLIED", true);

                // - download the watchlist from the chosen cloud
            } else if (source == WatchlistSource.PAPER_CLOUD || source == WatchlistSource.LIVE_CLOUD) {
                // A null manager, as passed when PROD cloud storage was unavailable, falls through
                // to the error log and the direct callback.
                final CloudStorageManager cloudStorage = source == WatchlistSource.PAPER_CLOUD ? paperCloudMgr : prodCloudMgr;
                if (cloudStorage != null) {
                    cloudStorage.downloadFile(storageFileName, new RemoteWatchListDownloader(prodConfig, callback));
                    return;//callback is run by the downloader
                }

                S.err(String.format("mapProdToPaper-ConfigMigrationState: failed %s migration since cloud isn't available. ", source));
            } else
                S.err(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", source));
        }

        // Reached on every path except a started download, whose handler runs the callback itself.
        callback.run();
    }

    //      2.2 if no TO (liveConfig) || overwrite from FROM
    //      2.3  migrate Config from FROM to TO
    public final void migrateUserSettingIfNeeded(final PreferencesWrapper prodConfig, final PreferencesWrapper paperConfig, final String prodFileUserName, final String paperFileUserName) {
        // Compares modification times of the two shared_prefs XML files; File.lastModified returns
        // 0 for a missing file, so an absent PROD file counts as older.
        final String paperFilePath = createUserFilePath(paperFileUserName);
        File file = new File(paperFilePath);
        final String prodFilePath = createUserFilePath(prodFileUserName);
        File file2 = new File(prodFilePath);
        // Copies only when PAPER has data and PROD is empty or older. Example: PAPER modified at
        // 5_000 and PROD at 3_000 gives a copy; the reverse keeps PROD.
        if (!paperConfig.isEmpty() && (prodConfig.isEmpty() || file.lastModified() > file2.lastModified())) {
            S.log(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s", paperFileUserName, prodFileUserName), true);
            // Only keys in MIGRATE_KEY_LIST are copied.
            prodConfig.copyFrom(paperConfig, UserPersistentStorage.MIGRATE_KEY_LIST);
        } else S.log("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
    }

    /**
     * True only when free-user quote pages are stored and no user-specific config file exists.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!isFreeUtilitiesUsed()) {
            if (S.debugEnabled()) {
                S.debug("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }
            return false;
        }
        return !hasUserSettings();
    }

    public static boolean hasUserSettings() {
        // File.list returns null when the directory is missing, which is handled like an empty
        // folder.
        final File sharedPrefs = new File(String.format("%s/shared_prefs/", dataDir()));
        final String[] list = sharedPrefs.list();
        if (list != null && list.length > 0) {
            for (final String fileName : list) {
                // The two fixed names are excluded; any other file with the storage prefix is
                // taken as a user-specific config.
                if (!S.equalsIgnoreCase(fileName, "com.lannelor.handydsa.persistance.storage.xml")
                        && !S.equalsIgnoreCase(fileName, "com.lannelor.handydsa_preferences.xml")
                        && fileName.startsWith("com.lannelor.handydsa.persistance.storage.")) {
                    if (S.debugEnabled()) {
                        S.debug(String.format("ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'", fileName));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isFreeUtilitiesUsed() {
        // Null and empty lists both count as not used.
        final List quotePages = SharedFactory.getPersistentStorage().quotePages();
        return (quotePages != null && !quotePages.isEmpty());
    }

    /**
     * Path of the user's shared preferences XML under dataDir, used for the existence and
     * modification-time checks.
     */
    public static String createUserFilePath(final String a_userName) {
        return String.format("%s/shared_prefs/%s.xml", dataDir(), UserPersistentStorage.userConfigName(a_userName));
    }

    /**
     * Moves a config stored under the plain user name to the encrypted name; null names return at
     * once.
     */
    public static void copyToEncryptedConfigFileIfNeeded(String a_userName) {
        if (BaseUtils.isNull(a_userName))
            return;

        final String userFilePath = createUserFilePath(a_userName);
        File originalFile = new File(userFilePath);

        final String encryptUserFileName = StringUtils.encryptUserFileName(a_userName);

        File encryptedFile = new File(createUserFilePath(encryptUserFileName));

        // if exists both file with original name and encrypted name, nothing to do any more
        if (encryptedFile.exists() && originalFile.exists()) {
            // When both files exist neither is touched, so the encrypted file is never
            // overwritten.
            S.err("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
        } else if (originalFile.exists()) {
            // Only the plain file exists: its config is copied into the encrypted one with a null
            // key list, then the plain file is deleted. If only the encrypted file or neither
            // exists, nothing happens.
            final Application application = SharedFactory.getTwsApp().instance();
            final PreferencesWrapper originalConfig = new PreferencesWrapper(UserPersistentStorage.userConfigName(a_userName), application);
            final PreferencesWrapper encryptedConfig = new PreferencesWrapper(UserPersistentStorage.userConfigName(encryptUserFileName), application);

            encryptedConfig.copyFrom(originalConfig, null);
            // remove originalFile
            final boolean deleted = originalFile.delete();

            // These lines include the plain user name in the path, so they, and the delete result,
            // are logged only when logAuthSecrets allows.
            if (AuthenticationHandler.logAuthSecrets()) {
                S.log(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", userFilePath), true);
                S.log(String.format("ConfigMigrationState:  %s to remove original file '%s' ", deleted ? "succeeded" : "failed", userFilePath), true);
            }
        }
    }
}
