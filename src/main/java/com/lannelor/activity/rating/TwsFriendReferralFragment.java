/*
 * Supplies the referral fragment's content: a static factory builds its arguments, including a
 * bulleted description, and the base fragment then calls back into it. After the view is created
 * it keeps the link button and its title, which updateReferralLinkInUi later makes visible with
 * the referral link and a tinted copy icon. It also wires three share actions and fills the
 * disclaimer with a form URL and a FAQ URL, rendered as HTML.
 */
package com.lannelor.activity.rating;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.MobileTool;

import org.json.JSONException;

public class TwsFriendReferralFragment extends FriendReferralFragment
{
    /**
     * Pieces of the disclaimer form URL; setupDisclaimerTextView joins them, plus the current app
     * language, as query parameters.
     */
    private static final String BASE_URL = "https://forms.example/Universal/servlet/Registration_v2.formSampleView";
    private static final String FORMDB_PARAM = "formdb";
    private static final String FORMDB_VALUE = "4051";
    private static final String PREFERRED_FORMAT_PARAM = "preferredFormat";
    private static final String PREFERRED_FORMAT_VALUE = "pdf";
    private static final String LANG_PARAM = "lang";

    /**
     * Looked up in onViewCreatedGuarded and null before then, which is why updateReferralLinkInUi
     * checks each one before use.
     */
    private Button m_urlButton;
    private View m_urlButtonTitle;

    // ------------------------------------------------------------------------------------------
    public static TwsFriendReferralFragment createFragment(int friendReferralId, Resources resources)
    {
        int     descriptionLayoutId = R.layout.friend_referral_description_2;
        int     actionsLayoutId     = R.layout.friend_referral_actions_2;

        int     picDrawableId       = R.drawable.friend_referral;
        int     titleResId          = R.string.FRIEND_REFERRAL_2_DESCRIPTION_TITLE;
        // The description is built now and passed inside the arguments, rather than built when the
        // view appears.
        CharSequence  contentText   = descriptionContent(resources);

        TwsFriendReferralFragment fragment = new TwsFriendReferralFragment();
        Bundle    fragmentArguments = createBundle(friendReferralId, descriptionLayoutId,
            actionsLayoutId, picDrawableId, titleResId, contentText, false);
        fragment.setArguments(fragmentArguments);

        return fragment;
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(v, savedInstanceState);

        m_urlButtonTitle = v.findViewById(R.id.urlButtonTitle);
        m_urlButton      = v.findViewById(R.id.urlButton);
    }

    // ------------------------------------------------------------------------------------------
    private static CharSequence descriptionContent(Resources resources)
    {
        // The bullet gap is the general gap less 4 pixels; with a 16-pixel general gap the space
        // between bullet and text is 12 pixels.
        int gapInPixels = resources.getDimensionPixelSize(R.dimen.general_gap) - 4;

        String[] bullets = new String[]
        {
             L.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_1),
             L.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_2),
             L.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_3)
        };

        SpannableStringBuilder spannable = new SpannableStringBuilder();

        for( int bulletIdx = 0; bulletIdx < bullets.length; ++bulletIdx )
        {
            String bullet = bullets[ bulletIdx ];

            // A newline goes before every bullet but the first, so the text neither starts nor
            // ends with a line break.
            if (spannable.length() != 0)
            {
                spannable.append("\n");
            }

            // Bounds are taken before appending: bullets "A", "BC" and "D" give "A\nBC\nD" with
            // spans 0–1, 2–4 and 5–6, each covering only its own bullet text.
            int spanStartIdx = spannable.length();
            int spanEndIdx   = spanStartIdx + bullet.length();
            spannable.append(bullet);
            spannable.setSpan(new BulletSpan(gapInPixels), spanStartIdx, spanEndIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void updateReferralLinkInUi(String referralLink)
    {
        if( m_urlButtonTitle != null )
            m_urlButtonTitle.setVisibility(View.VISIBLE);

        if( m_urlButton != null )
        {
            m_urlButton.setVisibility( View.VISIBLE );

            ImageSpan copyIcon = iconSpan(m_urlButton, R.drawable.copy, R.attr.colorAccent);

            // Two spaces are appended and the icon replaces only the last one, leaving one space
            // between link and icon; a link "ab" becomes "ab  " of length 4, with the icon over
            // index 3.
            SpannableString link = new SpannableString(referralLink + "  ");
            link.setSpan(copyIcon, link.length() - 1, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            m_urlButton.setText(link);
            // A click passes action code 4 to the inherited onButtonClicked.
            m_urlButton.setOnClickListener(view -> onButtonClicked(4));
        }
    }

    /**
     * Loads the drawable, tints it with the colour the theme holds under the given attribute, and
     * sizes it as a square as tall as the text; it needs an attached activity for both lookups.
     */
    private ImageSpan iconSpan(TextView textView, int iconResId, int iconColorResId)
    {
        FragmentActivity    activity  = getActivity();
        Drawable            drawable  = AppCompatResources.getDrawable(activity, iconResId);

        DrawableCompat.setTint(drawable, BaseUIUtil.getColorFromTheme(activity, iconColorResId) );

        // Text size is a float in pixels and the cast drops the fraction, so 41.6 gives a 41 by 41
        // icon aligned to the baseline.
        int textSize = (int)textView.getTextSize();
        drawable.setBounds(0, 0, textSize, textSize);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void initShareButtons(View frView, int actionType, boolean createAccountActivated)
    {
        // Each call pairs an image button and a text button under one action code (1, 2 or 8) and
        // forwards the action type and account flag unchanged.
        initShareAction(frView, R.id.smsImageButton,    R.id.smsButton,     1,  actionType, createAccountActivated);
        initShareAction(frView, R.id.emailImageButton,  R.id.emailButton,   2,  actionType, createAccountActivated);
        initShareAction(frView, R.id.shareImageButton,  R.id.shareButton,   8,  actionType, createAccountActivated);
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void setupDisclaimerTextView(TextView disclaimerTextView)
    {
        // The three query parameters are appended in this order, the last carrying the current app
        // language.
        Uri.Builder formUrlBuilder = Uri.parse(BASE_URL).buildUpon();
        formUrlBuilder.appendQueryParameter(FORMDB_PARAM, FORMDB_VALUE);
        formUrlBuilder.appendQueryParameter(PREFERRED_FORMAT_PARAM, PREFERRED_FORMAT_VALUE);
        formUrlBuilder.appendQueryParameter(LANG_PARAM, LanguageManager.getCurrentAppLang());

        // The format string receives the form URL and the FAQ address with the refer_a_friend path
        // appended, and its result is parsed as HTML so markup in the string is rendered.
        String formattedText = L.getString(R.string.FRIEND_REFERRAL_2_DISCLAIMER, formUrlBuilder.build().toString(), MobileTool.FAQ.url() + "/refer_a_friend");
        disclaimerTextView.setText(Html.fromHtml(formattedText));
    }
}
