/*
 * Shows a bottom sheet about pending CQE tasks, built entirely from the fragment's argument
 * bundle. onCreateViewGuarded inflates the subclass layout from layoutId(). It fills the message
 * view with HTML from "cqe.message" and wires the button to open "cqe.url", with the caption from
 * getReviewTasksButtonText. Either view may be missing from the layout, and then that part is
 * skipped.
 */
package com.lannelor.shared.cqe;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.connection.util.BaseUtils;

public abstract class BaseCqePendingTasksBottomSheetFragment extends TwsBottomSheetDialogFragment {
    private TextView m_serviceText;
    private Button m_viewTasksButton;

    private View m_rootView;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(layoutId(), container, false);
        // Arguments are mandatory, so a fragment created without a bundle fails here instead of
        // showing an empty sheet.
        final BaseBundle args = getArguments();
        if(args == null) {
            throw new IllegalArgumentException("PendingTasksBottomSheetFragment should have arguments");
        }

        final String cqeUrl = args.getString("cqe.url");
        final String cqeMessage = args.getString("cqe.message");

        m_serviceText = m_rootView.findViewById(R.id.cqe_service_text);
        m_viewTasksButton = m_rootView.findViewById(R.id.view_tasks_button);

        if(m_serviceText != null && BaseUtils.isNotNull(cqeMessage)) {
            m_serviceText.setText(Html.fromHtml(cqeMessage));
            m_serviceText.setText(cleanupTrailingSpaces(Html.fromHtml(cqeMessage)));
        }

        if(m_viewTasksButton != null && BaseUtils.isNotNull(cqeUrl)) {
            m_viewTasksButton.setText(getReviewTasksButtonText());
            m_viewTasksButton.setOnClickListener((v) -> {
                dismiss();
                BaseClient.instance().openCQELink(m_viewTasksButton.getContext(), cqeUrl);
            });
        }
        return m_rootView;
    }

    public String getReviewTasksButtonText() {
        BaseBundle bundle = getArguments();
        // Bundle.getString gives null, not the empty string, when "cqe.linkcaption" is absent; the
        // empty string only covers a missing bundle.
        return bundle != null ? bundle.getString("cqe.linkcaption") : "";
    }

    /**
     * Strips whitespace and control characters (anything up to ' ') from the end, such as the
     * newlines Html.fromHtml leaves after a paragraph, so "Hi\n\n" becomes "Hi". Only a
     * SpannableStringBuilder is edited in place; other Spanned types come back unchanged, and
     * empty text never enters the loop.
     */
    private Spanned cleanupTrailingSpaces(Spanned spanned) {
        if(spanned instanceof SpannableStringBuilder) {
            SpannableStringBuilder sb = ((SpannableStringBuilder) spanned);
            int iChar = sb.length() - 1;
            while(iChar >= 0 && sb.charAt(iChar) <= ' ') {
                sb.delete(iChar, iChar + 1);
                iChar--;
            }

            return (SpannableStringBuilder)spanned;
        }
        return spanned;
    }

    abstract public int layoutId();
}
