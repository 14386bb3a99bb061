/*
 * Applies futures roll replies to the saved watchlist pages. process() hands each reply to
 * processInt() on the UI thread, which inserts the new contract after the old one, removes the old
 * one, or both, depending on the reply subtype. Pages come from the quotes subscription's page
 * tracker, or from a fresh WATCHLIST tracker when there is no subscription, and they are stored at
 * the end of every run. When something changed and a quotes screen is on top, its adapter reloads
 * the visible page and market data is requested again. showPrompt() and showIfMore() separately
 * show queued roll prompts and skip the ones the user has suppressed.
 */
package com.lannelor.shared.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;

import android.app.Activity;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.Suppressible;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractRollReply;
import contract.PromptMessage;

import control.Control;
import control.Record;

import java.util.List;

import mktdata.FutureRollMgr;
import mktdata.IRolloverProcessor;

import utils.S;

// Processes ContractRollReply messages for the multi-page watchlist.
public class RolloverProcessor implements IRolloverProcessor {
    /**
     * When true, process() delays handling by 10*1000 ms = 10 s; toggleDbgDelayRollMsg() flips it.
     */
    public static boolean s_dbgDelayRollMsg = false;

    /**
     * Chooses thread and target. If the top activity can provide quotes, the reply is posted to
     * its decor view so the visible page can be reloaded. Otherwise processInt() runs on the UI
     * thread with a null provider: it still edits and stores the pages, but skips the UI reload
     * and the market data request.
     */
    @Override public void process(ContractRollReply reply) {
        S.log( "Got Roll message: " + reply );
        Activity activity = SharedBaseActivityLogic.topMostActivity();
        S.log( " topMostActivity: " + activity );
        if( activity instanceof IQuotesProvider && ((IQuotesProvider)activity).canProvideQuotes() ) {
            int delayMs = s_dbgDelayRollMsg ? 10*1000 : 0; // debug delay, otherwise immediate
            activity.getWindow().getDecorView().postDelayed(() -> processInt(reply, (IQuotesProvider)activity), delayMs);
        }
        else {
            BaseTwsPlatform.invokeInUIThread(() -> processInt(reply, null) );
        }
    }

    /**
     * Dispatches on subType(). An unknown subtype leaves res false, but the tracker is still
     * stored.
     */
    public static void processInt(ContractRollReply reply, IQuotesProvider activity) {
        String booType = reply.subType();

        S.log( " RolloverProcessor.processInt() subType=" + booType + ", activity=" + activity, true);
        IQuotesSubscription subscription = SharedFactory.getSubscriptionMgr().quotesSubscription();
        S.log("  subscription=" + subscription);
        // Without a subscription the pages are edited through a new tracker, and only store()
        // persists the edits.
        QuotesPageTracker pageTracker = subscription != null ? subscription.pageTracker() : new QuotesPageTracker( "WATCHLIST" );
        boolean res = false;
        if( BaseUtils.equals(booType, "R") ) { // Replaced
            // Order matters here. addRollQuoteToPage finds the insert position from the old
            // conidex, so removing the old row first would leave nothing to insert after.
            res = addQuote(reply, pageTracker, subscription); // first add new
            // The non-short-circuit |= makes the removal run even when the add succeeded; res is
            // true if either step changed a page.
            res |= removeQuote( reply.conidexOld(), pageTracker, subscription ); // then remove old
        }
        else if( BaseUtils.equals(booType, "A") ) { //Added
            // Sets the expiry type from expiryType() on the old rows and the record, before the
            // new row, which carries expiryTypeNext(), is added beside them.
            updateQuote(reply, activity, pageTracker); //update expiry
            res = addQuote(reply, pageTracker, subscription);
        }
        else if( BaseUtils.equals(booType, "D") ) { //Removed
            res = removeQuote( reply.conidexOld(), pageTracker, subscription );
        }
        if( res ) {
            if( res && activity != null ) { //reload the UI now
                reloadCurrentUiPage(activity, pageTracker);
            }
            // Marks the tracker updated. Market data is requested again only when a provider is on
            // screen and the subscription is currently subscribed.
            if( subscription != null ) {
                subscription.pageTrackerUpdated( true );
                if( activity != null && subscription.subscribed() ) {
                    Control.instance().requestMktData();
                }
            }
        }
        // Runs on every path, including an unknown subtype or a reply that changed nothing.
        pageTracker.store(); // persist the page changes
    }

    /**
     * Acts only when the reply carries an expiry type. Watchlist rows with the old conidex get the
     * new type and their page is marked dirty. Then the live Record is updated, preferring the
     * record behind the subscription's table row and falling back to Control's lookup by conidex.
     * Returns the tracker it was given.
     */
    public static QuotesPageTracker updateQuote(ContractRollReply reply, IQuotesProvider activity, QuotesPageTracker pageTracker ) {
        String conidExOld = reply.conidexOld();
        Integer newExpType = reply.expiryType();
        for( QuotePage page : pageTracker.pages() ) {
            if( page.isWatchlist() ) {
                QuotePersistentItem row = findRow( page, conidExOld );
                if( row != null && newExpType != null ) {
                    row.expiryType( newExpType );
                    page.setDirtyFlag();
                }
            }
        }
        if( newExpType != null ) { //update also the records:
            Record rec = null;
            IQuotesSubscription subscription = activity != null ? activity.quotesSubscription() : null;
            if( subscription != null ) {
                BaseQuotesTableRow row = findRow( subscription, conidExOld );
                 if( row != null ) {
                     rec = (Record)row.record();
                 }
            }
            if( rec == null ) {
                rec = Control.instance().getRecord( conidExOld );
            }
            rec.expiryType( newExpType );
        }
        return pageTracker;
    }

    //adds to the pages where the old conidex is present
    public static boolean addQuote(ContractRollReply reply, QuotesPageTracker pageTracker, IQuotesSubscription subscription) {
        return addQuotesToPages( reply, pageTracker, subscription );
    }

    /**
     * Reloads only if the adapter is showing the tracker's current page, so edits on other pages
     * leave the visible list alone.
     */
    public static void reloadCurrentUiPage(IQuotesProvider activity, QuotesPageTracker pageTracker) {
        QuotePage newPage = pageTracker.currPage();
        IQuotesAdapter adapter = activity.getIQuotesAdapter();
        if( adapter != null && BaseUtils.equals(adapter.page(), newPage) ) {
            QuotesTableRow.logMobileplat_2207( "RolloverProcessor.reloadCurrentUiPage->reloadCurrentPage:" + newPage );
            adapter.reloadCurrentPage();
        }
    }

    /**
     * Tries every watchlist page and returns true if at least one page received the new row;
     * currPage is used only for logging.
     */
    public static boolean addQuotesToPages(ContractRollReply reply, QuotesPageTracker pageTracker, IQuotesSubscription subscription) {
        QuotePage currPage = pageTracker.currPage();
        S.log("  addQuotesToPages() currPage=" + currPage);
        boolean res = false;
        for( QuotePage evalPage : pageTracker.pages() ) {
            if( evalPage.isWatchlist() ) {
                if( addRollQuoteToPage(reply, evalPage) ) { //adds only to the needed page(s)
                    res = true;
                }
            }
        }
        return res;
    }

    //-------------------------------------------------
    public static boolean addRollQuoteToPage(ContractRollReply reply, QuotePage currPage) {
        String conidExOld = reply.conidexOld();
        String conidEx = reply.conidex();
        S.log( "  addRollQuoteToPage(" + conidEx );
        int conidExPos = findPageRowIndex( currPage, conidExOld );
        boolean res;
        // Inserts only on pages that hold the old conidex and do not yet hold the new one, so a
        // repeated reply does not duplicate rows.
        if( conidExPos != -1 && findPageRowIndex( currPage, conidEx ) == -1 ) {
            QuotePersistentItem toastItem = mkQuote(reply);
            S.log("   insertQuote to page " + currPage);
            // Places the new row directly below the old one: an old row at index 3 puts the new
            // row at 4.
            currPage.insertQuote( toastItem, conidExPos+1 );
            res = true;
        }
        else {
            res = false; //is not contained at this page
        }
        return res;
    }

    /**
     * Builds the new contract's row from the reply's conidex, company name, description and next
     * expiry type; the expiry type stays unset when expiryTypeNext() is null.
     */
    public static QuotePersistentItem mkQuote(ContractRollReply reply) {
        String conidEx = reply.conidex();
        QuotePersistentItem btiItem = new QuotePersistentItem( new ConidEx(conidEx) );
        btiItem.companyName( reply.companyName() );
        btiItem.description1( reply.description() );
        Integer expTypeNew = reply.expiryTypeNext();
        if( expTypeNew != null ) {
            btiItem.expiryType(expTypeNew);
        }
        return btiItem;
    }

    public static boolean removeQuote(String conidExOld, QuotesPageTracker pageTracker, IQuotesSubscription subscription) {
        boolean res;
        // A null conidex is logged as an error and reported as no change.
        if( BaseUtils.isNull(conidExOld) ) {
            S.err( "Attempt to remove null ConIdEx");
            res = false;
        }
        else {
            S.log( "  removeQuote(" + conidExOld + ")" );
            res = removeQuoteFromPages( conidExOld, pageTracker, subscription );
            if( !res ) {
                S.warning( "not found conidex (" + conidExOld + ") to remove on current page: " + pageTracker.currPage() );
            }
        }
        return res;
    }

    /**
     * Removes at most one matching row per watchlist page, because findRow returns the first
     * match; returns true if any page lost a row.
     */
    public static boolean removeQuoteFromPages(String conidExOld, QuotesPageTracker pageTracker, IQuotesSubscription subscription) {
        boolean res = false;
        if( BaseUtils.isNull(conidExOld) ) {
            S.err( "Remove conIdEx is Null" );
            return false;
        }
        S.log( "   removeQuoteFromPages(conidexOld=" + conidExOld + ") currPage=" + pageTracker.currPage() );
        for( QuotePage page : pageTracker.pages() ) {
            if( page.isWatchlist() ) {
                QuotePersistentItem dbRow = RolloverProcessor.findRow( page, conidExOld );
                if( dbRow != null ) {
                    if( page.remove(dbRow) ) {
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Linear search comparing conIdExchange() strings. conidEx must be non-null because equals is
     * called on it; returns null when there is no match.
     */
    public static QuotePersistentItem findRow(QuotePage page, String conidEx) {
        List<QuotePersistentItem> quoteItems = page.quoteItems();
        for( QuotePersistentItem scope : quoteItems ) {
            if( conidEx.equals(scope.conidEx().conIdExchange()) ) {
                return scope;
            }
        }
        return null;
    }

    /**
     * Uses the same match rule as findRow but returns the position, or -1 when absent, which is
     * what addRollQuoteToPage checks for.
     */
    public static int findPageRowIndex(QuotePage page, String conidEx) {
        return page.indexOf( elem -> conidEx.equals(((QuotePersistentItem)elem).conidEx().conIdExchange()) );
    }
    
    /**
     * Searches the subscription's live table rows and skips rows that have no quote item.
     */
    public static QuotesTableRow findRow(IQuotesSubscription subscription, String conidEx) {
        for( QuotesTableRow row : (List<QuotesTableRow>) subscription.rows() ) {
            QuotePersistentItem quoteItem = row.quoteItem();
            if( quoteItem != null && conidEx.equals(quoteItem.conidEx().conIdExchange()) ) {
                return row;
            }
        }
        return null;
    }

    /**
     * Does nothing when no activity is on top; otherwise the prompt is shown on that activity's UI
     * thread.
     */
    @Override public void showPrompt() {
        Activity activity = SharedBaseActivityLogic.topMostActivity();
        S.log( "RolloverProcessor.showPrompt() activity=" + activity );
             
        if( activity != null ) {
            activity.runOnUiThread(() -> showIfMore(activity) );
        }
    }

    public static void showIfMore(Activity activity) {
        PromptMessage prompt = FutureRollMgr.instance().getPrompt();
        S.log("RolloverProcessor.showIfMore() prompt=" + prompt);
        if( prompt != null ) {
            String messageId = prompt.messageId();
            // A suppressed prompt is popped and the check repeats, until a prompt is shown or
            // getPrompt() returns null.
            if( BaseUtils.isNotNull(messageId) && Suppressible.getMessageHidden(messageId) ) {
                S.log(" already suppressed (messageId="+messageId+") -> don't show");
                FutureRollMgr.instance().pop();
                showIfMore(activity);
            }
            else {
                activity.showDialog(60);
            }
        }
    }

    /**
     * Flips the flag and returns its new value.
     */
    public static boolean toggleDbgDelayRollMsg() {
        return s_dbgDelayRollMsg = !s_dbgDelayRollMsg;
    }
}
