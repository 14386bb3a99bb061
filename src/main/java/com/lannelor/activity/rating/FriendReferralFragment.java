/*
 * Builds the refer-a-friend page in code as a scroll view holding a vertical column. The column
 * holds a picture, a title, the content text, the two layouts named in the arguments, and a
 * disclaimer that the subclass fills. The arguments come from createBundle, plus the share texts
 * the hosting activity adds to them, and every view and click reads them through requireArguments.
 * Once the view exists, the enabled share actions are packed into a bit mask and passed to the
 * subclass's initShareButtons. initShareAction wires one action's buttons against that mask, and
 * each click ends in onButtonClicked, which sends by SMS or email, copies to the clipboard or
 * opens a share chooser.
 */
package com.lannelor.activity.rating;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import org.json.JSONException;

/**
 * Page of the refer-a-friend screen: picture, title and content above the subclass' description
 * and actions layouts, then the disclaimer. Share actions are flags: SMS 1, email 2, copy 4,
 * generic share 8.
 */
public abstract class FriendReferralFragment extends BaseFragment
{
    static final String USE_NEW_CONTENT = "friend_referral_use_new_content";
    static final String SUBJECT_RES_ID = "friend_referral_subject";
    static final String CONTENT_RES_ID = "friend_referral_content";
    static final String EMAIL_CONTENT_RES_ID = "friend_referral_email_content";
    static final String HTML_EMAIL = "friend_referral_html_email";
    /**
     * These keys are private, so only createBundle writes them.
     */
    private static final String DESCRIPTION_LAYOUT_ID = "friend_referral_description_layout";
    private static final String ACTIONS_LAYOUT_ID = "friend_referral_actions_layout";
    private static final String PIC_DRAWABLE_ID = "friend_referral_pic";
    private static final String TITLE_RES_ID = "friend_referral_title";
    private static final String CONTENT_TEXT = "friend_referral_content_text";
    private static final String URL_ACTION = "friend_referral_url_action";

    /**
     * @param urlAction the copy action (4) is offered among the share buttons
     */
    public static Bundle createBundle(int friendReferralId, int descriptionLayoutId, int actionsLayoutId, int picDrawableId,
                                      int titleResId, CharSequence contentText, boolean urlAction)
    {
        Bundle bundle = new Bundle();
        // Stored under the activity's key, the same one createFragment reads from the intent.
        bundle.putInt(FriendReferralActivity.FRIEND_REFERRAL_ID, friendReferralId);
        bundle.putInt(DESCRIPTION_LAYOUT_ID, descriptionLayoutId);
        bundle.putInt(ACTIONS_LAYOUT_ID, actionsLayoutId);
        bundle.putInt(PIC_DRAWABLE_ID, picDrawableId);
        bundle.putInt(TITLE_RES_ID, titleResId);
        bundle.putCharSequence(CONTENT_TEXT, contentText);
        bundle.putBoolean(URL_ACTION, urlAction);
        return bundle;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // requireArguments throws when the fragment has no arguments. A missing int key reads as
        // 0, and inflating a layout id of 0 fails.
        Bundle args = requireArguments();
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);

        ImageView pic = new ImageView(inflater.getContext());
        pic.setImageResource(args.getInt(PIC_DRAWABLE_ID));
        content.addView(pic);
        TextView title = new TextView(inflater.getContext());
        title.setText(L.getString(args.getInt(TITLE_RES_ID)));
        content.addView(title);
        TextView text = new TextView(inflater.getContext());
        text.setText(args.getCharSequence(CONTENT_TEXT));
        content.addView(text);
        // The description and actions layouts are attached to the column in that order, so the
        // share buttons sit below the description.
        inflater.inflate(args.getInt(DESCRIPTION_LAYOUT_ID), content, true);
        inflater.inflate(args.getInt(ACTIONS_LAYOUT_ID), content, true);
        TextView disclaimer = new TextView(inflater.getContext());
        content.addView(disclaimer);
        // The disclaimer view is added empty and its text is set by the subclass.
        setupDisclaimerTextView(disclaimer);
        return scrollView;
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // SMS, email and generic share are always on, and copy is added only when urlAction is
        // set. For example, true gives 1|2|8|4 = 15 and false gives 11.
        int actionType = 1 | 2 | 8 | (requireArguments().getBoolean(URL_ACTION) ? 4 : 0);
        initShareButtons(v, actionType, requireArguments().getBoolean(USE_NEW_CONTENT));
    }

    public abstract void initShareButtons(View frView, int actionType, boolean useNewContent);

    public abstract void setupDisclaimerTextView(TextView disclaimerTextView);

    /** Called with the user's referral link once it is known. */
    public void updateReferralLinkInUi(String referralLink)
    {
    }

    /**
     * Shows the image button and the button of the action when actionType contains it; both start
     * the action. The new content uses the text button only.
     */
    public void initShareAction(View frView, int imageButtonId, int buttonId, int action, int actionType, boolean useNewContent)
    {
        // action is a single flag. For example, action 4 with actionType 11 gives 0, so both of
        // its buttons are hidden.
        boolean enabled = (actionType & action) != 0;
        View imageButton = frView.findViewById(imageButtonId);
        if (imageButton != null)
        {
            imageButton.setVisibility(enabled && !useNewContent ? View.VISIBLE : View.GONE);
            // The listeners are set even on hidden buttons, but a button that is gone cannot be
            // clicked.
            imageButton.setOnClickListener(view -> onButtonClicked(action));
        }
        View button = frView.findViewById(buttonId);
        if (button != null)
        {
            button.setVisibility(enabled ? View.VISIBLE : View.GONE);
            button.setOnClickListener(view -> onButtonClicked(action));
        }
    }

    public void onButtonClicked(int action)
    {
        Bundle args = requireArguments();
        String subject = L.getString(args.getInt(SUBJECT_RES_ID));
        String content = L.getString(args.getInt(CONTENT_RES_ID));
        Intent intent;
        if (action == 1)
        {
            // The smsto: and mailto: URIs carry no recipient, so one is chosen in the app that
            // opens.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", content);
        }
        else if (action == 2)
        {
            String emailContent = L.getString(args.getInt(EMAIL_CONTENT_RES_ID));
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // With HTML_EMAIL set, the email text is parsed with Html.fromHtml into styled text;
            // otherwise the plain string is sent.
            intent.putExtra(Intent.EXTRA_TEXT, args.getBoolean(HTML_EMAIL) ? Html.fromHtml(emailContent) : emailContent);
        }
        else if (action == 4)
        {
            // Copy passes the content and subject to copyToClipboard and returns without starting
            // an activity.
            BaseUIUtil.copyToClipboard(requireContext(), content, subject);
            return;
        }
        else
        {
            // Any action value other than 1, 2 or 4, including 8, ends in the generic text share.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // The send intent is wrapped in a chooser titled with the subject, so the target app
            // is picked each time.
            intent = Intent.createChooser(intent, subject);
        }
        startActivity(intent);
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params)
    {
        // Returns the shared NULL_SUBSCRIPTION instead of creating a subscription.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }
}
