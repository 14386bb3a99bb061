/*
 * A text view that reformats its text through a PrivacyDisplayMode whenever the hosting context,
 * found as an IPrivacyModeHolder, reports privacy mode on. Every setText goes through
 * getPrivacyModeFormattedText, which stores the raw text and returns the current mode's
 * formatting. setPrivacyText re-reads the holder's flag and then re-applies colour, typeface and
 * the stored text. A local broadcast with PRIVACY_MODE_ACTION triggers setPrivacyText in each view
 * whose receiver is registered, and a receiver is registered only while its view is attached to a
 * window. Static adjust helpers switch a view between NORMAL and its XML initial mode depending on
 * an account.
 */
package com.lannelor.shared.ui.component;

import account.Account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import kotlin.Unit;

import utils.PrivacyModeBroadcastReceiver;

public class PrivacyModeTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Active means a mode is set and it is not NORMAL; null (privacy off, or never initialised)
     * counts as inactive.
     */
    public boolean isPrivacyModeActive() {
        return m_privacyDisplayMode != null && m_privacyDisplayMode != PrivacyDisplayMode.NORMAL;
    }

    private LocalBroadcastManager m_broadcastManager;
    private PrivacyModeBroadcastReceiver m_broadcastReceiver;
    /**
     * Mode currently applied, assigned only in setPrivacyText: m_defDisplayMode when the holder
     * reports privacy on, otherwise null.
     */
    private PrivacyDisplayMode m_privacyDisplayMode;
    /**
     * Mode to apply while privacy is on, as last passed to initPrivacyDisplayMode(mode).
     */
    private PrivacyDisplayMode m_defDisplayMode;
    private boolean m_keepOriginalTextColor;
    /**
     * Mode from the XML privacyMode attribute, or null when absent; adjustPrivacyModeImpl restores
     * it when privacy is not being disabled.
     */
    private PrivacyDisplayMode m_initialDisplayMode;
    /**
     * m_origColor follows every setTextColor call, even while active, so it can be restored;
     * m_privacyColor is the theme primary_text colour shown while active.
     */
    private int m_origColor, m_privacyColor;
    private int m_origStyle;
    /**
     * Raw text before formatting, re-applied by setPrivacyText so switching modes reformats the
     * original and not already formatted output.
     */
    private CharSequence m_origText;
    private boolean m_forceLtr = false;
    private boolean m_neverShrink = false;

    public static final String PRIVACY_MODE_ACTION = "com.lannelor.PRIVACY_MODE_ACTION";

    /**
     * Reads no attributes and does not initialise privacy mode, so the view stays inactive until
     * initPrivacyDisplayMode(mode) is called.
     */
    public PrivacyModeTextView(Context context) {
        super(context);
        m_privacyDisplayMode = null;
    }

    /**
     * Attributes are read first so m_initialDisplayMode is known when the initial mode is applied.
     */
    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttribs(attrs);
        initPrivacyDisplayMode();
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads XML privacyMode, force_ltr and never_shrink before applying the initial mode.
        readAttribs(attrs);
        initPrivacyDisplayMode();
    }

    /**
     * Creates the receiver at most once. If the view is already attached, onAttachedToWindow has
     * run while the receiver was still null and skipped registration, so it registers here
     * instead.
     */
    private void initBroadcast(Context context) {
        if (m_broadcastReceiver == null) {
            m_broadcastManager = LocalBroadcastManager.getInstance(context);
            // The callback ignores its argument and re-applies the current holder state; it
            // returns Unit because the receiver takes a Kotlin function.
            m_broadcastReceiver = new PrivacyModeBroadcastReceiver(b -> {
                setPrivacyText();
                return Unit.INSTANCE;
            });
            if (isAttachedToWindow()) {
                registerReceiver(m_broadcastReceiver);
            }
        }
    }

    private void readAttribs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyModeTextView);
        try {
            m_forceLtr = ta.getBoolean(R.styleable.PrivacyModeTextView_force_ltr, m_forceLtr);
            m_keepOriginalTextColor = ta.getBoolean(R.styleable.PrivacyModeTextView_keep_orig_text_color, false);
            // Integer.MAX_VALUE marks a missing attribute; any other value is used as an ordinal
            // into the enum constants, so 1 selects the second constant.
            int origMode = ta.getInt(R.styleable.PrivacyModeTextView_privacyMode, Integer.MAX_VALUE);
            m_initialDisplayMode = origMode == Integer.MAX_VALUE ? null : PrivacyDisplayMode.class.getEnumConstants()[origMode];
            m_neverShrink = ta.getBoolean(R.styleable.PrivacyModeTextView_never_shrink, m_neverShrink);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            ta.recycle();
        }
    }

    /**
     * Captures the colour and style the view has after the superclass constructor has run, and
     * keeps them as the originals before any privacy change is applied.
     */
    private void initPrivacyDisplayMode() {
        m_privacyColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.primary_text);
        m_origColor = getTextColors().getDefaultColor();
        // A null typeface is treated as Typeface.DEFAULT, so the stored style is that typeface's
        // style.
        m_origStyle = (getTypeface() == null ? Typeface.DEFAULT : getTypeface()).getStyle();
        initPrivacyDisplayMode(m_initialDisplayMode);
    }

    /**
     * With the feature flag off, nothing is stored, not even the mode. The broadcast is set up and
     * the text refreshed only when the mode is non-null and a holder exists in the context chain.
     */
    public void initPrivacyDisplayMode(PrivacyDisplayMode defDisplayMode) {
        if (!AllowedFeatures.s_allowPrivacyMode.simulated(true)) {
            return;
        }
        m_defDisplayMode = defDisplayMode;
        if (defDisplayMode != null && getIPrivacyModeHolder(getContext()) != null) {
            initBroadcast(getContext());
            setPrivacyText();
        }
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until it finds a holder or reaches a
     * context that is not a wrapper, and returns null in that case.
     */
    private IPrivacyModeHolder getIPrivacyModeHolder(Context context) {
        if (context instanceof IPrivacyModeHolder) {
            return (IPrivacyModeHolder) context;
        } else if (context instanceof ContextWrapper) {
            return getIPrivacyModeHolder(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Null becomes empty. Text with more than two '*' characters is returned at the third star
     * without formatting and without replacing m_origText, so "***12" passes through and the
     * previous original is kept.
     */
    public CharSequence getPrivacyModeFormattedText(CharSequence stringData) {
        if (stringData == null) {
            stringData = "";
        }
        int counter = 0;
        for(int i = 0; i < stringData.length(); i++) {
            if (stringData.charAt(i) == '*') {
                counter++;
                if (counter > 2)
                    return stringData;
            }
        }
        m_origText = stringData;
        PrivacyDisplayMode privacyDisplayMode = privacyDisplayMode();
        return privacyDisplayMode == null ? stringData : privacyDisplayMode.getFormattedText(stringData);
    }

    @Override
    public void setTextColor(int color) {
        m_origColor = color;
        super.setTextColor(isPrivacyModeActive() && !m_keepOriginalTextColor? m_privacyColor : m_origColor);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // NORMAL is never stored, so the NORMAL style passed to super while active cannot
        // overwrite the remembered style.
        if (style != Typeface.NORMAL) {
            m_origStyle = style;
        }
        super.setTypeface(tf, isPrivacyModeActive() ? Typeface.NORMAL : style);
    }

    @Override
    public void onAttachedToWindow() {
        // Registering also refreshes the text, so mode changes broadcast while the view was
        // detached are applied on attach.
        super.onAttachedToWindow();
        if (m_broadcastReceiver != null)
            registerReceiver(m_broadcastReceiver);
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (m_broadcastReceiver != null)
            unRegisterReceiver(m_broadcastReceiver);
    }

    /**
     * Any caller can refresh all registered views through the process-local broadcast manager.
     */
    public static void sendBroadcast(Context context) {
        Intent intent = new Intent(PRIVACY_MODE_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(PRIVACY_MODE_ACTION);
        m_broadcastManager.registerReceiver(receiver, filter);
        setPrivacyText();
    }

    private void unRegisterReceiver(BroadcastReceiver receiver) {
        m_broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * The mode is set first so that setTextColor, setTypeface and setText all see the new
     * isPrivacyModeActive value. Passing m_origText back through setText reformats it.
     */
    private void setPrivacyText() {
        IPrivacyModeHolder privacyModeHolder = getIPrivacyModeHolder(getContext());
        if (privacyModeHolder != null) {
            m_privacyDisplayMode = privacyModeHolder.privacyMode() ? m_defDisplayMode : null;
            setTextColor(m_origColor);
            setTypeface(getTypeface(), m_origStyle);
            setText(m_origText);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence formattedText = getPrivacyModeFormattedText(text);
        super.setText(m_forceLtr ? BaseUIUtil.forceLTRTextDirection(formattedText) : formattedText, type);
        // Raises the minimum width to the width from the last layout, so later shorter text never
        // makes the view narrower.
        if (m_neverShrink) {
            int w = getWidth();
            if (getMinWidth() < w) {
                setMinWidth(w);
            }
        }
    }

    /**
     * Forces NORMAL whatever the account.
     */
    public static void adjustPrivacyModeDisable(PrivacyModeTextView textView) {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), true);
    }

    /**
     * Privacy is disabled only for the "all" account; a null or other account restores the initial
     * mode.
     */
    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, Account account) {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), account != null && account.isAll());
    }

    /**
     * Also disables privacy when the account name equals its code or when limited account details
     * are allowed.
     */
    public static void adjustPrivacyModeAliasForAccount(PrivacyModeTextView textView, Account account) {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), account != null
                && (BaseUtils.equals(account.name(), account.accountCode()) || account.isAll() || AllowedFeatures.limitedAccountDetails()));
    }

    /**
     * Re-initialises only when the current mode differs from the target. Because the current mode
     * is null while privacy is off, a disable request still calls initPrivacyDisplayMode(NORMAL).
     */
    private static void adjustPrivacyModeImpl(PrivacyModeTextView textView, PrivacyDisplayMode privacyDisplayMode, boolean disablePrivacyMode) {
        if (disablePrivacyMode) {
            if (privacyDisplayMode != PrivacyDisplayMode.NORMAL) {
                textView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            }
        } else if (privacyDisplayMode != textView.initialPrivacyMode()) {
            textView.initPrivacyDisplayMode(textView.initialPrivacyMode());
        }
    }

    /**
     * Same decision keyed by an account code string checked with Account.isAllNamed.
     */
    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, String accCode) {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), Account.isAllNamed(accCode));
    }

    public PrivacyDisplayMode initialPrivacyMode() {
        return m_initialDisplayMode;
    }

    public PrivacyDisplayMode privacyDisplayMode() {
        return m_privacyDisplayMode;
    }
}
