/*
 * This subscription holds the ordered list of news article ids and headers and the id of the
 * article now shown. It moves that id forward or back, and builds the news details URL from it.
 * The fragment fills these fields when it creates the subscription. Next and previous navigation
 * changes m_currentArticleId, and the inner URL logic reads that field to URL-encode it into the
 * {newsId} placeholder.
 */
package com.lannelor.activity.melneno.restapiwebapp.news;

import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import utils.BaseUrlLogic;
import utils.S;

public class NewsDetailsRestWebAppSubscription extends RestWebAppSubscription {

    /**
     * This is the id of the article shown now. It is always compared with the entries of
     * m_newsArticlesIds by indexOf.
     */
    public String m_currentArticleId;
    public List m_newsArticlesIds = new ArrayList<>();
    /**
     * Headers are matched to ids by position, so entry i is the header of the article with id i.
     */
    public List m_newsHeaders = new ArrayList<>();

    public NewsDetailsRestWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder webAppInitDataHolder) {
        super(key, webAppInitDataHolder);
    }
    
    public void currentArticleId(String articleId) {
        m_currentArticleId = articleId;
    }
    
    public void newsArticlesIds(List al) {
        m_newsArticlesIds = al;
    }
    
    public void newsHeaders(List hl) {
        m_newsHeaders = hl;
    }
    
    /**
     * For example, with ids [a, b, c], headers [H1, H2] and current c, the index is 2, which is
     * not below the header count of 2, so the result is null. With current b the result is H2.
     */
    public String headerForCurrentArticle() {
        String result = null;
        if (isListContainsArticle() && !S.isNull(m_newsHeaders)) {
            int i = m_newsArticlesIds.indexOf(m_currentArticleId);
            if (i > -1 && i < m_newsHeaders.size()) {
                result = (String) m_newsHeaders.get(i);
            }
        }
        return result;
    }
    
    /**
     * For example, with ids [a, b, c], current b at index 1 gives true because 1 < 2. Current c at
     * index 2 gives false, and an id that is not in the list gives -1 and so false.
     */
    public boolean hasNextArticle() {
        boolean result = false;
        if (isListContainsArticle()) {
            int i = m_newsArticlesIds.indexOf(m_currentArticleId);
            if (i > -1 && i < m_newsArticlesIds.size() - 1) {
                result = true;
            }
        }
        return result;
    }
    
    public boolean hasPrevArticle() {
        boolean result = false;
        if (isListContainsArticle()) {
            // The result is true only at an index of 1 or more. The first article gives 0 and an
            // unknown id gives -1, so both give false.
            result = m_newsArticlesIds.indexOf(m_currentArticleId) > 0;
        }
        return result;
    }

    /**
     * Navigation and header lookup need a non-empty current id and an id list that passes
     * S.isNull. Otherwise they report no article.
     */
    public final boolean isListContainsArticle() {
        return BaseUtils.isNotNull(m_currentArticleId) && !S.isNull(m_newsArticlesIds);
    }


    /**
     * When there is no next article the id is left as it is, so the current id is returned
     * unchanged.
     */
    public String moveToNextArticle() {

        if (hasNextArticle()) {
            int currPos = m_newsArticlesIds.indexOf(m_currentArticleId);
            m_currentArticleId = (String) m_newsArticlesIds.get(currPos + 1);
        }
        return m_currentArticleId;
    }
    
    public String moveToPrevArticle() {

        if (hasPrevArticle()) {
            int currPos = m_newsArticlesIds.indexOf(m_currentArticleId);
            m_currentArticleId = (String) m_newsArticlesIds.get(currPos - 1);
        }

        return m_currentArticleId;
    }

    
    

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new  NewsDetailsRestWebAppLogic(m_webAppInitData, this);
    }
    
    /**
     * The inner class builds the news details URL with from, context and news id parts. It reads
     * the outer subscription's init data and current article id.
     */
    public class NewsDetailsRestWebAppLogic extends RestWebAppUrlLogic {

        public NewsDetailsRestWebAppLogic(RestWebAppDataHolder data, RestWebAppUrlLogic.IRestWebappProvider restWebappProvider) {
            super(data, restWebappProvider);
        }
        
        @Override
        public boolean addFrom() {
            return true;
        }
        
        @Override
        public boolean addContext() {
            return true;
        }
        
        @Override
        public boolean addNewsId() {
            return true;
        }
        
        @Override
        public String from() {
            return NewsDetailsRestWebAppSubscription.this.m_webAppInitData.from();
        }
        
        @Override
        public String context() {
            return NewsDetailsRestWebAppSubscription.this.m_webAppInitData.context();
        }

        @Override
        public String newsId() {
            // A null or empty current id gives an empty string. An encoding failure is logged and
            // also gives an empty string.
            String result = "";
            try {
                result = !BaseUtils.isNull(m_currentArticleId)? URLEncoder.encode(m_currentArticleId, StandardCharsets.UTF_8.name()) : result;
            } catch (UnsupportedEncodingException e) {
                S.err("Can't encode article id. Cause " + e.getMessage());
            }
            return result;
        }
        
        @Override
        public void injectNewsId(StringBuilder url) {
            // The {newsId} placeholder in the URL is replaced with the encoded current article id.
            BaseUrlLogic.replaceString(url, "{newsId}", newsId());
        }
        
    }
    
    @Override
    public WebDrivenSubscription.OpenUrlState createOpenUrlState() {
        return new WebDrivenSubscription.ExternalNewsOpenState();
    }


}
