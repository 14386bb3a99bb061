/*
 * Shows a Crypto Plus intro dialog with theme-dependent artwork, an accent-colored badge and an
 * enrol button that dismisses the dialog and opens the crypto SSO flow in a browser. In a
 * white-labeled build the app name text replaces the logo. All views are set up once in
 * onCreateView, and there is no other state.
 */
package com.lannelor.activity.crypto;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.FeatureIntroDialogFragment;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.Control;

import ssoserver.SsoAction;

public class CryptoPlusIntroDialogFragment extends FeatureIntroDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.crypto_plus_intro_dialog_fragment, container, false);

        // Close dialog button
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        // The white-label branch matches the one in CryptoIntroDialogFragment: it shows the app
        // name text and hides the logo.
        if (Control.whiteLabeled()) {
            TextView whiteLabeledText = view.findViewById(R.id.whiteLabeledText);
            whiteLabeledText.setVisibility(View.VISIBLE);
            whiteLabeledText.setText(Control.getWhitelabeledAppName());
            view.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        // Enrol button
        View buttonEnrol = view.findViewById(R.id.buttonEnrol);

        // Crypto Plus intro artwork
        ImageView cryptoIntroArtwork = view.findViewById(R.id.cryptoIntroArtwork);

        FragmentActivity activity = getActivity();
        // The dark or light artwork is chosen from the activity's current theme, so the image
        // follows the theme in use when the view is created.
        Drawable cryptoIntroArtworkDrawable = TwsThemeUtils.isDarkTheme(activity)
                ? AppCompatResources.getDrawable(activity, R.drawable.ic_crypto_plus_dark)
                : AppCompatResources.getDrawable(activity, R.drawable.ic_crypto_plus_light);
        cryptoIntroArtwork.setImageDrawable(cryptoIntroArtworkDrawable);

        // Accentuate "New Crypto Plus" text
        TextView newBadge = view.findViewById(R.id.newBadge);
        String newText = L.getString(R.string.NEW);
        String cryptoPlusText = L.getString(R.string.CRYPTO_PLUS);
        // The badge text is built from two localized strings joined by one space; for example,
        // "New" and "Crypto Plus" give a 15-character string, and the span then covers 0 to 15.
        SpannableString newCryptoPlusBadgeText = new SpannableString(newText + " " + cryptoPlusText);
        // The span covers the whole new string, whatever text the view held before setText.
        newCryptoPlusBadgeText.setSpan(
                new ForegroundColorSpan(BaseUIUtil.getColorFromTheme(activity, R.attr.colorAccent)),
                0,
                newCryptoPlusBadgeText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        newBadge.setText(newCryptoPlusBadgeText);

        buttonEnrol.setOnClickListener(v ->
        {
            // The dialog is dismissed before the browser opens, so it is already gone when the
            // user comes back.
            dismiss();
            // Open enrolment
            AssoAuthenticator.openBrowser(v.getContext(), SsoAction.CRYPTO);
        });

        return view;
    }
}
