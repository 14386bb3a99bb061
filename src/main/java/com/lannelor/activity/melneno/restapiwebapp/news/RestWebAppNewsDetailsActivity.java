/*
 * This activity shows one news article in a REST web app and offers next and previous buttons that
 * move through a list of articles. createNewsDetailsIntent puts the article ids and headers into
 * the extras, and the fragment later passes them to its subscription. A button click moves the
 * article through the fragment, then updateUI sets the button visibility and the title from the
 * new position.
 */
package com.lannelor.activity.melneno.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class RestWebAppNewsDetailsActivity extends RestWebAppActivity<RestWebAppNewsDetailsFragment> {

    private View m_nextButton;
    private View m_prevButton;

    public static Intent createNewsDetailsIntent(Context context, RestWebAppDataHolder webAppInitDataHolder, List<String> newsListIds, List<String> newsHeaders) {
        final Intent intent = new Intent(context, RestWebAppNewsDetailsActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP lets an instance already at the top of the task take the intent
        // instead of a new copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.lannelor.activity.webapp.url.data", webAppInitDataHolder);
        intent.putExtra("com.lannelor.activity.transparent", true);
        // Headers are stored only together with ids. When the id list fails S.isNull, both lists
        // are left out and navigation stays off.
        if (!S.isNull(newsListIds)) {
            if (newsListIds != null)
                intent.putStringArrayListExtra("com.lannelor.activity.news.artclies.ids", (newsListIds instanceof ArrayList) ? (ArrayList<String>) newsListIds : new ArrayList<String>(newsListIds));
            if (newsHeaders != null)
                intent.putStringArrayListExtra("com.lannelor.activity.news.artclies.headers", (newsHeaders instanceof ArrayList) ? (ArrayList<String>) newsHeaders : new ArrayList<String>(newsHeaders));
        }
        return intent;
    }


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // When there is no fragment, the buttons are never wired and updateUI is skipped, since
        // updateUI reads from fragment().
        if (fragment() == null) {
            return;
        }

        final RestWebAppNewsDetailsFragment fragment = fragment();

        m_nextButton = findViewById(R.id.next_news_Button);
        if (m_nextButton != null)
            m_nextButton.setOnClickListener((v) -> {
                fragment.onNextNewsArticle();
                updateUI();
            });

        m_prevButton = findViewById(R.id.prev_news_Button);
        if (m_prevButton != null)
            m_prevButton.setOnClickListener((v) -> {
                fragment.onPrevNewsArticle();
                updateUI();
            });

        // The initial call hides any button that has no target. For example, the first article in
        // the list hides the previous button.
        updateUI();
    }

    private void updateUI() {
        BaseUIUtil.visibleOrGone(m_nextButton, fragment().hasNextArticle());
        BaseUIUtil.visibleOrGone(m_prevButton, fragment().hasPrevArticle());
        updateTitle();
    }


    @Override
    public RestWebAppNewsDetailsFragment createFragment() {
        final RestWebAppNewsDetailsFragment ifragment = new RestWebAppNewsDetailsFragment();
        ifragment.setArguments(getIntent().getExtras());
        return ifragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_rest_news_details;
    }
    
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    private void updateTitle() {
        // The header is rendered as HTML. When there is no header, the NEWS_DETAILS string is
        // shown instead.
        String customTitle = fragment().headerForCurrentArticle();
        TextView titleView = (TextView)getTwsToolbar().getTitleView();
        titleView.setText(BaseUtils.isNotNull(customTitle) ? Html.fromHtml(customTitle) : L.getString(R.string.NEWS_DETAILS));
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

}
