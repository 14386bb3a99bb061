/*
 * Supplies the Android side of device and build information: build identifiers, device, OS and
 * network details, persistent device ids, and diagnostic logging of the environment, memory and
 * app signatures. initInstance builds the single instance from the app's ANDROID_ID and
 * connectivity service and registers it with BaseDeviceInfo. Static helpers such as
 * collectEnvParams, isDailyOrDev and buildIdMightChanged then reach that instance through
 * BaseDeviceInfo.instance(). Most getters prefer a non-empty value from Config.INSTANCE and fall
 * back to android.os.Build or Settings values, and a few write the fallback back to Config so it
 * stays stable. The constructor fills the static country and operator fields, and MemStat keeps a
 * static snapshot that each logMemory call compares against and then replaces.
 */
package com.lannelor.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import chart.DateFormatter;

import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.KsmaCrypt;
import com.ib.fingerprint.FingerprintAuthManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.raltara.service.PushDispatcher;

import control.AllowedFeatures;
import control.Control;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import utils.BaseDeviceInfo;
import utils.DateFormatHelper;
import utils.S;
import utils.VulnerabilityStats;

public class ADeviceInfo extends BaseDeviceInfo {
    /**
     * Forces the tablet prefix in appPrefix only; buildVer and buildIdForExtSrv consult
     * BaseUIUtil.isTablet alone.
     */
    public static boolean s_simulateTablet;
    /**
     * The constructor fills these static country and operator fields, so they stay null until an
     * instance is built; they are read through the getters below and by collectEnvParams.
     */
    public static String s_countryIso;
    public static String s_simCountryIso;
    public static String s_simOperatorName;
    /**
     * Computed in the constructor from this instance; it stays null if a telephony call throws
     * before it is reached.
     */
    public static VulnerabilityStats s_vulnerabilityStats;

    /**
     * Holds whatever id the constructor receives, and initInstance passes the ANDROID_ID setting;
     * getImei substitutes "IMEI_UNKNOWN" when it is empty.
     */
    public String m_imei;
    /**
     * Set by setDevelopmentVersion; it drives buildId, realBuildId and both dev-build queries.
     */
    public boolean m_isDevelopmentVersion;
    public ConnectivityManager m_cManager;

    /**
     * ibKeyUid and fallbackUid read ANDROID_ID through this application object.
     */
    public static Application application() {
        return SharedFactory.getTwsApp().instance();
    }

    @Override
    public String getDeviceName() {
        // When no name is stored (empty default) the name is computed once from getDeviceModel and
        // saved under DEVICE_NAME, so later calls return the saved value instead.
        String devName = Config.INSTANCE.getStr("DEVICE_NAME", "");
        if ("".equals(devName)) {
            devName = getDeviceModel();
            Config.INSTANCE.put("DEVICE_NAME", devName);
        }
        return devName;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test keeps the maker from appearing twice: manufacturer "acme"
        // with model "acme X1" yields only the capitalized model, while model "X1" yields the
        // capitalized manufacturer, a space and "X1".
        if (model.startsWith(manufacturer)) {
            return S.capitalize(model);
        } else {
            return S.capitalize(manufacturer) + " " + model;
        }
    }

    public ADeviceInfo(String imei, ConnectivityManager cManager) {
        // Starts from the fixed build key; buildIdMightChanged later re-evaluates the flag using
        // the version from Config.
        setDevelopmentVersion("840.a-794");
        m_imei = imei;
        m_cManager = cManager;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) SharedFactory.getTwsApp().instance().getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country falls back to the default locale's country when the SIM reports
            // nothing.
            s_simCountryIso = telephonyManager.getSimCountryIso();
            if (BaseUtils.isNull(s_simCountryIso)) {
                s_simCountryIso = Locale.getDefault().getCountry();
            }
            s_countryIso = telephonyManager.getNetworkCountryIso();
            s_simOperatorName = telephonyManager.getSimOperatorName();
            s_vulnerabilityStats = VulnerabilityStats.getStats(this);
        } catch (Exception e) {
            // On failure only fields that are still null get defaults, so values set before the
            // exception are kept.
            S.err("can not get TELEPHONY_SERVICE params: " + e, e);
            if (s_simCountryIso == null)
                s_simCountryIso = Locale.getDefault().getCountry();
            if (s_simOperatorName == null)
                s_simOperatorName = "";
        }

        // Runs after both the normal and the failure path, so the network country falls back to
        // the SIM country, which may itself be the locale country.
        if (BaseUtils.isNull(s_countryIso)) {
            s_countryIso = s_simCountryIso;
        }
    }

    /**
     * Casts the registered instance, so an ADeviceInfo must already be registered; it re-evaluates
     * the development flag with Config's current build version.
     */
    public static void buildIdMightChanged() {
        ((ADeviceInfo) instance()).setDevelopmentVersion(buildVer());
    }

    public final void setDevelopmentVersion(String vKey) {
        // True for either of the two fixed development keys or when Config reports a dev build;
        // the null check lets this run from the constructor before Config.INSTANCE is set.
        m_isDevelopmentVersion = BaseUtils.equals(vKey, "100.b-9999") || BaseUtils.equals(vKey, "99999.a-99999") ||
                (Config.INSTANCE != null && Config.INSTANCE.devBuild());
    }

    @Override
    public String buildId() {
        // Development builds report the fixed development id regardless of Config.
        return m_isDevelopmentVersion ? "99999.a-99999" : buildVer();
    }

    @Override
    public String buildIdForExtSrv() {
        // Rewrites the platform part of the id per product. For a global trader phone "840.a-794"
        // becomes "840.ag-794". A tablet id "840.ax-794", already rewritten by buildVer, passes
        // the first replace unchanged and becomes "840.agx-794" through the second. The
        // development id "99999.a-99999" on a tablet becomes "99999.agx-99999" through the first
        // replace.
        String buildId = buildId();
        if (AllowedFeatures.globalTrader()) {
            if (BaseUIUtil.isTablet()) {
                return buildId.replace("a-", "agx-").replace("ax-", "agx-");
            }
            return buildId.replace("a-", "ag-");
        } else if (AllowedFeatures.impactBuild()) {
            if (BaseUIUtil.isTablet()) {
                return buildId.replace("a-", "aix-").replace("ax-", "aix-");
            }
            return buildId.replace("a-", "ai-");
        }

        // On tablets this replace only changes the development id, because buildVer has already
        // turned "a-" into "ax-".
        return BaseUIUtil.isTablet() ? buildId.replace("a-", "ax-") : buildId;
    }

    public static boolean isDailyOrDev() {
        return S.safeUnbox(isDailyOrDevEarly(), false);
    }

    /**
     * Returns null rather than false while no BaseDeviceInfo instance is registered, so early
     * callers can tell "unknown" from "not a dev build"; isDailyOrDev passes false as the default
     * for that null.
     */
    public static Boolean isDailyOrDevEarly() {
        BaseDeviceInfo dinfo = BaseDeviceInfo.instance();
        return dinfo == null ? null : dinfo.isDailyOrDevBuild();
    }

    public static String buildVer() {
        // Uses Config's build version when present, else the fixed one; tablets get "a-" turned
        // into "ax-", e.g. "840.a-794" becomes "840.ax-794".
        String bv = Config.INSTANCE.buildVer();
        if (!BaseUtils.isNotNull(bv)) {
            bv = "840.a-794";
        }

        return BaseUIUtil.isTablet() ? bv.replace("a-", "ax-") : bv;
    }

    @Override
    public String deviceIdentifier() {
        // A non-empty Config value wins, otherwise the Build model; deviceManufacture, osVersion
        // and osAPIVersion follow the same override-then-platform pattern.
        String devVer = Config.INSTANCE.deviceVer();
        if (!BaseUtils.isNotNull(devVer)) {
            devVer = Build.MODEL;
        }
        return devVer;
    }

    @Override
    public String deviceManufacture() {
        String dm = Config.INSTANCE.deviceManufacture();
        if (!BaseUtils.isNotNull(dm)) {
            dm = Build.MANUFACTURER;
        }
        return dm;
    }

    @Override
    public String appPrefix() {
        return (s_simulateTablet || BaseUIUtil.isTablet()) ? "ax-" : "a-";
    }

    @Override
    public String getImei() {
        return BaseUtils.isNotNull(m_imei) ? m_imei : "IMEI_UNKNOWN";
    }

    @Override
    public boolean haveCoverage() {
        // Only an active network that is connected counts as coverage; an active network that is
        // still connecting returns false.
        NetworkInfo ni = m_cManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    @Override
    public void logRadioInfo() {
        // Logs one line with the active network's subtype, state, extra info, failure reason and
        // roaming flag, or a short line when there is no active network.
        NetworkInfo ni = m_cManager.getActiveNetworkInfo();
        if (ni == null) {
            S.log("RadioInfo: no active network", true);
        } else {
            S.log("RadioInfo:" + "subtype:" + ni.getSubtypeName() + ";" + "state:" + ni.getState() + ";"
                    + "extra:" + ni.getExtraInfo() + ";" + "failure reason:" + ni.getReason() + ";" + "roaming:"
                    + ni.isRoaming() + ";", true);
        }
    }

    @Override
    public String osVersion() {
        String osv = Config.INSTANCE.osVer();
        if (!BaseUtils.isNotNull(osv)) {
            osv = Build.VERSION.RELEASE;
        }
        return osv;
    }

    @Override
    public String osAPIVersion() {
        String osv = Config.INSTANCE.osAPIVer();
        if (!BaseUtils.isNotNull(osv)) {
            osv = Integer.toString(Build.VERSION.SDK_INT);
        }

        return osv;
    }

    /**
     * Snapshot of the Java heap (Runtime) and native heap (Debug) sizes in bytes, taken once in
     * the constructor; the report methods compare it with the static s_memStat baseline.
     */
    public static class MemStat {
        public long m_heapSize;
        public long m_heapRemaining;
        public long m_nativeHeapSize;
        public long m_nativeHeapAllocated;
        public long m_nativeHeapFree;

        public MemStat() {
            Runtime rt = Runtime.getRuntime();
            m_heapSize = rt.totalMemory();
            m_heapRemaining = rt.freeMemory();
            m_nativeHeapSize = Debug.getNativeHeapSize();
            m_nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
            m_nativeHeapFree = Debug.getNativeHeapFreeSize();
        }

        public String toastString() {
            long maxMemory = Runtime.getRuntime().maxMemory();
            // Used heap is total minus free, and each diff is taken against s_memStat: a 64 MB
            // heap with 16 MB free gives used=48.00, and a previous used of 40 MB shows (+8.00).
            // Dividing by 1048576 turns bytes into MB.
            long heapAllocated = m_heapSize - m_heapRemaining;
            long heapSizeDiff = m_heapSize - s_memStat.m_heapSize;
            long heapAllocatedDiff = heapAllocated - (s_memStat.m_heapSize - s_memStat.m_heapRemaining);
            long heapFreeDiff = m_heapRemaining - s_memStat.m_heapRemaining;
            double MB = 1048576D;
            return String.format(
                    Locale.ENGLISH,
                    "Memory: max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB",
                    maxMemory / MB, m_heapSize / MB, heapSizeDiff / MB, heapAllocated / MB, heapAllocatedDiff / MB,
                    m_heapRemaining / MB, heapFreeDiff / MB);
        }

        /**
         * Logs the same Java heap figures as toastString plus native heap size, allocated and free
         * with their diffs, labelled with msg.
         */
        public void log(String msg) {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long heapAllocated = m_heapSize - m_heapRemaining;
            long heapSizeDiff = m_heapSize - s_memStat.m_heapSize;
            long heapAllocatedDiff = heapAllocated - (s_memStat.m_heapSize - s_memStat.m_heapRemaining);
            long heapFreeDiff = m_heapRemaining - s_memStat.m_heapRemaining;
            long nativeHeapSizeDiff = m_nativeHeapSize - s_memStat.m_nativeHeapSize;
            long nativeHeapAllocatedDiff = m_nativeHeapAllocated - s_memStat.m_nativeHeapAllocated;
            long nativeHeapFreeDiff = m_nativeHeapFree - s_memStat.m_nativeHeapFree;
            double MB = 1048576D;
            String fullMsg = String
                    .format(
                            Locale.ENGLISH,
                            "Memory(%s): max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB; Native: size=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB, free=%.2f (%+.2f) MB",
                            msg, maxMemory / MB, m_heapSize / MB, heapSizeDiff / MB, heapAllocated / MB,
                            heapAllocatedDiff / MB, m_heapRemaining / MB, heapFreeDiff / MB, m_nativeHeapSize / MB,
                            nativeHeapSizeDiff / MB, m_nativeHeapAllocated / MB, nativeHeapAllocatedDiff / MB,
                            m_nativeHeapFree / MB, nativeHeapFreeDiff / MB);
            S.log(fullMsg, true);
        }
    }

    /**
     * This baseline is created when the class loads, so the first logMemory reports changes since
     * then; each logMemory call replaces it with its new snapshot.
     */
    public static MemStat s_memStat = new MemStat();
    public static boolean s_logMemory = false;

    public static void initInstance(Application app) {
        // The ANDROID_ID setting is what the constructor stores as m_imei.
        String imei = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        ConnectivityManager cManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers the instance that BaseDeviceInfo.instance() returns to the static helpers in
        // this class.
        BaseDeviceInfo.instance(new ADeviceInfo(imei, cManager));
    }

    public static void logEnvParams() {
        Date currTime = new Date();
        // The startup log runs in this order: time, key status, the shared environment lines, web
        // view and white-label flags, fingerprint and signature info, a memory snapshot, then the
        // platform context if one exists.
        S.log("Started on " + DateFormatter.FORMAT_YEAR_MONTH_DAY.format(currTime) + " "
                + DateFormatter.FORMAT_HOUR_MINUTE.format(currTime), true);
        S.log("IBKey UID " + IbKeyBaseTransactionModel.geIBKeyUID() + "; IbKeyActivated="
                + IbKeyBaseTransactionModel.isIbKeyActivated(), true);

        List<String> partialLogs = collectEnvParams();
        for(String curr : partialLogs) {
            S.log(curr, true);
        }

        S.log("Web view version=" + Config.INSTANCE.webViewVersion(), true);
        S.log("White-labeled TWS = " + Control.whiteLabeled(), true);

        String fingerprintInfo = fingerprintInfo();
        S.log(fingerprintInfo, true);

        logSignatureInfo();

        // Also resets the memory baseline, so later logMemory diffs are measured from this point.
        logMemory("env");

        BaseTwsPlatform tp = BaseTwsPlatform.twsPlatform();
        if (tp != null) {
            S.log("App starting context=" + tp.platformContext().displayName(), true);
        }
    }

    public static void logPartialEnvParams() {
        List<String> partialLogs = collectEnvParams();
        for(String curr : partialLogs) {
            // Sends the same lines as logEnvParams to the platform log under tag "aTws" instead of
            // through S.log.
            Log.d("aTws", curr);
        }
    }

    public static List<String> collectEnvParams() {
        // Reads the registered instance with no null check, so initInstance must have run first;
        // calling uid() may also generate a UID and save it to Config.
        List<String> logs = new ArrayList<String> ();
        TimeZone tzDefault = TimeZone.getDefault();
        int tzOffsetSec = DateFormatHelper.timeZoneOffset();

        logs.add("Default timezone: " + tzDefault.getID() + ", daylight=" + tzDefault.useDaylightTime() + ", Offset="
                + tzOffsetSec);
        logs.add("Build version " + BaseDeviceInfo.instance().buildId() + ";  Version 8.4.794");
        logs.add("Platform = " + BaseUtils.notNull(System.getProperty("os.name")) + " "
                + BaseUtils.notNull(System.getProperty("os.arch")));
        logs.add("Device = " + BaseDeviceInfo.instance().deviceIdentifier() + ", isSimulator="
                + BaseDeviceInfo.instance().isDevelopmentVersion() + ", IMEI="
                + BaseUtils.notNull(BaseDeviceInfo.instance().getImei()) + ", UID="
                + BaseUtils.notNull(BaseDeviceInfo.instance().uid()) + ", Manufacturer=" + Build.MANUFACTURER
                + ", Brand=" + Build.BRAND + ", Model=" + Build.MODEL);
        logs.add("countryCode = " + getCountryCode() + "; simCountryCode=" + getSimCountryCode()
                + "; simOperatorName=" + getSimOperatorName());
        logs.add("OS = " + BaseDeviceInfo.instance().osVersion());
        logs.add("OS API version = " + BaseDeviceInfo.instance().osAPIVersion());
        // Skipped when the stats were never computed in the constructor.
        if (s_vulnerabilityStats != null) {
            logs.add("VulnerabilityStats:" + s_vulnerabilityStats);
        }
        return logs;
    }

    public static void logSignatureInfo() {
        try {
            Context context = SharedFactory.getTwsApp().instance();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            String installerPackageName = packageManager.getInstallerPackageName(packageName);
            S.log("installerPackageName: " + installerPackageName, true);

            // Logs the SHA-256 of each signing certificate as hex; any failure is logged and
            // swallowed, so the rest of the startup logging continues.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] fp = md.digest(signatureBytes);
                String fingerprint = KsmaCrypt.bytesToHex(fp);
                S.log("signature: " + fingerprint, true);
            }
        } catch (Exception ex) {
            S.err("logSignatureInfo error: " + ex, ex);
        }
    }

    public static String fingerprintInfo() {
        // When biometrics are allowed, the biometric manager's summary replaces the fingerprint
        // details entirely.
        if (IbBiometricManager.isBiometricsAllowed()) {
            return IbBiometricManager.biometricsInfo();
        }

        StringBuilder sb = new StringBuilder();
        try {
            Application app = SharedFactory.getTwsApp().instance();
            FingerprintManagerCompat v23fingerprintManager = FingerprintManagerCompat.from(app);
            boolean permissionGranted = FingerprintAuthManager.isFingerprintPermissionGranted(app);
            boolean lockOrFingerprintAvailable = FingerprintAuthManager.isLockOrFingerprintAvailable();

            boolean nativeHardwareDetected = FingerprintAuthManager.isNativeHardwareDetected(app,
                    v23fingerprintManager);
            boolean hardwareDetected = FingerprintAuthManager.hardwareDetected(app, v23fingerprintManager);
            boolean nativeFingerprintEnrolled = FingerprintAuthManager.hasNativeEnrolledFingerprint(app,
                    v23fingerprintManager);
            boolean enrolledFingerprint = FingerprintAuthManager.hasEnrolledFingerprint(app, v23fingerprintManager);

            sb.append("fingerprint: " + "permissionGranted: " + permissionGranted);
            sb.append(", " + "lockOrFingerprintAvailable: " + lockOrFingerprintAvailable);
            sb.append(", " + "hardwareDetected: " + hardwareDetected + "(native=" + nativeHardwareDetected + ")");
            sb.append(", " + "enrolledFingerprint: " + enrolledFingerprint + "(native=" + nativeFingerprintEnrolled
                    + ")");

        } catch (Exception ex) {
            // An exception keeps whatever was already appended and adds the error text, so the
            // result can be a partial line.
            sb.append("; error: " + ex);
        }
        return sb.toString();

    }

    public static String logMemory(String description) {
        // The new snapshot is logged and formatted against the old baseline before it becomes the
        // baseline; swapping these steps would make every diff zero.
        MemStat memStat = new MemStat();
        memStat.log(description);
        String toastString = memStat.toastString();
        s_memStat = memStat;
        return toastString;
    }

    @Override
    public String macAddress() {
        String mac = Config.INSTANCE.mac();
        // The MAC is regenerated from fallbackUid when the stored one is empty, the text "null" in
        // any case, or the fixed value in this condition, and it is saved so later calls return
        // the same address.
        if (BaseUtils.isNull(mac) || "null".equalsIgnoreCase(mac) || "02:00:00:00:00:00".equals(mac)) {
            mac = generateMAC(fallbackUid());
            Config.INSTANCE.mac(mac);
        }
        return mac;
    }

    @Override
    public String uid() {
        String uid = Config.INSTANCE.uid();
        // Stored UIDs that are empty or shorter than 8 characters are rebuilt by normalizeUid from
        // the old value and fallbackUid, then saved.
        if (BaseUtils.isNull(uid) || uid.length() < 8) {
            uid = normalizeUid(uid, fallbackUid());
            Config.INSTANCE.uid(uid);
        }
        return uid;
    }

    @Override
    public String ibKeyUid() {
        // Returns the raw ANDROID_ID without the checks fallbackUid applies.
        return Settings.Secure.getString(application().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static long fallbackUid() {
        String fallbackUid_str = Settings.Secure.getString(application().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Long fallbackUID;
        // A valid ANDROID_ID is parsed as base 16 and converted to a long; an invalid or
        // unparsable one falls through to generateRandomUid, so a value is always returned.
        if (isValidAndroidId(fallbackUid_str)) {
            try {
                BigInteger bigInt = new BigInteger(fallbackUid_str, 16);
                fallbackUID = new Long(bigInt.longValue());
            } catch (Exception e) {
                S.err("Failed to parse fallbackUID:" + fallbackUid_str);
                fallbackUID = null;
            }
        } else {
            fallbackUID = null;
        }
        if (fallbackUID == null) {
            fallbackUID = generateRandomUid();
        }
        return fallbackUID;
    }

    public static Long generateRandomUid() {
        // Seeded with the current millisecond, so calls made within the same millisecond return
        // the same value.
        long timestamp1 = System.currentTimeMillis();
        Random random = new Random(timestamp1);
        return new Long(random.nextLong());
    }

    public static boolean isValidAndroidId(String androidId) {
        // Rejects ids that BaseUtils.isNull flags, the text "null" in any case, and one fixed id
        // compared case-insensitively.
        return !BaseUtils.isNull(androidId) && !"null".equalsIgnoreCase(androidId)
                && !"9774d56d682e549c".equalsIgnoreCase(androidId);
    }

    @Override
    public String pushNotificationProviders() {
        // Checks in priority order: the Play services package, then the ADM class, otherwise
        // "none".
        if (checkPlayServices()) {
            return PushDispatcher.cloudMessagesProtocol().toUpperCase();
        } else if (checkAmazon()) {
            return "ADM";
        }

        return "none";
    }

    public static boolean checkAmazon() {
        boolean amazonServicesAvailable = false;
        try {
            // Detects ADM by whether its class can be loaded in this app.
            Class.forName("com.amazon.device.messaging.ADM");
            amazonServicesAvailable = true;
            S.log("amazon.device.messaging is available");
        } catch (ClassNotFoundException e) {
            S.log("amazon.device.messaging is not available: " + e);
        }

        return amazonServicesAvailable;
    }

    public final boolean checkPlayServices() {
        // Only checks that the package is installed, and logs the result.
        boolean not = isPackageInstalled("com.google.android.gms");
        S.log(String.format("com.google.android.gms %s installed", not ? "" : "NOT"));
        return not;
    }

    @Override
    public boolean isPackageInstalled(String packagename) {
        try {
            // An unknown package returns false quietly; any other failure is logged and also
            // returns false.
            SharedFactory.getTwsApp().instance().getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            S.err(e);
        }
        return false;
    }

    @Override
    public String networkType() {
        String rc;
        ConnectivityManager connMgr = (ConnectivityManager) SharedFactory.getTwsApp().instance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // "no" means there is no connectivity service and "none" means there is no connected
        // network, so callers can tell the two apart.
        if (connMgr == null) {
            S.debug("TI: null ConnectivityManager");
            rc = "no";
        } else {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                S.err("TI:   not connected");
                rc = "none";
            } else {
                int netType = netInfo.getType();
                String netTypeName = netInfo.getTypeName();
                int subType = netInfo.getSubtype();

                if (netType == ConnectivityManager.TYPE_WIFI) {
                    rc = "WIFI";
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile networks report a generation group derived from the subtype instead
                    // of a type name.
                    rc = mobileSubTypeToGroup(subType);
                } else if (netType == ConnectivityManager.TYPE_WIMAX) {
                    rc = "WIMAX";
                } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
                    rc = "ETHERNET";
                } else if (netType == ConnectivityManager.TYPE_BLUETOOTH) {
                    rc = "BLUETOOTH";
                } else {
                    // Any other type reports the platform's type name through BaseUtils.notNull.
                    rc = BaseUtils.notNull(netTypeName);
                }
            }
        }
        return rc;
    }

    public static String mobileSubTypeToGroup(int subType) {
        // Groups subtypes by generation; any unlisted subtype, such as 0, yields "unknown mobile
        // subtype=0".
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: // 1:
            case TelephonyManager.NETWORK_TYPE_EDGE: // 2:
            case TelephonyManager.NETWORK_TYPE_CDMA: // 4:
            case TelephonyManager.NETWORK_TYPE_1xRTT: // 7:
            case TelephonyManager.NETWORK_TYPE_IDEN: // 11:
            case TelephonyManager.NETWORK_TYPE_GSM: // 16:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS: // 3:
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5:
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6:
            case TelephonyManager.NETWORK_TYPE_HSDPA: // 8:
            case TelephonyManager.NETWORK_TYPE_HSUPA: // 9:
            case TelephonyManager.NETWORK_TYPE_HSPA: // 10:
            case TelephonyManager.NETWORK_TYPE_EHRPD: // 14:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12:
            case TelephonyManager.NETWORK_TYPE_HSPAP: // 15:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // 17:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE: // 13:
            case TelephonyManager.NETWORK_TYPE_IWLAN: // 18:
                return "4G";
            case 20: // TelephonyManager.NETWORK_TYPE_NR added API level 29
                return "5G";
            default:
                return "unknown mobile subtype=" + subType;
        }
    }

    public static String getCountryCode() {
        // Returns the value set by the constructor, which is null before any instance is
        // constructed.
        return s_countryIso;
    }

    public static String getSimCountryCode() {
        return s_simCountryIso;
    }

    public static String getSimOperatorName() {
        return s_simOperatorName;
    }

    @Override
    public boolean isDailyOrDevBuild() {
        // Same flag as isDevelopmentVersion.
        return m_isDevelopmentVersion;
    }

    @Override
    public boolean isDevelopmentVersion() {
        return m_isDevelopmentVersion;
    }

    @Override
    public String realBuildId() {
        // Unlike buildId, this ignores Config and the tablet rewrite and returns one of two fixed
        // ids.
        return m_isDevelopmentVersion ? "99999.a-99999" : "840.a-794";
    }

    @Override
    public VulnerabilityStats vulnerabilityStats() {
        return s_vulnerabilityStats;
    }
}
