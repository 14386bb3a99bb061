/*
 * Manages the extra action buttons on a contract details screen. Each show method toggles one
 * button and attaches a click listener that forwards to IExtraButtonCallback. It then recomputes
 * which separators are visible. After the next layout of the parent, checkPlusButton shortens the
 * add-to-watchlist label to "+" when the space beside the right-aligned buttons is too small. The
 * view references and the largest recorded button width are shared state across these calls.
 */
package com.lannelor.shared.activity.contractdetails;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

public class ExtraButtonLogic {

    public final TextView m_optionsButton;
    public final TextView m_futuresButton;
    public final View m_legsButton;
    public final TextView m_bookButton;
    public final View m_exerciseButton;
    public final TextView m_webAppOptionsButton;
    public final TextView m_optionsSpreadsButton;
    public final View m_optionsButtonsContainer;
    public final View m_optionsButtonsSeparator;
    public final View m_separator2;
    public final View m_separator3;

    public final TextView m_addWatchlistButton;
    public final View m_rightAlignedButtons;
    public final ViewGroup m_parent;

    /**
     * Listeners read this field at click time, so replacing it redirects every button already
     * wired.
     */
    public IExtraButtonCallback m_callback;

    public ExtraButtonLogic(ViewGroup parent, IExtraButtonCallback cb) {
        m_parent = parent;
        m_optionsButton = parent.findViewById(R.id.options_button);
        m_webAppOptionsButton = parent.findViewById(R.id.webapp_options_button);
        m_optionsSpreadsButton = parent.findViewById(R.id.options_spreads_button);
        m_optionsButtonsContainer = parent.findViewById(R.id.options_buttons_container);
        m_optionsButtonsSeparator = parent.findViewById(R.id.options_buttons_separator);
        m_futuresButton = parent.findViewById(R.id.futures_button);
        m_legsButton = parent.findViewById(R.id.legs_details_button);
        m_bookButton = parent.findViewById(R.id.btn_book_trader);
        m_exerciseButton = parent.findViewById(R.id.btn_exercise_option);
        m_separator2 = parent.findViewById(R.id.separator_2);
        m_separator3 = parent.findViewById(R.id.separator_3);
        m_addWatchlistButton = parent.findViewById(R.id.btn_add_to_watchlist);
        m_rightAlignedButtons = parent.findViewById(R.id.right_aligned_buttons);

        UserPersistentStorage.instance();

        m_callback = cb;
    }

    /**
     * Config chooses the mode. Without legacy chains only the spreads button can show and opens
     * the web-app chain. With legacy chains the classic button opens the old chain, and the
     * web-app button appears only when flag is set and the feature is allowed.
     */
    public void showOptionsButton(boolean flag) {
        m_optionsButtonsContainer.setVisibility(flag ? View.VISIBLE : View.GONE);
        if (!Config.INSTANCE.showLegacyOptionChains()) {
            showSimpleButtonWithSeparators(m_optionsSpreadsButton, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_callback.openWebAppOptionsChainScreen();
                }
            }, flag);
            // Hides all of the legacy-mode views so only the spreads button remains.
            m_optionsButtonsSeparator.setVisibility(View.GONE);
            m_optionsButton.setVisibility(View.GONE);
            m_webAppOptionsButton.setVisibility(View.GONE);
        } else {
            showSimpleButtonWithSeparators(m_optionsButton, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_callback.openOptionsChainScreen();
                }
            }, flag);

            // Hide webapp button
            m_optionsSpreadsButton.setVisibility(View.GONE);
            // The web-app button and its separator show or hide together.
            if (flag && Control.instance().allowedFeatures().allowWebAppComboUI()) {
                m_webAppOptionsButton.setVisibility(View.VISIBLE);
                m_optionsButtonsSeparator.setVisibility(View.VISIBLE);
                m_webAppOptionsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_callback.openWebAppOptionsChainScreen();
                    }
                });
            } else {
                m_webAppOptionsButton.setVisibility(View.GONE);
                m_optionsButtonsSeparator.setVisibility(View.GONE);
            }
        }
    }

    public void showFuturesButton(boolean flag) {
        showSimpleButtonWithSeparators(m_futuresButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_callback.openCalteLorScreen();
            }
        }, flag);
    }

    public void showBookButton(boolean flag) {
        showSimpleButtonWithSeparators(m_bookButton, v -> m_callback.openAlraFen(), flag);
    }

    public void showExerciseButton(boolean flag) {
        showSimpleButtonWithSeparators(m_exerciseButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_callback.exerciseOption();
            }
        }, flag);
    }

    /**
     * This button is always shown and has no separators to recompute.
     */
    public void showAddWatchlistButton() {
        showSimpleButton(m_addWatchlistButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_callback.addTickerToWatchlist();
            }
        }, true);
    }

    /**
     * A null button is skipped. The layout listener removes itself after one callback, so each
     * call triggers a single width check.
     */
    public final void showSimpleButton(View button, OnClickListener onClick, boolean flag) {
        if (button != null) {
            BaseUIUtil.visibleOrGone(button, flag);
            button.setOnClickListener(onClick);

            // We have to wait for the button layout to be made, so that parent.getWidth() gives correct value
            m_parent.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    checkPlusButton();
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public final void showSimpleButtonWithSeparators(View button, OnClickListener onClick, boolean flag) {
        // XOR acts only when the current visibility differs from flag. For example, a visible
        // button with flag true is left alone, listener included. INVISIBLE counts as not visible.
        if ((button.getVisibility() == View.VISIBLE) ^ flag) {
            showSimpleButton(button, onClick, flag);
            checkSeparators();
        }
    }

    /**
     * separator_2 shows only when the book button and at least one of the options, futures or
     * spreads buttons are visible. separator_3 shows only when the exercise button and at least
     * one of those four are visible.
     */
    public final void checkSeparators() {
        if (m_bookButton.getVisibility() == View.VISIBLE
                && (m_optionsButton.getVisibility() == View.VISIBLE
                || m_futuresButton.getVisibility() == View.VISIBLE
                || m_optionsSpreadsButton.getVisibility() == View.VISIBLE)
        ) {
            m_separator2.setVisibility(View.VISIBLE);
        } else {
            m_separator2.setVisibility(View.GONE);
        }
        if ((m_optionsButton.getVisibility() == View.VISIBLE
                || m_futuresButton.getVisibility() == View.VISIBLE
                || m_optionsSpreadsButton.getVisibility() == View.VISIBLE
                || m_bookButton.getVisibility() == View.VISIBLE)
                && m_exerciseButton.getVisibility() == View.VISIBLE
        ) {
            m_separator3.setVisibility(View.VISIBLE);
        } else {
            m_separator3.setVisibility(View.GONE);
        }
    }

    /**
     * The widest the watchlist button has ever measured; it only grows. It keeps the full-label
     * width after the label shrinks to "+", so the label does not flip back and forth.
     */
    public int m_addButtonMaxSize = 0;

    /**
     * Shows a short "+" label on the add-to-watchlist button when the parent has not enough
     * room left beside the right-aligned buttons, otherwise the full label.
     */
    public final void checkPlusButton() {

        int maxParentWidth = m_parent.getWidth();
        int maxManageWidth = m_addWatchlistButton.getWidth();
        m_addButtonMaxSize = Math.max(m_addButtonMaxSize, maxManageWidth);
        int thisWidth = m_rightAlignedButtons.getWidth();
        // For example, parent 400, right-aligned 250 and max 180 give 150 < 180, so the label
        // becomes "+".
        if (maxParentWidth - thisWidth < m_addButtonMaxSize) {
            m_addWatchlistButton.setText("  +  ");
        } else {
            m_addWatchlistButton.setText(L.getString(R.string.ADD_WATCHLIST));
        }
        // This applies the new text width to the layout.
        m_addWatchlistButton.requestLayout();
    }

}
