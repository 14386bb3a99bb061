/*
 * Shows a news table for one market-data record, or for the portfolio when no record is given;
 * having a record makes the screen a non-root. onViewCreatedGuarded restores the list scroll
 * position, resolves the record, touches the subscription, and then builds NewsListLogic with an
 * anonymous host that gives the logic its views, dialog ids and subscription. Opening an article
 * goes to a registered news-reader web app, with the ids and titles of all non-header rows, when
 * the setting is on and a callback exists; otherwise it goes to NewsDetailsActivity. The
 * subscription key combines the record's server id and the view mode under the parent activity's
 * key.
 */
package com.lannelor.activity.news;

import util.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.melneno.restapiwebapp.news.RestWebAppNewsDetailsActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ui.table.TableListFragment;

import newssubscriptions.CalendarSubscription;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import adapters.TableAdapter;

import contract.ConidEx;

import resources.ResourceStrings;

import subscriptions.Subscription;

import tablerows.Row;
import tablerows.RowList;

import viewutil.ViewPortRestorer;

import callback.SubscriptionCallback;

import app.AppRegistry;
import app.MarketDataRecord;

import logging.AppLogger;

import webapp.WebAppRegistration;
import webapp.WebAppType;

import newsmodel.NewsListHost;
import newsmodel.NewsListLogic;
import newsmodel.NewsListSubscription;
import newsmodel.NewsModes;
import newsmodel.NewsRow;

public class NewsListFragment extends TableListFragment<CalendarSubscription> implements RootContainerActivity.NavigationRootProvider {
     /**
      * Assigned in onViewCreatedGuarded, so the dialog callbacks null-check it in case they run
      * before the view exists.
      */
     private NewsListLogic m_logic;
     private ViewPortRestorer m_viewPortRestoreLogic;
     private MarketDataRecord m_record;
     private ListView m_listView;

    @Override
    public int listId() {
        return R.ViewIds.live_orders_list;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.abstract_list_new, container, false);
    }

    @Override
    public boolean isNavigationRoot() {
        // Root only when the arguments resolved no record.
        return m_record == null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_listView = getList();
        m_viewPortRestoreLogic = new ViewPortRestorer(m_listView);
        // The scroll position is first restored from saved state; onResumeGuarded restores it
        // again later from the arguments.
        m_viewPortRestoreLogic.restore(savedInstanceState);

        // Must come before getSubscription, because createSubscriptionKey and createSubscription
        // both read m_record.
        m_record = locateRecordByServerId(getArguments());
        // Called only for its effect; the returned subscription is not used here.
        getSubscription();
        m_logic = new NewsListLogic(new NewsListHost() {
            @Override
            public Activity getActivity() {
                return NewsListFragment.this.getActivity();
            }

            @Override
            public NewsListLogic getLogic() {
                // Reads the field, so it returns null while the NewsListLogic constructor is still
                // running.
                return m_logic;
            }

            @Override
            public View rootView() {
                return NewsListFragment.this.rootView();
            }

            @Override
            public ConidEx conidEx() {
                // This list is never tied to a single contract.
                return null;
            }
            @Override
            public int getDialogIdPrimary() {
                // The logic gets dialog ids 66 and 65 for its primary and secondary dialogs.
                return 66;
            }

            @Override
            public int getDialogIdSecondary() {
                return 65;
            }

            @Override
            public void showDialog(int id) {
                getActivity().showDialog(id);
            }

            @Override
            public NewsListSubscription getNewsSubscription() {
                return getOrCreateSubscription();
            }
            // Row clicks get no extra handling from the host.
            @Override
            public void onRowClick(View view, int position) {
            }
            @Override
            public ListView getList() {
                return NewsListFragment.this.getList();
            }
            @Override
            public TextView getNewsLabel() {
                return (TextView)findViewById(R.ViewIds.news_label);
            }

            @Override
            public void openNewsDetails(Intent intent) {
                // The web news reader is used only when the setting is on and a NEWS_READER
                // registration with a callback exists.
                if (AppRegistry.getInstance().getSettings().isNewsReaderEnabled()) {
                    WebAppRegistration registration = WebAppRegistration.find(WebAppType.NEWS_READER);
                    if (registration != null && registration.getCallback() != null) {
                        // The registration's callback is cloned, and the clone receives this
                        // article's id and title.
                        SubscriptionCallback callback = registration.getCallback().clone();

                        String newsId = intent.getStringExtra("com.lannelor.act.order.orderId");
                        String newsTitle = intent.getStringExtra("com.lannelor.activity.title");
                        callback.setNewsId(newsId);
                        callback.setTitle(newsTitle);

                        List<String> newsIds = new ArrayList<String>();
                        List<String> newsTitles = new ArrayList<String>();
                        RowList rows = getSubscription().getTableModel().getRows();
                        // Collects every non-header NewsRow in table order. For example, rows
                        // [header, A, B] give ids [A, B] and their titles in the same order.
                        for (int i = 0; i < rows.size(); i++) {
                            Row row = rows.get(i);
                            if (row instanceof NewsRow) {
                                NewsRow newsRow = (NewsRow) row;
                                if (!newsRow.isHeader()) {
                                    newsIds.add(newsRow.getNewsId());
                                    newsTitles.add(newsRow.getNewsTitle());
                                }
                            }
                        }

                        // The original intent is replaced by the one built for the web reader.
                        intent = RestWebAppNewsDetailsActivity.createNewsDetailsIntent(getContext(), callback, newsIds, newsTitles);
                    }
                    else {
                        // There is no usable reader registration, so the native details screen is
                        // used.
                        intent.setClass(getContext(), NewsDetailsActivity.class);
                    }
                } else {
                    intent.setClass(getContext(), NewsDetailsActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) throws ParseException {
        super.onViewStateRestoredGuarded(savedInstanceState);
        // The logic is resumed on view-state restore as well as in onResumeGuarded.
        m_logic.onResume();
    }

    /**
     * Returns null when there are no extras, when the server id is empty, or when the registry has
     * no matching record.
     */
    private static MarketDataRecord locateRecordByServerId(Bundle  extras) {
        if(extras != null){
            String serverId = extras.getString("com.lannelor.activity.news.record.server.id");
            if(StringUtils.isNotEmpty(serverId)){
                return AppRegistry.getInstance().findRecordByServerId(serverId);
            }
        }
        return null;
    }

    @Override
    public Subscription.SubscriptionKey createSubscriptionKey() {
        Activity activity = getActivityEarly();
        // The parent key is taken only from a BaseActivity host; any other host gives null.
        Subscription.SubscriptionKey parentKey = activity instanceof BaseActivity? ((BaseActivity) activity).createSubscriptionKey() : null;
        // For server id S1 and mode PORTFOLIO_NEWS, the key is the NewsListActivity class name +
        // "_S1_PORTFOLIO_NEWS" under the parent key. Without a mode or a record, the base key is
        // used.
        return viewMode() != null && m_record != null ?
                    new Subscription.SubscriptionKey(NewsListActivity.class.getName() + "_" + m_record.getServerId() + "_" + viewMode().name(), parentKey)
                    : super.createSubscriptionKey();
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    private NewsModes.ViewMode viewMode() {
        // An unknown mode name is logged and treated the same as no mode.
        String viewModeName = getArguments().getString("com.lannelor.activity.newslistactivity.mode");
        if(StringUtils.isNotEmpty(viewModeName)) {
            try {
                return NewsModes.ViewMode.valueOf(viewModeName);
            } catch (IllegalArgumentException e) {
                AppLogger.log("NewsListFragment. Unknown view mode. Mode: " + viewModeName);
            }
        }
        return null;
    }

    @Override
    public CalendarSubscription createSubscription(Subscription.SubscriptionKey key, Object ... holders) {
        // Either argument may be null here: no record gives the portfolio-wide case, and no mode
        // comes from a missing or unknown name.
        return new CalendarSubscription(key, m_record, viewMode());
    }

    @Override
    public TableAdapter adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public String getTitle() {
        CharSequence title = getArguments().getString("com.lannelor.activity.title");
        // An empty title argument falls back to the portfolio-news string.
        return StringUtils.isNotEmpty(title) ? title.toString() : ResourceStrings.getString(R.string.PORTFOLIO_NEWS);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // Until m_logic exists, every dialog id goes to the base implementation.
        Dialog dialog = m_logic != null ?  m_logic.createDialog(id, activity) : null;
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id, args, activity);
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if(m_logic != null) {
            m_logic.prepareDialog(id, dialog);
        }
        return super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The logic saves its own state alongside the base fragment's state.
        m_logic.onSaveInstance();
        if(m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.save(outState);
            // The scroll position goes into both the saved bundle and the activity's intent.
            m_viewPortRestoreLogic.saveToIntent(getActivity().getIntent());
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.onResume();
        // Posted to the list's queue so the restore runs after the work already pending there,
        // this time from the fragment arguments.
        m_listView.post(new Runnable(){
            public void run(){
                m_viewPortRestoreLogic.restore(getArguments());
            }
        });
    }
}
