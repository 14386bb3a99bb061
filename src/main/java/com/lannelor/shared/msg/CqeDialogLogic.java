/*
 * Drives the loading and result views of a dialog from a CqeServiceResponse. A null response shows
 * a looping dots animation; a real response hides it and shows or hides a link and an explanation
 * text according to the response's flags. The constructor binds the views and builds the animator
 * once. After that, updateUi can be called repeatedly as the response arrives, and removeLoading
 * stops the animation without touching the result views.
 */
package com.lannelor.shared.msg;

import android.animation.ValueAnimator;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import cqe.CqeServiceResponse;

import utils.S;

public class CqeDialogLogic
{
    public final View          m_loadingContainer;
    public final TextView      m_plainText;
    public final LinkTextView  m_link;
    public final ValueAnimator m_dotsAnimator;
    public final TextView      m_loadingAnimationText;

    public CqeDialogLogic(View container)
    {
        m_loadingContainer = container.findViewById(R.id.cqe_loading_container);
        m_plainText = (TextView)container.findViewById(R.id.cqe_plain_text);
        m_link = (LinkTextView)container.findViewById(R.id.cqe_link);
        m_loadingAnimationText = container.findViewById(R.id.dot_animation);

        // Animates the values 0 to 3 every 900 ms and restarts without end, until updateUi or
        // removeLoading ends it.
        m_dotsAnimator = ValueAnimator.ofInt(0, 3);
        m_dotsAnimator.setRepeatMode(ValueAnimator.RESTART);
        m_dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
        m_dotsAnimator.setDuration(900);
        m_dotsAnimator.addUpdateListener(animation ->
        {
            // Step n yields n + 1 dots, so the text cycles through one to four dots: step 0 gives
            // "." and step 3 gives "....". The text is set only when it differs, because the
            // listener fires on every animation frame while the step changes only a few times per
            // cycle.
            int step = (Integer) animation.getAnimatedValue();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= step; i++)
            {
                builder.append(".");
            }
            if (!builder.toString().equals(m_loadingAnimationText.getText().toString()))
            {
                m_loadingAnimationText.setText(builder.toString());
            }
        });
    }

    public void updateUi(CqeServiceResponse resp)
    {
        // A null response means the result is still pending; the isStarted check keeps repeated
        // null updates from restarting the animation.
        if (resp == null)
        {
            m_loadingContainer.setVisibility(View.VISIBLE);
            if (!m_dotsAnimator.isStarted())
            {
                m_dotsAnimator.start();
            }
        }
        else
        {
            m_loadingContainer.setVisibility(View.GONE);
            if (m_dotsAnimator.isStarted())
            {
                m_dotsAnimator.end();
            }

            // The flag is unboxed with true as its fallback, so the link is shown only when the
            // response gives the flag as false.
            if (S.safeUnbox(resp.noResolution(), true))
            {
                m_link.setVisibility(View.GONE);
            }
            else
            {
                m_link.setVisibility(View.VISIBLE);
                final String linkCaption = resp.linkCaption();
                final String link = resp.link();
                // Without a link, the view is made visible but its text and click handler are left
                // as they were.
                if (BaseUtils.isNotNull(link))
                {
                    if (BaseUtils.isNotNull(linkCaption))
                    {
                        // The anchor's empty href only makes the caption render as a link; the URL
                        // itself is opened by the click callback below, which captures link.
                        m_link.setText(BaseUIUtil.convertToStyledText("<a href=\"\">" + linkCaption + "</a>"),
                                TextView.BufferType.SPANNABLE);
                    }
                    else
                    {
                        // With no caption, the view's current text is wrapped as the link instead.
                        m_link.setText(BaseUIUtil.convertToStyledText("<a href=\"\">" + m_link.getText().toString() + "</a>"),
                                TextView.BufferType.SPANNABLE);
                    }
                    m_link.linkClickCallback(() -> BaseClient.instance().openCQELink(m_link.getContext(), link), true);
                }
            }
            // This uses the same true fallback as the link, so the explanation is filled, parsed
            // as HTML, only when the flag is present and false.
            if (S.safeUnbox(resp.noExplanation(), true))
            {
                m_plainText.setVisibility(View.GONE);
            }
            else
            {
                m_plainText.setText(Html.fromHtml(resp.text()));
                m_plainText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void removeLoading()
    {
        if (m_dotsAnimator.isStarted())
        {
            m_dotsAnimator.end();
        }
        m_loadingContainer.setVisibility(View.GONE);
    }
}
