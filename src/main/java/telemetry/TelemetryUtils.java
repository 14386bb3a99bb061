/*
 * Describes the UI under a touch for telemetry. findViewAt searches visible children from the
 * topmost down to the deepest view at a screen point. getComponentTree then climbs parents back
 * toward the content root and describes each view as an optional fragment name, its class and its
 * resource entry name. It also collects feature tags placed by setFeatureTag into the caller's
 * list. The descriptions are reversed to run outer to inner, while the tags stay in
 * touched-to-outer order. getStacktrace formats errors for the same reports.
 */
package telemetry;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetryUtils {

    public static String getClassDescription(final Object o) {
        return (o != null) ? o.getClass().getSimpleName() : "null";
    }

    public static ArrayList getComponentTree(final Activity activity, final Window window, final MotionEvent event, final List featureTags) {
        // The content root bounds the work: the search starts inside it, and the climb stops
        // before describing it.
        final ViewGroup mainContent = window.getDecorView().findViewById(android.R.id.content);
        // Raw coordinates are screen coordinates, which match getLocationOnScreen in viewContains;
        // depth counting starts at 1.
        final View deepest = findViewAt(mainContent, (int) event.getRawX(), (int) event.getRawY(), 1);
        return getComponentTree(activity, mainContent, deepest, featureTags);
    }

    public static ArrayList getComponentTree(final Activity activity, final ViewGroup mainContent, final View deepest, final List featureTags) {
        // Stays null unless the activity hosts fragments. Views whose id equals a fragment's
        // getId, its container id, are then prefixed with that fragment's class name; views
        // without an id skip the lookup.
        Map fragmentMap = null;
        if (activity instanceof FragmentActivity) {
            final List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                fragmentMap = new HashMap();
                for (final Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragmentMap.put(fragment.getId(), getClassDescription(fragment));
                    }
                }
            }
        }

        final ArrayList viewHierarchy = new ArrayList();
        View current = deepest;
        while (current != null && current != mainContent) {
            final Map finalFragmentMap = fragmentMap;
            viewHierarchy.add(getDescription(current, (finalFragmentMap != null && current.getId() != View.NO_ID) ? (String) finalFragmentMap.get(current.getId()) : null));


            // Tags are appended to the caller's list from the touched view outward, so the list
            // must be mutable, and it is not reversed.
            final Object featureTag = current.getTag(R.integer.feature_key);
            if (featureTag != null) {
                featureTags.add(featureTag.toString());
            }
            final ViewParent viewParent = current.getParent();
            // Stops when the parent is not a View. A null deepest therefore gives an empty list,
            // and a view outside mainContent is climbed up to the window root.
            current = viewParent instanceof View ? (View) viewParent : null;
        }
        // Index 0 becomes the outermost described view, and the last entry is the touched one.
        Collections.reverse(viewHierarchy);
        return viewHierarchy;
    }

    public static String getStacktrace(final Throwable err) {
        final StackTraceElement[] elements = err.getStackTrace();
        final StringBuilder trace = new StringBuilder(BaseUtils.notNull(err.getMessage()));
        // At most 50 frames follow the message, each on its own line prefixed " at "; the message
        // first goes through BaseUtils.notNull.
        for (int i = 0; i < elements.length && i < 50; ++i) {
            trace.append("\n at " + elements[i]);
        }
        return trace.toString();
    }

    /**
     * Returns the topmost non-transparent view containing the point, preferring the deepest
     * descendant, or null when nothing is hit.
     */
    public static View findViewAt(final ViewGroup viewGroup, final int x, final int y, int level) {
        // Depth guard: past 50 nested levels this branch returns null, so the caller returns the
        // enclosing group instead.
        if (level > 50) {
            return null;
        }
        final int count = viewGroup.getChildCount();

        // A group with more than 2000 children is returned whole, without scanning them.
        if (count > 2000) {
            return viewGroup;
        }
        // Later children draw on top, so scanning from the last child finds the visually topmost
        // hit first.
        for (int i = count - 1; i >= 0; --i) {
            final View child = viewGroup.getChildAt(i);

            if (viewContains(child, x, y)) {
                if (child instanceof ViewGroup) {
                    final View foundView = findViewAt((ViewGroup) child, x, y, level + 1);
                    if (foundView != null) {
                        return foundView;
                    }

                    // No descendant matched, so the group itself counts unless it has a
                    // pass-through id. A transparent hit lets the scan go on to siblings below it.
                    if (!isTransparentView(child)) {
                        return child;
                    }
                }
                else {
                    if (!isTransparentView(child)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * These three ids are treated as pass-through by findViewAt.
     */
    public static boolean isTransparentView(final View view) {
        final int viewId = view.getId();
        return viewId == R.id.touch_outside || viewId == R.id.transparent_placeholder || viewId == R.id.sliding_panel;
    }

    public static boolean viewContains(final View view, final int rx, final int ry) {
        // isShown is false when the view or any ancestor is not visible, so hidden views never
        // match.
        if (!view.isShown()) {
            return false;
        }
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final int x = location[0];
        final int y = location[1];
        // Rect.contains includes the left and top edges but not the right and bottom; a 50×40 view
        // at (100, 200) contains (149, 239) but not (150, 200).
        return new Rect(x, y, x + view.getWidth(), y + view.getHeight()).contains(rx, ry);
    }

    /**
     * Builds "fragment|Class|entryName" and drops absent parts; a Button whose id resolves to
     * entry ok_button, outside any fragment, gives "Button|ok_button".
     */
    public static String getDescription(final View view, final String fragmentName) {
        final StringBuilder stringBuilder = new StringBuilder();
        final int id = view.getId();

        if (BaseUtils.isNotNull(fragmentName)) {
            stringBuilder.append(fragmentName);
            stringBuilder.append("|");
        }
        stringBuilder.append(TelemetryUtils.getClassDescription(view));
        if (id != View.NO_ID) {
            final Resources r = view.getContext().getResources();
            // Only positive ids with a nonzero top byte are looked up, which skips the small ids
            // from View.generateViewId. A NotFoundException just leaves the entry name off.
            if (id > 0 && id >>> 24 != 0 && r != null) {
                try {
                    final String pkgname = r.getResourceEntryName(id);
                    stringBuilder.append("|");
                    stringBuilder.append(pkgname);
                }
                catch (Resources.NotFoundException e) {
                    //ignore
                }
            }
        }
        return stringBuilder.toString();
    }

    public static void setFeatureTag(final Dialog dialog, final String tag) {
        // Stores the tag on the dialog window's root view under the key getComponentTree reads;
        // the dialog must already have a window.
        dialog.getWindow().getDecorView().getRootView().setTag(R.integer.feature_key, tag);
    }

    public static void setFeatureTag(final View view, final String tag) {
        view.setTag(R.integer.feature_key, tag);
    }
}
