/*
 * Concrete suppressible dialog keyed by its numeric id m_id. The constructor inflates layoutId(),
 * configures the check box from showOnceOnly and the unsuppressible-id set, and binds the label
 * plus optional extra text and link. Every button action is wrapped so that a press first saves
 * suppression when the box is checked, then runs the action, then removes the dialog from the
 * activity by id. Suppression is always stored locally, and for codes that MessagesList knows it
 * is also queued and persisted for the server. While always-warn is allowed, ids in
 * s_inSupressibleDialogsIds ignore any stored flag.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;
import control.ServerReportablePromptMessagesCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SuppressibleDialog extends BaseSuppressibleDialog {

    public View m_contentView;

    /**
     * Dialogs that cannot be suppressed while the "always warn" feature is allowed.
     */
    public static final Set s_inSupressibleDialogsIds = new HashSet(Arrays.asList(new Integer[]{
            139,
            164,
    }));

    public String getSuppressId() {
        return String.valueOf(m_id);
    }

    @Override
    public boolean isSuppressed() {
        if (Control.instance().allowedFeatures().allowAlwaysWarn()) {
            // With always-warn allowed, id 139 gives false even if it was stored as hidden, while
            // another stored id gives true.
            return !s_inSupressibleDialogsIds.contains(m_id) && Suppressible.getDialogHidden(getSuppressId());
        }
        return Suppressible.getDialogHidden(getSuppressId());
    }

    public final boolean isInSuppressible(int suppressId) {
        if (Control.instance().allowedFeatures().allowAlwaysWarn()) {
            // Only while the feature is allowed; otherwise every id counts as suppressible.
            return s_inSupressibleDialogsIds.contains(suppressId);
        }
        return false;
    }

    public Runnable m_defaultAction;
    public final TextView m_label;
    public final TextView m_extraText;
    public final LinkTextView m_extraLink;
    public final CheckBox m_checkbox;

    public SuppressibleDialog(Activity activity, int msgId) {
        // Defaults: the check box is shown and starts unchecked.
        this(activity, msgId, true, false);
    }

    public SuppressibleDialog(Activity activity, int msgId, boolean showOnceOnly, boolean show) {
        // The fourth argument becomes the check box's initial checked state.
        this(activity, msgId, showOnceOnly, show, null);
    }

    public SuppressibleDialog(Activity activity, int msgId, boolean showOnceOnly, boolean check, String title) {
        super(activity, msgId);
        // layoutId() is overridable and called from the constructor, so subclass overrides must
        // not depend on their own fields.
        m_contentView = getLayoutInflater().inflate(layoutId(), null);
        setView(m_contentView);
        m_checkbox = (CheckBox) m_contentView.findViewById(R.id.dialog_check_box);
        boolean isNotSupported = isInSuppressible(msgId);
        // Example: with showOnceOnly true and check true for id 139 while the feature is on, the
        // box is GONE and unchecked, so nothing can be suppressed.
        m_checkbox.setVisibility((!showOnceOnly || isNotSupported) ? View.GONE : View.VISIBLE);
        m_checkbox.setChecked(check && !isNotSupported);
        if (BaseUtils.isNotNull(title)) {
            setTitle(title);
        }
        m_label = (TextView) m_contentView.findViewById(R.id.label);
        // LinkMovementMethod makes links in the styled message text clickable.
        m_label.setMovementMethod(new LinkMovementMethod());
        // Not cancelable, so the dialog closes through the wrapped button callbacks, which handle
        // suppression and removal.
        setCancelable(false);
        m_extraText = (TextView) m_contentView.findViewById(R.id.extra_text_label);
        m_extraLink = (LinkTextView) m_contentView.findViewById(R.id.extra_link);
        setOnShowListener(dialog -> {
            // Resets the window size to wrap its content each time the dialog is shown.
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        });
    }

    public void setMessage(String message) {
        m_label.setText(BaseUIUtil.convertToStyledText(message));
    }

    public void setMessage(int resId) {
        setMessage(L.getString(resId));
    }

    public void setNegativeButton(String text, final Runnable action) {
        final Runnable runable = createButtonPressCallback(action);
        setButton(DialogInterface.BUTTON_NEGATIVE, text, (dialog, which) -> runable.run());
    }

    public void setPositiveButton(String text, final Runnable action) {
        final Runnable runable = createButtonPressCallback(action);
        setButton(DialogInterface.BUTTON_POSITIVE, text, (dialog, which) -> runable.run());
    }

    public void setNeutralButton(String text, final Runnable action) {
        final Runnable runable = createButtonPressCallback(action);
        setButton(DialogInterface.BUTTON_NEUTRAL, text, (dialog, which) -> runable.run());
    }

    public final Runnable createButtonPressCallback(final Runnable action) {
        return () -> {
            suppressIfChecked();
            Suppressible.invokeRunnable(action);
            // Removal uses m_id, so the dialog must have been created under that id by the
            // activity.
            m_activity.removeDialog(m_id);
        };
    }

    public void suppressIfChecked() {
        if (m_checkbox.isChecked()) {
            // The suppression key is m_id as a decimal string.
            suppress(getSuppressId());
        }
    }

    public void suppress(String suppressId) {
        // The server path runs only when the id is a MessagesList key and the send-locale flag is
        // off; local hiding happens in every case.
        if (BaseUtils.isNotNull(suppressId) && MessagesList.findMessage(suppressId) != null) {
            saveSuppressIdToServer(suppressId);
        }
        Suppressible.setDialogHidden(suppressId);
    }

    public static void saveSuppressIdToServer(String id) {
        // The id is cached even when there is no user storage; persisting it as a key with an
        // empty value is skipped when storage is null.
        ServerReportablePromptMessagesCache.add(id);
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.serverSuppressedMessages().put(id, "");
            storage.saveServerSuppressedMessages();
        }
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    public void setExtraText(CharSequence extraText) {
        // Null or empty text hides the view instead of showing a blank line.
        boolean empty = BaseUtils.isNull(extraText);
        m_extraText.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            m_extraText.setText(extraText);
        }
    }

    public void setExtraLink(CharSequence extraText, Runnable linkOnClickAction) {
        if (m_extraLink != null) {
            m_extraLink.setText(extraText, TextView.BufferType.SPANNABLE);
            m_extraLink.setVisibility(View.VISIBLE);
            // A click callback is attached only when one is given; false is passed through as is.
            if (linkOnClickAction != null) {
                m_extraLink.linkClickCallback(linkOnClickAction, false);
            }
        }
    }

    public int layoutId() {
        // Override point that subclasses use to supply a different layout.
        return R.layout.suppressible_dlg;
    }

    @Override
    public Runnable getDefaultAction() {
        return m_defaultAction;
    }

    public void setDefaultAction(Runnable defaultAction) {
        m_defaultAction = defaultAction;
    }

    public Activity activity() {
        return m_activity;
    }

    public CheckBox checkbox() {
        return m_checkbox;
    }

    public TextView label() {
        return m_label;
    }
}
