/*
 * Abstract dialog that lists a page's configuration actions in a container sized to one of four
 * fixed widths. The constructor computes the width steps, inflates the subclass layout, wires
 * cancel to the IPageConfigurable, then calls initItems, which extends the page's item list with
 * diagnostic, debug-hotkey or feedback entries and rebuilds the views. Per-title visibility set
 * through showConfigItems is kept in m_actionViewList and applied on every rebuild, and
 * refreshContent rebuilds with the current state. Subclasses provide the layout, the container id
 * and the appearance setup.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.configmenu.PageConfigMenuDataHolder;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.BaseDeviceInfo;
import utils.S;

public abstract class PageConfigurationDialog extends AppCompatBaseDialog implements IPageConfigDialog {

    public ViewGroup m_containerView;

    public final IPageConfigurable m_pageConfigurable;
    public final Activity m_activity;

    /**
     * Maps an item title to a Boolean visibility; titles with no entry, and items with a null
     * title, are always shown.
     */
    public final Map m_actionViewList = new HashMap();
    /**
     * Candidate container widths, filled in the constructor and picked from in configureContent.
     */
    public final int[] m_widthIntervals = new int[4];

    public abstract int configItemsContainerId();
    public abstract int dialogResId();
    public abstract void applyAppearence();

    public PageConfigurationDialog(Activity activity, IPageConfigurable subscriptionsList, int theme) {
        super(activity, theme);
        m_activity = activity;

        // Called from this constructor before m_pageConfigurable and the width steps are assigned,
        // so implementations cannot rely on those or on their own field initializers.
        applyAppearence();

        int minValue = L.getDimensionPixels(R.dimen.page_config_container_minimum_width);
        int maxValue = BaseUIUtil.convertDpToPx(56);

        // Steps of 56dp above the minimum: if the minimum resolves to 200px and 56dp to 112px, the
        // steps are 200, 312, 424 and 536.
        for (int i = 0; i < m_widthIntervals.length; i++) {
            m_widthIntervals[i] = minValue + i * maxValue;
        }
        m_pageConfigurable = subscriptionsList;

        m_containerView = (ViewGroup) getLayoutInflater().inflate(dialogResId(), null);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, including by an outside touch, tells the page its dialog is
                        // gone.
                        m_pageConfigurable.dismissPageConfigurationDialog();
                    }
                });

        // Must follow the width-step loop and the m_pageConfigurable assignment, because
        // configureContent reads both.
        initItems();

        this.setView(m_containerView);
    }

    public final void initItems() {
        // The list from the page is extended in place with extra entries before the views are
        // built.
        List configItemsList = m_pageConfigurable.configItemsList();
        if (Config.INSTANCE.extendedLog()) {
            addLogsUploadAction(m_activity, configItemsList);
        }
        // Impact builds get the debug hotkey entry only on daily or dev builds with extended
        // logging, and never the feedback widget; other builds get feedback when the hosting
        // activity allows it.
        if (AllowedFeatures.impactBuild()) {
            if (BaseDeviceInfo.instance().isDailyOrDevBuild() && Config.INSTANCE.extendedLog()) {
                Runnable showMenu = () -> {
                    // The static flag is set after the first failure, so further taps skip the
                    // call for the rest of the process.
                    if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                        try {
                            PrivateHotKeyManager.showHotkeyDialog(m_activity);
                        } catch (Exception e) {
                            BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
                            S.err("PrivateHotKeyManager access error: " + e, e);
                        }
                    }
                };
                configItemsList.add(new PageConfigContext(L.getString(R.string.INVOKE_DEBUG_KEY), PageConfigContext.PageConfigType.ACTION, showMenu, null, "InvokeDebugHotKey"));
            }
        } else {
            if (m_activity instanceof ISharedBaseActivity && ((ISharedBaseActivity) m_activity).allowFeedback()) {
                addFeedbackWidget(configItemsList);
            }
        }
        configureContent(m_containerView, configItemsList);
    }

    /**
     * Skips adding when an item whose title equals the localized REPORT_PROBLEM string, ignoring
     * case, is already present, so repeated rebuilds do not stack upload entries.
     */
    public static void addLogsUploadAction(Activity activity, List configItemsList) {
        for (Object configItem : configItemsList) {
            PageConfigContext action = (PageConfigContext) configItem;
            if (S.equalsIgnoreCase(action.title(), L.getString(R.string.REPORT_PROBLEM))) {
                return;
            }
        }
        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                Uploader.uploadLog(activity, true, Uploader.LogType.USER);
            }
        };
        configItemsList.add(new PageConfigContext(L.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, uploadRunnable, null, "UploadDiagnostics"));
    }

    /**
     * Detects an existing entry by its FEEDBACK type rather than its title, because the added
     * entry has a null title.
     */
    public static void addFeedbackWidget(List configItemsList) {
        //add feedback widget if not added
        boolean hasFeedback = false;
        for (Object item : configItemsList) {
            PageConfigContext pageConfigContext = (PageConfigContext) item;
            if (pageConfigContext.configType() == PageConfigContext.PageConfigType.FEEDBACK) {
                hasFeedback = true;
                break;
            }
        }
        if (!hasFeedback) {
            configItemsList.add(new PageConfigContext(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        }
    }

    /**
     * Rebuilds the container from scratch, adding visible items in list order, then sets its width
     * to the first step wider than the widest measured item plus title, or to the last step if
     * none is wider. For example, with steps 200, 312, 424 and 536, a measured 350 gives 424 and a
     * measured 600 gives 536.
     */
    public final void configureContent(ViewGroup containerView, List configItems) {
        ViewGroup containerLayout = containerView.findViewById(configItemsContainerId());
        containerLayout.removeAllViews();

        // iterate over items from configItems list and add them to container
        int nMaxWidth = 0;
        // Starts true, so when no titled view is measured both sums stay 0 and the first step is
        // chosen.
        boolean bMaxWidthDiscarded = true;
        int maxWidth = 0;
        if (!S.isNull(configItems)) {
            LayoutInflater inflater = getLayoutInflater();
            int nWidth = BaseUIUtil.convertDpToPx(280);
            int backgroundStrokeWidth = L.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width);

            for (Object item : configItems) {
                PageConfigContext context = (PageConfigContext) item;
                String title = context.title();
                boolean show = true;
                if (BaseUtils.isNotNull(title)) {
                    Boolean status = (Boolean) m_actionViewList.get(title);
                    if (status != null) {
                        show = status;
                    }
                }
                if (show) {
                    // get content view from holder
                    PageConfigMenuDataHolder dataHolder = new PageConfigMenuDataHolder(context, inflater, containerLayout, m_pageConfigurable, m_activity);
                    View actionView = dataHolder.actionView();

                    // find title view and measure text
                    View titleView = actionView.findViewById(R.id.item_title);
                    if (titleView != null) {
                        // Measures within 280dp at most; a height spec of 0 is UNSPECIFIED.
                        actionView.measure(View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.AT_MOST), 0);

                        int titleWidth = (int) ((TextView) titleView).getPaint().measureText(context.title());
                        int actionViewWidth = actionView.getMeasuredWidth() - (actionView.getPaddingStart() + actionView.getPaddingEnd());
                        nMaxWidth = Math.max(actionViewWidth, nMaxWidth);

                        // Records a new maximum as full measured width plus title width. For
                        // example, measured 150 with padding 20 and title 100 gives a maximum of
                        // 250 and a content width of 130, so the flag stays false.
                        if (actionView.getMeasuredWidth() + titleWidth > maxWidth) {
                            // If padding consumed the whole measured width, the widest content
                            // width is added on top after the loop.
                            bMaxWidthDiscarded = actionViewWidth <= 0;
                            maxWidth = actionView.getMeasuredWidth() + titleWidth;
                        }
                    }

                    // Separators get a 1dp line inset by the stroke width on both sides, with
                    // optional top and bottom margins.
                    if (PageConfigContext.PageConfigType.SEPARATOR == context.configType()) {
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.convertDpToPx(1));
                        params.setMargins(backgroundStrokeWidth,
                                context.addSeparatorMarginTop() ? L.getDimensionPixels(R.dimen.nav_s) : 0,
                                backgroundStrokeWidth,
                                context.addSeparatorMarginBottom() ? L.getDimensionPixels(R.dimen.nav_s) : 0);
                        containerLayout.addView(actionView, params);

                    } else {
                        // add content view to container
                        containerLayout.addView(actionView);
                    }
                }
            }
            if (bMaxWidthDiscarded) {
                maxWidth += nMaxWidth;
            }
            // first interval wider than the content, or the widest interval
            int width = 0;
            // Without a break the loop leaves width at the last step, which caps the container.
            for (int i = 0; i < m_widthIntervals.length; i++) {
                width = m_widthIntervals[i];
                if (width > maxWidth) {
                    break;
                }
            }
            ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
            params.width = width;
            containerLayout.setLayoutParams(params);
        }
    }

    @Override
    public void showConfigItems(List itemsToShow) {
        for (Object itemToShow : itemsToShow) {
            Pair<String, Boolean> item = (Pair<String, Boolean>) itemToShow;
            String title = item.first;
            boolean status = item.second;
            if (BaseUtils.isNotNull(title)) {
                // Entries without a title cannot be matched to views, so they are logged and
                // ignored; the list is rebuilt afterwards either way.
                m_actionViewList.put(title, status);
            } else {
                S.err("PageConfigurationDialog: property 'title' is mandatory .");
            }
        }
        initItems();
    }

    @Override
    public void refreshContent() {
        initItems();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ensure event handled correctly!
        try {
            // Any exception during dispatch is logged with the event, and the touch is reported as
            // unhandled instead of propagating.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            S.err("error in PageConfigurationDialog.dispatchTouchEvent() Showing=" + isShowing() + e + "; ev=" + ev, e);
            return false;
        }
    }
}
