/*
 * Tracks the last root activity class in the static s_root and mirrors its class name in Config
 * under "ROOT_ACTIVITY". Activities call the static lifecycle hooks. An IRootActivity coming on
 * top replaces the root with its own description, or clears it when that description is CLEANER.
 * Any other activity just writes the current root back to config. rootActivity restores the root
 * lazily from the stored name through Class.forName. The onResume, onCreate, onSaveInstanceState
 * and onPause hooks do nothing until TwsPlatform reports it is initialized.
 */
package com.lannelor.util;

import android.app.Activity;

import com.lannelor.activity.base.IRootActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import persistent.IDecodable;
import persistent.IEncodable;

import utils.S;

/**
 * Keeps track of the current root activity class and persists its class name in config
 * under the "ROOT_ACTIVITY" key so it can be restored later.
 */
public class RootActivityDescription implements IEncodable, IDecodable {

    /**
     * Last resumed IRootActivity, restored from persistent storage or set onResumed
     */
    public static RootActivityDescription s_root;

    /**
     * The onResume, onCreate, onSaveInstanceState and onPause hooks return early while this is
     * false, so nothing is saved or restored before the platform is up.
     */
    public static boolean initialized() { return TwsPlatform.initialized(); }

    /**
     * Put this as onResumed root, which will cancels previously set root
     */
    public static RootActivityDescription CLEANER = new RootActivityDescription((Class) null);
    /**
     * IRootActivity class
     */
    public Class m_rootActivityClass;

    public RootActivityDescription(Class rootActivityClass) {
        m_rootActivityClass = rootActivityClass;
    }


    /**
     * Root activity class name
     */
    public RootActivityDescription(String rootActivityClassName) {
        // A name that fails the isNotNull check, or an unknown class, leaves m_rootActivityClass
        // at its default null.
        decode(rootActivityClassName);
    }

    /**
     * Last resumed IRootActivity, restored from persistent storage or set onResumed
     */
    public static RootActivityDescription rootActivity() {
        if (s_root == null) {
            String className = Config.INSTANCE.getStr("ROOT_ACTIVITY");
            // The restored description is cached, so config is read only while s_root is null.
            s_root = BaseUtils.isNotNull(className) ? new RootActivityDescription(className) : null;
        }

        return s_root;
    }

    /**
     * Clears the root activity, both in memory and in config
     */
    public static void clearRootActivity() {
        s_root = null;
        Config.INSTANCE.put("ROOT_ACTIVITY", "");
        log("cleared");
    }

    public static void onResume(Activity act) {
        if (!initialized()) return;
        // An IRootActivity becomes or clears the root. Separately, a navigation root other than
        // NavMenuBlankActivity is recorded as the last active activity when user storage exists.
        if (act instanceof IRootActivity) onRootOnTop(act);
        final IUserPersistentStorage upstor = UserPersistentStorage.instance();
        if (upstor != null && NavigationBase.isNavigationRoot(act) && !(act instanceof NavMenuBlankActivity))
            upstor.lastActiveActivity(act.getClass());

    }

    public static boolean onCreate(Activity act) {
        if (!initialized()) return true;
        // Non-root activities re-save the current root, which writes its class name back to
        // config.
        if (act instanceof IRootActivity) onRootOnTop(act);
        else {
            RootActivityDescription root = rootActivity();
            if (root != null) saveRoot(root);
        }
        return true;
    }

    public static void onSaveInstanceState() {
        if (!initialized()) return;
        RootActivityDescription root = rootActivity();
        if (root != null) saveRoot(root);
    }

    public static void onPause() {
        if (!initialized()) return;
        RootActivityDescription root = rootActivity();
        if (root != null) saveRoot(root);
    }

    public static void onRootOnTop(Activity root) {
        RootActivityDescription rootA = ((IRootActivity) root).description();
        // This is an identity comparison: only the shared CLEANER instance clears the root, and
        // any other description, even one with a null class, is saved.
        if (rootA == CLEANER) clearRootActivity();
        else saveRoot(rootA);
    }

    public static void saveRoot(RootActivityDescription root) {
        s_root = root;
        // A null root is stored as an empty string.
        Config.INSTANCE.put("ROOT_ACTIVITY", root != null ? root.encode() : "");
    }

    @Override
    public void decode(String param) {
        try {
            // Class.forName needs the fully qualified name that encode produces.
            if (BaseUtils.isNotNull(param))
                m_rootActivityClass = Class.forName(param);
        } catch (ClassNotFoundException e) {
            S.err("Unable to locate root activity class:" + param);
        }
    }

    @Override
    public String encode() {
        // getName gives the binary name, so a nested class encodes with a $ separator, which
        // Class.forName accepts back in decode.
        String enc = m_rootActivityClass != null ? m_rootActivityClass.getName() : "";
        log("encoded:" + enc);
        return enc;
    }

    public static void log(String msg) {
        if (S.debugEnabled()) S.debug("RootActivity: " + msg);
    }
}
