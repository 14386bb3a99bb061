/*
 * Lets the user edit the list of quote pages: reorder them, mark and delete some, jump to the
 * watchlist library, and save the result back to storage. Stored pages are turned into id-or-name
 * strings by constructPageListItems, and fillAdapter resolves each string back to a stored page
 * through constructFromPageName. QuoteTabAdapter shows one row per page, plus a trailing
 * placeholder row when CCP watchlists are allowed. isChanged combines m_dataEdited with the base
 * order check, and navigateAway uses it to decide whether to show save dialog 4 before running the
 * pending action kept in m_navigateAway. m_resultData travels through saved state, the library
 * intent and the back-press result.
 */
package com.lannelor.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.S;

/**
 * Form that allow various modifications to quote tabs/pages
 */
public class QuoteTabEditActivity extends BasePageEditActivity2<QuotePageTableRow>
   implements IAwayNavigationActivity, IPageConfigurable {

    /**
     * Resolved once at class load; notifyActivityInt shows TITLE when nothing is marked, and for
     * example "3 " + SELECTED_TITLE when three rows are marked.
     */
    private static final String TITLE = L.getString(R.string.MANAGE_TABS);
    private static final String SELECTED_TITLE = L.getString(R.string.SELECTED);

    private QuoteTabAdapter m_adapter;

    /**
     * String array read under the quotesPageContentModified key from a save result or saved state;
     * it is passed on to the library intent and returned with RESULT_OK on back press.
     */
    private String[] m_resultData;

    /**
     * Set when a deletion removes rows and cleared by saveWatchlists, so deletions count as
     * changes even when the surviving rows keep their order.
     */
    private boolean m_dataEdited;

    /**
     * Action held while save dialog 4 is open; m_finishNavigate runs it at most once and then
     * clears it.
     */
    private Runnable m_navigateAway;

    /**
     * Stays null when the toolbar or its deleteTool view is absent, so every use is null-checked.
     */
    private View m_deleteTool;

    @Override
    public boolean configItemsPresent(){
        return AllowedFeatures.allowFeedback();
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(adapter());
    }

    @Override
    public String loggerName() {
        return "QuoteTabEditActivity";
    }

    @Override
    public int contentRes() {
        return R.layout.tab_editor;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    public PageEditTableAdapter adapter() {
        return m_adapter;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Saved state takes priority; on first creation the launch extras are read instead, so the
        // same keys serve both cases.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            // Restored from isChanged() rather than from the raw flag, so a reorder made before
            // recreation still counts as an edit afterwards.
            m_dataEdited = savedInstanceState.getBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", false);
            m_resultData = savedInstanceState.getStringArray("com.lannelor.form.quotes.quotesPageContentModified");
        }

        final View toolBar = getTwsToolbar();

        if (toolBar != null){
            m_deleteTool = toolBar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null){
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDeleteClick();
                    }
                });
            }
        }

        FloatingActionButton fabButton = findViewById(R.id.add_button);

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any row is marked for deletion, dialog 160 asks for confirmation first,
                // because leaving for the library drops the current selection.
                if (isMarkedToDelete()) {
                    showDialog(160);
                } else {
                    navigateToWatchListLibrary();
                }
            }
        });

        // Uses the same feature flag that makes the adapter append its placeholder row, so the
        // button and the space left for it appear together.
        BaseUIUtil.visibleOrGone(fabButton, Control.instance().allowedFeatures().allowCCPWatchlists());
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", isChanged());
        if (m_resultData != null) {
            outState.putStringArray("com.lannelor.form.quotes.quotesPageContentModified", m_resultData);
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Rebuilds the rows whatever the result code, since the library may have changed the
        // stored pages.
        if(requestCode == ActivityRequestCodes.LIBRARY_REQUEST_ID)
            reloadAdapter();
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * Rebuilds from current storage and then resets the baseline order, so a reload is not
     * reported as a user reorder by isChanged.
     */
    private void reloadAdapter() {
        final String[] items = constructPageListItems();
        fillAdapter(null,null, items, null);
        adapter().notifyDataSetChanged();
        originalOrder(items);
    }

    /**
     * View type of the trailing row that keeps room under the floating button; normal rows use
     * type 0.
     */
    private static final int FAB_PLACEHOLDER_TYPE = 1;

    public static class QuoteTabAdapter extends PageEditTableAdapter {

        public QuoteTabAdapter(ArrayList<QuotePageTableRow> items, RowListener listener) {
            super(items, listener);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RowViewHolder holder;

            // The placeholder uses a plain RowViewHolder and is never bound, because
            // onBindViewHolder skips its position.
            if(viewType == FAB_PLACEHOLDER_TYPE){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_placeholder, parent, false);
                holder = new RowViewHolder(v, listener());// Empty implementation
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);
                holder = new NormalRowViewHolder(v, listener());
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // With the feature on, getItemCount is the data size plus one, so the last position is
            // the placeholder: with 4 pages the count is 5 and position 4 is the placeholder.
            if(Control.instance().allowedFeatures().allowCCPWatchlists() && position == getItemCount() - 1){
                return FAB_PLACEHOLDER_TYPE;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {

            // Skips the placeholder position, which has no backing row for getRowItem.
            if(!Control.instance().allowedFeatures().allowCCPWatchlists() || position < getItemCount() -1) {
                holder.bind(getRowItem(position));
            }
        }

        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            // A drop onto the placeholder is shifted back by one: with 4 pages, dropping at 4
            // moves the row to 3, the last real slot.
            if(Control.instance().allowedFeatures().allowCCPWatchlists() && toPosition == getItemCount() - 1){ //insert to the last position
                super.onRowMoved(fromPosition, toPosition-1);
            }else
                super.onRowMoved(fromPosition, toPosition);
        }

        @Override
        public int getItemCount() {
            if(Control.instance().allowedFeatures().allowCCPWatchlists()){
                return super.getItemCount() + 1; //accounts for the FAB button
            } else{
                return super.getItemCount();
            }
        }

        /**
         * Swipes do nothing here; rows are removed only through the checkbox marks and the delete
         * tool.
         */
        @Override
        public void onRowSwiped(int position, RowViewHolder holder) {

        }

        public class NormalRowViewHolder extends PageEditTableAdapter.RowViewHolder {
            public TextView m_caption;
            public TextView m_desc;
            public CheckBox m_checkBox;

            public NormalRowViewHolder(View v, RowListener listener) {

                super(v, listener);
                m_caption = (TextView) v.findViewById(R.id.SYMBOL);
                m_desc = (TextView) v.findViewById(R.id.DESCRIPTION);
                m_checkBox = (CheckBox) v.findViewById(R.id.check_id);
            }

            @Override
            public void bind(DeleteButtonColumn.IDeletableRow rowItem) {
                bind((QuotePageTableRow)rowItem);
            }

            public void bind(QuotePageTableRow rowItem) {
                super.bind(rowItem);
                m_caption.setText(rowItem.getCaption());
                m_desc.setText(rowItem.getDesc());
                // The checkbox mirrors the row's delete mark each time the row is bound.
                m_checkBox.setChecked(rowItem.toDelete());
            }

            @Override
            public void rowClick(DeleteButtonColumn.IDeletableRow rowItem){
                rowClick((QuotePageTableRow)rowItem);
            }

            public void rowClick(QuotePageTableRow rowItem) {
                super.rowClick(rowItem);
                // After the base click handling, the checkbox is flipped here so the row shows the
                // new state without a rebind.
                m_checkBox.setChecked(!m_checkBox.isChecked());
            }
        }
    }

    private void handleDeleteClick() {
        // Acts only when at least one row is marked.
        if (getSelectedRowCount() > 0){
            ArrayList<QuotePageTableRow> remRows  = new ArrayList<QuotePageTableRow>();
            ArrayList<QuotePageTableRow> rows = m_adapter.rows();
            // Keeps the unmarked rows in their current order; each marked row that is dropped sets
            // m_dataEdited.
            for(int i=0; i<rows.size(); i++){

                QuotePageTableRow r = rows.get(i);
                if (!r.toDelete())
                    remRows.add(r);
                else
                    m_dataEdited = true;
            }
            notifyWithRows(remRows);
        }
    }

    /**
     * Refills the adapter's existing list in place instead of creating a new adapter, then
     * refreshes the toolbar; the count becomes 0 because the marked rows are gone.
     */
    private void notifyWithRows(ArrayList<QuotePageTableRow> rows) {
        m_adapter.rows().clear();
        m_adapter.rows().addAll(rows);
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    @Override
    public void onSaveAndExit(Intent result) {
        // A null result is replaced by an empty Intent, so the base method always receives one.
        Intent res = result == null ? new Intent() : result;
        saveWatchlists();
        super.onSaveAndExit(res);
    }

    private void saveWatchlists() {
        List<QuotePagePersistentItem> pages = new ArrayList<QuotePagePersistentItem>();
        // getDataSize excludes the placeholder, so only real rows are saved, and each row's delete
        // mark is cleared as it is copied.
        for(int i=0; i<m_adapter.getDataSize(); i++){
            QuotePageTableRow row = (QuotePageTableRow)m_adapter.getRowItem(i);
            pages.add(row.quotePage());
            getRow(i).toDelete(false);
        }

        // keep the current page index pointing at the same page in the new order
        List<QuotePagePersistentItem> oldPages = WatchlistSyncHelper.currentStorage().quotePages();
        // Worked example: old pages [A,B,C] with index 2 (C) and new order [C,A] gives a new index
        // of 0; if C was deleted, indexOf returns -1 and the index falls back to 0.
        int oldIndex = WatchlistSyncHelper.currentStorage().quotePageIndex();
        boolean reloadSub = false;
        // When the stored index is out of range, the index is left unchanged and no reload
        // callback is passed to the save.
        if(oldIndex < oldPages.size()){
            // indexOf matches by equals; the rows hold the instances that constructFromPageName
            // found in the same storage.
            int newIndex = pages.indexOf(oldPages.get(oldIndex));
            WatchlistSyncHelper.currentStorage().quotePageIndex(newIndex == -1? 0 : newIndex);

            reloadSub = true;
        }

        // Saving happens after the index update, and the baseline order is reset to the saved list
        // so isChanged() reports false afterwards. The save ends on a worker thread; the
        // subscription reloads the pages after it, on the UI thread.
        WatchlistSyncHelper.currentStorage().saveQuotePages(pages, !reloadSub ? null : new Runnable() {
            @Override
            public void run() {
                BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        final QuotesSubscription quotesSub = SubscriptionMgr.quotesSubscription();
                        if(quotesSub != null){
                            quotesSub.reLoadPages(false);
                        }
                    }
                });
            }
        });
        // Resets the baseline to the saved list, and the flag is cleared, so isChanged() is false
        // until the next edit.
        originalOrder(constructPageListItems(pages));
        m_dataEdited = false;
    }

    @Override
    public void fillAdapter(Bundle args, String locationLabel, String[] items, boolean[] selected) {

        ArrayList<QuotePageTableRow> rows;
        // A null array gives an empty adapter. Null entries are skipped, but selected[i] still
        // uses the original index, so the selection stays aligned with items.
        if (items != null){
            rows = new ArrayList<QuotePageTableRow>(items.length);
            for(int i=0; i<items.length; i++){
                if (items[i] != null)
                    rows.add(new QuotePageTableRow(constructFromPageName(items[i]), selected != null  ? selected[i] : false));
            }
        }else{
            rows = new ArrayList<QuotePageTableRow>();
        }
        // A new adapter is created on each call, with this activity as the row listener.
        m_adapter = new QuoteTabAdapter(rows, this);
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    public boolean isMarkedToDelete() {
        // Counts only real rows (no placeholder), ignores null rows, and stops at the first marked
        // row.
        for (int i = 0; i < adapter().getDataSize(); ++i) {
            DeleteButtonColumn.IDeletableRow row = getRow(i);
            if (row != null && row.toDelete())
                return true;
        }
        return false;
    }

    private int getSelectedRowCount() {
        int count = 0;
        for(DeleteButtonColumn.IDeletableRow row: (ArrayList<DeleteButtonColumn.IDeletableRow>) m_adapter.rows()){
            if (row.toDelete())
                ++count;
        }
        return count;
    }

    @Override
    public final void notifyActivity() {
        // Recounts the marks on every call, so the title, delete tool and toolbar state always
        // follow the current rows.
        notifyActivityInt(getSelectedRowCount());
    }

    private void notifyActivityInt(int selectedRowCount) {

        //change title to indicate number of objects selected
        getTwsToolbar().setTitleText(selectedRowCount > 0 ? selectedRowCount + " " + SELECTED_TITLE : TITLE);

        if(m_deleteTool != null){
            m_deleteTool.setVisibility(selectedRowCount > 0 ? View.VISIBLE : View.GONE);
        }

        // Passes only whether anything is selected; the count itself goes only to the title.
        handleToolBarUIForSelection(selectedRowCount > 0);
    }

    /**
     * Looks up by page id first, ignoring case, then by exact page name; the first match wins, and
     * null is returned when nothing matches.
     */
    private static QuotePagePersistentItem constructFromPageName(String serialized){
        QuotePagePersistentItem item = null;
        List<QuotePagePersistentItem> pages = WatchlistSyncHelper.currentStorage().quotePages();
        for(QuotePagePersistentItem quotePage: pages){
            if(S.equalsIgnoreCase(quotePage.pageId(), serialized)){
                item = quotePage;
                break;
            }
        }

        if(item == null){ //fall back to matching by page name
            for(QuotePagePersistentItem quotePage: pages){
                if(BaseUtils.equals(quotePage.pageName(), serialized)){
                    item = quotePage;
                    break;
                }
            }
        }

        return item;
    }

    public static String[] constructPageListItems(){
        return constructPageListItems(WatchlistSyncHelper.currentStorage().quotePages());
    }

    public static String[] constructPageListItems(List<QuotePagePersistentItem> pages){

        // Items keep the order of pages, and each holds the page id, or the page name when the id
        // fails BaseUtils.isNotNull; these are the strings constructFromPageName resolves back.
        String[] items = new String[pages.size()];
        for(int i=0; i<pages.size(); i++){
            QuotePagePersistentItem page = pages.get(i);

            // prefer the page id, fall back to the page name
            String itemToSave = page.pageId();
            if(!BaseUtils.isNotNull(itemToSave)){
                itemToSave = page.pageName();
            }

            items[i] = itemToSave;
        }

        return items;
    }

    @Override
    public void onBackPressedSecured() {
        // Goes through navigateAway so unsaved changes trigger the save prompt; RESULT_OK is set
        // only when a save has produced m_resultData.
        navigateAway(new Runnable() {
            public void run() {
                if (m_resultData != null) {
                    Intent res = new Intent();
                    res.putExtra("com.lannelor.form.quotes.quotesPageContentModified", m_resultData);
                    setResult(RESULT_OK,res);
                }
                finish();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 160 confirms leaving while rows are marked; OK resets only the toolbar to its
        // unselected state, and the row marks are left as they are.
        if (id == 160) {
            return BaseUIUtil.createOKCancelDialog(
                    this,
                    R.string.TABS_SELECTION_RESET_CONFIRM,
                    new Runnable() {
                        public void run() {
                            notifyActivityInt(0); //force to reset button
                            navigateToWatchListLibrary();
                        }
                    },
                    null);
        }else if (id == 4) {
            // Save writes the pages and sets the result before running the pending action; Discard
            // runs m_finishNavigate directly, so the pending action proceeds without saving.
            return BaseUIUtil.createOKCancelDialog(this, L.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD,
                                                                                new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        saveWatchlists();
                                                                                        // m_resultData is refreshed from whatever this
                                                                                        // intent holds after the base call.
                                                                                        setResultIntentOnSave(new Intent());
                                                                                        m_finishNavigate.run();
                                                                                    }
                                                                                }, m_finishNavigate);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void navigateAway(Runnable navigateAway) {
        // With no changes, or when no confirmation is needed, the action runs at once; a null
        // action in that case does nothing.
        if (isChanged() && needSaveConfirmation()) {
            m_navigateAway = navigateAway;
            showDialog(4);
        } else if (navigateAway != null) {
            navigateAway.run();
        }
    }

    private final Runnable m_finishNavigate = new Runnable() {
        public void run() {
            if (m_navigateAway != null) {
                m_navigateAway.run();
                m_navigateAway = null;
            }
            // Removing dialog 4 makes the next showDialog(4) build a fresh dialog instead of
            // reusing the cached one.
            removeDialog(4);
        }
    };

    private void navigateToWatchListLibrary(){
        navigateAway(new Runnable() {
            public void run() {
                // Collapses the activity stack toward the library or the root activity; the
                // library opens only if that target is reached, and its request code makes
                // onActivityResultGuarded reload the rows.
                ActivityStackCollapser.instance().collapseTo(QuoteTabEditActivity.this, WatchlistLibraryWebAppActivity.class, new ICollapseToFinishedCallback() {
                    @Override
                    public void onCollapseDone(Activity collapseActivity, boolean targetReached) {
                        if (targetReached) {
                            Intent openLibrary = WatchlistLibraryWebAppActivity.createIntent(QuoteTabEditActivity.this, WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MANAGE_TABS, null);
                            if (m_resultData != null)
                                openLibrary.putExtra("com.lannelor.form.quotes.quotesPageContentModified", m_resultData);
                            startActivityForResult(openLibrary, ActivityRequestCodes.LIBRARY_REQUEST_ID);
                        }
                    }

                    @Override
                    public boolean isFinalTaget(Activity activity) {
                        return (activity instanceof WatchlistLibraryWebAppActivity) || (activity instanceof IRootActivity);
                    }
                });
            }
        });
    }

    @Override
    public void setResultIntentOnSave(Intent result){
        super.setResultIntentOnSave(result);
        m_resultData = result.getStringArrayExtra("com.lannelor.form.quotes.quotesPageContentModified");
    }

    public static void openTabEditPage(Activity targetAct) {
        Intent intent = new Intent(targetAct, QuoteTabEditActivity.class);
        // Passes the current serialized page list; SINGLE_TOP reuses this activity if it is
        // already on top.
        intent.putExtra("com.lannelor.form.quotes.quotesPageContent", QuoteTabEditActivity.constructPageListItems());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        targetAct.startActivityForResult(intent, ActivityRequestCodes.REQUEST_EDIT_QUOTE_TABS);
    }
}
