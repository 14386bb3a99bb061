/*
 * Column for FYI rows that creates view holders and binds rows into them. BaseFyiViewHolder looks
 * up its subviews once. update then sends auxiliary rows to the loading text and real rows to a
 * bind that sets text, the subscription toggle, bold for unread, click listeners and the
 * visibility of the expanded and disclaimer parts. A click on the subscribe panel first passes
 * BaseFyiListLogic's authentication check, then flips the checkbox and toggles the expanded row's
 * subscription. Subclasses supply the concrete holder through createViewHolderInt.
 */
package com.lannelor.shared.fyi;

import amc.table.BaseTableRow;

import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.graphics.TypefaceCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseFyiTableColumn extends Column {
    public final BaseFyiListLogic m_fyiLogic;
    /**
     * The view is the subscribe sub-panel, and the checkbox is looked up inside it. The panel is
     * only visible for an expanded row, so subscribeForExpandedFyi acts on the row shown.
     */
    public final View.OnClickListener m_subscribeListener = new View.OnClickListener() {
        public void onClick(View view) {
            m_fyiLogic.startFullAuthenticationIfReadOnly(context -> {
                CompoundButton compoundButton = view.findViewById(R.id.fyi_subscription_cmd);
                compoundButton.setChecked(!compoundButton.isChecked());
                m_fyiLogic.subscribeForExpandedFyi();
            });
        }
    };

    public BaseFyiTableColumn(BaseFyiListLogic baseFyiListLogic) {
        m_fyiLogic = baseFyiListLogic;
    }

    /**
     * One shared listener instance serves every holder, because it holds no per-row state.
     */
    @Override
    public ViewHolder createViewHolder(View view) {
        BaseFyiViewHolder baseFyiViewHolder = createViewHolderInt(view, m_fyiLogic.subscription());
        baseFyiViewHolder.m_subscribeSubPanel.setOnClickListener(m_subscribeListener);
        return baseFyiViewHolder;
    }

    public abstract BaseFyiViewHolder createViewHolderInt(View view, FyiListSubscription fyiListSubscription);

    public static class BaseFyiViewHolder extends ViewHolder {
        public final FyiListSubscription m_subscription;
        public final TextView m_publishDateView;
        public final TextView m_publishDateTime;
        public final TextView m_summaryView;
        public final LinkTextView m_expandDetails;
        public final CompoundButton m_subscribeBtn;
        public final View m_subscribeSubPanel;
        public final View m_disclaimerView;
        public final Button m_disclaimerAgreeButton;
        public final TextView m_disclaimerText;
        public final ChevronView m_chevronView;
        public final TextView m_disclaimerHeader;
        public final Button m_showDisclaimerButton;
        public final View m_disclaimerBottomSeparator;
        public final TextView m_showHtmlText;
        public final ViewGroup m_extraView;
        public int m_accentColor;
        public final TextView m_fakeView;
        public final Object EXTRA_INFLATED = new Object();

        /**
         * Bridges the generic table row to the FYI overload. Any row that is not a FyiTableRow
         * fails the cast.
         */
        @Override
        public void update(BaseTableRow row) {
            update((FyiTableRow) row);
        }

        public BaseFyiViewHolder(View view, FyiListSubscription fyiListSubscription) {
            super(view);
            m_publishDateView = view.findViewById(R.id.fyi_publish_date);
            m_publishDateTime = view.findViewById(R.id.fyi_publish_time);
            m_summaryView = view.findViewById(R.id.fyi_summary);
            m_expandDetails = view.findViewById(R.id.fyi_expand_details);
            m_subscribeBtn = view.findViewById(R.id.fyi_subscription_cmd);
            // The checkbox does not take clicks itself; its state is changed by the sub-panel's
            // listener.
            m_subscribeBtn.setClickable(false);
            m_subscribeSubPanel = view.findViewById(R.id.fyi_subscription_sub_panel);
            m_disclaimerView = view.findViewById(R.id.fyi_disclaimer);
            m_disclaimerAgreeButton = view.findViewById(R.id.fyi_disclaimer_agree_button);
            m_disclaimerText = view.findViewById(R.id.fyi_disclaimer_text);
            m_chevronView = view.findViewById(R.id.fyi_chevron);
            m_disclaimerHeader = view.findViewById(R.id.fyi_disclaimer_header);
            m_showDisclaimerButton = view.findViewById(R.id.fyi_show_disclaimer_button);
            m_disclaimerBottomSeparator = view.findViewById(R.id.fyi_disclaimer_bottom_separator);
            m_fakeView = view.findViewById(R.id.FAKE_ROW);
            m_showHtmlText = view.findViewById(R.id.fyi_show_html_button);
            m_extraView = view.findViewById(R.id.fyi_extra_view);
            // Read once per holder and used for the HTML button's touch effect.
            m_accentColor = BaseUIUtil.getColorFromTheme(view, R.attr.colorAccent);
            m_subscription = fyiListSubscription;
        }

        public void update(FyiTableRow row) {
            if (!row.auxiliary())
                updateRealRow(row);
            else
                updateFakeRow(row);
        }

        public void updateRealRow(final FyiTableRow row) {
            m_summaryView.setText(row.summary());
            m_expandDetails.setText(BaseUIUtil.convertToStyledText(row.expandDetails()), TextView.BufferType.SPANNABLE);
            boolean canDisable = row.canDisable();
            // Rows that cannot be disabled always show checked and disabled. With canDisable true
            // and not subscribed, the box is unchecked and enabled.
            m_subscribeBtn.setChecked(!canDisable || row.subscribed());
            m_subscribeBtn.setEnabled(canDisable);
            // Unread notifications get a bold summary and read ones a normal one, built from the
            // current typeface.
            Typeface create = TypefaceCompat.create(context(), m_summaryView.getTypeface(), !row.dataRecord().read() ? Typeface.BOLD : Typeface.NORMAL);
            m_summaryView.setTypeface(create);
            row.extraInflater();
            // A tagged extra view has its children removed and its tag cleared, so a reused holder
            // does not show them for this row.
            if (m_extraView.getTag() != null) {
                m_extraView.removeAllViews();
                m_extraView.setTag((Object)null);
            }

            // Listeners are set before visibility, and on every bind, because a reused holder must
            // act on the current row.
            setupListeners(row);
            expandOrCollapse(row);
        }

        public void updateFakeRow(FyiTableRow row) {
            m_fakeView.setText(row.m_fakeTextId);
        }

        public void setupListeners(final FyiTableRow row) {
            m_disclaimerAgreeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FyiListSubscription subscription = m_subscription;
                    if (subscription != null)
                        subscription.markDisclaimerRead(row);
                }
            });
            m_showDisclaimerButton.setOnClickListener(createUserRequestedDisclaimerListener(row));
            // Rows without HTML keep any earlier HTML listeners, but expandOrCollapse hides that
            // button for them.
            if (row.dataRecord().hasHtml()) {
                m_showHtmlText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        FyiListSubscription subscription = m_subscription;
                        if (subscription != null)
                            subscription.showExtendedNotification(row.id());
                    }
                });
                m_showHtmlText.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        // Returning true consumes the event here, so the view's own touch handling
                        // does not run.
                        BaseUIUtil.performOnClickEffect(view, event, m_accentColor);
                        return true;
                    }
                });
            }
        }

        /**
         * Each click flips the row's current showDisclaimer flag through the subscription.
         */
        public View.OnClickListener createUserRequestedDisclaimerListener(final FyiTableRow row) {
            return view -> {
                FyiListSubscription subscription = m_subscription;
                if (subscription != null)
                    subscription.setupUserRequestedDisclaimer(row.id(), !row.showDisclaimer());
            };
        }

        /**
         * Example: an expanded row with an unread disclaimer shows the header, agree button and
         * disclaimer text, and hides the details, HTML and show-disclaimer buttons. Once read with
         * showDisclaimer false, the details show and the disclaimer text hides. m_disclaimerView
         * depends only on configurable, and the subscribe controls also need canDisable.
         */
        public void expandOrCollapse(FyiTableRow row) {
            // A null row counts as collapsed, so every later flag is false and all optional parts
            // are hidden.
            boolean expanded = row != null && row.rowState().isOpened();
            boolean unreadDisclaimer = expanded && !row.dataRecord().disclaimerRead();
            boolean showDisclaimer = expanded && !unreadDisclaimer && row.showDisclaimer();
            boolean firstTimeDisclaimer = unreadDisclaimer || showDisclaimer;
            boolean extendedDescriptionInfo = expanded && row.configurable();
            boolean mutableNotification = expanded && row.canDisable();
            int disclaimerArrangement = extendedDescriptionInfo ? View.VISIBLE : View.GONE;
            int disclaimerControlsArrangement = (extendedDescriptionInfo && mutableNotification) ? View.VISIBLE : View.GONE;
            m_chevronView.direction(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
            m_disclaimerView.setVisibility(disclaimerArrangement);
            m_subscribeSubPanel.setVisibility(disclaimerControlsArrangement);
            m_disclaimerBottomSeparator.setVisibility(disclaimerControlsArrangement);
            m_expandDetails.setVisibility(expanded && !unreadDisclaimer ? View.VISIBLE : View.GONE);
            m_showHtmlText.setVisibility(expanded && !unreadDisclaimer && row.dataRecord().hasHtml() ? View.VISIBLE : View.GONE);
            m_showDisclaimerButton.setVisibility(expanded && !unreadDisclaimer ? View.VISIBLE : View.GONE);
            m_disclaimerHeader.setVisibility(unreadDisclaimer ? View.VISIBLE : View.GONE);
            m_disclaimerAgreeButton.setVisibility(unreadDisclaimer ? View.VISIBLE : View.GONE);
            m_disclaimerText.setVisibility(firstTimeDisclaimer ? View.VISIBLE : View.GONE);
            BaseUIUtil.visibleOrGone(m_extraView, expanded);
            // Disclaimer text is only set when it is visible.
            if (firstTimeDisclaimer) {
                m_disclaimerText.setText(BaseUIUtil.convertToStyledText(row.dataRecord().disclaimerMessage()), TextView.BufferType.SPANNABLE);
            }

        }
    }
}
