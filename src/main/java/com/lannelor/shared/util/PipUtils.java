/*
 * Searches this app's tasks from ActivityManager.getAppTasks to bring the main or video task to
 * the front, or to close the picture-in-picture task, and only when the device supports
 * picture-in-picture and s_pipSupport allows it. Tasks are matched by whether their base
 * activity's short component name contains a given class name. A static flag records the
 * picture-in-picture mode passed to onPictureInPicture.
 */
package com.lannelor.shared.util;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.ICriteria;

import java.util.List;

import utils.SimulationValueHolder;

public abstract class PipUtils
{

    public static final SimulationValueHolder s_pipSupport = new SimulationValueHolder("Video PIP");
    public static boolean s_pictureInPicture;

    public static boolean allowPip()
    {
        Application application = SharedFactory.getTwsApp().instance();
        // Both the system feature and s_pipSupport.simulated(true) must be true; otherwise every
        // task lookup returns null.
        return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                s_pipSupport.simulated(true);
    }

    public static void moveMainTaskToFront(Class pipActivityClz)
    {
        // Picks the first task whose base activity name does not contain the PIP class name; tasks
        // without a base activity never match.
        AppTask task = lookForTask(new ICriteria<AppTask>()
        {
            @Override
            public boolean accept(AppTask task)
            {
                RecentTaskInfo info = task.getTaskInfo();
                ComponentName componentName = info.baseActivity;
                if (componentName != null)
                {
                    String baseActivityName = componentName.toShortString();
                    if (!baseActivityName.contains(pipActivityClz.getName()))
                    {
                        return true;
                    }
                }
                return false;
            }
        });
        if (task != null)
        {
            task.moveToFront();
        }
    }

    public static void moveVideoTaskToFront()
    {
        AppTask task = lookForTask(t ->
        {
            RecentTaskInfo info = t.getTaskInfo();
            ComponentName pipTask = info.baseActivity;
            if (pipTask != null)
            {
                String baseActivityName = pipTask.toShortString();
                // The video activity class is looked up again for each task examined.
                String videoActivityName = SharedFactory.getClassProvider().getVideoActivity()
                        .getName();
                if (baseActivityName.contains(videoActivityName))
                {
                    return true;
                }
            }
            return false;
        });
        if (task != null)
        {
            task.moveToFront();
        }
    }

    public static void killPipTask(Class pipActivityClz)
    {
        AppTask task = lookForTask(new ICriteria<AppTask>()
        {
            @Override
            public boolean accept(AppTask task)
            {
                RecentTaskInfo info = task.getTaskInfo();
                ComponentName pipTask = info.baseActivity;
                if (pipTask != null)
                {
                    String baseActivityName = pipTask.toShortString();
                    if (baseActivityName.contains(pipActivityClz.getName()))
                    {
                        return true;
                    }
                }
                return false;
            }
        });
        if (task != null)
        {
            // Finishes the matched task's activities and removes it from recents.
            task.finishAndRemoveTask();
        }
    }

    public static boolean isCurrentActivityVideo(Context ctx)
    {
        // Exact class-name equality, unlike the substring matching used for tasks.
        return SharedFactory.getClassProvider().getVideoActivity().getName().equals(ctx.getClass().getName());
    }

    /**
     * Returns the first accepted task in getAppTasks order, or null when none match or PIP is not
     * allowed.
     */
    public static AppTask lookForTask(ICriteria<AppTask> criteria)
    {
        if (!allowPip())
        {
            return null;
        }
        AppTask task = null;
        Application application = SharedFactory.getTwsApp().instance();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<AppTask> tasks = activityManager.getAppTasks();
        for (int i = 0; i < tasks.size(); i++)
        {
            AppTask appTask = tasks.get(i);
            if (criteria.accept(appTask))
            {
                task = appTask;
                break;
            }
        }
        return task;
    }

    public static boolean isInPictureInPicture()
    {
        return s_pictureInPicture;
    }

    public static void onPictureInPicture(boolean pipMode)
    {
        s_pictureInPicture = pipMode;
    }

}
