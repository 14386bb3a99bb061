/*
 * Shows a crypto intro dialog and steers a host activity that implements
 * IHomePageNavigationActivity. On resume the host is switched to its home page. Closing or
 * following the learn-more link switches it back, and the get-started button scrolls it to the
 * crypto watchlist. The learn-more link comes asynchronously from LinksCache and is wired up only
 * when the server returns a link list.
 */
package com.lannelor.activity.crypto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.FeatureIntroDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;
import control.LinksCache;

import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import utils.S;

public class CryptoIntroDialogFragment extends FeatureIntroDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.crypto_intro_dialog_fragment, container, false);

        // The activity is captured once, and every click handler below uses that reference; if it
        // does not implement IHomePageNavigationActivity, or is null, the handlers only dismiss.
        FragmentActivity activity = getActivity();

        view.findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();

            if (activity instanceof IHomePageNavigationActivity)
                ((IHomePageNavigationActivity) activity).switchFragmentBack();
        });

        // In a white-labeled build the app name is shown as text in place of the logo.
        if (Control.whiteLabeled()) {
            TextView whiteLabeledText = view.findViewById(R.id.whiteLabeledText);
            whiteLabeledText.setVisibility(View.VISIBLE);
            whiteLabeledText.setText(Control.getWhitelabeledAppName());
            view.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        TextView disclaimer = view.findViewById(R.id.disclaimer);
        disclaimer.setText(L.getWhiteLabeledString(R.string.CRYPTO_INTRO_TEXT_3, "${companyNameShort}"));

        View viewCryptoWatchlist = view.findViewById(R.id.buttonGetStarted);
        // INVISIBLE rather than GONE keeps the button's space in the layout when the home page is
        // not allowed.
        viewCryptoWatchlist.setVisibility(BaseClient.instance().isHomePageAllowed() ? View.VISIBLE : View.INVISIBLE);
        viewCryptoWatchlist.setOnClickListener(v -> {
            dismiss();

            if (activity instanceof IHomePageNavigationActivity)
                ((IHomePageNavigationActivity) activity).scrollToHomePageSection(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
        });

        TextView learnMore = view.findViewById(R.id.learnMoreText);

        // The request is keyed by name and the reply map is looked up with the same key, so both
        // strings must match.
        LinksCache.instance().requestLinks("learn_more_crypto", new ILinksProcessor() {
            @Override
            public void onLinks(Map map) {
                // The links reply may arrive off the main thread, and view changes must run on the
                // UI thread.
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                    List<LinkData> linksData = (List<LinkData>) map.get("learn_more_crypto");
                    // Only the first entry of the list is used; until a list arrives this code
                    // neither shows the learn-more text nor gives it a click listener.
                    if (S.isNotNull(linksData)) {
                        String url = linksData.get(0).url();
                        learnMore.setVisibility(View.VISIBLE);
                        learnMore.setOnClickListener(v -> {
                            if (activity instanceof IHomePageNavigationActivity)
                                ((IHomePageNavigationActivity) activity).switchFragmentBack();

                            BaseClient.instance().openUrl(url);
                        });
                    }
                });
            }

            @Override
            public void fail(String reason) {
                // A failure is only logged, so the learn-more text keeps whatever visibility the
                // layout gives it.
                S.err("CryptoIntroDialogFragment: could not get learn_more_crypto link from server, reason: " + reason);
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity activity = getActivity();

        // Runs on every resume, so the host goes to the home page each time the dialog returns to
        // the foreground.
        if (activity instanceof IHomePageNavigationActivity)
            ((IHomePageNavigationActivity) activity).switchFragmentToHomePage();
    }
}
