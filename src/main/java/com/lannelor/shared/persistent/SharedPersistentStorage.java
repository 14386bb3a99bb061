/*
 * Keeps app-wide settings and cached files. At construction it reads each section from one
 * preferences store into an in-memory holder: quote pages, suppressed messages and dialogs, token
 * storages, miscellaneous URLs, known and demo users, and others. Save methods encode a holder and
 * put it back under the same key. Some write at once and some queue the write as a task on
 * AWorker. Binary files live in named subdirectories of the app files dir, and each name is
 * resolved through fileInsideDir so it stays inside its directory. A static reference set through
 * instance(SharedPersistentStorage) exposes the current object.
 */
package com.lannelor.shared.persistent;

import amc.persistent.QuotePersistentItem;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.intro.IntroStorage;
import com.lannelor.shared.ui.ScrollablePricePanelViewModel;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.connection.auth2.LoadedTokenData;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import login.UserCredentialsForDemoEmail;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

import utils.Base64;
import utils.BaseLinkUtil;
import utils.ChangeTrackableArrayList;
import utils.Log;
import utils.S;

public abstract class SharedPersistentStorage extends BasePersistentStorage implements IPersistentStorage {
    public final FeatureIntroStorage m_featureIntroStorage = FeatureIntroStorage.instance();

    public final Context m_appContext;
    public final PreferencesWrapper m_persistanceStorage;

    /**
     * Quote pages with a dirty flag; saveQuotePagesIfNeeded uses the flag to skip writes.
     * saveQuotePages replaces this reference on the worker thread, so a caller holding the old
     * list will not see later saves.
     */
    public ChangeTrackableArrayList m_quotePages = new ChangeTrackableArrayList();

    /**
     * Cache of combo leg items keyed by the raw conidex string, filled by getOrCreateComboLeg and
     * emptied by clearCache.
     */
    public final Map m_comboLegsItems = new HashMap<>();

    /**
     * Suppressed message ids mapped to an optional server action string; an empty action still
     * counts as suppressed, because lookups test only for the key.
     */
    public final AbstractConfigMap m_suppressedMessages = new AbstractConfigMap() {
        @Override
        public IParser getParser() {
            return STRING_PARSER;
        }
    };

    /**
     * Suppressed dialog ids; the stored value is always an empty string, and only key presence
     * matters.
     */
    public final AbstractConfigMap m_suppressedDialogs = new AbstractConfigMap() {
        @Override
        public IParser getParser() {
            return STRING_PARSER;
        }
    };

    public final AbstractConfigMap m_preCheckedDialogs = new AbstractConfigMap() {
        @Override
        public IParser getParser() {
            return STRING_PARSER;
        }
    };

    public final DataAvailabilityStorage m_dataAvailabilityStorage = new DataAvailabilityStorage();

    public final ConmanSslStatusStorage m_conmanSslStorage = new ConmanSslStatusStorage();

    public final MiscUrlStorage m_miscUrls = new MiscUrlStorage();

    public final DemoUsersStorage m_demo = new DemoUsersStorage();

    public final KnownUsersStorage m_knownUsers = new KnownUsersStorage();

    public final IntroStorage m_newIntroStorage = new IntroStorage();

    /**
     * Current shared storage, or null before instance(...) is called or after destroy(); static
     * callers such as logUploadUrl must handle null.
     */
    public static SharedPersistentStorage s_instance;

    public static void instance(SharedPersistentStorage instance) {
        S.log("SharedPersistentStorage.instance(): " + instance, true);
        s_instance = instance;
    }

    public static void destroy() {
        S.log("SharedPersistentStorage.destroy(): " + s_instance, true);
        s_instance = null;
    }

    /**
     * Config.init runs first because later init steps read Config.INSTANCE (read-only user,
     * upgrade flags). m_persistanceStorage must be assigned before any init call, since each one
     * reads from it.
     */
    public SharedPersistentStorage(Context context) {
        m_appContext = context;
        Config.init(context);
        m_persistanceStorage = new PreferencesWrapper("com.lannelor.handydsa.persistance.storage", context);
        initQuotePages();
        initMessages();
        initDialogs();
        // Runs after initMessages and initDialogs, so the entries it adds for new users go into
        // the already loaded maps and are saved together with them.
        initAutoSuppressedMessages();
        initPreCheckedDialogs();
        initDataAvailability();
        initConmanSsl();
        initLayouts();
        initMiscUrls();
        initDemoUsers();
        initKnownUsers();
        initWebAppFiles();
        initTstStorage();
        initStStorage();
        initPstStorage();
        initSstStorage();
        initMiscSettings();
        initNewIntro();
        // Runs last; each construction empties the shared-image directory, so Uris handed out
        // earlier no longer resolve to files.
        cleanupSocialSharedStorage();
    }

    public void cleanupSocialSharedStorage() {
        try {
            // getStorageDir creates the directory if absent. It is then deleted with its contents
            // and recreated by mkdir, so it ends up existing and empty.
            File socialStorage = getStorageDir(m_appContext, "com.lannelor.handydsa.social_shared");
            if (socialStorage.exists()) {
                deleteFilesRecursively(socialStorage);
            }
            socialStorage.mkdir();
        } catch (Exception e) {
            S.err("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }
    }

    /**
     * Accepts a data URL or a bare Base64 payload and writes the decoded bytes to a
     * timestamp-named file. It returns a FileProvider Uri, or null on any error.
     */
    public Uri saveDataIntoSocialSharedStorage(String url) {
        try {
            String encodedData;
            String fileExtension = ".png";
            // The limit of 2 keeps any later commas inside the payload. Example:
            // "data:image/jpeg;base64,AAAA" splits into "data:image/jpeg;base64" and "AAAA".
            String[] pieces = url.split(",", 2);
            if (pieces.length == 2) {
                encodedData =  pieces[1];
                // Takes the text between the first '/' and the first ';' of the header. For
                // "data:image/jpeg;base64" that gives ".jpeg". A header without ';' makes
                // substring throw, and the catch then returns null.
                fileExtension = "." + pieces[0].substring(pieces[0].indexOf("/") + 1, pieces[0].indexOf(";"));
            } else {
                // Without a comma the whole string is treated as the payload, and the ".png"
                // default extension is kept.
                encodedData = pieces[0];
            }
            byte[] data = (Base64.decodeChromium(encodedData.getBytes()));
            File socialStorage = getStorageDir(m_appContext, "com.lannelor.handydsa.social_shared");
            // Names files by current milliseconds; two saves in the same millisecond would write
            // to the same file.
            String fileName = String.valueOf(System.currentTimeMillis()) + fileExtension;
            File encodedFile = fileInsideDir(socialStorage, fileName);
            writeBinaryData(data, encodedFile);
            return FileProvider.getUriForFile(m_appContext, "com.lannelor.fileprovider", encodedFile);
        } catch (Exception e) {
            S.err("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty directory. listFiles
     * returns null for plain files, which ends the recursion.
     */
    public final void deleteFilesRecursively(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFilesRecursively(child);
            }
        }
        try {
            // File.delete reports failure by returning false, which is ignored here. The catch
            // only covers runtime exceptions such as SecurityException.
            fileOrDirectory.delete();
        } catch (Exception e) {
            S.warning( "SharedPersistentStorage.deleteFilesRecursively can't delete file: " + fileOrDirectory + ". Cause: " + e.getMessage());
        }
    }

    /**
     * Maps each stored web app file name to its version string, persisted as a whole under
     * "web_app_files".
     */
    public final AbstractConfigMap m_webAppFileIndex = new AbstractConfigMap() {
        @Override
        public IParser getParser() {
            return STRING_PARSER;
        }
    };

    public final void initWebAppFiles() {
        String encodedWebAppFiles = m_persistanceStorage.getStr("web_app_files");
        if (BaseUtils.isNotNull(encodedWebAppFiles)){
            m_webAppFileIndex.decode(encodedWebAppFiles);
        }
    }

    public void initMiscSettings() {
        // Sets the buy/sell order only once, when Config has no value yet. The value depends on
        // whether the previous build is at or below a fixed version.
        if (!Config.INSTANCE.containsKey("TRADE_BUTTON_SELL_BUY")) {
            boolean trBtnBuySellReversed = BaseTwsPlatform.prevBuildVerEqualsOrLess("830.a-928");
            Config.INSTANCE.buySellReversed(trBtnBuySellReversed);
        }
        if (BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            // Only fresh installs get isIbKeyInNavMenu(true); upgrading users keep their stored
            // setting.
            Config.INSTANCE.isIbKeyInNavMenu(true);
        }
    }

    public void initLayouts() {
        // Reset comes first so that reinitializing with an empty store leaves no layouts from a
        // previous parse.
        BaseLayoutManager.reset();
        String layouts = m_persistanceStorage.getStr("layouts");
        if (!BaseUtils.isNull(layouts)) {
            BaseLayoutManager.parseLayouts(layouts);
        } else {
            S.log("'layouts' storage is empty", true);
        }
    }

    @Override
    public void saveLayouts() {
        String layouts = BaseLayoutManager.instance().saveLayouts();
        // A null or empty encoding is not written, so the previously stored layouts stay in place.
        if (BaseUtils.isNotNull(layouts)) {
            m_persistanceStorage.put("layouts", layouts);
        }
    }

    public void saveWebAppFile(String name, String version, String content) {
        // Converts text with the platform default charset; readWebAppFile decodes with the same
        // default.
        saveWebAppFile(name, version, content.getBytes());
    }

    /**
     * Saves file into web app files storage
     * @param name - file name
     * @param version - version
     * @param decodedData - decoded binary data
     */
    public void saveWebAppFile(String name, String version, byte[] decodedData) {
        try {
            File storageDir = getStorageDir(m_appContext, "com.lannelor.handydsa.web_app_storage");
            File encodedFile = fileInsideDir(storageDir, name);
            // The file is written before the index is updated. If writing throws IOException, the
            // version is not recorded and the index is not saved.
            writeBinaryData(decodedData, encodedFile);
            m_webAppFileIndex.put(name, version);
            String encodedWebAppFiles = m_webAppFileIndex.encode();
            // Persists the whole index on every save, not just the new entry.
            m_persistanceStorage.put("web_app_files", encodedWebAppFiles);
        } catch (IOException e) {
            S.err("Error saving file: name=" + name + ": " + e, e);
        }
    }

    public boolean isLinkToWebAppStorage(Uri uri) {
        // Only file-scheme Uris can point into the web app storage; any other scheme returns false
        // without touching the disk.
        if (!BaseLinkUtil.isFileLink(uri.getScheme())) {
            return false;
        }
        boolean weHaveImage = false;
        try {
            File storageDir = getStorageDir(m_appContext, "com.lannelor.handydsa.web_app_storage");
            // Compares by path prefix: a Uri path starting with the storage dir path counts as
            // inside it. A null path becomes a non-null string first, and any failure leaves the
            // result false.
            weHaveImage = BaseUtils.notNull(uri.getPath()).startsWith(storageDir.getPath());
        } catch (Throwable ex) {
            S.err("Failed to detect webapp storage", ex);
        }
        return weHaveImage;
    }

    public String readWebAppFile(String name) throws IOException {
        File storageDir = getStorageDir(m_appContext, "com.lannelor.handydsa.web_app_storage");
        byte[] bytes = readBinaryFile(fileInsideDir(storageDir, name));
        return new String(bytes);
    }

    public String loadWebAppFileUrl(String name) {
        try {
            File storageDir = getStorageDir(m_appContext, "com.lannelor.handydsa.web_app_storage");
            File file = fileInsideDir(storageDir, name);
            if (file.exists()) {
                return "file://" + file.getAbsolutePath();
            }
        } catch (IOException e) {
            S.err("error loading image: " + e, e);
        }
        return null;
    }

    public String getWebAppFileVersion(String name) {
        // Null when the name was never saved through saveWebAppFile or absent from the decoded
        // index.
        return (String) m_webAppFileIndex.get(name);
    }

    public final void initQuotePages() {
        // Cleared first so a repeated call does not duplicate pages. When storage is empty the
        // list stays empty.
        m_quotePages.clear();
        String quotes = m_persistanceStorage.getStr("quotes");
        if (!BaseUtils.isNull(quotes)) {
            List pages = QuotePagePersistentItem.parsePages(quotes);
            m_quotePages.addAll(pages);
            // Pages just loaded match storage, so the dirty flag is reset to keep
            // saveQuotePagesIfNeeded from writing them straight back.
            m_quotePages.resetDirtyFlag();
        } else {
            S.log("'quotes' storage is empty", true);
        }
    }

    @Override
    public void saveQuotePagesIfNeeded(final Runnable onSaveListener) {
        // With nothing to save, the listener runs at once on the caller's thread. Otherwise it
        // runs later on the worker thread after the write.
        if (!m_quotePages.isDirty()) {
            if (onSaveListener != null) {
                onSaveListener.run();
            }
            return;
        }
        saveQuotePages(m_quotePages, onSaveListener);
    }

    @Override
    public void saveQuotePages(List quotePages, final Runnable onSaveListener) {
        // Each page is copied through its copy constructor, so edits the caller makes after this
        // call do not change what gets saved.
        final ChangeTrackableArrayList itemsCopy = new ChangeTrackableArrayList();
        for (Object quotePage: quotePages) {
            QuotePagePersistentItem page = (QuotePagePersistentItem) quotePage;
            itemsCopy.add(new QuotePagePersistentItem(page));
        }
        itemsCopy.resetDirtyFlag();
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                // The swap happens on the worker thread; until then m_quotePages still refers to
                // the previous list.
                m_quotePages = itemsCopy;
                String encodedPages = QuotePagePersistentItem.encodePages(m_quotePages);
                // An empty encoding is not written, leaving the previously stored pages under
                // "quotes".
                if (BaseUtils.isNotNull(encodedPages)) {
                    m_persistanceStorage.put("quotes", encodedPages);
                }
                if (onSaveListener != null) {
                    onSaveListener.run();
                }
            }
        });
    }

    public static byte[] readBinaryFile(File file) throws IOException {
        try (FileInputStream fin = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            // Reads 128 bytes at a time until read returns -1. Try-with-resources closes both
            // streams even if a read fails.
            for (int bytesRead = fin.read(buffer); bytesRead != -1; bytesRead = fin.read(buffer)) {
                bout.write(buffer, 0, bytesRead);
            }
            return bout.toByteArray();
        }
    }

    public void saveImageBinary(String name, byte[] decodedData) throws IOException {
        File storageDir = getStorageDir(m_appContext, "cached_image_storage");
        File imageFile = fileInsideDir(storageDir, name);
        writeBinaryData(decodedData, imageFile);
    }

    public byte[] readImageBinary(String name) throws IOException {
        File storageDir = getStorageDir(m_appContext, "cached_image_storage");
        return readBinaryFile(fileInsideDir(storageDir, name));
    }

    public boolean deleteImageBinary(String name) throws IOException {
        File storageDir = getStorageDir(m_appContext, "cached_image_storage");
        File imageFile = fileInsideDir(storageDir, name);
        // Returns false instead of throwing when the file does not exist or cannot be deleted.
        // Only an invalid name throws.
        return imageFile.delete();
    }

    public void saveVideoBinary(String name, byte[] decodedData) throws IOException {
        File storageDir = getStorageDir(m_appContext, "cached_video_storage");
        File videoFile = fileInsideDir(storageDir, name);
        writeBinaryData(decodedData, videoFile);
    }

    public boolean deleteVideoBinary(String name) throws IOException {
        File storageDir = getStorageDir(m_appContext, "cached_video_storage");
        File videoFile = fileInsideDir(storageDir, name);
        return videoFile.delete();
    }

    /**
     * Rejects names that resolve outside baseDir. Example: with base /files/cached_image_storage,
     * the name "../x" resolves to /files/x, which lacks the "/files/cached_image_storage/" prefix,
     * so IOException is thrown. Appending the separator also rejects a sibling such as
     * /files/cached_image_storage2.
     */
    private static File fileInsideDir(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("file is outside of storage dir: " + name);
        }
        return file;
    }

    public static void writeBinaryData(byte[] decodedData, File imageFile) throws IOException {
        // FileOutputStream truncates an existing file, so saving the same name replaces its
        // contents. close runs in finally even if write fails.
        FileOutputStream os = new FileOutputStream(imageFile);
        try {
            os.write(decodedData);
            os.flush();
        } finally {
            os.close();
        }
    }

    public static File getStorageDir(Context context, String name) throws IOException {
        return getStorageDir(context, name, true);
    }

    /**
     * Directories sit under Context.getFilesDir(). With create false, a File that may not exist is
     * returned. A failed mkdirs throws, with the base dir path in the message.
     */
    public static File getStorageDir(Context context, String name, boolean create) throws IOException {
        File baseDir = context.getFilesDir();
        File storageDir = new File(baseDir, name);
        if (!storageDir.exists() && create) {
            if (!storageDir.mkdirs()) {
                throw new IOException("unable to create storage dir: " + baseDir.getCanonicalPath());
            }
        }
        return storageDir;
    }

    public final void initDataAvailability() {
        loadSingleEncodable(m_dataAvailabilityStorage, "data_availability");
    }

    @Override
    public void saveDataAvailability() {
        saveSingleEncodable(m_dataAvailabilityStorage, "data_availability");
        // Logs the full item list after every save.
        logDataAvailabilityState("MD Availability delayed data acceptance save:");
    }

    @Override
    public void logDataAvailabilityState() {
        logDataAvailabilityState("MD Availability delayed data acceptance state:");
    }

    public final void logDataAvailabilityState(String header) {
        StringBuilder sb = new StringBuilder();
        for (Object item: m_dataAvailabilityStorage.items()) {
            DataAvailabilityPersistentItem dapi = (DataAvailabilityPersistentItem) item;
            // Items are joined with commas, and "empty" is logged when there are none.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(dapi.formattedDetails());
        }
        S.log(header + (sb.length() > 0 ? sb.toString() : "empty"), true);
    }

    @Override
    public void addDataAvailability(String conidex, String availableMd, boolean allowAutoEnabled) {
        DataAvailabilityPersistentItem item = new DataAvailabilityPersistentItem(
                        conidex, availableMd, allowAutoEnabled);
        m_dataAvailabilityStorage.addItem(item);
    }

    @Override
    public boolean checkDataAvailability(String conidex, String availableMd) {
        DataAvailabilityPersistentItem dap = findDataAvailability(conidex, availableMd);
        // No matching record means not allowed.
        return dap != null ? dap.allowed() : false;
    }

    @Override
    public DataAvailabilityPersistentItem findDataAvailability(String conidex, String availableMd) {
        IUserPersistentStorage iups = UserPersistentStorage.instance();
        // Depends on the per-user storage: without it, null is returned and checkDataAvailability
        // answers false.
        if (iups == null) {
            S.err("Error: no UserPersistentStorage");
            return null;
        }
        if (iups.allowAutoDelayed()) {
            // When the user allows auto delayed data, the shared ALLOW_ALL item is returned for
            // any conidex and market, and stored records are ignored.
            return DataAvailabilityPersistentItem.ALLOW_ALL;
        }
        return m_dataAvailabilityStorage.findItem(conidex, availableMd);
    }

    public final void initMessages() {
        loadSingleEncodable(m_suppressedMessages, "messages");
    }

    public final void initDialogs() {
        loadSingleEncodable(m_suppressedDialogs, "dialogs");
    }

    public final void initAutoSuppressedMessages() {
        //only for new users
        if (BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            suppressDialog("US_STOCKS_IN_SHARES");
            suppressMessage("US_STOCKS_IN_SHARES");
        }
    }

    public final void initPreCheckedDialogs() {
        loadSingleEncodable(m_preCheckedDialogs, "pre_checked_dialogs");
    }

    public void saveSuppressedDialogs() {
        saveSingleEncodable(m_suppressedDialogs, "dialogs");
    }

    @Override
    public void saveSuppressedMessages() {
        saveSingleEncodable(m_suppressedMessages, "messages");
    }

    public void savePreCheckedDialogs() {
        saveSingleEncodable(m_preCheckedDialogs, "pre_checked_dialogs");
    }

    public void resetSuppressedMessages() {
        // All three maps are cleared in memory and then persisted. The client is told only if one
        // exists. Any exception is logged rather than thrown, so a failure part way can leave some
        // keys unsaved.
        try {
            m_suppressedMessages.clear();
            m_suppressedDialogs.clear();
            m_preCheckedDialogs.clear();
            saveSuppressedMessages();
            saveSuppressedDialogs();
            savePreCheckedDialogs();
            IClient client = SharedFactory.getClient();
            if (client != null) {
                client.onResetSuppressedMessages();
            }
        } catch (Exception ex) {
            Log.errorDetails(ex);
        }
    }

    @Override
    public boolean isMessageSuppressed(String msg) {
        return m_suppressedMessages.containsKey(msg);
    }

    @Override
    public String getSuppressedMessageServerAction(String msg) {
        return (String) m_suppressedMessages.get(msg);
    }

    @Override
    public void suppressMessage(String msg) {
        // An empty server action marks a plain suppression; isMessageSuppressed still returns true
        // for it.
        suppressMessage(msg, "");
    }

    @Override
    public void suppressMessage(String msg, String serverAction) {
        // Each suppression is written at once on the caller's thread.
        m_suppressedMessages.put(msg, serverAction);
        saveSuppressedMessages();
    }

    @Override
    public boolean isDialogSuppressed(String dlg) {
        return m_suppressedDialogs.containsKey(dlg);
    }

    @Override
    public void suppressDialog(String dlg) {
        m_suppressedDialogs.put(dlg, "");
        saveSuppressedDialogs();
    }

    @Override
    public boolean readOnlyAccessEnabled() {
        // Read-only access counts as enabled whenever Config holds a non-empty read-only user
        // name, whether or not a token is stored.
        return BaseUtils.isNotNull(Config.INSTANCE.readOnlyUser());
    }

    @Override
    public void clearReadOnlyAccessKey() {
        // Records whether a permanent token existed before clearing, so the log shows if anything
        // was actually removed.
        boolean pstCleared = m_pstStorage.hasTokenData();
        if(pstCleared) {
            m_pstStorage.clearTokenData();
        }
        S.log("Permanent cleared:" + pstCleared, true);
    }

    @Override
    public void disableReadOnlyAccess() {
        clearReadOnlyAccessKey();
        // The token is cleared before the Config user and remember-me flag are reset.
        Config.INSTANCE.readOnlyUser(null);
        Config.INSTANCE.remeberMe(false);
    }

    /**
     * The callback writes this storage back under "tst". It reads the field when it runs, after
     * construction, so referring to m_tst inside its own initializer works. TokenStorage decides
     * when to call it.
     */
    public final TokenStorage m_tst = new TokenStorage("TST: ", new Runnable() {
        @Override
        public void run() {
            saveSingleEncodable(m_tst, "tst");
        }
    });

    public final void initTstStorage() {
        loadSingleEncodable(m_tst, "tst");
    }

    @Override
    public TokenStorage tstStorage() {
        return m_tst;
    }

    public final TokenStorage m_stStorage = new TokenStorage(StAccessController.LOG_PREFIX, new Runnable() {
        @Override
        public void run() {
            saveSingleEncodable(m_stStorage, "st_storage");
        }
    });

    public final void initStStorage() {
        loadSingleEncodable(m_stStorage, "st_storage");
    }

    @Override
    public TokenStorage stStorage() {
        return m_stStorage;
    }

    public final PstTokenStorage m_pstStorage = new PstTokenStorage("PST: ", new Runnable() {
        @Override
        public void run() {
            saveSingleEncodable(m_pstStorage, "pst_storage");
        }
    });

    public final void initPstStorage() {
        loadSingleEncodable(m_pstStorage, "pst_storage");
        // Called right after loading, before the migration below looks at hasTokenData.
        m_pstStorage.clearMarkedForRemoving();
        try {
            // Older key material may sit in a "raw_data" file in the files dir. It is migrated
            // only when no token is stored yet.
            File encodedPST = new File(m_appContext.getFilesDir().getAbsolutePath() + "/raw_data" );
            if (encodedPST.exists() && !m_pstStorage.hasTokenData()) {
                byte[] data = readBinaryFile(encodedPST);
                String roUser = Config.INSTANCE.readOnlyUser();
                // Migration needs both file bytes and a read-only user from Config. If either is
                // missing, an error is logged and the file is left in place.
                if (data != null && data.length > 0 && BaseUtils.isNotNull(roUser)) {
                    LoadedTokenData tokenData = BaseClient.instance().readOnlyAccessController().createTokenDataToSave(data, roUser, "");
                    m_pstStorage.tokenData(tokenData);
                    S.log(String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", tokenData));
                } else {
                    S.err(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s", BaseUtils.isNull(roUser) ? "RO user is missing" : "file exists but data is missing"));
                }
            } else if (encodedPST.exists()) {
                encodedPST.delete();
            }
        } catch (Throwable ex) {
            // Any failure, including a missing BaseClient or controller, is logged so construction
            // continues.
            S.err("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", ex);
        }
    }

    @Override
    public PstTokenStorage pstStorage() {
        return m_pstStorage;
    }

    public final TokenStorage m_sstStorage = new TokenStorage("SST: ", new Runnable() {
        @Override
        public void run() {
            saveSingleEncodable(m_sstStorage, "sst_storage");
        }
    });

    public final void initSstStorage() {
        loadSingleEncodable(m_sstStorage, "sst_storage");
    }

    @Override
    public TokenStorage sstStorage() {
        return m_sstStorage;
    }

    public void saveSingleEncodable(IEncodable encodable, String storageKey) {
        String encodedContent = encodable.encode();
        saveSingleEncodable(encodedContent, storageKey);
    }

    public void saveSingleEncodable(String encodedContent, String storageKey) {
        m_persistanceStorage.put(storageKey, encodedContent);
    }

    public void loadSingleEncodable(final IDecodable decodable, final String storageKey) {
        // A missing or empty value leaves the holder as it was and only logs. A decode exception
        // is logged and not rethrown.
        String storage = m_persistanceStorage.getStr(storageKey);
        if (BaseUtils.isNotNull(storage)) {
            try {
                decodable.decode(storage);
            } catch (Exception ex) {
                S.err(String.format("Failed to decode \"%s\"", storageKey), ex);
            }
        } else {
            S.log("'" + storageKey + "' storage is empty", true);
        }
    }

    @Override
    public PreferencesWrapper persistenceStorage() {
        return m_persistanceStorage;
    }

    @Override
    public QuotePersistentItem getOrCreateComboLeg(String conidex) {
        // Null or empty conidex returns null without caching anything.
        if (BaseUtils.isNull(conidex)) {
            return null;
        }
        QuotePersistentItem item = (QuotePersistentItem) m_comboLegsItems.get(conidex);
        if (item == null) {
            // The conid and exchange parsed from conidex build the item's key; later calls with
            // the same string return the same cached instance.
            int conid = ConidEx.parseConid(conidex);
            String market = ConidEx.parseExchange(conidex);
            item = new QuotePersistentItem(new ConidEx(conid, market));
            m_comboLegsItems.put(conidex, item);
        }
        return item;
    }

    @Override
    public void clearCache() {
        m_comboLegsItems.clear();
    }

    @Override
    public int quotePageIndex() {
        return Config.INSTANCE.quotePageIndex();
    }

    @Override
    public void quotePageIndex(int index) {
        Config.INSTANCE.quotePageIndex(index);
    }

    @Override
    public List quotePages() {
        return m_quotePages;
    }

    @Override
    public boolean initialized() {
        // Quotes count as initialized until Config's resetQuotes flag is set; markInitialized
        // clears it.
        return !Config.INSTANCE.resetQuotes();
    }

    @Override
    public void markInitialized() {
        Config.INSTANCE.resetQuotes(false);
    }

    @Override
    public boolean userSpecific() {
        return false;
    }

    public void initFeatureIntro() {
        // Loads the feature intro holder from "feature_intro"; saveFeatureIntro writes it back
        // under the same key.
        loadSingleEncodable(m_featureIntroStorage, "feature_intro");
    }

    @Override
    public void saveFeatureIntro() {
        saveSingleEncodable(m_featureIntroStorage, "feature_intro");
    }

    public final void initConmanSsl() {
        loadSingleEncodable(m_conmanSslStorage, "conman_ssl");
    }

    public void saveConmanSsl() {
        saveSingleEncodable(m_conmanSslStorage, "conman_ssl");
    }

    @Override
    public void setConmanSslStatus(long connectId, String domain, MiscUrlsProcessor.SslStatus status) {
        m_conmanSslStorage.setConmanSSLStatusData(connectId, domain, status);
        // Each status change is persisted at once.
        saveConmanSsl();
    }

    public boolean conmanNoSslEnabled(String domain) {
        // A null domain, or a domain with no stored record, counts as no-SSL disabled.
        if (domain == null) {
            return false;
        }
        ConmanSslStatusStorage.ConmanSSLStatusData data = m_conmanSslStorage.findData(domain);
        return data != null ? data.sslStatus().noSslEnabled() : false;
    }
    @Override
    public ConmanSslStatusStorage.ConmanSSLStatusData conmanSslStatus(String domain) {
        return m_conmanSslStorage.findData(domain);
    }

    @Override
    public String conmanSslStatusLog() {
        return m_conmanSslStorage.encode();
    }

    public void conmanSslStatusClear() {
        m_conmanSslStorage.clear();
        saveConmanSsl();
    }

    public final void initMiscUrls() {
        loadSingleEncodable(m_miscUrls, "miscUrls");
    }

    @Override
    public void onMiscUrls(Map map) {
        // The in-memory URLs update at once, while the write is queued on AWorker, so reads right
        // after this call already see the new values.
        m_miscUrls.onMiscUrls(map);
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                saveSingleEncodable(m_miscUrls, "miscUrls");
            }
        });
    }

    @Override
    public Map miscUrls() {
        return m_miscUrls.miscUrls();
    }

    public String miscUrl(String key) {
        return m_miscUrls.getMiscUrl(key);
    }

    public String passwordResetUrl() {
        return m_miscUrls.passwordResetUrl();
    }

    public String passwordResetDirectUrl() {
        return m_miscUrls.passwordResetDirectUrl();
    }

    @Override
    public void timeZone(String tzData) {
        m_persistanceStorage.put("TIME_ZONE", tzData);
    }

    @Override
    public String timeZone() {
        return m_persistanceStorage.getStr("TIME_ZONE");
    }

    public static SharedPersistentStorage instance() {
        return s_instance;
    }

    public static String logUploadUrl() {
        SharedPersistentStorage storage = instance();
        // Without an instance it falls back to MiscUrlStorage's static lookup. A null result from
        // either source falls back to the built-in default.
        String logUploadUrl = storage == null ? MiscUrlStorage.logUploadUrl() : storage.m_miscUrls.getMiscUrl("log_upload");
        return logUploadUrl != null ? logUploadUrl : logUploadUrlDefault();
    }

    public static String logUploadUrlDefault() {
        Config config = Config.INSTANCE;
        if (config != null) {
            config.isPublicNetwork();
        }
        return "https://misc.broker.example/java/tws/log/loguploadbundle.pl";
    }

    public final void initDemoUsers() {
        loadSingleEncodable(m_demo, "demo");
    }

    public final void initKnownUsers() {
        loadSingleEncodable(m_knownUsers, "known_users");
    }

    public void demoUser(UserCredentialsForDemoEmail demoUser) {
        ArrayList<UserCredentialsForDemoEmail> list = new ArrayList<>();
        // A null user produces an empty list, which clears the stored demo user.
        if (demoUser != null) {
            list.add(demoUser);
        }
        m_demo.users(list);
        // The list is replaced right away, while encoding and writing run later on the worker
        // thread.
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                saveSingleEncodable(m_demo, "demo");
            }
        });
    }

    public UserCredentialsForDemoEmail demoUser() {
        List<UserCredentialsForDemoEmail> list = m_demo.users();
        // Returns null for a missing or empty list, otherwise the first stored user.
        return S.isNull(list) ? null : list.get(0);
    }

    public void onDemoLogin(UserCredentialsForDemoEmail user) {
        // When onLogin returns true, the current first user is passed back through the setter.
        // That rebuilds the list with only that user and queues a save.
        if (m_demo.onLogin(user)) {
            demoUser(demoUser());
        }
    }

    public String storedDemoPassword(String demoKey) { return m_demo.storedDemoPassword(demoKey);  }

    public void addKnownUserIfNeeded(KnownUsersStorage.KnownLoginUserHolder holder) {
        // Records the login in memory at once; the write under "known_users" is queued.
        m_knownUsers.addUserLogin(holder);
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                saveSingleEncodable(m_knownUsers, "known_users");
            }
        });
    }

    public boolean isFirstTimeUser(KnownUsersStorage.KnownLoginUserHolder holder) {
        // A holder with no matching record counts as a first-time user.
        return m_knownUsers.find(holder) == null;
    }

    public void cleanKnownUsers() {
        // Both record sets are emptied in memory right away. The queued task then writes empty
        // strings under "known_users" and "demo".
        m_knownUsers.records().clear();
        m_demo.records().clear();
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                saveSingleEncodable("", "known_users");
                saveSingleEncodable("", "demo");
            }
        });
    }

    @Override
    public void saveScrollablePricePanel(ScrollablePricePanelViewModel.SavedState state) {
        m_persistanceStorage.put("scrollable_price_panel_expanded", state.m_expanded);
        m_persistanceStorage.put("scrollable_price_panel_position", state.m_firstVisibleItem);
    }

    @Override
    public ScrollablePricePanelViewModel.SavedState restoreScrollablePricePanel() {
        // With nothing stored, the panel defaults to expanded at position 0.
        boolean expanded = m_persistanceStorage.getBool("scrollable_price_panel_expanded", true);
        int position = m_persistanceStorage.getInt("scrollable_price_panel_position", 0);
        return new ScrollablePricePanelViewModel.SavedState(expanded, position);
    }

    public final void initNewIntro() {
        String encodedData = m_persistanceStorage.getStr("NEW_INTRO_STORAGE_ID");
        S.log("UserPersistentStorage.initNewIntro() content=" + encodedData);
        // Empty storage leaves the intro holder in its initial state.
        if (!BaseUtils.isNull(encodedData)) {
            m_newIntroStorage.decode(encodedData);
        }
    }

    public void loadNewIntros(List introItems) {
        m_newIntroStorage.loadIntros(introItems);
    }

    public void saveNewIntro(List introItems) {
        // Updates the holder on the caller's thread, then encodes and writes it on the worker
        // thread, so the stored value reflects the holder's state when the task runs.
        m_newIntroStorage.saveIntros(introItems);

            AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                String encodedData = m_newIntroStorage.encode();
                S.log("Saving saveNewIntro: " + encodedData);
                m_persistanceStorage.put("NEW_INTRO_STORAGE_ID", encodedData);
            }
        });
    }

    @Override
    public int secondFactorSmsDialogShown() {
        return m_persistanceStorage.getInt("SECOND_FACTOR_SMS_DIALOG");
    }

    @Override
    public void secondFactorSmsDialogShown(int shownTimes) {
        // Stores the number of times the dialog was shown, under "SECOND_FACTOR_SMS_DIALOG".
        m_persistanceStorage.put("SECOND_FACTOR_SMS_DIALOG", shownTimes);
    }

}
