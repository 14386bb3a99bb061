/*
 * Process-wide uncaught-exception handler that reports a crash, tears the app down and relaunches
 * it. The constructor installs itself as the default handler, keeps the previous one in
 * m_original, and notes whether crash.log exists from an earlier run. On a crash it reports to
 * Analytics and asks s_platform to destroy the app; restartApp then relaunches the launch
 * activity. The VM is killed only when that relaunch started; otherwise the original handler
 * receives the exception. crash.log's modification time blocks repeat crash restarts and, through
 * wasRecentlyCrashed, stops isKilledByOS from reporting an OS kill within a minute of a crash.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.DeadSystemException;
import android.util.Log;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import utils.S;

public final class TwsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static BaseTwsPlatform      s_platform;
    public static TwsUncaughtExceptionHandler s_instance;
    public static boolean s_wasCrashed = false;
    public static boolean s_restartScheduled = false;
    /**
     * Field initializers run before the constructor body, so this captures the handler that was in
     * place before this one replaced it.
     */
    public final Thread.UncaughtExceptionHandler m_original =  Thread.getDefaultUncaughtExceptionHandler();

    // file name : crash.log
    public static String appFileDir() {
         return SharedFactory.getTwsApp().instance().getFilesDir().getAbsolutePath();
    }

    public TwsUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler( this);
        // Recorded at construction so deleteCrashReport deletes crash.log only if it existed then.
        s_wasCrashed = crashFileExists();
        s_instance = this;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        S.err("Uncaught exception in thread " + thread.getName(), e);

        logErr( "Uncaught exception in thread "+thread.getName(), e );
        Activity activityThread= SharedFactory.topMostActivity();
        Context context= activityThread; // null ok

        // A DeadSystemException wrapped in a RuntimeException skips reporting and restart
        // entirely: it finishes open activities, if any, and kills the VM.
        if( e instanceof RuntimeException && (e.getCause() instanceof DeadSystemException) ) {
            S.err("got DeadSystemException - ignored; exit the app");
            if(context!= null) {activityThread.finishAffinity();}
            BaseTwsPlatform.killVM();
            return;
        }

        try {
            if( e instanceof OutOfMemoryError) {
                BaseUIUtil.dumpApplicationInfo();
            }

            // Falls back to the application's base context when no activity is on top, because the
            // screen metrics below need a context.
            if(context== null) {context= SharedFactory.getTwsApp().instance().getBaseContext();}

            Map eventMap = new HashMap();
            eventMap.put( Analytics.Param.METHOD.id(), Analytics.encrypt(Config.INSTANCE.username()) );
            eventMap.put( Analytics.Param.ERROR.id(), "Uncaught exception in thread "+thread.getName()+": "+e.toString());
            eventMap.put( Analytics.Param.SCREEN_HEIGHT.id(), Integer.toString(BaseUIUtil.getScreenHeight(context)));
            eventMap.put( Analytics.Param.SCREEN_WIDTH.id(), Integer.toString(BaseUIUtil.getScreenWidth(context)));
            eventMap.put( Analytics.Param.SCREEN_DENSITY.id(), Float.toString(BaseUIUtil.density()));
            eventMap.put( Analytics.Param.LAUNCHER_NAME.id(), BaseUIUtil.getCurrentLauncherPackage(context));
            Analytics.logCrashlyticsEvent( Analytics.Event.CRASH, e, eventMap);

            final boolean destroyViews= false;
            final boolean finishActivity= false;
            // s_platform must have been set through platform() beforehand. Whatever this block
            // throws, the finally block still attempts the restart.
            s_platform.destroyApp( true, destroyViews, finishActivity );
        } finally {
            restartAppAndKill(thread, e);
        }
    }

    public void restartAppAndKill(Thread thread, Throwable e) {
        boolean killed= false;
        try {
            // If the restart did not start, or threw, the previous default handler gets the
            // exception, as long as a thread was given.
            killed= restartAppAndKill(false);
        } finally {
            if(!killed && thread!= null ) {
                m_original.uncaughtException(thread, e);
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------

    public static boolean restartAppAndKill( boolean killedByOS ) {
        boolean started = restartApp(killedByOS);
        if( started ) {
            BaseTwsPlatform.killVM();
        }
        return started;
    }

    public static boolean restartApp( boolean killedByOS ) {
        return restartApp(killedByOS, true, null);
    }

    public static boolean restartApp( boolean killedByOS, Uri uri ) {
        return restartApp(killedByOS, true, uri);
    }

    public static boolean restartApp( boolean killedByOS, boolean delayRestart, Uri uri ) {

        android.util.Log.i("aTws", "restartApp(killedByOS="+killedByOS+",delayRestart="+delayRestart);

        Context                     context         = SharedFactory.getTwsApp().instance().getBaseContext();
        BaseTwsPlatform.logActivityManager( context );  // log RAM

        PackageManager              packageManager  = context.getPackageManager();

        android.content.Intent      intent          = packageManager.getLaunchIntentForPackage( context.getPackageName() );

        if( killedByOS ) {
            // postpone is true when no restart has been scheduled yet; otherwise an OS-kill
            // restart returns false here without starting anything.
            final boolean postpone = !s_restartScheduled;
            intent.putExtra( "restore.rw.from.kill", true);
            if( !postpone ) {

                return false; // restart already scheduled, nothing to do anymore
            }
        } else { // crashed
            // A crash restart needs crash.log to be rewritten first. If that write fails, or a
            // restart is already scheduled, nothing is started.
            if( s_restartScheduled || !updateCrashTimestamp() ) {
                return false;
            }
        }

        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the old back stack.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        if( uri != null ) {
            intent.setData( uri);
        }

        android.util.Log.w("aTws", "Restarting app not delayed: killedByOS=" + killedByOS + " SDK:" + Build.VERSION.SDK_INT+ ", intentData:" + intent.getData());

        context.startActivity( intent );
        // Set only after startActivity returns, so any later restartApp call in this process
        // returns false.
        s_restartScheduled = true;
        return true;
    }

    public static boolean isKilledByOS() {
        // True only when the app instance and this handler exist, startup was not marked correct,
        // no auto-logout is running, and there was no crash within the last minute.
        if(     SharedFactory.getTwsApp().instance()   == null
             || s_instance == null
             || SharedFactory.getTwsApp().correctStartUp()
             || AutoLogoutMgr.loggingOut()
             ||    wasRecentlyCrashed()
           ) {
            return false;
        }
        return true;
    }

    public static boolean updateCrashTimestamp() {
        try {
            String crashLog = appFileDir() + "/crash.log";
            File f = new File( crashLog );
            // Overwrites the file with a single byte. Only the file's existence and modification
            // time are read back.
            FileOutputStream fos = new FileOutputStream( f, false );
            try {
                fos.write( 1 );
                fos.flush();
            } finally {
                fos.close();
            }
            log( "Crash report updated " + new Date() );
            return true;
        } catch( Exception e ) {
            logErr( "Failed to update crash report!", e );
        } catch( Throwable e ) {
            logErr( "Failed to update crash report!", e );
        }
        return false;
    }

    public static boolean crashFileExists() {
        try {
            String crashLog = appFileDir() + "/crash.log";
            File f = new File( crashLog );
            if( f.exists() ) {
                return true;
            }
        } catch( Throwable e ) {
            logErr( "Failed to get last crash report timestamp", e );
        }
        return false;
    }

    public static long crashFileTimeStamp() {
        try {
            String crashLog = appFileDir() + "/crash.log";
            File f = new File( crashLog );
            if( f.exists() ) {
                return f.lastModified();
            }
        } catch( Throwable e ) {
            logErr( "Failed to get last crash report timestamp", e );
        }
        return 0L;
    }

    public static void deleteCrashReport() {
        // Does nothing unless crash.log existed when the handler was constructed. The flag is
        // cleared even if the delete fails.
        if( !s_wasCrashed) {return;}
        try {
            String crashLog = appFileDir() + "/crash.log";
            File f = new File( crashLog );
            f.delete();
        } catch( Throwable e ) {
            logErr( "Failed to delete last crash report", e );
        }
        s_wasCrashed= false;
    }

    public static void log( String msg ) {
        Log.e( "aTws", msg );
    }
    public static void logErr(String msg, Throwable e) {
        log( msg );
        Log.e( "aTws", utils.Log.errorDetails( e ) );
    }

    public static boolean wasRecentlyCrashed() {
        long timestamp = crashFileTimeStamp();
        boolean recentlyCrashed = false;
        // crashFileTimeStamp returns 0 when there is no file, which counts as no crash. A file
        // modified 30 s ago gives true; one modified 61 s ago gives false.
        if( timestamp > 0 ) {
            long timeSinceCrash = System.currentTimeMillis() - timestamp;
            android.util.Log.i("aTws", "Found crash report! Crash happened " + (timeSinceCrash / 1000) + " sec ago");
            if( timeSinceCrash <= 60000 ) { // a minute
                recentlyCrashed = true;
            }
        }
        return recentlyCrashed;
    }

    public static TwsUncaughtExceptionHandler instance() {
        return s_instance;
    }
    public   static  void platform(  BaseTwsPlatform platform) {
        s_platform = platform;
    }
}
