/*
 * Shows disclaimer HTML in a WebView with a review button that reports to a listener.
 * createFragment stores the content in the argument bundle, and onCreateGuarded reads it back, so
 * the text survives fragment recreation. The page and the button are set up only when the web view
 * helper reports the web view as shown.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.WebHtmlUtil;

public class IbKeyCheckDisclaimerFragment extends IbKeyBaseFragment
{
    private static final String CONTENT = "IbKeyCheckDisclaimerFragment.content";

    @Nullable
    private String m_content;

    @Nullable
    private OnIbKeyCheckDisclaimerFragmentListener m_listener;

    public static IbKeyCheckDisclaimerFragment createFragment(@Nullable String content)
    {
        IbKeyCheckDisclaimerFragment fragment = new IbKeyCheckDisclaimerFragment();
        // Begins from the base fragment's bundle, so its own entries are kept, and adds the
        // content beside them.
        Bundle bundle = IbKeyBaseFragment.createBundle(0);
        bundle.putString(CONTENT, content);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        Bundle arguments = getArguments();
        // Arguments are expected to be present: createFragment always sets them, and this line
        // dereferences them without a check.
        m_content = arguments.getString(CONTENT);
    }

    @NonNull
    @UiThread
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Pair<Boolean, View> pair = WebHtmlUtil.inflateWebView(inflater, R.layout.ibkey_check_disclaimer_fragment, container, false);

        View view = pair.second;
        Boolean isShowning = pair.first;

        // When the helper reports false, the returned view gets no HTML and its review button no
        // listener.
        if (isShowning)
        {
            Context context = container.getContext();
            // The content is styled by the helper before loading; a null m_content is passed
            // through as is.
            String injectedCss = WebHtmlUtil.injectCssStyleTws(context, m_content);
            WebView webView = (WebView)view.findViewById(R.id.contentWebView);
            WebHtmlUtil.loadHtmlIntoWebView(webView, injectedCss);

            View reviewButton = view.findViewById(R.id.reviewButton);
            reviewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener may be unset or cleared with null; taps are then ignored.
                    if (m_listener != null)
                        m_listener.onReviewed();
                }
            });
        }

        return view;
    }

    @Override
    public int getTitleTextResId()
    {
        return R.string.DISCLAIMER;
    }

    public void setOnIbKeyCheckDisclaimerFragmentListener(@Nullable OnIbKeyCheckDisclaimerFragmentListener listener)
    {
        m_listener = listener;
    }

    public interface OnIbKeyCheckDisclaimerFragmentListener
    {
        void onReviewed();
    }
}
