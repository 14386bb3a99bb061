/*
 * Builds the rating screen: it inflates the layout, turns the text view's own text into styled
 * text whose link starts the feedback flow, and wires a button that logs a rating event and opens
 * the app's market page. Each time the view is created it also calls FeedbackUtils to postpone the
 * intro, and it subscribes to no data.
 */
package com.lannelor.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.intro.FeedbackUtils;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

public class RatingFragment extends BaseFragment
{

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.rating, container, false);
        final LinkTextView ratingTextView = rootView.findViewById(R.id.ratingTextView);

        // The text already set by the layout is reparsed into styled text with links, so the link
        // markup must live in the layout string itself.
        CharSequence textWithLinks = BaseUIUtil.convertToStyledText(ratingTextView.getText().toString());
        ratingTextView.setText(textWithLinks, TextView.BufferType.SPANNABLE);
        ratingTextView.linkClickCallback(() -> FeedbackUtils.startFeedback(ratingTextView.getContext()), true);

        View ratingButton = rootView.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                FeedbackUtils.sendLogToServer("RATE");

                // The market URL is built from the current context; when it comes back null the
                // click only logs an error.
                String urlForAppsMarket = BaseUIUtil.createUrlToViewIbTwsOnAppMarket(getContext());
                if (urlForAppsMarket != null)
                {
                    Client.instance().openUrl(urlForAppsMarket, true);
                }
                else
                {
                    S.err("Unable to open app market! " + urlForAppsMarket);
                }

            }
        });

        // This runs on every view creation, not on button click, so merely showing the screen
        // triggers the postponement.
        FeedbackUtils.postponeFyiIntroSixMonth(null);

        return rootView;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params)
    {
        // Returning the shared null subscription means this screen requests no data updates.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }
}
