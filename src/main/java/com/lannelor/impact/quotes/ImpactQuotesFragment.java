/*
 * Builds the watchlist screen on top of the shared simple-quotes fragment. It inflates its own
 * layout, switches between a loading view with animated dots and the quotes list, and adds a
 * toolbar edit button when the screen is the navigation root. Each quote page gets an
 * IntQuotesAdapter. That adapter puts a dismissible notification fake row ahead of the usual fake
 * row until user storage records it as shown. It also sets each fake row to a populated, empty or
 * loading state from the page contents and the subscription's progress. Editor results come in
 * through onActivityResultInt and go to onSymbolsEdited, which updates the page and restores it.
 * The toolbar's expanded state is saved under a fixed bundle key and read back when the view is
 * created.
 */
package com.lannelor.impact.quotes;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.base.TradeLaunchpadActivity;
import com.lannelor.activity.quotes.BaseIntQuotesAdapter;
import com.lannelor.activity.quotes.QuotesAdapter;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.activity.quotes.SimpleQuotesFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.PageSwiper;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import mktdata.MktDataField;

import utils.S;
import utils.TwsLocalBroadcastObserver;

public class ImpactQuotesFragment<T extends QuotesSubscription> extends SimpleQuotesFragment<T> {

    /**
     * Delay in milliseconds between steps of the loading-dot animation, as used by postDelayed.
     */
    private static final int ANIMATION_DELAY = 300;
    private View m_quotesLayout, m_loadingLayout;
    private TextView m_loadingSign;
    /**
     * Defaults to expanded. It is replaced from the saved bundle in onCreateViewGuarded and
     * returned by toolbarExpanded(), which is why it is a boxed Boolean.
     */
    private Boolean m_toolbarExpanded = true;

    //region Activity lifecycle
    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.SHRINK;
    }

    @Override
    public String getTitle() {
        return L.getString(R.string.WATCHLIST);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only passes the result to setActivityResult; no result handling happens in this method.
        setActivityResult(requestCode, resultCode, data);
    }


    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId() can be overridden, but any replacement layout must contain the quotes_layout,
        // loading_layout and loading_sign ids, because the progress methods use them without null
        // checks.
        View root = inflater.inflate(layoutId(), container, false);
        m_quotesLayout = root.findViewById(R.id.quotes_layout);
        m_loadingLayout = root.findViewById(R.id.loading_layout);
        m_loadingSign = root.findViewById(R.id.loading_sign);
        // Reads back the value onSaveInstanceGuarded wrote under the same key; if the key is
        // missing, the toolbar counts as expanded.
        if (savedInstanceState != null) {
            m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true);
        }
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Tool views are rebuilt on every view creation. addConfigureToToolbar clears the existing
        // ones first, so repeated calls do not stack edit buttons.
        addConfigureToToolbar();

        // The observer is registered on the view's lifecycle, so the scroll-up broadcast is tied
        // to the view's life. Each null check covers a step where the swiper, the current page
        // holder or its list may be missing.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    PageSwiper pageSwiper = pageSwiper();
                    if (pageSwiper != null) {
                        PageSwiper.PageControlHolder pch = pageSwiper.getCurrPageControlHolder();
                        if (pch != null) {
                            RecyclerView listView = pch.listView();
                            if (listView != null) {
                                listView.smoothScrollToPosition(-10);
                            }
                        }
                    }
                    // The callback is a Kotlin function type, so it has to return Unit.
                    return Unit.INSTANCE;
                }
        ));
    }

    @Override
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        // On every scroll, a host that is a TradeLaunchpadActivity is asked to shrink or expand
        // its floating button for this list; any other host ignores scrolling here.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(recyclerView);
                }
            }
        };
    }
    //endregion

    public void addConfigureToToolbar() {
        // With no toolbar accessor, the toolbar is left untouched.
        final ITwsToolbarAccessor accessor = accessor();
        if (accessor != null) {
            accessor.clearToolbarToolViews();
            if (isNavigationRoot()) {
                // addToolbarToolView returns a list of views, and each view gets the same edit
                // click handler and accessibility label. Screens that are not the navigation root
                // get no edit button.
                List<View> done = (List<View>) accessor.addToolbarToolView(R.drawable.watchlist_edit, -1, "modify");
                for (View toolView : done) {
                    toolView.setOnClickListener(v -> openEditPage((BaseActivity) getActivity()));
                    toolView.setContentDescription(L.getString(R.string.EDIT_WATCHLIST));
                }
            }
            // The refresh runs even when no button was added, so on a non-root screen the cleared
            // toolbar is still shown.
            accessor.refreshToolbar();
        }
    }


    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The state is saved only when an activity with a toolbar collapser exists. Otherwise the
        // key is absent, and onCreateViewGuarded falls back to expanded.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            if (activity.getTwsToolbarCollapser() != null) {
                outState.putBoolean("toolbar_expanded", activity.getTwsToolbarCollapser().isExpanded());
            }
        }
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped, including those for requests the base class
        // would otherwise handle.
        if (resultCode == Activity.RESULT_OK) {
            // An OK result from the edit page that carries no data intent goes to the base handler
            // instead.
            if (requestCode == ActivityRequestCodes.REQUEST_EDIT_QUOTE_PAGE && data != null) {
                onSymbolsEdited(data);
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Extras are optional. The symbol array replaces the page contents only when present, but data
     * availability is rechecked whenever there are extras at all, even without symbols.
     */
    public void onSymbolsEdited(Intent data) {
        final Bundle extras = data.getExtras();
        if (extras != null) {
            String[] symbols = extras.getStringArray("com.lannelor.form.quotes.quotesPageContentModified");
            if (symbols != null) {
                onPageContentChanged(symbols);
            }
            checkDataAvailability();
        }
        // The cast holds because createQuotesAdapter here only creates IntQuotesAdapter instances.
        IntQuotesAdapter currAdapter = (IntQuotesAdapter) getCurrentAdapter();
        // Clearing the flag lets the next restore() perform its one-time landscape scroll again
        // for the edited page.
        currAdapter.fakeRowAdjusted(false);
        restoreCurrentPage();
    }

    @Override
    public void hideProgressBar() {
        // This method and showProgressBar always switch the two views as a pair, so only one of
        // the loading view and the quotes list is visible.
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        // Starts the dot animation. m_loadingRunnable posts itself again until the list action
        // finishes or the fragment loses its activity.
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean visible) {
        // Every page adapter is an IntQuotesAdapter, and onSymbolsEdited relies on that when it
        // casts.
        return new IntQuotesAdapter(page, visible);
    }

    //region QuoteAdapter
    public class IntQuotesAdapter extends BaseIntQuotesAdapter {

        /**
         * Set the first time restore() scrolls in landscape, so later restores do not scroll
         * again. fakeRowAdjusted(false) clears it after editing.
         */
        public boolean m_fakeRowAdjusted = false;

        public IntQuotesAdapter(QuotePage page, boolean visible) {
            // Passes this screen's row, fake-row and header layouts, plus the same layout type
            // string that layoutType() returns.
            super(ImpactQuotesFragment.this, page, visible, ImpactQuotesFragment.this.m_tableRowListener,
                    ImpactQuotesFragment.this.getSubscription(), R.layout.impact_quote_row,
                    R.layout.impact_quote_row_fake, R.layout.impact_table_header_row, "IMPACT_WATCHLIST");
        }

        @Override
        public void notifyChange(QuotesTableRow row) {
            super.notifyChange(row);
            // request contract clarification state for updated rows if needed.
            ImpactQuotesFragment.this.getSubscription().recheckRowsWithNoSecTypesIfNeeded();
        }

        /**
         * After the base restore, a check runs on the UI thread. It acts only if the fragment is
         * resumed and the page has no quote items. If the list has more than one child, is not in
         * portrait and the flag is clear, the list scrolls down by half its height. For example, a
         * 1000-pixel list scrolls 500 pixels.
         */
        @Override
        public void restore(RecyclerView recyclerView) {
            super.restore(recyclerView);
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        if (!page().quoteItems().isEmpty()) {
                            return;
                        }
                        // There must be more than one child before child 1 is inspected; if child
                        // 1 is null, an error is logged instead of scrolling.
                        if (recyclerView.getChildCount() > 1) {
                            if (recyclerView.getChildAt(1) != null) {
                                if (!m_fakeRowAdjusted && !BaseUIUtil.inPortraitNow(getContext())) {
                                    // The flag is set before the holder lookup, so if no page
                                    // holder exists the scroll is still not retried until the flag
                                    // is reset.
                                    m_fakeRowAdjusted = true;
                                    PageSwiper.PageControlHolder pch = pageSwiper().getCurrPageControlHolder();
                                    if (pch != null) {
                                        OneWayScrollPaceableRecyclerView listView = pch.listView();
                                        listView.smoothScrollBy(0, listView.getHeight() / 2);
                                    }
                                }
                            } else {
                                S.err("no ADD contract row found to adjust for page " + page());
                            }
                        }
                    } else {
                        S.warning("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The notification fake row gets its own layout and holder; all other view types go to
            // the base adapter.
            if (NOTIFICATION_VIEW_TYPE == viewType) {
                View view = inflateRowView(R.layout.impact_quote_notification_row_fake, parent);
                return new NotificationViewHolder(view);
            }

            return super.onCreateViewHolder(parent, viewType);
        }

        private boolean isPageContainsVisibleItems() {
            // True when at least one quote item passes the visible-item filter; hidden items do
            // not count.
            return !BaseUIUtil.filterList(m_page.quoteItems(), QuotesAdapter.VISIBLE_QUOTE_ITEM_FILTER).isEmpty();
        }

        @Override
        public void addFakeRow() {
            // The notification row goes in at index 0, ahead of every row the base added, and only
            // while storage exists and says it has not been shown yet.
            super.addFakeRow();
            IUserPersistentStorage storage = UserPersistentStorage.instance();
            if (storage != null && !storage.watchlistNotificationShown()) {
                rows().add(0, new ImpactNotificationQuotesTableFakeRow());
            }
        }

        @Override
        public boolean firstRowAsHeader() {
            // Matches addFakeRow: while the notification row sits at position 0, the first row is
            // not treated as a header. With no storage, no notification was added, so the first
            // row is the header.
            IUserPersistentStorage storage = UserPersistentStorage.instance();
            return storage == null || storage.watchlistNotificationShown();
        }

        @Override
        public int getFakeRowViewType(BaseTableRow fakeRow) {
            // Forwards the base-typed call to the QuotesTableRow overload; fake rows are cast, so
            // they must be quote rows.
            return getFakeRowViewType((QuotesTableRow) fakeRow);
        }

        public int getFakeRowViewType(QuotesTableRow fakeRow) {
            // Only the notification fake row gets NOTIFICATION_VIEW_TYPE; every other fake row
            // keeps the base type.
            if (fakeRow instanceof ImpactNotificationQuotesTableFakeRow) {
                return NOTIFICATION_VIEW_TYPE;
            }

            return super.getFakeRowViewType(fakeRow);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.FakeRowViewHolder createFakeRowViewHolder(View view) {
            // Base fake rows get QuotesFakeRowViewHolder; the notification holder is created
            // directly in onCreateViewHolder.
            return new QuotesFakeRowViewHolder(view);
        }

        public void fakeRowAdjusted(boolean value) {
            m_fakeRowAdjusted = value;
        }

        @Override
        public List getColumnsMktDataField() {
            // The trade-eligibility field is added straight to the list returned by super, so that
            // list must accept additions.
            List result = super.getColumnsMktDataField();
            result.add(MktDataField.IMPACT_TRADE_ELIGIBLE);
            return result;
        }

        @Override
        public void notifyChange(BaseTableRow row) {
            // Sends base-typed change notifications through the QuotesTableRow overload, which
            // also rechecks rows that have no security types.
            notifyChange((QuotesTableRow) row);
        }

        /**
         * View type checked in onCreateViewHolder and returned by getFakeRowViewType for the
         * notification row.
         */
        private static final int NOTIFICATION_VIEW_TYPE = 17;

        //region Custom ViewHolders
        public abstract class ImpactFakeRowViewHolder extends BaseFixedColumnTableRowAdapter.FakeRowViewHolder {

            public ImpactFakeRowViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onBindViewHolderInt() {
                // Each bind picks one of two states. A page with any visible item is shown as
                // populated; otherwise it is shown as empty, with loading true while the
                // subscription's action has not finished.
                if (isPageContainsVisibleItems()) {
                    setVisibleState();
                } else {
                    setEmptyState(!ImpactQuotesFragment.this.getSubscription().getActionFinished());
                }
            }

            public abstract void setVisibleState();

            public abstract void setEmptyState(boolean loading);
        }

        public class NotificationViewHolder extends ImpactFakeRowViewHolder {
            public final View m_rowContainer;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                m_rowContainer = itemView.findViewById(R.id.notification_container);

                // Dismissing stores the notification as shown and reloads the page, so addFakeRow
                // then skips it and firstRowAsHeader returns true. With no storage, the button
                // does nothing.
                itemView.findViewById(R.id.dismiss).setOnClickListener(v -> {
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        storage.watchlistNotificationShown(true);
                        reloadCurrentPage();
                    }
                });

                final TextView titleView = itemView.findViewById(R.id.title);
                // The title depends on whether the page is based on impact settings, and
                // formatDescriptionText uses the same test to choose its text.
                titleView.setText(
                        m_page.basedOnImpactSettings()
                                ? R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_VALUES
                                : R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_TOP_STOCKS
                );

                formatDescriptionText(itemView);
            }

            @Override
            public void setVisibleState() {
                m_rowContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void setEmptyState(boolean loading) {
                // The notification hides whenever the page has no visible items, whether it is
                // loading or not.
                m_rowContainer.setVisibility(View.GONE);
            }

            public final void formatDescriptionText(View itemView) {
                // getText keeps the resource's styling. The cast requires the string to carry
                // markup, so that it comes back as a SpannedString.
                SpannedString text = (SpannedString) outerFragment().getText(
                        m_page.basedOnImpactSettings()
                                ? R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_VALUES
                                : R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_TOP_STOCKS
                );

                Object[] annotationSpans = text.getSpans(0, text.length(), Annotation.class);
                final Annotation annotation = (Annotation) annotationSpans[0]; // might throw AIOOBE
                // spanned string is not modifiable, wrap with new text but with same style spans
                final int linkStart = text.getSpanStart(annotation);
                final int linkEnd = text.getSpanEnd(annotation);
                SpannableString buffer = new SpannableString(text);

                final String section = "managed-portfolios.example";

                // The click span opens the fixed page through BaseClient and turns off the default
                // underline; the link color comes from the separate theme-primary span below.
                buffer.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                BaseClient.instance().openUrl("https://" + section);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        },
                        linkStart,
                        linkEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                buffer.setSpan(
                        new ForegroundColorSpan(BaseUIUtil.getColorFromTheme(itemView.getContext(), R.attr.colorPrimary)),
                        linkStart,
                        linkEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                TextView descriptionView = itemView.findViewById(R.id.population_description);
                descriptionView.setText(buffer);
                // Without LinkMovementMethod the ClickableSpan would get no taps.
                descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        public class QuotesFakeRowViewHolder extends ImpactFakeRowViewHolder {

            public final TextView m_loadingView;
            public final View m_addContractView, m_emptyWatchlistView, m_gfisView, m_fabPlaceHolder;
            public final TextView m_brandLabelView;
            public final ContractClarificationUILogic m_contractClarificationUILogic;

            public QuotesFakeRowViewHolder(View itemView) {
                super(itemView);
                m_loadingView = itemView.findViewById(R.id.FAKE_ROW_LOADING);
                m_addContractView = itemView.findViewById(R.id.FAKE_ROW_ADD);
                m_emptyWatchlistView = itemView.findViewById(R.id.FAKE_ROW_EMPTY);
                m_brandLabelView = itemView.findViewById(R.id.brandLabel);
                m_gfisView = itemView.findViewById(R.id.gfis);
                m_fabPlaceHolder = itemView.findViewById(R.id.fab_placeholder);

                // The add and edit buttons are optional in the layout and are wired only if
                // present. All other looked-up views must exist, because they are used without
                // null checks.
                View addContractButton = itemView.findViewById(R.id.add_contract_button);
                if (addContractButton != null) {
                    addContractButton.setOnClickListener(m_addContractClickListener);
                    AccessibilityUtils.setButtonRole(addContractButton);
                }

                View editWatchlistButton = itemView.findViewById(R.id.edit_watchlist_button);
                if (editWatchlistButton != null) {
                    editWatchlistButton.setOnClickListener(m_editWatchlistClickListener);
                    AccessibilityUtils.setButtonRole(editWatchlistButton);
                }

                m_emptyWatchlistView.setOnClickListener(m_addContractClickListener);

                m_contractClarificationUILogic = new ContractClarificationUILogic(itemView, -1);
            }

            /**
             * Click listeners shared by the fake row views
             */
            public View.OnClickListener m_addContractClickListener = v -> onRowClick(m_position);

            /**
             * Runs the same edit action as the toolbar edit button. The add listener above routes
             * through onRowClick with this holder's position, and the empty-watchlist view shares
             * it.
             */
            public View.OnClickListener m_editWatchlistClickListener = v -> openEditPage((BaseActivity) getActivity());

            @Override
            public void setVisibleState() {
                m_addContractView.setVisibility(View.VISIBLE);
                m_emptyWatchlistView.setVisibility(View.GONE);
                m_loadingView.setVisibility(View.GONE);
                // The brand label is hidden when Control.whiteLabeled() is true.
                m_brandLabelView.setVisibility(Control.whiteLabeled() ? View.GONE : View.VISIBLE);
                m_gfisView.setVisibility(View.VISIBLE);
                m_fabPlaceHolder.setVisibility(View.VISIBLE);

                // Clarifications are requested only when the subscription reports types that need
                // them; an empty list leaves that UI as it was.
                List clarifications = ImpactQuotesFragment.this.getSubscription().contractClarificationTypes();
                if (!clarifications.isEmpty()) {
                    m_contractClarificationUILogic.requestClarifications(clarifications, ContractClarificationOrigin.CONTRACT);
                }
            }

            /**
             * Here true means the list action is still running, so only the loading view shows.
             * Once it has finished, the empty-watchlist view, brand label and gfis view show
             * instead. The add row and fab placeholder stay hidden in both cases.
             */
            @Override
            public void setEmptyState(boolean notActionFinished) {
                m_addContractView.setVisibility(View.GONE);
                m_emptyWatchlistView.setVisibility(notActionFinished ? View.GONE : View.VISIBLE);
                m_loadingView.setVisibility(notActionFinished ? View.VISIBLE : View.GONE);
                m_brandLabelView.setVisibility(notActionFinished ? View.GONE : View.VISIBLE);
                m_gfisView.setVisibility(notActionFinished ? View.GONE : View.VISIBLE);
                m_fabPlaceHolder.setVisibility(View.GONE);

                m_contractClarificationUILogic.hideUI();
            }
        }
        //endregion

        final ImpactQuotesFragment outerFragment() {
            // Gives the notification holder the enclosing fragment to look up styled text.
            return ImpactQuotesFragment.this;
        }
    }

    //endregion

    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each step adds a dot until there are three, then clears, every ANIMATION_DELAY ms,
            // for example "", ".", "..", "...", "". It stops posting itself once the list action
            // finishes or the fragment has no activity.
            if (!getSubscription().listActionFinished() && getActivity() != null) {
                final CharSequence text = m_loadingSign.getText();
                final int l = text.length();
                m_loadingSign.setText(l < 3 ? text + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    @Override
    public String screenNameForFeedback() {
        return "Watchlist";
    }

    //region Overrides
    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }
    //endregion


    //region custom layout stuff
    public int layoutId() {
        // Layout inflated in onCreateViewGuarded; see there for the ids it must contain.
        return R.layout.impact_quotes;
    }

    @Override
    public String layoutType() {
        // The same type string passed to IntQuotesAdapter.
        return "IMPACT_WATCHLIST";
    }

    @Override
    public Boolean toolbarExpanded() {
        // The value restored from the saved bundle, or true when nothing was saved.
        return m_toolbarExpanded;
    }
    //endregion
}
