/*
 * Lets activities and fragments manipulate a TwsToolbar: title, navigation icon, search
 * visibility, and adding, finding and removing tool views. The optional operations default to
 * no-ops, or return null or false, so implementers override only what they support. The static
 * refreshToolbars applies a fragment's IBaseFragment permissions to a set of toolbars and to the
 * activity's page-config ellipsis in a single pass.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.List;

public interface ITwsToolbarAccessor {

    void setTitle(String title, int stylePos);

    List findViewInToolbar(String id);

    List findViewInToolbar(int androidId);

    void setNavigationType(TwsToolbar.NavDefaultDrawable twsIcon);

    void clearToolbarToolViews();

    List addToolbarCustomToolView(int androidToolId, int androidViewId, int twsIconId,
                                  int isMenu, int badgeId, int androidMenuResourceId,
                                  String viewId);

    default void removeToolbarToolView(String viewId) {}
    default void refreshToolbar() {}

    default void removeToolbarToolView(List<View> tools) {}

    default List addToolbarCustomToolViewToTheEnd(int androidToolId, int androidViewId, int twsIconId,
                                                  int isMenu, int badgeId, int androidMenuResourceId,
                                                  String viewId) {
        return null;
    }
    default void setSearchVisibility(int visible) {}

    /**
     * Each element of twsToolbars is cast to TwsToolbar, so the raw list must hold only toolbars
     * or a ClassCastException is thrown. The config flag is computed once and drives both the
     * decor-view ellipsis and each toolbar's options menu, so the two always agree.
     */
    public static void refreshToolbars(List twsToolbars, Activity activity, IBaseFragment bff) {
        // Mask off three vertical dots for the Config menu.
        boolean isConfigVisible = bff.allowThreeDotMenu() &&
                                  SharedBaseActivityLogic.isPageConfigurable(activity);
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(activity.getWindow().getDecorView(), isConfigVisible);

        for (Object o : twsToolbars) {
            TwsToolbar twsToolbar = (TwsToolbar) o;

            // Mask off notifications.
            View notificationView = twsToolbar.getNotificationView();
            // A toolbar without a notification view is skipped here, and the same holds for
            // search, options and feedback below.
            if (notificationView != null) {
                BaseUIUtil.visibleOrGone(notificationView, bff.allowNotificationsOnToolbar());
                notificationView.requestLayout();
            }

            // Mask off search.
            View twsSearchViewToolView = twsToolbar.getSearchView();
            if (twsSearchViewToolView != null) {
                BaseUIUtil.visibleOrGone(twsSearchViewToolView, bff.allowGlobalSearch());
            }

            View toolbarConfig = twsToolbar.getOptionsMenuView();
            if (toolbarConfig != null)
                BaseUIUtil.visibleOrGone(toolbarConfig, isConfigVisible);

            View feedbackButton = twsToolbar.getFeedbackView();
            // Feedback is never toggled in impact builds. Otherwise it appears only while the
            // config menu is hidden, so the feedback button and the config ellipsis are never
            // visible together, and the activity itself must also opt in via IFeedbackActivity.
            if(!AllowedFeatures.impactBuild() && feedbackButton != null) {
                BaseUIUtil.visibleOrGone(feedbackButton,!isConfigVisible &&
                        bff.allowFeedback() &&
                        activity instanceof IFeedbackActivity &&
                        ((IFeedbackActivity)activity).showFeedbackButton());
            }

            TwsToolbar.NavDefaultDrawable navIconType = bff.navigationType(twsToolbar);
            // A null type from the fragment leaves the toolbar's current navigation icon
            // unchanged.
            if (navIconType != null)
                twsToolbar.setNavigationType(navIconType);

            // Re-layout after all the visibility changes so hidden views give up their space.
            twsToolbar.requestLayout();
        }
    }

    default List addToolbarToolView( int stableId, String tag) { return null;}
    default List addToolbarToolView(int idRes, int menuRes, String tag) { return null; }

    default boolean toolViewPresent(String tag) { return false; }

}
