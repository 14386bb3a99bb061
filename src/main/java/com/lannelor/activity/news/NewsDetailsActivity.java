/*
 * Displays one news article and lets the user step through neighbouring articles. onCreateGuarded
 * inflates the layout, wires the toolbar views and the prev/next buttons, and reads the article
 * id, contract id and parent contract-details id from the intent extras. It then reuses a
 * subscription from locateSubscription or creates one keyed by the article id, and only after that
 * builds NewsDetailsViewLogic. The activity is the view for that logic object: key presses,
 * dialogs and context menus go to the logic first, and the logic calls back here for the progress
 * bar, title, buttons and the news rows. The rows come from the parent contract-details
 * subscription when a contract is set, and otherwise from a list subscription named in the intent.
 */
package com.lannelor.activity.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import newssubscriptions.NewsSubscription;

import viewutil.ViewUtils;

import contract.ConidEx;

import contractdetails.ContractDetailsSubscriber;

import logging.AppLogger;

import config.ConfigItem;
import config.ConfigItemsDialog;
import config.ConfigItemsProvider;

import refs.ContractRef;
import refs.NewsRef;

import newsmodel.ContractNavigator;
import newsmodel.NewsDetailsView;
import newsmodel.NewsDetailsViewLogic;
import newsmodel.NewsListSubscription;
import newsmodel.NewsTableModel;
import newsmodel.NewsViewLogicBase;
import newsmodel.SubscriptionBase;

import registry.SubscriptionRegistry;

import resources.ResourceStrings;

import subscriptions.Subscription;

import viewutil.ViewInflater;

public class NewsDetailsActivity extends BaseActivity implements NewsDetailsView, ConfigItemsProvider {
    private View m_contentView;
    private View m_backButton;
    private TextView m_titleTextView;
    private View m_prevButton;
    private View m_nextButton;
    private Button m_openPDFViewer;
    private NewsDetailsViewLogic m_viewLogic;
    private ProgressBar m_progressBar;
    private NewsSubscription m_subscription;
    private String m_newsId;
    private ConidEx m_conidEx;
    /**
     * Taken from the inflater's result; m_progressBar is looked up and the Copy Text option is
     * offered only when this is true.
     */
    private boolean m_initialized;
    /**
     * Boxed so that null can mean there is no parent contract-details screen; together with the
     * ContractDetailsActivity2 class name it forms the key used to find that screen's
     * subscription.
     */
    private Integer m_parentContractDetailsId;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The Boolean half of the pair becomes m_initialized and the View half becomes the content
        // view.
        Pair<Boolean, View> p  = ViewInflater.inflateFacelift(getLayoutInflater(), R.layout.news_details_facelift);
        m_initialized = p.first;
        m_contentView = p.second;
        setContentView(m_contentView);
        // The back and title views belong to the shared toolbar, not to the inflated layout.
        m_backButton = getTwsToolbar().getNavigationView();
        m_titleTextView = (TextView)getTwsToolbar().getTitleView();
        m_nextButton = findViewById(R.ViewIds.next_news_Button);
        m_prevButton = findViewById(R.ViewIds.prev_news_Button);
        
        // Both navigation buttons start hidden, and nothing in this class shows them again; they
        // are handed out through prevButton() and nextButton().
        m_nextButton.setVisibility(View.GONE);
        ViewUtils.setupButton(m_nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");

        m_prevButton.setVisibility(View.GONE);
        ViewUtils.setupButton(m_prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");

        if (m_initialized) {
            m_progressBar = (ProgressBar)findViewById(R.ViewIds.progressBar);
        }

        m_openPDFViewer = (Button)findViewById(R.ViewIds.open_pdf_viewer);

        Bundle extras = getIntent().getExtras();
        // The article id is read under the order-id extra key, and it has to be set before
        // createSubscriptionKey runs below, because that key is built from it.
        m_newsId = extras.getString("com.lannelor.act.order.orderId");
        String conidExchange = extras.getString("com.lannelor.activity.conidExchange");
        // A missing or empty exchange string leaves m_conidEx null, and newsRowsTableModel then
        // takes the intent-key path instead of the contract-details path.
        m_conidEx = StringUtils.isEmpty(conidExchange) ? null : new ConidEx(conidExchange);
        // get() is checked first because getInt returns 0 for a missing key, which could not be
        // told apart from a real id of 0.
        m_parentContractDetailsId = extras.get("com.lannelor.intent.counter.delegate") == null ? null : extras.getInt("com.lannelor.intent.counter.delegate");

        // If locateSubscription finds nothing, a new NewsSubscription for this article is created
        // under the per-article key.
        m_subscription = (NewsSubscription)locateSubscription();
        if(m_subscription == null){
            m_subscription = new NewsSubscription(m_newsId, createSubscriptionKey());
        }

        // Built last, after every field it might read back through this view has been set.
        m_viewLogic = new NewsDetailsViewLogic(this, getIntent(), m_initialized);
    }

    @Override
    public Subscription.SubscriptionKey createSubscriptionKey() {
        // For news id "N1" the key is this class name followed by "_N1", so each article has its
        // own key; an empty or null id falls back to the base key.
        return (StringUtils.isNotEmpty(m_newsId)) ? new Subscription.SubscriptionKey(getClass().getName() + "_" + m_newsId) : super.createSubscriptionKey();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The view logic is torn down after the base class teardown.
        m_viewLogic.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view logic sees key events first, and only the keys it does not handle reach the
        // base activity.
        if(m_viewLogic.onKeyDown(keyCode, event)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog ids the view logic does not build (it returns null) go to the base
        // implementation.
        Dialog dialog = m_viewLogic.createDialog(id);
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Returns the news list named by the intent's subscription-key extra. If the key is empty, or
     * the registry entry is missing or not a NewsListSubscription, it returns
     * SubscriptionRegistry.createDefault() instead.
     */
    private NewsListSubscription getiNewsListSubscription() {
        String key = getIntent().getExtras().getString("com.lannelor.subscription.key");
        if (StringUtils.isNotEmpty(key)) {
            Subscription subscription = SubscriptionRegistry.find(new Subscription.SubscriptionKey(key));
            if(subscription instanceof NewsListSubscription){
                return (NewsListSubscription)subscription;
            }
        }
        return SubscriptionRegistry.createDefault();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        m_viewLogic.onPrepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);

        // Dialog 82 gets three enable flags: Copy URL needs article info with a URL, Open in
        // Browser needs any article info, and Related Tickers needs at least one symbol. For
        // example, article info without a URL and an empty ticker list give false, true, false.
        if(id == 82){
            if(dialog instanceof ConfigItemsDialog){
                NewsRef.NewsArticleInfo articleInfo = m_subscription.getArticleInfo();
                ConfigItemsDialog configDialog = (ConfigItemsDialog)dialog;
                List<String> symbols = m_viewLogic.getRelatedTickers();
                List<Pair<String, Boolean>> enabledItems = new ArrayList<Pair<String, Boolean>>();
                enabledItems.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.COPY_URL), articleInfo != null && articleInfo.hasUrl()));
                enabledItems.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.OPEN_IN_BROWSER), articleInfo != null));
                enabledItems.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.RELATED_TICKERS), symbols != null && symbols.size() > 0));
                configDialog.setItemStates(enabledItems);
            }
        }
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public boolean showNavMenu() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public Subscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public SubscriptionBase subscription() {
        return m_subscription;
    }

    public NewsViewLogicBase viewLogic() {
        return m_viewLogic;
    }

    @Override
    public ConidEx conidEx() {
        return m_conidEx;
    }

    @Override
    public NewsTableModel newsRowsTableModel(){
        // When a contract is set, the list is taken from the parent contract-details subscription,
        // found by the ContractDetailsActivity2 key plus the parent id. It is used only if that
        // subscription exists and its conidEx equals this screen's.
        NewsListSubscription newsListSubscription;
        if(m_conidEx != null) {
            ContractDetailsSubscriber contractDetailsSubscription = (ContractDetailsSubscriber)
                    (m_parentContractDetailsId == null ? null :
                        SubscriptionRegistry.find(new Subscription.SubscriptionKey(
                                    ContractDetailsActivity2.class.getName(),
                                    m_parentContractDetailsId
                        )));
            if(contractDetailsSubscription == null || !m_conidEx.equals(contractDetailsSubscription.conidEx())){
                if(contractDetailsSubscription == null) {
                    AppLogger.error("NewsListSubscription can not be retrieved contract subscription missing");
                } else {
                    AppLogger.warn("NewsListSubscription - Different conids! contractDetails:" +
                            contractDetailsSubscription.conidEx() + " newsDetails:" + m_conidEx);
                }
                // A missing parent or a conid mismatch yields no list; the cause has already been
                // logged above.
                newsListSubscription = null;
            } else {
                newsListSubscription = contractDetailsSubscription.getNewsListSubscription();
            }
        } else {
            // Without a contract, the intent's subscription key decides, with the registry default
            // as the fallback.
            newsListSubscription =  getiNewsListSubscription();
        }
        if(newsListSubscription == null) {
            // Only the path without a contract warns here, since the contract path has already
            // logged why it has no list.
            if (m_conidEx == null) {
                AppLogger.warn("NewsListSubscription is not initialized.");
            }
            return null;
        }
        return newsListSubscription.getTableModel();
    }

    @Override
    public int customTitleLayoutId(){
        return R.layout.window_title_news_details;
    }

    public View contentView(){
        return m_contentView;
    }

    public View backButton(){
        return m_backButton;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        m_viewLogic.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public List<ConfigItem<?>> configItemsList() {
        final List<ConfigItem<?>> optionItems = new ArrayList<ConfigItem<?>>();
        // Copy URL and Copy Text both call copyToClipboard. Copy Text is added only when
        // m_initialized is true, so the list holds three or four items.
        optionItems.add(new ConfigItem<Void>(ResourceStrings.getString(R.string.COPY_URL), ConfigItem.ItemType.ACTION, ()->m_viewLogic.copyToClipboard(), null, "CopyUrl"));
        optionItems.add(new ConfigItem<Void>(ResourceStrings.getString(R.string.OPEN_IN_BROWSER), ConfigItem.ItemType.ACTION, ()->m_viewLogic.openInBrowser(), null, "OpenInBrowser"));
        if(m_initialized) {
            optionItems.add(new ConfigItem<Void>(ResourceStrings.getString(R.string.COPY_TEXT), ConfigItem.ItemType.ACTION, ()->m_viewLogic.copyToClipboard(), null, "CopyText"));
        }
        // Opens the context menu registered on the title view by registerForContextMenu();
        // onCreateContextMenu then hands the menu to the view logic.
        optionItems.add(new ConfigItem<Void>(ResourceStrings.getString(R.string.RELATED_TICKERS), ConfigItem.ItemType.ACTION, ()->openContextMenu(m_titleTextView), null, "RelatedTickers"));
        return optionItems;
    }

    @Override
    public void hideProgressBar() {
        // This and the next two methods use m_progressBar, which onCreateGuarded assigns only when
        // m_initialized is true.
        m_progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgressBar() {
        m_progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLoadingProgress(int progress) {
        m_progressBar.setProgress(progress);
    }

    @Override
    public void closePressed() {
        finish();
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void registerForContextMenu() {
        registerForContextMenu(m_titleTextView);
    }

    @Override
    public void title(String title) {
        // A null or empty title leaves the current toolbar text in place.
        if (StringUtils.isNotEmpty(title)) {
            m_titleTextView.setText(title);
        }
    }

    @Override
    public tablerows.RowList newsRows() {
        // Null when no list could be resolved, whether from a missing or mismatched parent or no
        // list subscription.
        tablerows.RowTableModel rows = newsRowsTableModel();
        return rows == null? null : rows.getRows();
    }

    @Override
    public void openContractDetails(ContractRef contract) {
        // Passes this screen's own contract along with the selected one.
        ContractNavigator.openContract(contract, this.conidEx(), this);
    }

    @Override
    public View prevButton() {
        return m_prevButton;
    }

    @Override
    public View nextButton() {
        return m_nextButton;
    }

    @Override
    public View openInPDFViewerButton() {
        return m_openPDFViewer;
    }
}
