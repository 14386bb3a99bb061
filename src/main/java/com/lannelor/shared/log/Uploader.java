/*
 * Collects a diagnostic bundle and uploads it, with all state for one upload held on the single
 * INSTANCE object. Callers enter in one of two ways. uploadLog stores the message and log type,
 * optionally captures a screenshot, and shows dialog 9. uploadReport and
 * uploadLogWithPreparedScreenshot set the comment, screenshot and callbacks and then call
 * startUpload. startUpload runs an UploaderTask whose background thread calls
 * createBundleAndUpload, which builds a tar in memory from the screenshot, comment, app logs,
 * logcat output and a JSON info file, and sends it to the stored URL, then to the default one.
 * Progress and the result come back through progress and uploadCompleted, which tell the user,
 * fire the callbacks and reset the shared state.
 */
package com.lannelor.shared.log;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LoginActLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.AppCompatProgressDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.ib.utils.IProgressListener;
import com.ib.utils.IbCommonUtils;
import com.ib.utils.MultipartFormOutputStream;

import control.AllowedFeatures;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import storage.manager.CloudStorageManager;

import utils.BaseDeviceInfo;
import utils.DateFormatHelper;
import utils.Log;
import utils.NamedLogger;
import utils.StringUtils;
import utils.TarArchive;

public class Uploader {
    /**
     * Each constant's tag becomes the middle part of the upload file name built by createFileName.
     * AUTO and AUTO_CRASH replace the others once logcat shows an automated test run.
     */
    public enum LogType {
        USER {
            @Override
            public String tag() {
                return "ULOG";
            }
        }, CRASH {
            @Override
            public String tag() {
                return "CRASH";
            }
        }, AUTO {
            @Override
            public String tag() {
                return "ROBO";
            }
        }, AUTO_CRASH {
            @Override
            public String tag() {
                return "ROBOC";
            }
        }, FEEDBACK {
            @Override
            public String tag() {
                return "FDBK";
            }
        };

        public abstract String tag();
    }

    public static final Uploader INSTANCE = new Uploader();
    /**
     * Substrings that isUnderPreLaunchTesting searches for in the logcat text; finding either one
     * marks the run as an automated test.
     */
    public static final String[] AUTOMATED_TEST_KEYWORDS = new String[] {
            "I/Robo", "androidx.test.tools.crawler"};
    public static final ILog s_log = new NamedLogger("Log.Uploader");
    /**
     * When true, createBundleAndUpload also writes the archive to a file in app storage before
     * uploading it.
     */
    public static boolean s_saveLogToLocalStorage = false;

    /**
     * Screenshot shared between the capture steps and createBundle. It is recycled and set to null
     * after each upload, and whenever a new capture or a settings change drops it.
     */
    public Bitmap m_screenShot;
    public String m_comment;
    public AppCompatProgressDialog m_progressDlg;
    public UploaderTask m_uploaderTask;

    public String m_message;
    public boolean m_grabScreenShot;

    public LogType m_logType;

    /**
     * Set only as a side effect of getSystemLog, which runs while the bundle is built.
     * createFileName reads it, so a name built before a bundle sees the value left by the previous
     * bundle, which is false at first.
     */
    public boolean m_isUnderAutomatedTest;

    public interface ILogUploadDoneCallback {
        void onLogUploaded(String logFileName);
    }

    /**
     * Cleared by uploadCompleted, so each callback serves one upload only.
     */
    public ILogUploadDoneCallback m_uploadDoneCallback;

    public Runnable m_uploadFailedCallback;

    public static String appPrefix() {
        // The checks run in order, so when both features are on the first prefix wins; when
        // neither is on the third is used.
        if (AllowedFeatures.globalTrader()) {
            return "aGlobal";
        }
        if (AllowedFeatures.impactBuild()) {
            return "aImpact";
        }
        return "aTws";
    }

    public final void uploadDoneCallback(ILogUploadDoneCallback uploadDoneCallback) {
        m_uploadDoneCallback = uploadDoneCallback;
    }

    /**
     * Wraps a plain Runnable in the done-callback interface and drops the uploaded file name; null
     * clears any callback set before.
     */
    public final void uploadDoneCallback(Runnable uploadDoneCallback) {
        if (uploadDoneCallback != null) {
            m_uploadDoneCallback = (String f) -> uploadDoneCallback.run();
        } else {
            m_uploadDoneCallback = null;
        }
    }

    public void uploadFailedCallback(Runnable uploadFailedCallback) {
        // While this feature flag is on, the given callback is ignored and the field keeps its
        // current value.
        if (!AllowedFeatures.useHsbcUi()) {
            m_uploadFailedCallback = uploadFailedCallback;
        }
    }

    public static void extLog(String str) {
        if (s_log.extLogEnabled()) {
            s_log.log(str);
        }
    }

    public static void makeScreenshotAndSave(View decorView) {
        // Recycles the earlier screenshot first, so only one captured Bitmap is held at a time.
        recycleSavedScreenshot();
        Uploader manager = Uploader.INSTANCE;
        Bitmap bmap = makeScreenshot(decorView);
        manager.m_screenShot = bmap;
    }

    public static Bitmap makeScreenshot(View decorView) {
        // Enables the drawing cache just long enough to build a Bitmap from it, then disables it
        // again. Once the result is stored in m_screenShot, recycleSavedScreenshot frees it later.
        decorView.setDrawingCacheEnabled(true);
        Bitmap bmap = Bitmap.createBitmap(decorView.getDrawingCache());
        decorView.setDrawingCacheEnabled(false);
        return bmap;
    }

    public static void recycleSavedScreenshot() {
        Uploader uploader = Uploader.INSTANCE;
        Bitmap screenshot = uploader.m_screenShot;
        // The isRecycled check avoids recycling a Bitmap that is already freed; the field is set
        // to null in both cases.
        if (screenshot != null && !screenshot.isRecycled()) {
            screenshot.recycle();
        }
        uploader.m_screenShot = null;
    }

    public static void uploadLog(Activity act, boolean includeScreenshot, LogType type) {
        uploadLog(act, includeScreenshot, null, type);
    }

    /**
     * Records the message and type for the upload dialog, then shows dialog 9, either at once or,
     * when a screenshot is wanted, after capturing one.
     */
    public static void uploadLog(Activity act, boolean includeScreenshot, String msg, LogType type) {
        Uploader uploader = Uploader.INSTANCE;
        uploader.m_grabScreenShot = includeScreenshot;

        // Drops any screenshot left from an earlier request, so with includeScreenshot false the
        // dialog sees no image.
        recycleSavedScreenshot();

        uploader.m_message = msg;
        uploader.m_logType = type;
        View decorView = act.getWindow().getDecorView();
        if (includeScreenshot && decorView != null) {
            // Hides the soft keyboard and forces a redraw, then waits 200 ms on the calling
            // thread's handler so the capture shows the screen after that redraw.
            BaseUIUtil.hideVK(act, decorView.getWindowToken());
            decorView.invalidate();

            // upload log dialog
            Runnable runnable = () -> {
                makeScreenshotAndSave(decorView);
                act.showDialog(9);
            };
            new Handler().postDelayed(runnable, 200);
        } else {
            act.showDialog(9);
        }
    }

    /**
     * Uses the screenshot that uploadLog already saved in m_screenShot. When acceptScreenShot is
     * false or no screenshot was saved, setUploadSettings recycles it and the bundle goes out
     * without an image.
     */
    public static void uploadLogWithPreparedScreenshot(
            Activity activity,
            boolean ifUnderPreLaunchTesting,
            boolean acceptScreenShot,
            String comment,
            LogType type,
            ILogUploadDoneCallback uploadDoneCallback,
            Runnable uploadFailedCallback) {
        Uploader manager = Uploader.INSTANCE;
        manager.setUploadSettings(comment,
                acceptScreenShot && manager.m_screenShot != null);
        manager.uploadDoneCallback(uploadDoneCallback);
        manager.uploadFailedCallback(uploadFailedCallback);
        manager.startUpload(activity, ifUnderPreLaunchTesting, manager.createFileName(type));
    }

    public static void uploadErrorReport(
            Activity activity, Runnable doneCallback, Runnable failedCallback) {
        // m_logType must be set before createFileName() runs, because that overload reads it to
        // choose the CRASH tag.
        Uploader.INSTANCE.m_logType = LogType.CRASH;
        uploadReport(activity, doneCallback, failedCallback, false,
                "Automated error report", false,
                Uploader.INSTANCE.createFileName());
    }

    public static void uploadReport(
            Activity activity,
            Runnable uploadDoneCallback,
            Runnable uploadFailedCallback,
            boolean acceptScreenShot,
            String comment,
            boolean ifUnderPreLaunchTesting,
            String fileName) {
        // A fresh screenshot is captured here only when acceptScreenShot is true; a null decor
        // view is logged and the report continues without an image.
        Bitmap screenshot = null;
        if (acceptScreenShot) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                screenshot = makeScreenshot(decorView);
            } else {
                s_log.err(".uploadReportSilent can't create snapshot due decorView is null");
            }
        }
        uploadReport(activity, uploadDoneCallback, uploadFailedCallback, screenshot,
                comment, ifUnderPreLaunchTesting, fileName);
    }

    public static void uploadReport(
            Activity activity,
            Runnable uploadDoneCallback,
            Runnable uploadFailedCallback,
            Bitmap screenshot,
            String comment,
            boolean ifUnderPreLaunchTesting,
            String fileName) {
        Uploader manager = Uploader.INSTANCE;
        // Stores the given screenshot as the one createBundle will add; with null, no image is
        // included.
        manager.m_screenShot = screenshot;

        manager.setUploadSettings(comment, screenshot != null);

        manager.uploadDoneCallback(uploadDoneCallback);
        manager.uploadFailedCallback(uploadFailedCallback);
        manager.startUpload(activity, ifUnderPreLaunchTesting, fileName);
    }

    public static LogUploadDialog createDialog(Activity owner) {
        return new LogUploadDialog(owner, INSTANCE);
    }

    /**
     * The cancel button calls interrupt. Storing the dialog in INSTANCE lets progress and
     * uploadCompleted update and close it.
     */
    public static AppCompatProgressDialog createProgressDialog(Activity owner) {
        AppCompatProgressDialog progressDlg = new AppCompatProgressDialog(
                owner,
                owner.getResources().getString(R.string.UPLOADING_LOG_FILE),
                true, false, R.string.CANCEL,
                d -> {
                    Uploader.INSTANCE.interrupt();
                });
        INSTANCE.m_progressDlg = progressDlg;
        return progressDlg;
    }

    public void setUploadSettings(String comment, boolean acceptSnapshot) {
        m_comment = comment;
        // Dropping the snapshot here keeps createBundle, which reads m_screenShot, from adding an
        // image.
        if (!acceptSnapshot) {
            recycleSavedScreenshot();
        }
    }

    public void startUpload(Activity activity, boolean isUnderPreLaunch, String fileName) {
        // A new task is made for each call because an AsyncTask runs only once. Passing this makes
        // the task call back into the shared instance.
        m_uploaderTask = new UploaderTask(fileName);
        // uploading progress dialog
        if (isUnderPreLaunch)
            activity.showDialog(10);
        m_uploaderTask.execute(this);
    }

    public final void interrupt() {
        // cancel returns false once the task has finished, so uploadCompleted runs here only for a
        // real interruption. A cancelled AsyncTask skips onPostExecute, so uploadCompleted is not
        // reached twice.
        if (m_uploaderTask != null && m_uploaderTask.cancel(true)) {
            uploadCompleted(UploaderTask.Result.INTERRUPTED);
        }
    }

    public void progress(int percent) {
        // Progress is ignored when no progress dialog exists or the dialog is not on screen.
        if (m_progressDlg != null && m_progressDlg.isShowing()) {
            m_progressDlg.setProgress(percent);
        }
    }

    /**
     * Ends an upload. If a progress dialog exists, it closes it and toasts the result. It then
     * runs the matching callback and clears every per-upload field so the next upload starts
     * fresh.
     */
    public void uploadCompleted(UploaderTask.Result op) {
        if (m_progressDlg != null) {
            m_progressDlg.setProgress(0);
            Activity owner = m_progressDlg.getOwnerActivity();
            if (owner != null) {
                // Dialog 10 is the id that startUpload shows. Removing it through the owner also
                // drops the Activity's managed copy; without an owner, only dismiss is possible.
                owner.removeDialog(10);
            } else {
                s_log.err(".uploadCompleted: can not obtain parent window for the" +
                        " progress dialog");
                m_progressDlg.dismiss();
            }
            Context ctx = owner != null ? owner : m_progressDlg.getContext();
            int messageId = 0;
            switch (op) {
                case OK: messageId = R.string.LOG_FILE_WAS_UPLOADED; break;
                case INTERRUPTED: messageId = R.string.LOG_FILE_UPLOADING_INTERRUPTED; break;
                case FAILED:
                // FAILED and any other value share the error message.
                default: messageId = R.string.ERROR_UPLOADING_LOG_FILE;
            }

            Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();
        }

        if (op == UploaderTask.Result.OK && m_uploadDoneCallback != null) {
            // Reads the file name before m_uploaderTask is cleared below, so this call must stay
            // above the reset.
            m_uploadDoneCallback.onLogUploaded(m_uploaderTask.fileName());
        }

        if (op != UploaderTask.Result.OK && m_uploadFailedCallback != null) {
            m_uploadFailedCallback.run();
        }

        m_progressDlg = null;
        m_uploaderTask = null;
        // Recycling here means a screenshot never outlives the upload it was taken for.
        recycleSavedScreenshot();
        m_uploadDoneCallback = null;
        m_uploadFailedCallback = null;
    }

    public String createFileName() {
        return createFileName(m_logType);
    }

    public String createFileName(LogType type) {
        // A null type falls back to CRASH. For example, with no automated test detected, USER
        // gives the infix "_ULOG_". Once logcat has shown a test, CRASH gives "_ROBOC_" and every
        // other type gives "_ROBO_".
        type = type == null ? LogType.CRASH : type;
        final String infix = "_" +
                (m_isUnderAutomatedTest ?
                        (type == LogType.CRASH ? LogType.AUTO_CRASH : LogType.AUTO) :
                        type)
                        .tag()
                + "_";
        String prefix;
        try {
            prefix = appPrefix();
        } catch (Throwable t) {
            extLog(".createFileName: can not get app prefix, fallback to aTws");
            prefix = "aTws";
        }
        final String zippable = prefix + infix;
        // The combined prefix, such as "aTws_ULOG_", goes to DateFormatHelper.composeFileName
        // together with the ".tar.gz.zip" extension.
        return DateFormatHelper.composeFileName(zippable, ".tar.gz.zip");
    }

    /** uploads screenShot and userComment */
    /*
     *   + appends the log file to the bundle
     *   + returns true if upload is successful
     */
    public boolean createBundleAndUpload(IProgressListener listener, String fileName)
            throws IOException {
        s_log.log(".createBundleAndUpload");
        // The whole archive is kept in memory so it can be replayed: a ByteArrayInputStream can be
        // reset to its start for the local copy and for the second upload attempt.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        if (!createBundle(m_screenShot, m_comment, os))
            return false;

        // The pair holds the upload name and, only when a log upload key is used, the real
        // username. In that case the username is logged masked next to the key; otherwise the name
        // itself is masked in the log line.
        Pair<String, String> idForUpload = getIdForLogUpload();

        String name = idForUpload.first;
        // With no Config, the network is treated as public.
        boolean publicNetwork = Config.INSTANCE == null
                || Config.INSTANCE.isPublicNetwork();
        String maskedUserName = BaseUtils.isNotNull(idForUpload.second) ?
                String.format("( logUploadName=%s username=%s)", name,
                        IbCommonUtils.maskUserSensitiveData(idForUpload.second)) :
                String.format("(username=%s)", IbCommonUtils.maskUserSensitiveData(name));
        final String bundle_info = String.format(
                ".createBundleAndUpload uploading log with screenshot=%s, " +
                        "%s isPublicNetwork=%s",
                m_screenShot != null, maskedUserName, publicNetwork);
        extLog(bundle_info);

        byte[] bytes = os.toByteArray();
        extLog(".createBundleAndUpload Uploading: tar archive size = " + bytes.length);
        ByteArrayInputStream logArchiveStream = new ByteArrayInputStream(bytes);

        if (s_saveLogToLocalStorage) {
            saveLogArchiveToLocalStorage(logArchiveStream);
            // Saving reads the stream to its end, so the stream is rewound before the upload reads
            // it.
            logArchiveStream.reset();
        }

        // upload to stored or default log upload URL
        boolean uploadedToPrimaryLocation = false;
        String primaryUrlStr = null;
        // Any exception from reading the stored URL or from uploading is caught here, so the
        // default URL still gets a try.
        try {
            primaryUrlStr = SharedPersistentStorage.logUploadUrl();
            uploadedToPrimaryLocation =
                    uploadLog(primaryUrlStr, name, logArchiveStream, fileName, publicNetwork, listener);
        } catch (Exception e) {
            s_log.err(".createBundleAndUpload Uploading log bundle failed, fallback to default url", e);
        }

        // if uploading to the stored URL failed, retry with the default URL when it differs
        if (!uploadedToPrimaryLocation) {
            try {
                String defaultUrlStr = SharedPersistentStorage.logUploadUrlDefault();
                // The second attempt is skipped when the default URL equals the stored one, since
                // it would repeat the same request. A null stored URL also leads to the default
                // attempt, whose result becomes the method's result.
                if (!defaultUrlStr.equals(primaryUrlStr)) {
                    logArchiveStream.reset();
                    return uploadLog(defaultUrlStr, name, logArchiveStream, fileName, publicNetwork, listener);
                }
            } catch (Exception e) {
                s_log.err(".createBundleAndUpload Uploading log bundle by default url failed", e);
            }
        }

        return uploadedToPrimaryLocation;
    }

    public final boolean uploadLog(String logUploadURLStr, String name,
                              InputStream log, String fileName, boolean publicNetwork,
                              IProgressListener listener) {
        try {
            extLog(".uploadLog Uploading log bundle to " + logUploadURLStr);
            // Only IOException is turned into false. Any other exception reaches the caller, where
            // createBundleAndUpload catches it.
            MultipartFormOutputStream.uploadStreamToIB(logUploadURLStr, name,
                    log, fileName, publicNetwork, listener);
            extLog(".uploadLog Log bundle was successfully uploaded to " + logUploadURLStr);
            return true;
        } catch (IOException e) {
            s_log.err(".uploadLog Error when uploading log bundle to " + logUploadURLStr, e);
            return false;
        }
    }

    public final void saveLogArchiveToLocalStorage(InputStream logArchiveStream) throws IOException {
        // The file is overwritten on each save, so it holds only the latest archive.
        Context appContext = SharedFactory.getTwsApp().instance().getApplicationContext();
        File logArchiveFile = new File(appContext.getFilesDir().getAbsolutePath(), "logArchive.7z");
        FileOutputStream fos = new FileOutputStream(logArchiveFile, false);

        byte[] data = new byte[1024];
        int bytes;
        while ((bytes = logArchiveStream.read(data)) > 0) {
            fos.write(data, 0, bytes);
        }
        fos.close();
    }

    public static boolean isUnderPreLaunchTesting(String log) {
        boolean isAutomated = false;
        for (String keyword : AUTOMATED_TEST_KEYWORDS) {
            // Stops at the first keyword found; an empty log, or one without any keyword, gives
            // false.
            if (log.contains(keyword)) {
                isAutomated = true;
                break;
            }
        }
        return isAutomated;
    }

    /*
     *  creates the bundle (.tar file) from provided artefacts
     *  returns false if creating the bundle fails or is interrupted
     */
    public static boolean createBundle(Bitmap screenshot, String comment, OutputStream os) {

        // Entries go in a fixed order: screenshot, comment encoded as UTF-16, the app's own log
        // files, logcat output, then the bundle info JSON. The archive is closed only when every
        // step succeeds.
        TarArchive tar = new TarArchive(os);
        try {
            if (screenshot != null)
                addScreenShot(tar, screenshot);

            if (!BaseUtils.isNull(comment)) {
                tar.addToArchive(comment.getBytes(StandardCharsets.UTF_16), "comment.txt");
            }
            if (Log.instance() != null) {
                Log.instance().addLogFiles(tar);
            }
            addSystemLog(tar);
            addBundleInfoFile(tar);
            tar.closeArchive();
            return true;
        } catch (InterruptedIOException e) {
            s_log.log(".createBundle Uploading log bundle interrupted", true);
        } catch (Exception e) {
            s_log.err(".createBundle Uploading log bundle failed", e);
            android.util.Log.e("aTws", Log.errorDetails(e));
        }
        return false;
    }

    /**
     * Returns the name to upload under and, as its second value, the username when a key is used.
     * For example, with no Config yet it returns "earlycr". Demo emails are encrypted first, and
     * an empty name falls back to the device uid and then to "Unknown".
     */
    public static Pair<String, String> getIdForLogUpload() {
        final Config cfg = Config.INSTANCE;

        if (cfg != null && BaseDeviceInfo.instance() != null) {
            // for non-QA builds prefer using logUploadKey,
            // in all other cases send by username
            if (BaseDeviceInfo.instance().isDailyOrDevBuild() ||
                    BaseUtils.isNull(cfg.logUploadKey())) {
                String name = cfg.username();
                if (LoginActLogic.isDemoEmailValid(name)) {
                    name = StringUtils.encryptUserFileName(name);
                }
                if (BaseUtils.isNull(name)) {
                    name = BaseDeviceInfo.instance().uid();
                    if (BaseUtils.isNull(name)) {
                        name = "Unknown";
                    }
                }
                // Spaces become underscores before plus signs are removed, so "a b+c" becomes
                // "a_bc".
                name = StringUtils.replace(name, " ", "_");
                name = StringUtils.replace(name, "+", "");
                return new Pair<String, String>(name, null);
            } else {
                // Builds that are not daily or dev and have a key upload under that key, passing
                // the username only for the masked log line.
                return new Pair<String, String>(cfg.logUploadKey(), cfg.username());
            }
        } else {
            return new Pair<String, String>("earlycr", null);
        }
    }

    public static void addSystemLog(TarArchive tar) throws IOException {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        tar.addToArchive(getSystemLog().getBytes(), "Android.log");
    }

    public static void addBundleInfoFile(TarArchive tar) {
        final Config cfg = Config.INSTANCE;
        final String login = cfg != null ? cfg.username() : null;

        // Without a logged-in username, no info file is added.
        if (BaseUtils.isNull(login))
            return;

        JSONObject json = new JSONObject();
        try {
            json.put("settingsDirName", CloudStorageManager.makeObfuscatedLogin(login));
            String bVer = "8.4.794";
            // Daily and dev builds report their build id with each run of non-numeric characters
            // replaced by "0.", so "12ab3" becomes "120.3". Other builds report the fixed string
            // above.
            json.put("buildVersion",
                    BaseDeviceInfo.instance().isDailyOrDevBuild()
                            // replaces non-numeric parts of the build id with "0."
                            ? BaseDeviceInfo.instance().buildId().replaceAll("[^0-9.]+", "0.")
                            : bVer);
            tar.addToArchive(json.toString().getBytes(), "bundleinfo.json");
        } catch (Exception e) {
            s_log.err(".addBundleInfoFile", e);
        }
    }

    public static String getSystemLog() throws IOException {
        // "-d" makes logcat dump the current buffer and exit, which lets the read loop end; "-v
        // time" adds a timestamp to each line.
        java.lang.Process process = Runtime.getRuntime().exec("logcat -d -v time");
        StringBuilder log = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } finally {
            // The process is destroyed even when reading fails.
            process.destroy();
        }
        String logStr = log.toString();
        Uploader manager = Uploader.INSTANCE;
        // Every read of the system log refreshes the automated-test flag that createFileName uses.
        manager.m_isUnderAutomatedTest = isUnderPreLaunchTesting(logStr);
        return logStr;
    }

    public static void addScreenShot(TarArchive tar, Bitmap screenShot) throws IOException {
        // add screenshot
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 is ignored.
        screenShot.compress(Bitmap.CompressFormat.PNG, 90, bos);
        tar.addToArchive(bos.toByteArray(), "Screenshot.png");
    }

    /**
     * Accessors for the values that uploadLog stored.
     */
    public boolean grabScreenShot() {
        return m_grabScreenShot;
    }

    public String message() {
        return m_message;
    }

    public Bitmap screenShot() {
        return m_screenShot;
    }

    public static void installPreferenceClickListener(
            final Preference preference,
            final Activity activity,
            final boolean execOnWebView) {
        if (preference != null) {
            // The flag is passed as uploadLog's includeScreenshot argument. Returning true marks
            // the click as handled.
            preference.setOnPreferenceClickListener(p -> {
                uploadLog(activity, execOnWebView, LogType.USER);
                return true;
            });
        }
    }

    public static void installPreferenceClickListener(
            final View view,
            final Activity activity,
            final boolean execOnWebView) {
        // Same as above for a plain View, with USER as the log type.
        view.setOnClickListener(v -> uploadLog(activity, execOnWebView, LogType.USER));
    }
}
