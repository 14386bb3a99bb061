/*
 * Bottom sheet that shows HTML text. The raw string is the source of truth: it is saved in
 * onSaveInstanceState and restored in onCreate. The styled Spanned is derived from it lazily and
 * cached. Every change to the raw text goes through setContentTextRaw, which drops the cache.
 * setContent works before or after the view exists.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;

public class IbKeyCheckLimitFragment extends TwsBottomSheetDialogFragment
{
    private static final String CONTENT = "IbKeyCheckLimitFragment.content";

    @Nullable
    private Spanned m_contentTextStyled;
    @Nullable
    private String m_contentTextRaw;

    @Nullable
    private TextView m_contentTV;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On first creation there is no saved state, and the text comes only from setContent.
        if (savedInstanceState != null)
        {
            String content = savedInstanceState.getString(CONTENT);
            setContentTextRaw(content);
        }
    }

    @Nullable
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.ibkey_check_limit_dialog, container, false);

        m_contentTV = (TextView)contentView.findViewById(R.id.contentTextView);
        m_contentTV.setText(getContentTextStyled());

        return contentView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the raw string is saved; the styled form is rebuilt from it on demand.
        outState.putString(CONTENT, m_contentTextRaw);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        m_contentTV = null;
    }

    /**
     * Parses at most once per raw value. With raw null, it returns null and the view shows no
     * text. With raw set, the first call parses it and later calls reuse the result.
     */
    @Nullable
    private CharSequence getContentTextStyled()
    {
        if (m_contentTextStyled == null)
        {
            if (m_contentTextRaw != null)
            {
                m_contentTextStyled = Html.fromHtml(m_contentTextRaw);
            }
        }

        return m_contentTextStyled;
    }

    @UiThread
    public void setContent(@Nullable String content)
    {
        setContentTextRaw(content);

        // Without a view, the text is only stored, and onCreateViewGuarded shows it when the view
        // is built.
        if (m_contentTV != null)
            m_contentTV.setText(getContentTextStyled());
    }

    private void setContentTextRaw(@Nullable String content)
    {
        m_contentTextRaw = content;

        //invalidate
        m_contentTextStyled = null;
    }
}
