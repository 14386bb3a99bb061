/*
 * This fragment wraps NewsDetailsRestWebAppSubscription. It passes navigation and header queries
 * through to it, creates it from the fragment arguments and runs resubscribe after each move. The
 * activity calls these methods. They return false or null when the subscription is missing or of
 * another type.
 */
package com.lannelor.activity.melneno.restapiwebapp.news;

import android.os.Bundle;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.WebAppType;

public class RestWebAppNewsDetailsFragment extends RestWebAppFragment<NewsDetailsRestWebAppSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        // In the news web app, back always gets native handling rather than being sent to the web
        // app.
        return BackPressAction.NATIVE_BACK;
    }

    public void onNextNewsArticle() {
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof NewsDetailsRestWebAppSubscription) {
            NewsDetailsRestWebAppSubscription s = (NewsDetailsRestWebAppSubscription) subscription;
            s.moveToNextArticle();
            // After a move, resubscribe runs so that the new m_currentArticleId can be put into
            // the {newsId} part of the URL.
            s.resubscribe();
        }
    }

    public void onPrevNewsArticle() {
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof NewsDetailsRestWebAppSubscription) {
            NewsDetailsRestWebAppSubscription s = (NewsDetailsRestWebAppSubscription) subscription;
            s.moveToPrevArticle();
            s.resubscribe();
        }
    }

    public boolean hasNextArticle() {
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof NewsDetailsRestWebAppSubscription) {
            return ((NewsDetailsRestWebAppSubscription) subscription).hasNextArticle();
        }
        // A missing subscription reports no neighbour, so the activity hides the button.
        return false;
    }

    public boolean hasPrevArticle() {
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof NewsDetailsRestWebAppSubscription) {
            return ((NewsDetailsRestWebAppSubscription) subscription).hasPrevArticle();
        }
        return false;
    }

    public String headerForCurrentArticle() {
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof NewsDetailsRestWebAppSubscription) {
            return ((NewsDetailsRestWebAppSubscription) subscription).headerForCurrentArticle();
        }
        return null;
    }


    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return true;
    }

    /**
     * The id and header lists come from the arguments that createNewsDetailsIntent set. The
     * current id comes from the init data's newsArticleId. Missing arguments give null lists, and
     * navigation then reports no articles.
     */
    @Override
    public NewsDetailsRestWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder initDataHolder) {
        NewsDetailsRestWebAppSubscription s = new NewsDetailsRestWebAppSubscription(key, initDataHolder);

        Bundle bundle = getArguments();
        s.newsArticlesIds(bundle != null ? bundle.getStringArrayList("com.lannelor.activity.news.artclies.ids") : null);
        s.newsHeaders(bundle != null ? bundle.getStringArrayList("com.lannelor.activity.news.artclies.headers"): null);
        s.currentArticleId(initDataHolder != null ? initDataHolder.newsArticleId() : null);

        return s;
    }

    @Override
    public String loggerName() {
        return "RestWebAppNewsDetailsFragment";
    }

}
