/*
 * Holds process-wide platform state: a shared main-thread Handler that other code posts UI work
 * through, the upgrade state and previous build version read by static helpers, and a per-instance
 * platform context, auto-logout manager and background flag toggled by onResume and onPause.
 * platformInit checks stored config and then sets up the factories and the formatter, and
 * buildIdMightChanged re-installs the rows-holder creator so that choice is made again for the
 * current build. Subclasses supply teardown through the three-argument destroyApp, which the
 * shorter overloads reach by filling in true for the missing flags. initSharedHandler must run
 * before invokeInUIThread, or posted work is dropped with an error log.
 */
package com.lannelor.shared.app;

import amc.encryption.MD5DigestWrapper;
import amc.table.RowsHolder;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import build.MobileVersionToken;

import com.lannelor.shared.interfaces.ITwsApp;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.CheckablArTableRow;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;

import utils.BaseDeviceInfo;
import utils.S;

public abstract class BaseTwsPlatform {

    /**
     * Names the host the platform runs under; displayName returns the label given to the constant.
     */
    public enum PlatformContext {
        TwsApp("TwsApp"),
        RaltaRa("RaltaRa");

        private final String m_name;

        PlatformContext(String name) {
            this.m_name = name;
        }
        public String displayName() {
            return m_name;
        }
    }

    /**
     * getByCodeName returns null for a code that matches no constant, so callers must handle a
     * missing state.
     */
    public enum UpgradeState {
        NEW_USER("NEW_USER"),
        UPGRADE("UPGRADE"),
        NORMAL("NORMAL");

        private final String m_codeName;

        UpgradeState(String codeName) {
            this.m_codeName = codeName;
        }
        public String codeName() {
            return m_codeName;
        }

        public static UpgradeState getByCodeName(String codeName) {
            return Arrays.stream(values()).filter(st -> BaseUtils.equals(codeName, st.codeName())).findFirst().orElse(null);
        }
        /**
         * These helpers call codeName() on the stored static state, so they need
         * upgradeState(UpgradeState) to have stored a non-null value first.
         */
        public static boolean isUpgrade() {
            return UPGRADE.codeName().equals(upgradeState().codeName());
        }
        public static boolean isNewUser() {
            return NEW_USER.codeName().equals(upgradeState().codeName());
        }
        /**
         * True for UPGRADE or NEW_USER, false only for NORMAL.
         */
        public static boolean isUpgradeOrNewUser() {
            return isUpgrade() || isNewUser();
        }
    }


    /**
     * Null until assigned; prevBuildVerEqualsOrLess passes it unchanged to MobileVersionToken.
     */
    public static String s_prevBuildVer;

    /**
     * The stored previous version is the first argument, so this asks whether the previous build
     * is at or below buildVer.
     */
    public static boolean prevBuildVerEqualsOrLess(String buildVer) {
        return MobileVersionToken.buildVerEqualsOrLess(s_prevBuildVer, buildVer);
    }

    /**
     * On a development build, RowsHolder gets CheckablArTableRow's array creator; otherwise it
     * gets null. The log line records which was chosen.
     */
    public static void initRowsHolderCreator() {
        boolean strictMode = BaseDeviceInfo.instance().isDevelopmentVersion();
        RowsHolder.initCreator(strictMode ? CheckablArTableRow.getRowsArrayCreator() : null);
        S.debug(strictMode ? "strict RowsHolder installed" : "default RowsHolder installed");
    }
    /**
     * The config check runs before any factory is set up.
     */
    public void platformInit() {

        Config.INSTANCE.checkErrorsAndDeprecatedData();

        ADecompressor.initFactory();

        AFormatter.initInstance();
        AConnectionWrapper.initFactory();
        ADecompressor.initFactory();
        MD5DigestWrapper.initFactory();
    }
    /**
     * Runs ADeviceInfo's build-id hook first, then re-evaluates the rows-holder creator
     * afterwards.
     */
    public static void buildIdMightChanged() {
        ADeviceInfo.buildIdMightChanged();
        initRowsHolderCreator();
    }

    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread; null
     * until initSharedHandler runs.
     */
    public static Handler s_handler = null;
    /**
     * Only the first call creates the handler; later calls keep the existing one and just log an
     * error.
     */
    public static void initSharedHandler() {
        if (s_handler == null) {
            s_handler = new Handler(Looper.getMainLooper());
        } else {
            S.err("BaseTwsPlatform: Attempt to initialize shared Handler twice.");
        }
    }
    /**
     * Reads the field once into a local so the null check and the post use the same reference.
     * With no handler the runnable never runs and only an error is logged.
     */
    public static void invokeInUIThread(Runnable runnable) {
        Handler handler = s_handler;
        if (handler != null) {
            handler.post(runnable);
        } else {
            S.err("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }
    /**
     * Same as the single-argument form, but postDelayed waits delayMillis milliseconds before
     * running the runnable on the main thread.
     */
    public static void invokeInUIThread(Runnable runnable, long delayMillis) {
        Handler handler = s_handler;
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        } else {
            S.err("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }
    /**
     * Does nothing, and logs nothing, when no handler exists.
     */
    public static void removeCallbacks(Runnable runnable) {
        Handler handler = s_handler;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Defaults bExiting to true, and through the next overload forceResetGlobalServices to true as
     * well.
     */
    public void destroyApp(final boolean clearData) {
        destroyApp(clearData, true);
    }

    public void destroyApp(final boolean clearData, boolean bExiting) {
        destroyApp(clearData, bExiting, true);
    }

    public abstract void destroyApp(final boolean clearData, boolean bExiting, boolean forceResetGlobalServices);

    /**
     * Resolves the platform through the app wrapper from SharedFactory; returns null when no
     * wrapper is registered.
     */
    public static BaseTwsPlatform twsPlatform() {
        ITwsApp appWrapper = SharedFactory.getTwsApp();
        return appWrapper != null ? appWrapper.twsPlatform() : null;
    }
    /**
     * A missing platform counts as not in background, so this returns false.
     */
    public static boolean isInBackgroundMode() {
        BaseTwsPlatform twsPlatform = twsPlatform();
        return twsPlatform != null && twsPlatform.isBackgroundMode();
    }

    public static void killVM() {

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Writes four ActivityManager views to logcat under tag "aTws": running processes, processes
     * in error state, running tasks and this app's AppTasks. A null list is logged as an error,
     * except the error-state list, which Android returns as null when no process is in error, so
     * it is skipped silently.
     */
    public static void logActivityManager(Context context) {
        final String tag = "aTws";
        int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessesList = am.getRunningAppProcesses();
            if (appProcessesList != null) {
                Log.i(tag, "logActivityManager(): detected " + appProcessesList.size() + " RunningAppProcesses; myPid=" + myPid);
                for (int i = 0; i < appProcessesList.size(); i++) {
                    ActivityManager.RunningAppProcessInfo procInfo = appProcessesList.get(i);
                    List<String> pkgList = Arrays.asList(procInfo.pkgList);
                    Log.i(tag, " process[" + i + "]: name=" + procInfo.processName + "; pid=" + procInfo.pid + "; pkgList=" + pkgList);
                }
            } else {
                Log.e(tag, "logActivityManager(): getRunningAppProcesses returns null");
            }
            List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfoList = am.getProcessesInErrorState();
            if (processErrorStateInfoList != null) {
                Log.i(tag, "detected " + processErrorStateInfoList.size() + " processesInErrorState");
                for (int i = 0; i < processErrorStateInfoList.size(); i++) {
                    ActivityManager.ProcessErrorStateInfo processErrorStateInfo = processErrorStateInfoList.get(i);
                    Log.i(tag, " processErrorStateInfo[" + i + "]: processName=" + processErrorStateInfo.processName + "; pid=" + processErrorStateInfo.pid + "; tag=" + processErrorStateInfo.tag +
                            "; shortMsg=" + processErrorStateInfo.shortMsg + "; longMsg=" + processErrorStateInfo.longMsg + "; stackTrace=" + processErrorStateInfo.stackTrace);
                }
            }

            // Asks for at most 10 * 60 = 600 tasks.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10 * 60);
            if (taskInfoList != null) {
                Log.i(tag, "detected " + taskInfoList.size() + " RunningTasks");
                for (int i = 0; i < taskInfoList.size(); i++) {
                    ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(i);
                    ComponentName cnBaseActivity = taskInfo.baseActivity;
                    ComponentName cnTopActivity = taskInfo.topActivity;
                    int tid = taskInfo.id;
                    int numActivities = taskInfo.numActivities;
                    int numRunning = taskInfo.numRunning;
                    Log.i(tag, " task[" + i + "]: baseActivity=" + cnBaseActivity + "; topActivity=" + cnTopActivity + "; id=" + tid + "; numActivities=" + numActivities + "; numRunning=" + numRunning);
                }
            } else {
                Log.e(tag, "getRunningTasks returns null");
            }
            List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
            if (appTaskList != null) {
                Log.i(tag, "detected " + appTaskList.size() + " AppTasks");
                for (int i = 0; i < appTaskList.size(); i++) {
                    ActivityManager.AppTask appTask = appTaskList.get(i);
                    // getTaskInfo throws IllegalArgumentException when the task no longer exists.
                    // The exception is caught per entry so the remaining tasks are still logged.
                    try {
                        if (appTask != null) {
                            ActivityManager.RecentTaskInfo recentTaskInfo = appTask.getTaskInfo();
                            if (recentTaskInfo != null) {
                                Log.i(tag, " recentTaskInfo[" + i + "]: id=" + recentTaskInfo.id + "; baseIntent=" + recentTaskInfo.baseIntent + "; origActivity=" + recentTaskInfo.origActivity +
                                        "; topActivity=" + recentTaskInfo.topActivity + "; description=" + recentTaskInfo.description + "; numActivities=" + recentTaskInfo.numActivities);
                            } else {
                                Log.d(tag, " null recentTaskInfo");
                            }
                        } else {
                            Log.e(tag, " null appTask");
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(tag, " can't find the task", e);
                    }
                }
            } else {
                Log.e(tag, "getAppTasks returns null");
            }
        } else {
            Log.e(tag, "logActivityManager(): error. null ActivityManager");
        }
    }

    /**
     * Null until set, and the UpgradeState query helpers require it to be set.
     */
    public static UpgradeState s_upgradeState;
    public static UpgradeState upgradeState() {
        return s_upgradeState;
    }
    public static void upgradeState(UpgradeState upgradeState) {
        s_upgradeState = upgradeState;
    }

    /**
     * One manager per platform instance; ConnectionStatusListener reaches it through twsPlatform()
     * in pauseConnectionIfNeeded.
     */
    public final AutoLogoutMgr m_autoLogoutMgr = new AutoLogoutMgr();
    public AutoLogoutMgr autoLogoutMgr() {
        return m_autoLogoutMgr;
    }

    public PlatformContext m_platformContext;
    public PlatformContext platformContext() {
        return m_platformContext;
    }
    public void platformContext(PlatformContext platformContext) {
        m_platformContext = platformContext;
    }
    public abstract boolean isInitialized();

    /**
     * The context given here can later be replaced through platformContext(PlatformContext).
     */
    public BaseTwsPlatform(PlatformContext platformContext) {
        m_platformContext = platformContext;
    }

    /**
     * Starts true, so a new platform counts as backgrounded until its first onResume; onPause sets
     * it back to true.
     */
    public boolean m_isBackgroundMode = true;
    public boolean isBackgroundMode() {
        return m_isBackgroundMode;
    }
    public void onResume() {
        m_isBackgroundMode = false;
    }
    public void onPause() {
        m_isBackgroundMode = true;
    }
}
