/*
 * Abstract dialog base that inflates a caller-chosen layout and binds a label, a "don't show
 * again" check box, two buttons, and an optional extra link and sub-header. Dismissing the dialog
 * saves suppression when the box is checked and then runs a one-shot callback. Static helpers read
 * and write the suppression flags through getSharedStorage; int ids are turned into strings so
 * both overloads reach the same key. Subclasses decide the scope of suppress() and may hook
 * preLayoutInit, which the constructor calls before inflating the layout.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;

/**
 * Always display the alert unless the user checks the Don't show again check box
 *
 *
 */
public abstract class Suppressible extends BaseSuppressibleDialog {
    /**
     * Function to check is my extended dialog was hidden or not
     * @param suppressId id of the message.
     * @return true if your message was hidden, false if it was not hidden yet
     */
    public static boolean getDialogHidden(String suppressId){
        // Queries the dialog flag, which is read through a different storage method than the one
        // getMessageHidden uses.
        return getSharedStorage().isDialogSuppressed(suppressId);
    }

    public static boolean getDialogHidden(int suppressId){
        // The int is turned into its decimal string, so ids 139 and "139" refer to the same stored
        // entry.
        return getDialogHidden(String.valueOf(suppressId));
    }

    public static boolean getMessageHidden(String suppressId){
        return getSharedStorage().isMessageSuppressed(suppressId);
    }

    /**
     * Suppresses the dialog identified by the given id.
     * @param suppressId Id of dialog
     */
    public static void setDialogHidden(int suppressId) {
        setDialogHidden(String.valueOf(suppressId));
    }

    public static void setDialogHidden(String suppressId) {
        getSharedStorage().suppressDialog(suppressId);
    }

    public static void invokeRunnable(Runnable callbackToInvoke) {
        // Null-tolerant, so callers can pass optional callbacks straight through.
        if(callbackToInvoke != null)
            callbackToInvoke.run();
    }


    public Runnable m_defaultAction;
    /**
     * One-shot callback that the dismiss listener runs and then clears.
     */
    public Runnable m_callbackToInvoke = null;
    public final TextView m_text;
    public final CheckBox m_checkbox;
    public final Button m_positiveButton;
    public final Button m_negativeButton;
    public final LinkTextView m_extraLink;
    public final TextView m_subHeader;

    public boolean isChecked() {
        return m_checkbox.isChecked();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Hides the page-configuration icon in this dialog's window once the window is attached.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), false);
    }

    public void setMessage(String message) {
        m_text.setText(message);
    }

    public void setMessage(int resId) {
        setMessage(L.getString(resId));
    }

    public void setMessage(Spanned spanned) {
        m_text.setText(spanned, TextView.BufferType.SPANNABLE);
    }

    public void setExtraLink(CharSequence extraText, boolean closeDialogAfterClick) {
        // The extra link and sub-header views may be absent from a layout, so both are
        // null-checked; the label and check box are not.
        if (m_extraLink != null) {
            m_extraLink.setText(extraText, TextView.BufferType.SPANNABLE);
            m_extraLink.setVisibility(View.VISIBLE);
            m_extraLink.closeWebViewAfterDownload(closeDialogAfterClick);
        }
    }

    public void setSubHeader(CharSequence subText) {
        if (m_subHeader != null) {
            m_subHeader.setText(subText);
            m_subHeader.setVisibility(View.VISIBLE);
        }
    }

    public Suppressible(Activity activity, int theme, int layoutId) {
        super(activity, theme);

        // Runs before any final view field is assigned, so an override that reads m_text,
        // m_checkbox or the buttons sees null.
        preLayoutInit();

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(layoutId, null);

        setView(view);

        m_text = (TextView)view.findViewById(R.id.label);
        // Lets long message text scroll inside the label instead of being cut off.
        m_text.setMovementMethod(new ScrollingMovementMethod());
        m_checkbox = (CheckBox) view.findViewById(R.id.dont_show_again);
        // Both buttons are looked up inside the R.id.buttons container, so any layout passed in
        // must contain it.
        m_positiveButton = (Button) view.findViewById(R.id.buttons).findViewById(R.id.positive_button);
        m_negativeButton = (Button) view.findViewById(R.id.buttons).findViewById(R.id.negative_button);
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // Suppression is saved before the callback runs, and the callback is cleared
                // afterwards so a later dismissal does not run it again.
                suppressIfChecked();
                invokeRunnable(m_callbackToInvoke);
                m_callbackToInvoke = null;
            }
        });
        m_extraLink = (LinkTextView) view.findViewById(R.id.extra_link);
        m_subHeader = (TextView) view.findViewById(R.id.header_label);
    }

    public void preLayoutInit() {
    }

    public void suppressIfChecked() {
        // Looks only at the checked state; a check box that is hidden but checked still triggers
        // suppress().
        if (m_checkbox.isChecked()) {
            suppress();
        }
    }

    /**
     * Save suppression state. Implementing class should decide if this method
     * will suppress this dialog for current user or for all users.
     */
    public abstract void suppress();

    public boolean isSuppressible() {
        // Suppressibility is judged only by whether the check box is visible.
        return m_checkbox.getVisibility() == View.VISIBLE;
    }

    @Override
    public Runnable getDefaultAction() {
        return m_defaultAction;
    }

    public void setDefaultAction(Runnable defaultAction) {
        m_defaultAction = defaultAction;
    }

}
