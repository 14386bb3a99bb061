/*
 * A custom Material bottom bar showing a message with an optional action button, a "more" icon and
 * a suppress control, built from one of two layouts. make picks the layout and which button id
 * serves as the action, then creates the bar with a scale-animation callback. The setters return
 * the bar for chaining, and the action, more and suppress handlers dismiss the bar after running.
 * show refuses to display when the async-toast feature check fails or the suppression key is
 * already marked hidden.
 */
package com.lannelor.shared.ui.component;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.msg.Suppressible;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import control.AllowedFeatures;

public class ActionsSnackbar extends BaseTransientBottomBar<ActionsSnackbar> {
    /**
     * A duration in milliseconds for make's duration argument.
     */
    public static int SHOW_DURATION_LONG = 5000;
    public final int m_actionButtonId;
    public boolean m_suppressible;
    public String m_suppressionKey;

    public ActionsSnackbar(ViewGroup parent, View content, ContentViewCallback contentViewCallback, int actionButtonId) {
        super(parent, content, contentViewCallback);
        m_actionButtonId = actionButtonId;
    }

    public static ActionsSnackbar make(ViewGroup parent, int duration, boolean isSnackbarSingleLine, boolean isActionSameLine) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId = isSnackbarSingleLine ? R.layout.snackbar_notification_single : R.layout.snackbar_notification_more;
        int actionButton = isActionSameLine ? R.id.snackbar_action_single_line : R.id.snackbar_action_bottom_line;
        View content = inflater.inflate(layoutId, parent, false);

        // Only the multi-line layout carries the more icon, which is tinted with the message's
        // text colors so both match.
        if (!isSnackbarSingleLine) {
            TextView textView = content.findViewById(R.id.snackbar_text);
            ImageView more = content.findViewById(R.id.snackbar_more);
            ColorStateList colorStateList = textView.getTextColors();
            more.setImageTintList(colorStateList);
        }

        final ContentViewCallback contentViewCallback =
                new ActionsSnackbar.AsyncToastCallback(content);

        ActionsSnackbar baseTransientBottomBar = new ActionsSnackbar(parent, content, contentViewCallback, actionButton);
        // Padding is cleared so the inflated content alone sets the bar's spacing.
        baseTransientBottomBar.getView().setPadding(0, 0, 0, 0);
        baseTransientBottomBar.setDuration(duration);
        return baseTransientBottomBar;
    }

    public ActionsSnackbar setText(CharSequence text) {
        TextView textView = getView().findViewById(R.id.snackbar_text);
        textView.setText(text);
        return this;
    }

    /**
     * The button is hidden until an action is set; its click runs the listener and then dismisses
     * the bar.
     */
    public ActionsSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        Button actionButton = getView().findViewById(m_actionButtonId);
        actionButton.setText(text);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public ActionsSnackbar setMoreAction(View.OnClickListener listener) {
        ImageView more = getView().findViewById(R.id.snackbar_more);
        more.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public ActionsSnackbar setSuppressible(boolean suppressible, String suppressionKey) {
        m_suppressible = suppressible;
        m_suppressionKey = suppressionKey;
        // When not suppressible, or the view is absent, the suppress control is left as it is.
        View suppress = getView().findViewById(R.id.snackbar_action_bottom_line);
        if (suppressible && suppress != null) {
            suppress.setVisibility(View.VISIBLE);
            suppress.setOnClickListener(v -> {
                // Records the key as hidden, so a later show with the same key returns without
                // displaying.
                Suppressible.setDialogHidden(suppressionKey);
                dismiss();
            });
        }
        return this;
    }

    @Override
    public void show() {
        // Example: with the feature check true, a suppressible bar with key K returns here once K
        // has been hidden; with the check false, every bar returns here.
        if (!AllowedFeatures.s_allowAsyncToast.simulated(true) ||
                (m_suppressible
                && BaseUtils.isNotNull(m_suppressionKey)
                && Suppressible.getDialogHidden(m_suppressionKey))) {
            return;
        }
        super.show();
    }

    public static class AsyncToastCallback implements ContentViewCallback {
        public View m_content;

        public AsyncToastCallback(View content) {
            m_content = content;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // The content starts flattened at scale 0 and grows to full height after the delay,
            // then re-requests layout.
            ViewCompat.setScaleY(m_content, 0f);
            ViewCompat.animate(m_content)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .withEndAction(() -> {
                        m_content.requestLayout();
                    });
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            // Mirrors the entry animation, shrinking from full height to zero.
            ViewCompat.setScaleY(m_content, 1f);
            ViewCompat.animate(m_content)
                    .scaleY(0f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }
    }
}
