/*
 * Builds an alert-style dialog around an inflated layout holding a message label, an optional
 * icon, an optional checkbox and an optional extra text line. One constructor family takes string
 * resource ids and three callbacks and makes a non-cancelable dialog with positive, negative and
 * neutral buttons. The Activity-based family makes a cancelable dialog with OK, plus Discard when
 * a cancel callback is given. Subclasses change the content by overriding rootLayoutId and
 * formatMessage. Both are called from the constructor through initCommonView, so the overrides run
 * before subclass fields are initialized and must not depend on them.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.S;

public class IconDialog extends AppCompatBaseDialog
{
    /**
     * Null until initCheckBox inflates the checkbox stub; once set, it also marks that the stub
     * has already been inflated.
     */
    public CheckBox m_checkBox;
    public final View m_containerView;

    public IconDialog(Context context, String message,
            Drawable icon, int okLabelId, int cancelLabelId, int neutralLabelId,
            Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback)
    {
        this(context, message, icon, okLabelId, cancelLabelId, neutralLabelId,
                okCallback, cancelCallback, neutralCallback, null, false);
    }

    public IconDialog(Context context, String message,
            Drawable icon,
            int okLabelId, int cancelLabelId, int neutralLabelId,
            Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback,
            String checkboxText, boolean defaultChecked)
    {
        super(context);
        m_containerView = initCommonView(message, icon, checkboxText, defaultChecked);
        setView(m_containerView);
        // Back key and outside touch are disabled. The cancel listener below still runs if
        // cancel() is called in code, so cancelCallback can fire from the negative button or from
        // a programmatic cancel.
        setCancelable(false);

        configureButtons(okLabelId, cancelLabelId, neutralLabelId, okCallback, cancelCallback, neutralCallback);

        if (cancelCallback != null)
        {
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface ds)
                {
                    cancelCallback.run();
                }
            });
        }
    }

    /**
     * The positive button is always added, labeled from okLabelId. The negative and neutral
     * buttons are added only when BaseUtils does not treat the id as null, the string lookup does
     * not throw, and the text passes BaseUtils.isNotNull. A lookup exception is swallowed and
     * simply leaves that button out.
     */
    public void configureButtons(int okLabelId, int cancelLabelId, int neutralLabelId,
            final Runnable okCallback, final Runnable cancelCallback, final Runnable neutralCallback)
    {
        setButton(DialogInterface.BUTTON_POSITIVE, L.getString(okLabelId),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (okCallback != null) okCallback.run();
                    }
                });

        String cancelText = null;
        try
        {
            cancelText = !BaseUtils.isNull(cancelLabelId) ? L.getString(cancelLabelId) : null;
        }
        catch (Exception e) {}
        if (BaseUtils.isNotNull(cancelText))
        {
            setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (cancelCallback != null) cancelCallback.run();
                }
            });
        }

        String neutralText = null;
        try
        {
            neutralText = !BaseUtils.isNull(neutralLabelId) ? L.getString(neutralLabelId) : null;
        }
        catch (Exception e) {}
        if (BaseUtils.isNotNull(neutralText))
        {
            setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (neutralCallback != null) neutralCallback.run();
                }
            });
        }
    }

    public IconDialog(Activity activity, String message,
            Drawable icon, Runnable okCallback)
    {
        this(activity, -1, message, icon, okCallback);
    }

    public IconDialog(Activity activity, int requestId, String message,
            Drawable icon, Runnable okCallback)
    {
        this(activity, requestId, message, icon, okCallback, null);
    }

    public IconDialog(Activity activity, int requestId, String message,
            Drawable icon, Runnable okCallback,
            Runnable cancelCallback)
    {
        super(activity);
        m_containerView = initCommonView(message, icon, null, false);
        setView(m_containerView);
        // This path is cancelable but sets no cancel listener, so closing with the back key or an
        // outside touch does not run cancelCallback; only the Discard button does.
        setCancelable(true);
        configureButtons(activity, requestId, okCallback, cancelCallback);
    }

    /**
     * OK always appears and runs okCallback if one is given. Discard appears only with a
     * cancelCallback, and it dismisses the dialog before running that callback.
     */
    public void configureButtons(Activity activity, int requestId, final Runnable okCallback,
            final Runnable cancelCallback)
    {
        setButton(DialogInterface.BUTTON_POSITIVE, L.getString(R.string.OK),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (okCallback != null)
                        {
                            okCallback.run();
                        }
                    }
                });
        if (cancelCallback != null)
        {
            setButton(DialogInterface.BUTTON_NEGATIVE, L.getString(R.string.DISCARD),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dismiss();
                            if (cancelCallback != null)
                            {
                                cancelCallback.run();
                            }
                        }
                    });
        }
    }

    /**
     * colorResId is resolved as a theme attribute through getColorFromTheme, not as a color
     * resource. The call has no effect while getButton returns null, for example before the
     * buttons are created.
     */
    public void setButtonTextColor(int buttonId, int colorResId)
    {
        final TextView tv = getButton(buttonId);
        if (tv != null)
            tv.setTextColor(BaseUIUtil.getColorFromTheme(getContext(), colorResId));
    }

    /**
     * Inflates rootLayoutId with no parent. A null message leaves the label's layout text as it
     * is. With formatMessage true, the message is parsed into spanned text and LinkMovementMethod
     * makes its links clickable. The icon view is shown only when an icon is passed.
     */
    public final View initCommonView(String message, Drawable icon, String checkboxText, boolean defaultChecked)
    {
        View containerView = getLayoutInflater().inflate(rootLayoutId(), null);

        if (message != null)
        {
            final TextView textView = BaseUIUtil.findTextView(containerView, R.id.label);

            if (formatMessage()) {
                textView.setText(BaseUIUtil.convertToSpannedText(message));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                textView.setText(message);
            }
        }

        initCheckBox(containerView, checkboxText, defaultChecked, true);

        if (icon != null)
        {
            ImageView iv = (ImageView)containerView.findViewById(R.id.icon);
            iv.setImageDrawable(icon);
            iv.setVisibility(View.VISIBLE);
        }
        return containerView;
    }

    /**
     * A ViewStub can be inflated only once and is removed from the hierarchy afterwards, so the
     * stub is inflated only while m_checkBox is still null. Later calls reuse the inflated
     * checkbox and update its text and checked state. With show false, an existing checkbox is
     * hidden; a null text with show true changes nothing.
     */
    public final void initCheckBox(View container, String text, boolean isChecked, boolean show)
    {
        if (BaseUtils.isNotNull(text) && show)
        {
            if (m_checkBox == null)
            {
                final ViewStub checkboxStub = (ViewStub)container.findViewById(R.id.check_box_stub);
                checkboxStub.inflate();
            }

            m_checkBox = (CheckBox)container.findViewById(R.id.dialog_check_box);
            m_checkBox.setText(text);
            m_checkBox.setChecked(isChecked);
            m_checkBox.setVisibility(View.VISIBLE);
        }
        else if (m_checkBox != null && !show)
        {
            m_checkBox.setVisibility(View.GONE);
        }
    }

    public void setExtraText(String txt)
    {
        TextView textView = (TextView)m_containerView.findViewById(R.id.extra_text_label);
        if (textView == null)
        {
            return;
        }

        // An absent extra text hides the label instead of showing it empty. If the layout lacks
        // the label entirely, nothing happens.
        boolean isTextNull = BaseUtils.isNull(txt);
        textView.setVisibility(isTextNull ? View.GONE : View.VISIBLE);
        if (!isTextNull)
            textView.setText(txt);
    }

    public void updateMessage(String message)
    {
        // Uses convertToStyledText into a spannable buffer; the movement method set at
        // construction stays on the label.
        TextView textView = BaseUIUtil.findTextView(m_containerView, R.id.label);
        if (textView != null)
        {
            if (formatMessage()) {
                textView.setText(BaseUIUtil.convertToStyledText(message),
                        TextView.BufferType.SPANNABLE);
            } else {
                textView.setText(message);
            }
        }
        else
        {
            // A missing label is only logged, not thrown, so callers carry on.
            S.err(String.format("Failed update message %s since failed to find  TextView with id=%s",
                    message, "R.id.label"));
        }
    }

    public View containerView()
    {
        return m_containerView;
    }

    /**
     * Subclasses return false to show messages as plain text, with no markup parsing or link
     * handling.
     */
    public boolean formatMessage()
    {
        return true;
    }

    public int rootLayoutId()
    {
        return R.layout.icon_dialog;
    }
}
