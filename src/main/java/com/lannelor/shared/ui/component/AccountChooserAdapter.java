/*
 * Pairs an AccountChoicerView with the layout around it and decides at creation whether the
 * chooser, a plain account label, or neither is shown. Most factories funnel into
 * createWatermarkedAdapter, which inflates a layout, wires it through createAccountChooserAdapter,
 * then optionally fills the watermark text. Lifecycle and sendRequest calls are forwarded to the
 * chooser and do nothing when it is null, the label-only case. The remaining methods toggle
 * container, label and spinner visibility on the stored content view.
 */
package com.lannelor.shared.ui.component;

import account.Account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

/** Must be sure to call {@link #onPause} and {@link #onResume} when the
 * containing activity invokes those callbacks.
 * <br><br>
 * If the account chooser should be visible then it is just retrieved from the supplied layout.
 * 
 * <br><br>
 * This class abstracts away common code for wiring up the {@link AccountChoicerView} for either
 * custom layouts or just passing in a pre-constructed view.
 */
public class AccountChooserAdapter {

    /**
     * Null when the label is shown in place of the chooser, so each forwarding method checks it
     * first.
     */
    public final AccountChoicerView m_accountChooser;

    public final View m_content;
    
    public static Control control() {
        return Control.instance();
    }

    public AccountChooserAdapter(AccountChoicerView accountChooser, View content) {
        m_accountChooser = accountChooser;
        m_content = content;
    }

    public void setSendRequest(boolean sendRequest) {
        if (m_accountChooser != null) {
            m_accountChooser.sendRequest(sendRequest);
        }
    }

    /** Must be called right when the containing activity is paused */
    public void onPause() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
    }

    /** Must be called as soon as the containing activity is resumed */
    public void onResume() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
    }

    /** Helps to add this into some plain container layout */
    public void addIntoContainer(ViewGroup container) {
        // The content fills the container's width and wraps its height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(content(), params);
    }

    // Convenience creation from the general account chooser layout
    public static AccountChooserAdapter createGeneralAccountChooserAdapter(Context context) {
        // Defaults to showing both the watermark and the chooser.
        return createGeneralAccountChooserAdapter(context, true, true);
    }

    public static AccountChooserAdapter createCustomAccountChooserAdapter(
            Context context,
            int layoutId,
            boolean showWatermark,
            boolean chooserShown,
            Integer mainColorOnOverride) {
        return createWatermarkedAdapter(context, layoutId, showWatermark, chooserShown, mainColorOnOverride, false);
    }

    public static AccountChooserAdapter createCustomAccountChooserAdapter(
            Context context,
            int layoutId,
            boolean showWatermark,
            boolean chooserShown,
            Integer mainColorOnOverride,
            boolean showChooserOnOverride) {
        return createWatermarkedAdapter(context, layoutId, showWatermark, chooserShown, mainColorOnOverride, showChooserOnOverride);
    }

    public static AccountChooserAdapter createGeneralAccountChooserAdapter(Context context, boolean showWatermark, boolean chooserShown) {
        // Uses the general layout with no color override and no forced chooser.
        return createWatermarkedAdapter(context, R.layout.account_selector_general, showWatermark, chooserShown, null, false);
    }

    public static AccountChooserAdapter createWatermarkedAdapter(Context context,
                                                                 int layoutId,
                                                                 boolean showWatermark,
                                                                 boolean chooserShown,
                                                                 Integer mainColorOnOverride, boolean showChooserOnOverride) {
        AccountChooserAdapter adapter = createAccountChooserAdapter(context, layoutId, chooserShown, mainColorOnOverride, showChooserOnOverride);
        if (showWatermark) {
            BaseUIUtil.setWatermark(BaseUIUtil.findTextView(adapter.content(), R.id.watermark_text));
        }
        return adapter;
    }

    /**
     * Inflates the given layout and wires up the account chooser found in it.
     */
    public static AccountChooserAdapter createAccountChooserAdapter(Context context, int layoutId, boolean chooserShown, Integer mainColorOnOverride, boolean showChooserOnOverride) {
        // Inflated without a root, so the root's XML layout parameters are not applied;
        // addIntoContainer supplies its own.
        ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
        return createAccountChooserAdapter(content, chooserShown, mainColorOnOverride, showChooserOnOverride);
    }

    /**
     * Three outcomes. If Control shows the chooser or showChooserOnOverride is set, the label is
     * hidden and the optional color applied. Otherwise, with chooserShown, the whole
     * account_chooser_container is hidden but the chooser is kept. Otherwise the label shows the
     * global account and the spinner is hidden and dropped, leaving the adapter's chooser null.
     * The layout must contain acc_spinner for the last case or a color override, and
     * account_chooser_container for the middle case.
     */
    public static AccountChooserAdapter createAccountChooserAdapter(View view, boolean chooserShown, Integer mainColorOnOverride, boolean showChooserOnOverride) {
        TextView txtView =  BaseUIUtil.findTextView(view, R.id.acc_label);
        AccountChoicerView choicer = view.findViewById(R.id.acc_spinner);
        if (control().showAccountChooser() || showChooserOnOverride) {
            if (txtView != null) {
                txtView.setVisibility(View.GONE);
            }
            if (mainColorOnOverride != null) {
                choicer.mainColor(mainColorOnOverride);
            }
        } else if (chooserShown) {
            View containerView = view.findViewById(R.id.account_chooser_container);
            containerView.setVisibility(View.GONE);
        } else {
            setAccountLabel(txtView);
            choicer.setVisibility(View.GONE);
            choicer = null;
        }

        return new AccountChooserAdapter(choicer, view);
    }

    public static void setAccountLabel(TextView labelView) {
        // A missing label is ignored; a null global account gives empty text.
        if (labelView == null) {
            return;
        }
        Account account = control().account();
        String accountDisplayName = account != null ? account.displayName() : "";
        // Privacy mode is adjusted before the text is set.
        if (labelView instanceof PrivacyModeTextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) labelView, account);
        }
        labelView.setText(accountDisplayName);
    }

    public void showOrHideContentsExceptForWaterMark(boolean show) {
        View container = m_content.findViewById(R.id.account_chooser_container);
        // Hiding uses gone, so the container gives up its space; the watermark is kept out by
        // being outside this container.
        BaseUIUtil.visibleOrGone(container, show);
    }

    /**
     * Switches the content to label mode: the label shows the global account, the container is
     * made visible and the spinner is hidden.
     */
    public void displayAccountLabel() {
        View v = m_content;
        TextView accountTxtView = BaseUIUtil.findTextView(v, R.id.acc_label);
        if (accountTxtView != null) {
            if (accountTxtView.getVisibility() != View.VISIBLE) {
                accountTxtView.setVisibility(View.VISIBLE);
            }
            setAccountLabel(accountTxtView);
            AccountChoicerView chooser = accountChooser();
            // The privacy step is skipped when there is no chooser, and normal display is forced
            // only for a chooser that ignores privacy mode.
            if (accountTxtView instanceof FormattedTextView && chooser != null &&
                    !chooser.respectPrivacyMode()) {
                FormattedTextView nonPrivacyTxt = (FormattedTextView) accountTxtView;
                nonPrivacyTxt.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            }
        }

        View containerView = v.findViewById(R.id.account_chooser_container);
        if (containerView != null && containerView.getVisibility() != View.VISIBLE) {
            containerView.setVisibility(View.VISIBLE);
        }

        // The same variable is reused for the spinner view.
        containerView = v.findViewById(R.id.acc_spinner);
        if (containerView != null && containerView.getVisibility() != View.GONE) {
            containerView.setVisibility(View.GONE);
        }
    }

    /** When the account chooser is enabled, shows the chooser container found
     *  around the given view and hides the account label.
     */
    public static void applyVisibility(AccountChoicerView accountChooserParent) {
       // Does nothing unless Control enables the chooser; it is run by the chooser's list-update
       // runnable.
       if (control().showAccountChooser()) {
           View containerView = BaseUIUtil.findDeepView(accountChooserParent,
                   R.id.account_chooser_container);
           if (containerView != null && containerView.getVisibility() != View.VISIBLE) {
               containerView.setVisibility(View.VISIBLE);
           }

           // The label is looked up inside the container, so nothing is hidden when no container
           // is found.
           View label = null;
           if (containerView != null) {
               label = containerView.findViewById(R.id.acc_label);
           }
           if (label != null && label.getVisibility() != View.GONE) {
               label.setVisibility(View.GONE);
           }
       }
    }
    
    public AccountChoicerView accountChooser() {
        return m_accountChooser;
    }
    
    public View content() {
        return m_content;
    }
}
