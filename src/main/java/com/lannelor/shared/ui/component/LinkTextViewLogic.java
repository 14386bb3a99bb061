/*
 * Turns taps on URL spans in a TextView into link handling. The constructor installs a touch
 * listener that maps the touch point to a character offset and claims the touch when a URLSpan
 * sits there. On release it calls performLinkOnClickAction, which unwraps the context and passes
 * the URL to handleDialog. handleDialog first offers the URL to the optional callbacks, then
 * routes by scheme to an error toast, the data usage settings or openUrl. The two
 * linkClickCallback overloads set the callbacks and the shared exclusive flag, and stripUnderLines
 * swaps every URLSpan for one drawn without an underline.
 */
package com.lannelor.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.MobileTool;
import com.lannelor.shared.util.TwsLinkUtil;

import utils.BaseLinkUtil;

public class LinkTextViewLogic {
    public final TextView m_textView;
    public LinkClickUrlCallback m_linkClickUrlCallback;
    public Runnable m_linkClickCallback;
    /**
     * One flag shared by both callback kinds, so whichever linkClickCallback overload runs last
     * decides it for both.
     */
    public boolean m_clickCallbackIsExclusive;
    public boolean m_closeWebViewAfterDownload;

    public interface LinkClickUrlCallback {
        boolean onLinkClicked(String url);
    }

    public LinkTextViewLogic(TextView textView) {
        m_textView = textView;
        // Returns true only when a link lies under the touch, so touches elsewhere fall through to
        // the TextView's own handling.
        m_textView.setOnTouchListener((v, event) -> {
            boolean ret = false;
            CharSequence text = m_textView.getText();
            if (text instanceof Spanned) {
                Spanned stext = (Spanned) text;
                int action = event.getAction();
                // DOWN is claimed as well, but only UP fires the action, so a press on a link acts
                // on release.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Moves from view coordinates into layout coordinates by removing padding and
                    // adding scroll, e.g. a touch at y=50 with top padding 10 and scrollY 30
                    // queries the layout at y=70.
                    x -= m_textView.getTotalPaddingLeft();
                    y -= m_textView.getTotalPaddingTop();
                    x += m_textView.getScrollX();
                    y += m_textView.getScrollY();
                    Layout layout = m_textView.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    // A zero-width query at the offset returns the spans covering that character;
                    // when several overlap, only the first is used.
                    URLSpan[] link = stext.getSpans(off, off, URLSpan.class);
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            performLinkOnClickAction(textView.getContext(), link[0]);
                        }
                        ret = true;
                    }
                }
            }
            return ret;
        });
    }

    /**
     * An Activity is passed as is; any other ContextWrapper is unwrapped one level to its base
     * context; any other context is ignored and no link action runs.
     */
    public void performLinkOnClickAction(Context context, URLSpan urlSpan) {
        if (context instanceof Activity) {
            handleDialog((Activity) context, urlSpan.getURL());
        } else if (context instanceof ContextWrapper) {
            handleDialog(((ContextWrapper) context).getBaseContext(), urlSpan.getURL());
        }
    }

    public final void handleDialog(Context context, String url) {
        // The URL callback stops handling only when it returns true and the exclusive flag is set;
        // otherwise handling continues to the Runnable and the scheme routing.
        if (m_linkClickUrlCallback != null && m_linkClickUrlCallback.onLinkClicked(url) && m_clickCallbackIsExclusive) {
            return;
        }
        // The Runnable runs whenever it is set, and the exclusive flag alone decides whether the
        // scheme routing is skipped.
        if (m_linkClickCallback != null) {
            m_linkClickCallback.run();
            if (m_clickCallbackIsExclusive) {
                return;
            }
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // For schemes that isTwsLink accepts, the URL opens only when MobileTool resolves a tool
        // for the URI; otherwise an error toast is shown instead.
        if (BaseLinkUtil.isTwsLink(scheme)) {
            MobileTool toolByURI = MobileTool.getMobileToolByURI(uri);
            if (toolByURI == null) {
                BrowserNavigationHelper.showErrorToast(context, url);
                return;
            }
            openUrl(context, url);
        } else if (BaseLinkUtil.isDataUsageLink(scheme)) {
            TwsLinkUtil.openAndroidSettingsDataUsage(context);
        } else {
            openUrl(context, url);
        }
    }

    /**
     * With the flag on, the URL is stored in a static field of BaseUIUtil before it is opened.
     */
    public final void openUrl(Context context, String url) {
        if (m_closeWebViewAfterDownload) {
            BaseUIUtil.s_closeWebAppAfterDownloadUrl = url;
        }
        BrowserNavigationHelper.openURL(context, url);
    }

    public void stripUnderLines() {
        // Works on a copy of the text and sets it back, so the TextView's text is replaced.
        SpannableString s = new SpannableString(m_textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Start and end are read before removeSpan, because a span's positions can no longer
            // be read once it is removed.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderLine(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        m_textView.setText(s);
    }

    /**
     * Keeps URLSpan's colour and click behaviour and turns only the underline off, after the base
     * class has set up the paint.
     */
    public static class URLSpanNoUnderLine extends URLSpan {
        public URLSpanNoUnderLine(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public void closeWebViewAfterDownload(boolean value) {
        m_closeWebViewAfterDownload = value;
    }

    public void linkClickCallback(LinkClickUrlCallback callback, boolean isExclusive) {
        m_linkClickUrlCallback = callback;
        m_clickCallbackIsExclusive = isExclusive;
    }

    /**
     * Replaces only the Runnable; an existing URL callback stays but now uses the new exclusive
     * flag.
     */
    public void linkClickCallback(Runnable callback, boolean isExclusive) {
        m_linkClickCallback = callback;
        m_clickCallbackIsExclusive = isExclusive;
    }


}
