/*
 * Shows pages of quotes in a ViewFlipper and slides between them. The pages come from the
 * IPageProvider's page tracker. Each page gets an adapter and a PageControlHolder whose list view
 * uses a fixed-column table layout. Holders sit in m_holderList in the same order as the flipper's
 * children. A switch runs onBeforeChange, resolves the target index, flips the view, and then
 * animationFinished runs onAfterChange and an optional task, while m_animationRunning rejects
 * overlapping switches. In single-page mode only one page view is built at a time: a switch builds
 * the target view and removes the old one once the switch is done.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IDestroyable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.BaseDeviceInfo;
import utils.S;

/**
 * ViewFlipper based paging provider
 */
public abstract class PageSwiper implements IDestroyable {
    /**
     * Shared by every instance; animationFinished turns it off for all of them once a single
     * switch takes longer than 2000 ms.
     */
    public static boolean s_animate = true;
    public static boolean s_preload = true;
    public final IPageProvider m_pageProvider;
    /**
     * When true, the flipper holds only the shown page plus, during a switch, the outgoing one.
     */
    public final boolean m_populateOnlyCurrentPage;
    public final ViewFlipper m_viewFlipper;
    /**
     * Holds PageControlHolder items; index i matches flipper child i because both are inserted at
     * position 0 together.
     */
    public final List m_holderList = new ArrayList();
    /**
     * Start and End name sides in reading direction; the constructor swaps left and right in RTL,
     * so the same fields fit both layouts.
     */
    public final Animation m_slideStartOut;
    public final Animation m_slideStartIn;
    public final Animation m_slideEndOut;
    public final Animation m_slideEndIn;
    /**
     * Set at the start of a switch and cleared once it ends; while true, showOtherPage drops new
     * requests.
     */
    public boolean m_animationRunning;
    /**
     * Taken at switch start only while s_animate is true, and compared in animationFinished to
     * measure the switch.
     */
    public long m_animationStartStamp;
    /**
     * The listener last attached to an in-animation, or null once it has fired or a non-animated
     * switch has cleared it.
     */
    public AnimationEndListener m_animationListener;

    /**
     * @param pageProvider page provider reference
     * @param viewFlipper view flipper reference
     * @param populateOnlyCurrentPage if true, only create current page, otherwise create all available pages
     */
    public PageSwiper( IPageProvider pageProvider, ViewFlipper viewFlipper, boolean populateOnlyCurrentPage) {
        m_pageProvider = pageProvider;
        final Activity activity = pageProvider.activity();

        m_viewFlipper = viewFlipper;

        // In RTL the start side is on the right, so, for example, m_slideStartOut loads
        // slide_right_out instead of slide_left_out.
        final boolean isRtl = BaseUIUtil.isInRtl();

        m_slideStartOut = AnimationUtils.loadAnimation(activity, isRtl ? R.anim.slide_right_out : R.anim.slide_left_out);
        m_slideStartIn = AnimationUtils.loadAnimation(activity, isRtl ? R.anim.slide_right_in : R.anim.slide_left_in);

        m_slideEndOut = AnimationUtils.loadAnimation(activity, isRtl ? R.anim.slide_left_out : R.anim.slide_right_out);
        m_slideEndIn = AnimationUtils.loadAnimation(activity, isRtl ? R.anim.slide_left_in : R.anim.slide_right_in);

        m_populateOnlyCurrentPage = populateOnlyCurrentPage;
        populatePages();
    }

    /**
     * Single-page mode passes a one-element list with only the current page; otherwise every
     * tracked page is built.
     */
    public final void populatePages() {
        QuotesPageTracker quotesSet = m_pageProvider.pageTracker();
        QuotePage currPage = quotesSet.currPage();
        fillAllPages( m_populateOnlyCurrentPage ? Collections.singletonList( currPage) : quotesSet.pages(), currPage);
    }

    /**
     * Walks the list backwards because each view is inserted at child 0, so [A, B, C] is added as
     * C, B, A and ends up as [A, B, C]; then the tracker's index is shown.
     */
    public final void fillAllPages( List pages, QuotePage currPage) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            final QuotePage page = (QuotePage) pages.get(i);
            createAndRegisterPageView(page, currPage);
        }

        int pageIndex = m_pageProvider.pageTracker().pageIndex();
        m_viewFlipper.setDisplayedChild(pageIndex);
    }

    /**
     * page == currPage is an identity check and tells the adapter whether it serves the visible
     * page.
     */
    public final void createAndRegisterPageView(final QuotePage page, final QuotePage currPage) {
        final BaseQuotesAdapter quotesAdapter = m_pageProvider.createQuotesAdapter(page, page == currPage);
        PageControlHolder pageControlHolder = m_pageProvider.createPageViewHolder(quotesAdapter);

        final View pageView = pageControlHolder.getPageView();

        // Inserting at 0 keeps views in step with m_holderList, which also inserts at 0.
        m_viewFlipper.addView(pageView, 0);

        final OneWayScrollPaceableRecyclerView listView = pageControlHolder.listView();
        // The horizontal scroll limit is read from the max_scroll dimension, and the list view's
        // own H-scroll listener is wired into the layout manager.
        FixedColumnTableLayoutManager tableLayoutManager = new FixedColumnTableLayoutManager(m_pageProvider.activity(), L.getDimensionPixels(R.dimen.max_scroll));

        tableLayoutManager.setHScrollListener(listView.getHScrollListener());
        listView.setLayoutManager(tableLayoutManager);
        listView.setHasFixedSize(true);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setAdapter(quotesAdapter);

        m_holderList.add(0, pageControlHolder);
    }

    public void requestFocus() {
        m_viewFlipper.requestFocus();
    }

    public void onSwipe(boolean isSwipeNext) {
        if (isSwipeNext) {
            showNext();
        } else {
            showPrevious();
        }
    }

    public void showNext() {
        showNext( null);
    }

    /**
     * If there is no next page, nothing happens and the task is never run; the same holds for
     * showPrevious.
     */
    public void showNext( Runnable task) {
        if (isThereNextPage())
            showOtherPageEnd(PageIndex.NEXT_PAGE, task);
    }

    public void showPrevious() {
        showPrevious( null);
    }

    public void showPrevious( Runnable task) {
        if (isTherePrevPage())
            showOtherPageStart(PageIndex.PREV_PAGE, task);
    }

    public abstract boolean isThereNextPage();

    public abstract boolean isTherePrevPage();

    /**
     * In single-page mode the only holder sits at 0; otherwise the holder at the tracker's index
     * is returned, or null if fewer holders exist.
     */
    public PageControlHolder getCurrPageControlHolder() {
        if (m_populateOnlyCurrentPage) {
            return m_holderList.size() > 0 ? (PageControlHolder) m_holderList.get(0) : null;
        }

        int pageIndex = m_pageProvider.pageTracker().pageIndex();
        return m_holderList.size() > pageIndex ? (PageControlHolder) m_holderList.get(pageIndex) : null;
    }

    /**
     * Used for the next page: pairs the start-side in and out animations, while showOtherPageStart
     * (previous page) uses the end-side pair.
     */
    public void showOtherPageEnd( PageIndex pageIndex, Runnable task) {
        showOtherPage(pageIndex, m_slideStartIn, m_slideStartOut, task);
    }

    public void showOtherPageStart( PageIndex pageIndex, Runnable task) {
        showOtherPage(pageIndex, m_slideEndIn, m_slideEndOut, task);
    }

    /**
     * Switches with no animations at all, so in multi-page mode it finishes before returning.
     */
    public void showOtherPage( PageIndex pageIndex, Runnable task) {
        showOtherPage(pageIndex, null, null, task);
    }

    /**
     * Only one page change may run at a time. The running flag is raised when there is an
     * in-animation or in single-page mode, so other changes without animation finish synchronously.
     */
    public final void showOtherPage( PageIndex pageIndex, Animation inAnim, Animation outAnim, Runnable task) {
        // A request made while a switch runs is dropped together with its task.
        if (m_animationRunning) {
            S.log("PageSwiper.showOtherPage() pageIndex=" + pageIndex.index() + "; do not change page if one change is still running");
            return;
        }

        if (!s_animate) {
            inAnim = null;
            outAnim = null;
        } else
            m_animationStartStamp = System.currentTimeMillis();

        // In multi-page mode without an in-animation, the flag stays false because
        // setupAnimationEnd finishes the switch right away.
        m_animationRunning = (inAnim != null) || m_populateOnlyCurrentPage;

        onBeforeChange(pageIndex);

        // The provider maps PREV_PAGE and NEXT_PAGE, or a concrete index, to a page position.
        int proposedIndex = m_pageProvider.resolveIndex(pageIndex);

        if (m_populateOnlyCurrentPage) {
            // The holder list is rebuilt to hold only the target page; the old view stays in the
            // flipper until animationFinished removes it.
            m_holderList.clear();

            QuotesPageTracker quotesSet = m_pageProvider.pageTracker();
            createAndRegisterPageView( quotesSet.pages().get(proposedIndex), quotesSet.currPage());

            m_viewFlipper.setInAnimation(inAnim);
            m_viewFlipper.setOutAnimation(outAnim);

            // The current view is captured before the flip, so it is the outgoing view handed on
            // for removal.
            setupAnimationEnd( inAnim, m_viewFlipper.getCurrentView(), task, pageIndex);

            m_viewFlipper.showNext();
        } else if (proposedIndex < m_viewFlipper.getChildCount()) {
            m_viewFlipper.setInAnimation(inAnim);
            m_viewFlipper.setOutAnimation(outAnim);

            setupAnimationEnd( inAnim, m_viewFlipper.getCurrentView(), task, pageIndex);

            m_viewFlipper.setDisplayedChild(proposedIndex);
        } else {
            S.log("PageSwiper.showOtherPage() no new page to switch: we had " + m_viewFlipper.getChildCount() + " children and attempted to switch to " + proposedIndex, true);
            // A null view marks "nothing switched", so animationFinished clears the flag and still
            // runs the task.
            animationFinished( null, task, pageIndex);
        }
    }

    /**
     * With an in-animation, the end is handled by a listener. Without one, the start and finish
     * hooks run at once.
     */
    public final void setupAnimationEnd( Animation inAnim, final View currentView, final Runnable task, final PageIndex pageIndex) {
        if (inAnim != null) {
            inAnim.setAnimationListener(m_animationListener = new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationStarted();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The listener detaches itself and only finishes the switch if
                    // m_animationListener is still set. A listener already cleared by a later
                    // non-animated switch does nothing.
                    animation.setAnimationListener(null);
                    if (m_animationListener != null) {
                        m_animationListener = null;
                        animationFinished( currentView, task, pageIndex);
                    } else
                        S.warning("  onAnimationEnd IGNORED - listener cleared");
                }
            });
        } else {
            S.log("PageSwiper.setupAnimationEnd() no animation requested");

            //clean animation listener
            if (m_animationListener != null) {
                S.warning("  got concurrent AnimationEndListener, clearing it");
                m_animationListener = null;
            }

            animationStarted();
            animationFinished( currentView, task, pageIndex);
        }
    }

    public abstract void animationStarted();

    /**
     * Resets the flipper animations so later direct index changes don't slide, restores focus, and
     * calls onAfterChange before the task runs.
     */
    public final void animationFinished(final View currentView, final Runnable task, final PageIndex pageIndex) {
        m_viewFlipper.setInAnimation(null);
        m_viewFlipper.setOutAnimation(null);

        m_viewFlipper.requestFocus();

        onAfterChange( pageIndex);

        if (currentView == null) {//we did not animate - just clear animation running flag
            m_animationRunning = false;
            if (task != null)
                task.run();
        } else if (m_populateOnlyCurrentPage) {
            m_viewFlipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_viewFlipper.removeView(currentView);
                    destroyView(currentView);
                    m_animationRunning = false;
                    if (task != null)
                        task.run();
                }
            }, 200);
        } else {
            m_animationRunning = false;
            if (task != null)
                task.run();
        }

        // Example: stamp 10000 and now 12500 give 2500 > 2000, so animation is switched off for
        // all instances. In single-page mode the 200 ms delay is not counted.
        if (s_animate) {
            long now = System.currentTimeMillis();
            long duration = now - m_animationStartStamp;
            if (duration > 2000) {
                s_animate = false;
                String logMessage = String.format("Watchlist animation was switched off since spent %s ms > %s ms.", duration, 2000L);
                S.log(logMessage, true);
                if (BaseDeviceInfo.instance().isDevelopmentVersion())
                    Toast.makeText(m_pageProvider.activity(), logMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    public abstract void onAfterChange( PageIndex pageIndex);

    public abstract void onBeforeChange( PageIndex pageIndex);

    /**
     * Empty hook, called only in single-page mode after the outgoing view leaves the flipper.
     */
    public void destroyView( View currentView) {
    }

    /**
     * Only growth is handled: with 3 children and 5 pages, it builds views for list entries 0 and
     * 1, each inserted at child 0 ahead of the existing ones.
     */
    public void checkPagesAdded() {
        if (m_populateOnlyCurrentPage)
            return;

        //check for number of pages
        //only added pages are handled; if there are fewer pages, the update is ignored
        QuotesPageTracker quotesSet = m_pageProvider.pageTracker();
        List pageList = quotesSet.pages();
        int newPageCount = pageList.size();
        int oldPageCount = m_viewFlipper.getChildCount();
        if (newPageCount > oldPageCount) {//get new pages and add them to the layout
            for (int i = 0; i < newPageCount - oldPageCount; i++) {
                final QuotePage page = (QuotePage) pageList.get(i);
                createAndRegisterPageView( page, quotesSet.currPage());
            }
        }
    }

    /**
     * Tears everything down, then rebuilds from the tracker's current state.
     */
    public void refreshView() {
        destroy();
        populatePages();
    }

    @Override
    public void destroy() {
        // Every holder gets its destroy hook before the list and flipper are emptied.
        for (Object m_holderList1 : m_holderList) {
            final PageControlHolder controlHolder = (PageControlHolder) m_holderList1;
            controlHolder.destroy();
        }

        m_holderList.clear();
        m_viewFlipper.removeAllViews();

        // Only animations that have started are cancelled, and the running flag is reset, so the
        // instance can be filled again by populatePages.
        if (m_slideEndIn != null && m_slideEndIn.hasStarted())
            m_slideEndIn.cancel();

        if (m_slideEndOut != null && m_slideEndOut.hasStarted())
            m_slideEndOut.cancel();

        if (m_slideStartIn != null && m_slideStartIn.hasStarted())
            m_slideStartIn.cancel();

        if (m_slideStartOut != null && m_slideStartOut.hasStarted())
            m_slideStartOut.cancel();

        m_animationRunning = false;
    }

    public boolean isAnimationRunning() {
        return m_animationRunning;
    }

    public static boolean isUsingAnimation() {
        return s_animate;
    }

    public static boolean isUsingPreload() {
        return s_preload;
    }

    public List pageHolders() {
        return m_holderList;
    }


    /**
     * Static, so it changes animation for every PageSwiper, including ones already built.
     */
    public static void useAnimation( boolean use) {
        s_animate = use;
    }

    public static void usePreload( boolean use) {
        s_preload = use;
    }

    /**
     * Groups a page's root view, its list view and its adapter. destroy is an empty hook called
     * from PageSwiper.destroy.
     */
    public static abstract class PageControlHolder {
        public final View m_pageView;
        public final OneWayScrollPaceableRecyclerView m_listView;
        public final Object m_pageAdapter;

        public PageControlHolder( Object pageAdapter, View pageView, OneWayScrollPaceableRecyclerView listView) {
            m_pageAdapter = pageAdapter;
            m_pageView = pageView;
            m_listView = listView;
        }

        public View getPageView() {
            return m_pageView;
        }

        public OneWayScrollPaceableRecyclerView listView() {
            return m_listView;
        }

        public Object pageAdapter() {
            return m_pageAdapter;
        }

        public void onQuotesAdapterChanged() {
        }

        public void destroy() {
        }
    }

    /**
     * PREV_PAGE and NEXT_PAGE use the negative values -1 and -2, so they can't clash with page
     * positions, which start at 0; resolveIndex turns them into positions.
     */
    public static class PageIndex {
        public static PageIndex PREV_PAGE = new PageIndex(-1);
        public static PageIndex NEXT_PAGE = new PageIndex(-2);
        public final int m_index;


        public PageIndex( int index) {
            m_index = index;
        }

        @Override
        public String toString() {
            return "PageIndex{" + m_index +
                    "}";
        }

        public int index() {
            return m_index;
        }
    }
}
