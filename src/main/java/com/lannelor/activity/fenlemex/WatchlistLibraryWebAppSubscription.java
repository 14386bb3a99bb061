/*
 * Connects a web page that lists watchlists and scanners to the app's native quote pages. Messages
 * from the server pass through preProcessReceivedData, and actions from the web page pass through
 * preProcessCustomSentData. Each returns the text to forward, or null when the message was handled
 * natively. The handled cases call WatchlistToCcpStorageMgr to add, close, rename or run pages.
 * Their callbacks answer the web page's requestID with SUCCESS or FAIL, reload the quotes
 * subscription and show a snackbar. The shared hourglass state, the screen open mode and the
 * native header fields tie these steps together, and BulkDeleteProcessor closes open pages before
 * it sends one delete per page.
 */
package com.lannelor.activity.fenlemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.quotes.QuotesFromScannerActivity;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.activity.quotes.edit.QuoteTabEditActivity;
import com.lannelor.activity.melneno.BackPressMessage;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IInputDialogCallback;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import command.JSONBaseCommand;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lang.CL;

import messages.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scanner.ScannerContent;
import scanner.ScannerContentWithResults;
import scanner.ScannersManager;

import utils.ICallback;
import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;
import melneno.WebDrivenMessage;

/**
 * Web-driven subscription for the watchlist library screen. Its public fields are set by the code
 * that opens the screen (open mode, selected tab) or by incoming messages (header, back code, root
 * flag), and read back during binding and back presses.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription
{
    /**
     * Spinner state. It is started just before a request whose answer comes back later (add
     * watchlist, add scanner, new scanner, run scanner). The result handlers clear it through
     * clearStateSync, as do onSubscribeImpl and a PR message arriving while it is current.
     */
    public final StatefullSubscription.HourglassState m_loadingState = new StatefullSubscription.HourglassState(false, null);

    /**
     * One list shared by every instance and returned by webAppDownloadFlags. Arrays.asList gives a
     * fixed-size list, so callers can't add or remove flags.
     */
    public static final List s_downloadFlags = Arrays.asList("BULK_DEL");

    /**
     * Modes that can be named in the handshake payload. handshakePayload always sends DUAL.
     */
    public enum WebAppMode {
        DUAL
                {
                    @Override
                    public String communicationName()
                    {
                        return "";
                    }
                },
        SCANNERS
                {
                    @Override
                    public String communicationName()
                    {
                        return "SCANNER";
                    }
                },
        WATCHLISTS
                {
                    @Override
                    public String communicationName()
                    {
                        return "WATCHLIST";
                    }
                }
        ;

        /**
         * Each constant overrides this with the name it is known by in messages. DUAL's name is an
         * empty string.
         */
        public abstract String communicationName();
    }

    /**
     * Where the library screen was opened from. runScanner and the running-scanner state read it
     * to decide what follows a scanner run or add.
     */
    public enum ScreenOpenMode
    {
        FROM_MONITOR("FromMonitor"),
        FROM_CONFIGURATION("FromConfiguration"),
        FROM_MANAGE_TABS("FromManageTabs");
        ;

        private final String m_codeName;

        /**
         * Linear scan over all constants comparing code names with BaseUtils.equals. For example,
         * "FromConfiguration" gives FROM_CONFIGURATION. Any text that matches no constant returns
         * null, so callers must handle null.
         */
        public static ScreenOpenMode byCodeName(String codeName)
        {
            for (ScreenOpenMode screenMode : values())
            {
                if (BaseUtils.equals(screenMode.m_codeName, codeName))
                {
                    return screenMode;
                }
            }
            return null;
        }

        ScreenOpenMode(String codeName)
        {
            m_codeName = codeName;
        }

        public String codeName()
        {
            return m_codeName;
        }
    }

    /**
     * Created lazily by runScannerInner on first use and reused for every later run, so all runs
     * report through the same RunScannerResultProcessor.
     */
    public ICallback m_runScannerCallback;
    /**
     * Replaced on each successful scanner run with a fresh one-shot state that shows that run's
     * results.
     */
    public StatefullSubscription.SinglePassUiState m_runningScanner;
    /**
     * Replaced on each failed scanner run with a one-shot state that shows the error message.
     */
    public StatefullSubscription.SinglePassUiState m_scannerRunFailed;
    /**
     * Deferred flag. onSubscribeImpl sets it when no fragment is bound yet, and preBind performs
     * the dialog reset once a fragment arrives, then clears it.
     */
    public boolean m_resetDialogsIfNeeded;

    /**
     * Code of the single left header item from the last native_header message. While non-null, a
     * back press is sent to the web page as that header action instead of taking the default path.
     */
    public String m_backActionCode;
    /**
     * Keeps a whole native_header message that arrived while no fragment was bound, so the header
     * can be built later. Applying a header with a fragment present clears it, and the getter
     * clears it on read.
     */
    public JSONObject m_unprocessedNativeHeaderMessage;
    /**
     * Tab to preselect; it is read each time the handshake payload is built.
     */
    public WatchlistToCcpStorageMgr.LibraryTab m_watchlistSelectedTab;
    /**
     * Defaults to FROM_MONITOR until fromConfigurationScreen sets another mode.
     */
    public ScreenOpenMode m_screenOpenMode = ScreenOpenMode.FROM_MONITOR;
    /**
     * Taken from the header's root_menu value, which defaults to true when the key is missing.
     */
    public boolean m_webAppRoot = true;

    public WatchlistLibraryWebAppSubscription(SubscriptionKey subscriptionKey)
    {
        super(subscriptionKey);
    }

    /**
     * Clears the spinner whether or not it is running, for example when the screen subscribes
     * again after a reconnect.
     */
    public void resetLoadingState()
    {
        clearStateSync(m_loadingState);
    }

    @Override
    public WebDrivenCommand.Type screenType()
    {
        return WebDrivenCommand.Type.WATCHLIST;
    }

    @Override
    public SurvivalLevel survivalLevel()
    {
        return SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    /**
     * Built fresh on every call, so a tab set through tabToSelect takes effect only if it is set
     * before the handshake is built.
     */
    @Override
    public WebDrivenHandshakePayload handshakePayload()
    {
        return new WatchlistLibraryWebAppPayload(m_watchlistSelectedTab, WebAppMode.DUAL);
    }

    /**
     * Handles a server message shaped as {"T": type, "P": payload}. It returns the payload text to
     * pass on to the web page, or null when the message is consumed here. A message without "P" or
     * "T", or any other JSONException, is logged and dropped with null.
     */
    @Override
    public String preProcessReceivedData(JSONObject receivedData)
    {
        JSONObject m_resultJSONToCloud;
        try
        {
            m_resultJSONToCloud = receivedData.getJSONObject("P");
            String type = receivedData.getString("T");
            if (S.extLogEnabled())
            {
                S.log(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: type=%s (data=%s)", type, receivedData));
            }

            // Handshake and IN messages are never forwarded. HS is compared case-sensitively and
            // IN case-insensitively.
            if (BaseUtils.equals(type, "HS") || S.equalsIgnoreCase(type, "IN"))
            {
                return null;
            }

            // BT messages carry an action and data. The add actions are carried out natively and
            // consumed. The context action updates the local page name and is still forwarded.
            if (S.equalsIgnoreCase(type, "BT"))
            {
                String action = m_resultJSONToCloud.getString("action");
                JSONObject data = m_resultJSONToCloud.getJSONObject("data");

                // read_only is read with getBoolean, so a watchlist without it throws and the
                // whole message is dropped. id and name default to empty text through optString.
                if (BaseUtils.equals(action, "add_watchlist"))
                {
                    JSONObject watchlist = data.getJSONObject("watchlist");
                    String watchlistId = watchlist.optString("id");
                    String name = watchlist.optString("name");
                    boolean readOnly = watchlist.getBoolean("read_only");

                    String confirmText = data.optString("confirm_text");
                    String requestID = data.optString("requestID");

                    // Without confirm text the watchlist is added at once, subject to the page
                    // limit. With confirm text, dialog 142 is shown and the watchlist fields are
                    // passed to it in the bundle.
                    if (BaseUtils.isNull(confirmText))
                    {
                        if (WatchlistToCcpStorageMgr.allowedToAddPage())
                        {
                            addWatchList(watchlistId, name, readOnly, requestID);
                        }
                        else
                        {
                            showOutOfPagesMessage();
                        }
                    }
                    else
                    {
                        Activity activity = activity();
                        if (activity != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("confirm_text", confirmText);
                            bundle.putString("id", watchlistId);
                            bundle.putString("name", name);
                            bundle.putBoolean("read_only", readOnly);
                            bundle.putString("requestID", requestID);

                            // The dialog must be shown on the UI thread. The spinner is cleared
                            // first so it does not stay up behind the dialog.
                            activity.runOnUiThread(() ->
                            {
                                clearStateSync(m_loadingState);
                                activity.showDialog(142, bundle);
                                });
                        }
                    }

                    // Nulling the payload makes the method return null, so the web page never sees
                    // this add message.
                    m_resultJSONToCloud = null;
                }
                else if (BaseUtils.equals(action, "add_scanner"))
                {
                    JSONObject scanner = data.getJSONObject("scanner");
                    String requestID = data.optString("requestID");
                    String disabledText = scanner.optString("disabled_text");
                    // A scanner carrying disabled_text is refused: the fail handler clears the
                    // spinner, shows the text and answers FAIL to the requestID.
                    if (BaseUtils.isNotNull(disabledText))
                    {
                        onAddScannerFailHandler(requestID, disabledText);
                    }
                    else
                    {
                        String id = scanner.optString("id");
                        String name = scanner.optString("name");
                        boolean readOnly = scanner.optBoolean("read_only");
                        addScanner(id, name, readOnly, requestID);
                    }

                    m_resultJSONToCloud = null;
                }
                else if (BaseUtils.equals(action, "context"))
                {
                    JSONObject data2 = data.optJSONObject("updated_watchlist");
                    if (null == data2)
                    {
                        data2 = data.optJSONObject("updated_scanner");
                    }
                    if (null != data2)
                    {
                        String watchlistId = data2.optString("id");
                        String name = data2.optString("name");
                        if (BaseUtils.isNotNull(watchlistId) && BaseUtils.isNotNull(name))
                        {
                            Object qp = WatchlistToCcpStorageMgr.renamePageInLocalStorage(watchlistId,name);
                            if (null != qp)
                            {
                                updateQuotesSubscription();
                            }
                        }
                    }
                }
            }
            else if (type.equals("PR"))
            {
                if (currentState() == m_loadingState)
                {
                    clearStateSync(m_loadingState);
                }

                String action = m_resultJSONToCloud.getString("action");
                JSONObject data = m_resultJSONToCloud.getJSONObject("data");

                // Prompts are shown natively and consumed. Any other PR action falls through and
                // is forwarded.
                if (BaseUtils.equals(action, "prompt"))
                {
                    showPromptDialog(data);
                    m_resultJSONToCloud = null;
                }
            }
            else
            {
                S.err(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", type, receivedData));
                // Unknown message types are logged as errors and never forwarded.
                m_resultJSONToCloud = null;
            }
            if (null == m_resultJSONToCloud)
            {
                return null;
            }
            // Only the "P" payload is forwarded, not the wrapper that carries the type.
            return m_resultJSONToCloud.toString();
        }
        catch (JSONException e)
        {
            S.log(e.getMessage(), true);
        }
        return null;
    }

    /**
     * Runs on every (re)subscribe. Dialogs are reset now if a fragment is bound; otherwise the
     * reset is deferred to preBind through the flag. The base subscribe runs last.
     */
    @Override
    public void onSubscribeImpl()
    {
        resetLoadingState();
        IBaseFragment bf = fragment();
        if (null == bf)
        {
            m_resetDialogsIfNeeded = true;
        }
        else
        {
            resetDialogsIfNeeded((WatchlistLibraryWebAppFragment)bf.getFragment());
        }

        super.onSubscribeImpl();
    }

    /**
     * Assumes the bound fragment is a WatchlistLibraryWebAppFragment. Clearing the flag stops
     * preBind from repeating the reset.
     */
    public final void resetDialogsIfNeeded(WatchlistLibraryWebAppFragment fragment)
    {
        fragment.closeDialogsIfNeeded();
        m_resetDialogsIfNeeded = false;
    }

    /**
     * Applies a dialog reset that was deferred because onSubscribeImpl ran while no fragment was
     * bound.
     */
    @Override
    public void preBind(IBaseFragment baseFragment)
    {
        super.preBind(baseFragment);
        if (m_resetDialogsIfNeeded)
        {
            resetDialogsIfNeeded((WatchlistLibraryWebAppFragment)baseFragment.getFragment());
        }
    }

    /**
     * Callback for creating a scanner from ScannerContent. Both outcomes resubscribe on the UI
     * thread. Success also reloads quotes pages, shows the added snackbar and may show the
     * customer effort score sheet for a fixed trigger id, if an activity is present.
     */
    public ICallback getScannerCreateCallback(final String scannerName)
    {
        return new ICallback()
        {
            @Override
            public void done(Object result)
            {
                runOnUIThread(() ->
                              {
                                  resubscribe();
                                  updateQuotesSubscription();
                                  showSnackBarAboutScannerAdded(scannerName);
                                  BaseActivity activity = (BaseActivity)activity();
                                  if (null != activity)
                                  {
                                      BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669982",activity.getSupportFragmentManager());
                                  }
                              });
            }

            @Override
            public void fail(String message)
            {
                runOnUIThread(() ->
                   {
                       resubscribe();
                       logger().err("Scanner create callback: Create new scanner failed. Error occurred: " + message);
                       showSnackBar(message, false);
                   });
            }
        };
    }

    /**
     * Handles an action that the web page wants to send. A non-null return is sent to the server;
     * null means the action was handled here or refused. Actions not listed are logged and passed
     * to the base implementation.
     */
    @Override
    public String preProcessCustomSentData(JSONObject receivedFromWebApp, String action)
            throws JSONException
    {
        // These actions need no native work and are forwarded as they are, wrapped by
        // createResponseToServer.
        if (S.equalsIgnoreCase(action, "delete") ||
                S.equalsIgnoreCase(action, "get_scanner") ||
                S.equalsIgnoreCase(action, "rename_watchlist") ||
                S.equalsIgnoreCase(action, "rename_scanner"))
        {
            return createResponseToServer(receivedFromWebApp);
        }

        // Saving creates a new page, so it is forwarded only while the page limit allows.
        // Otherwise a snackbar names QuotesPageTracker.MAX_PAGE_NUMBER and nothing is sent.
        if (S.equalsIgnoreCase(action, "save_watchlist") ||
                S.equalsIgnoreCase(action, "save_scanner"))
        {
            if (WatchlistToCcpStorageMgr.allowedToAddPage())
            {
                return createResponseToServer(receivedFromWebApp);
            }
            else
            {
                showSnackBar(L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString((QuotesPageTracker.MAX_PAGE_NUMBER))),false);
                return null;
            }
        }
        else if (S.equalsIgnoreCase(action, "add_scanner"))
        {
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            if (null == data)
            {
                S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): unexpected data format:" + receivedFromWebApp);
            }
            else
            {
                // The spinner starts before forwarding. It is cleared when the server's BT
                // add_scanner reply reaches preProcessReceivedData and the add finishes or fails.
                if (WatchlistToCcpStorageMgr.allowedToAddPage())
                {
                    m_loadingState.startAction();
                    return createResponseToServer(receivedFromWebApp).toString();
                }
                else
                {
                    showOutOfPagesMessage();
                    // When the page limit is reached, the web page is still answered with FAIL so
                    // its pending request ends. Without a requestID only an error is logged.
                    String requestID = data.optString("requestID");
                    if (BaseUtils.isNotNull(requestID))
                    {
                        sendFailedResponse(requestID);;
                    }
                    else
                    {
                        S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + receivedFromWebApp);
                    }
                }
            }
        }
        else if (S.equalsIgnoreCase(action, "add_watchlist"))
        {
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            if (null == data)
            {
                S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add watchlist): unexpected data format:" + receivedFromWebApp);
            }
            else
            {
                // The outgoing message is rebuilt from only the action and data, so any other
                // top-level fields of the web page's message are dropped.
                if (WatchlistToCcpStorageMgr.allowedToAddPage())
                {
                    m_loadingState.startAction();
                    JSONObject fixedMsg = new JSONObject();
                    fixedMsg.put("action", "add_watchlist");
                    fixedMsg.put("data", data);
                    return createResponseToServer(fixedMsg);
                }
                else
                {
                    showOutOfPagesMessage();
                    String requestID = data.optString("requestID");
                    if (BaseUtils.isNotNull(requestID))
                    {
                        sendFailedResponse(requestID);;
                    }
                    else
                    {
                        S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + receivedFromWebApp);
                    }
                }
            }

            return null;
        }
        else if (S.equalsIgnoreCase(action, "new_watchlist"))
        {
            // The limit check and the dialog both run on the UI thread. Dialog id 103 is the same
            // id createAddWatchlistDialog passes to createInputDialog.
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
            {
                @Override
                public void run()
                {
                    if (WatchlistToCcpStorageMgr.allowedToAddPage())
                    {
                        BaseActivity activity = (BaseActivity)activity();
                        if (null != activity)
                        {
                            activity.showDialog(103);
                        }
                        else
                        {
                            logger().err(String.format(".preProcessCustomSentData: failed to process %s, no activity.", action));
                        }
                    }
                    else
                    {
                        showOutOfPagesMessage();
                    }
                }
            });

            return null;
        }
        else if (S.equalsIgnoreCase(action, "close_watchlist"))
        {
            // Missing data is only logged. Otherwise the id and requestID go to closeWatchList,
            // which answers the web page from its callback.
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            if (null == data)
            {
                S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close watchlist unexpected data format:" + receivedFromWebApp);
            }
            else
            {
                String watchlistId = data.optString("id");
                String requestID = data.optString("requestID");
                closeWatchList(watchlistId, requestID);
            }

            return null;
        }
        else if (S.equalsIgnoreCase(action, "manage_tabs"))
        {
            // Opens the native tab editor when an activity is available; otherwise the failure is
            // only logged.
            BaseActivity activity = (BaseActivity)activity();
            if (null != activity)
            {
                QuoteTabEditActivity.openTabEditPage(activity);
            }
            else
            {
                logger().err(".preProcessCustomSentData can't process action manage_tabs activity is null");
            }
        }
        else if (S.equalsIgnoreCase(action, "new_scanner"))
        {
            // The spinner, page-limit check and instrument picker are all handled by newScanner,
            // so nothing is sent to the server.
            newScanner();

            return null;
        }
        else if (S.equalsIgnoreCase(action, "close_scanner"))
        {
            // Same shape as close_watchlist: the id and requestID go to closeScanner, which
            // answers from its callback.
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            if (null == data)
            {
                S.err("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close scanner unexpected data format:" + receivedFromWebApp);
            }
            else
            {
                String scannerId = data.optString("id");
                String requestID = data.optString("requestID");
                closeScanner(scannerId, requestID);
            }

            return null;
        }
        else if (S.equalsIgnoreCase(action, "run_scanner"))
        {
            // The scanner's id, name, read_only flag and requestID are handed to runScanner, whose
            // result depends on m_screenOpenMode.
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            String scannerId = data.optString("id");
            String name = data.optString("name");
            boolean readOnly = data.optBoolean("read_only");
            String requestID = data.optString("requestID");
            runScanner(scannerId, name, readOnly, requestID);

            return null;
        }
        else if (S.equalsIgnoreCase(action, "native_header"))
        {
            // center, right and left describe the native header. The back code and root flag are
            // updated even when no fragment is bound; the visible header is rebuilt only when one
            // is bound.
            JSONObject data = receivedFromWebApp.optJSONObject("data");
            if (null != data)
            {
                WatchlistLibraryWebAppFragment fragment = null != fragment() ? (WatchlistLibraryWebAppFragment) fragment().getFragment() : null;

                JSONArray center = data.optJSONArray("center");
                JSONArray right = data.optJSONArray("right");
                JSONArray left = data.optJSONArray("left");
                m_webAppRoot = data.optBoolean("root_menu",true);

                if (null != fragment)
                {
                    // The title, tabs and actions are cleared before being rebuilt, so a message
                    // without center or right leaves the header empty rather than stale.
                    m_unprocessedNativeHeaderMessage = null;
                    fragment.resetHeaderTitle();
                    fragment.removeTabs();

                    if (null != center)
                    {
                        // Exactly one center item becomes the title from its TXT. For example,
                        // [{"TXT":"Library"}] gives the title "Library". Two or more items, or an
                        // empty array, go to addTabs as parsed header actions.
                        if (center.length() == 1)
                        {
                            JSONObject headerData = center.optJSONObject(0);
                            fragment.setHeaderTitle(null != headerData ? headerData.optString("TXT") : null);
                        }
                        else
                        {
                            fragment.addTabs(parseHeaderActions(center));
                        }
                    }

                    fragment.removeHeaderActions();
                    // The root flag is pushed to the fragment after the header actions are removed
                    // and before the right-side actions are added.
                    fragment.onWebAppRootChange(m_webAppRoot);

                    if (null != right)
                    {
                        List headerActions = parseHeaderActions(right);
                        fragment.addHeaderActions(headerActions);
                    }
                }
                else
                {
                    // With no fragment, the raw message is kept for
                    // getAndResetUnprocessedNativeHeaderMessage to return later.
                    m_unprocessedNativeHeaderMessage = receivedFromWebApp;
                }

                // Only a left array with exactly one item sets a back code. For example,
                // [{"COD":"back"}] gives "back". Any other shape clears it, so back presses return
                // to the default path.
                if (null != left && left.length() == 1)
                {
                    JSONObject headerData = left.optJSONObject(0);
                    String code = null != headerData ? headerData.optString("COD") : null;
                    m_backActionCode = code;
                }
                else
                {
                    m_backActionCode = null;
                }
            }

            return null;
        }
        else if (S.equalsIgnoreCase(action, "bulk_delete"))
        {
            // The processor starts parsing, closing and deleting from its constructor, so creating
            // it is all that is needed here.
            new BulkDeleteProcessor(receivedFromWebApp.optJSONObject("data"));
            return null;
        }
        else
        {
            S.err(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: action=%s, data=%s", action, receivedFromWebApp));
        }

        return super.preProcessCustomSentData(receivedFromWebApp, action);
    }

    /**
     * The spinner runs until the storage call completes. Completion clears it, shows the snackbar,
     * reloads quotes pages and answers SUCCESS when a requestID was given.
     */
    public void addWatchList(String watchlistID, String watchListName, boolean readOnly, final String requestID)
    {
        m_loadingState.startAction();
        WatchlistToCcpStorageMgr.addWatchlistFromLibrary(watchlistID, watchListName, readOnly, () ->
        {
            clearStateSync(m_loadingState);
            showSnackBarAboutWatchlistAdded(watchListName);
            updateQuotesSubscription();
            if (BaseUtils.isNotNull(requestID))
            {
                sendSuccessResponse(requestID);;
            }
        });
    }

    /**
     * One-shot UI state that adds a scanner once it is shown with an activity. The scanner's
     * content is encoded as JSON and getScannerCreateCallback reports the outcome.
     */
    public class CreateScannerState extends StatefullSubscription.SinglePassUiState
    {
        public final ScannerContent m_scannerContent;

        public CreateScannerState(ScannerContent scannerContent)
        {
            m_scannerContent = scannerContent;
        }

        @Override
        public void showImpl(Activity activity)
        {
            if (null != m_scannerContent)
            {
                String name = m_scannerContent.name();
                WatchlistToCcpStorageMgr.addScanner(name,false, null, m_scannerContent.encodeJSON().toString(), getScannerCreateCallback(name));
                // The state clears itself right after starting the add, so it is not shown twice.
                clearCurrentState();
            }
        }
    }

    /**
     * Only starts the state; the scanner is added later, in showImpl.
     */
    public void needCreateScanner(ScannerContent scannerContent)
    {
        CreateScannerState createScannerState = new CreateScannerState(scannerContent);
        createScannerState.startAction();
    }

    /**
     * One-shot state showing a scanner run's result. Only FROM_CONFIGURATION opens the preview
     * activity; a null intent means the result is empty and a snackbar says so. Every mode clears
     * the state at the end.
     */
    public StatefullSubscription.SinglePassUiState createRunningScannerState(final ScannerContentWithResults result)
    {
        return new StatefullSubscription.SinglePassUiState()
        {
            @Override
            public void showImpl(Activity activity)
            {
                if (m_screenOpenMode == ScreenOpenMode.FROM_CONFIGURATION)  //need to show result of running scanner
                {
                    Intent intent = QuotesFromScannerActivity.createStartIntent(activity, result,true);
                    if (null != intent)
                    {
                        activity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_PREVIEW);
                    }
                    else
                    {
                        showSnackBar(L.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
                    }
                }
                clearCurrentState();
            }
        };
    }

    /**
     * On success the callback result is taken as the closed watchlist's name and used for the
     * snackbar. Both outcomes answer the web page's requestID first.
     */
    public void closeWatchList(String watchlistId, final String requestID)
    {
        WatchlistToCcpStorageMgr.closeWatchlistFromLibrary(watchlistId, new ICallback()
        {
            @Override
            public void done(Object result)
            {
                String name = (String)result;
                sendSuccessResponse(requestID);;
                updateQuotesSubscription();
                showSnackBarAboutWatchlistClosed(name);
            }

            @Override
            public void fail(String errorMsg)
            {
                sendFailedResponse(requestID);
                showSnackBar(errorMsg, false);
            }
        });
    }

    /**
     * Does nothing, and sends no reply, when CCP scanners are not an allowed feature. From
     * configuration the scanner is run in place. Otherwise it is added to the tabs, and then
     * FROM_MONITOR finishes the activity while FROM_MANAGE_TABS collapses the stack to the quotes
     * screen.
     */
    public void runScanner(String scannerId, String name, boolean readOnly, final String requestID)
    {
        if (Control.instance().allowedFeatures().allowCCPScanners())
        {
            if (m_screenOpenMode == ScreenOpenMode.FROM_CONFIGURATION)
            {
                runScannerInner(scannerId, readOnly, requestID);
            }
            else
            {
                WatchlistToCcpStorageMgr.addScannerFromLibrary(scannerId, name, readOnly, new ICallback()
                {
                    @Override
                    public void done(Object result)
                    {
                        // FROM_CONFIGURATION can't reach this callback because it took the other
                        // branch, so only the two remaining modes are handled.
                        if (m_screenOpenMode == ScreenOpenMode.FROM_MONITOR)
                        {
                            updateQuotesSubscription();
                            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Activity activity = activity();
                                    if (activity != null)
                                    {
                                        activity.finish();
                                    }
                                }
                            });
                        }
                        else if(m_screenOpenMode == ScreenOpenMode.FROM_MANAGE_TABS)
                        {
                            updateQuotesSubscription();
                            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Activity activity = activity();
                                    if (activity != null)
                                    {
                                        NavigationBase.collapseIfNeededAndStart(activity, ActivityStackCollapser.collapseToQuotesIntent(activity));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void fail(String errorMessage)
                    {
                        onAddScannerFailHandler(requestID, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * The spinner starts on the UI thread, while the storage run starts from the calling thread.
     * The web page's request is answered with FAIL before the run; the result is shown natively
     * through RunScannerResultProcessor.
     */
    public void runScannerInner(String scannerId, boolean readOnly, String requestID)
    {
        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
        {
            @Override
            public void run()
            {
                m_loadingState.startAction();
            }
        });
        if (null == m_runScannerCallback)
        {
            m_runScannerCallback = new RunScannerResultProcessor();
        }
        sendFailedResponse(requestID);
        WatchlistToCcpStorageMgr.runScanner(scannerId, readOnly, m_runScannerCallback);
    }

    /**
     * Adds a library scanner to the tabs when CCP scanners are allowed. Success reloads quotes
     * pages before the success handler clears the spinner and replies.
     */
    public void addScanner(final String scannerId, final String scannerName, boolean readOnly, final String requestID)
    {
        if (Control.instance().allowedFeatures().allowCCPScanners())
        {
            S.log("WatchlistLibraryWebAppSubscription.addScanner [id = " + scannerId + ", scannerName = " + scannerName + ", readOnly = " + readOnly + ", reqId = " + requestID + "]");

            WatchlistToCcpStorageMgr.addScannerFromLibrary(scannerId, scannerName, readOnly, new ICallback()
            {
                @Override
                public void done(Object result)
                {
                    updateQuotesSubscription();
                    onAddScannerSuccessHandler(scannerName, requestID);
                }

                @Override
                public void fail(String errorMessage)
                {
                    onAddScannerFailHandler(requestID, errorMessage);
                }
            });
        }
    }

    /**
     * Closes a scanner tab when CCP scanners are allowed. Both outcomes answer the requestID
     * first. Success uses the callback result as the name for the snackbar; failure shows a fixed
     * error text.
     */
    public void closeScanner(final String scannerId, String requestID)
    {
        if (Control.instance().allowedFeatures().allowCCPScanners())
        {
            S.log("WatchlistLibraryWebAppSubscription.closeScanner [id = " + scannerId + ", reqId = " + requestID + "]");

            WatchlistToCcpStorageMgr.closeScannerFromLibrary(scannerId, new ICallback()
            {
                @Override
                public void done(Object result)
                {
                    String name = (String)result;
                    sendSuccessResponse(requestID);
                    updateQuotesSubscription();
                    showSnackBarAboutScannerClosed(name);
                }

                @Override
                public void fail(String errorMessage)
                {
                    sendFailedResponse(requestID);
                    onCloseScannerErrorHandler(errorMessage);
                }
            });
        }
    }

    /**
     * Shared success path for adding a scanner: clear the spinner, show the snackbar, and send
     * SUCCESS only when a requestID is present.
     */
    public void onAddScannerSuccessHandler(String scannerName, String requestId)
    {
        clearStateSync(m_loadingState);
        showSnackBarAboutScannerAdded(scannerName);
        if (BaseUtils.isNotNull(requestId))
        {
            sendSuccessResponse(requestId);
        }
    }

    /**
     * Shared failure path. It is also used for refused adds (disabled_text) and failed adds from
     * runScanner, and it always clears the spinner.
     */
    public void onAddScannerFailHandler(String requestId, String errorMessage)
    {
        S.err("Add scanner error: " + errorMessage);
        clearStateSync(m_loadingState);
        showSnackBar(errorMessage, false);
        if (BaseUtils.isNotNull(requestId))
        {
            sendFailedResponse(requestId);
        }
    }

    /**
     * The raw error is only logged; the user sees a fixed localized message.
     */
    public void onCloseScannerErrorHandler(String errorMessage)
    {
        S.err("Close scanner error: " + errorMessage);
        showSnackBar(L.getString(R.string.SCANNER_CLOSE_ERROR), false);
    }

    /**
     * Requires both the scanner feature and free page room. The spinner runs while scanners are
     * subscribed. Once instruments are available, the instrument picker is opened for a result
     * coded CREATE_NEW_SCANNER_REQUEST; failure clears the spinner and shows the error.
     */
    public final void newScanner()
    {
        if (Control.instance().allowedFeatures().allowCCPScanners())
        {
            if (WatchlistToCcpStorageMgr.allowedToAddPage())
            {
                S.log("WatchlistLibraryWebAppSubscription.newScanner");
                m_loadingState.startAction();
                AScannersManager.instance().subscribeScanners(new ScannersManager.Callback()
                {
                    @Override
                    public void onScannerInstruments()
                    {
                        clearStateSync(m_loadingState);

                        BaseActivity activity = (BaseActivity) activity();
                        if (activity != null)
                        {
                            Intent intent = new Intent(activity,
                                    SharedFactory.getClassProvider().getSelectInstrumentActivity());
                            activity.startActivityForResult(intent, ActivityRequestCodes.CREATE_NEW_SCANNER_REQUEST);
                        }
                        else
                        {
                            logger().err("ScannersManager.Callback().onScannerInstruments can't process response. Activity is null");
                        }
                    }

                    @Override
                    public void fail(String errorMessage)
                    {
                        S.err("Failed to get scanner instruments. Error occured: " + errorMessage);
                        clearStateSync(m_loadingState);
                        showSnackBar(errorMessage, false);
                    }
                });
            }
            else
            {
                showOutOfPagesMessage();
            }
        }
    }

    /**
     * Replies to a pending web-page request with an actionResponse of SUCCESS, sent straight to
     * the web page instead of through the server.
     */
    public final void sendSuccessResponse(String requestId)
    {
        String payload = createResponseToWebApp(requestId, "actionResponse", "SUCCESS").toString();
        directSendMessageToWebApp(payload);
    }

    /**
     * Same reply as sendSuccessResponse but with FAIL.
     */
    public void sendFailedResponse(String requestId)
    {
        String payload = createResponseToWebApp(requestId, "actionResponse", "FAIL").toString();
        directSendMessageToWebApp(payload);
    }

    /**
     * The four snackbar helpers below show nothing when the name is null or empty. Otherwise they
     * format the localized text with the name and show the check icon.
     */
    public final void showSnackBarAboutWatchlistAdded(String watchListName)
    {
        if (BaseUtils.isNotNull(watchListName))
        {
            String msg = String.format(L.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_), watchListName);
            showSnackBar(msg, true);
        }
    }

    public final void showSnackBarAboutWatchlistClosed(String watchListName)
    {
        if (BaseUtils.isNotNull(watchListName))
        {
            String msg = String.format(L.getString(R.string.WATCHLIST_HAS_BEEN_REMOVED_FROM_YOUR_TABS_), watchListName);
            showSnackBar(msg, true);
        }
    }

    public void showSnackBarAboutScannerAdded(String scannerName)
    {
        if (BaseUtils.isNotNull(scannerName))
        {
            String msg = String.format(L.getString(R.string.SCANNER_HAS_BEEN_ADDED_TO_YOUR_TABS_), scannerName);
            showSnackBar(msg, true);
        }
    }

    public void showSnackBarAboutScannerClosed(String scannerName)
    {
        if (BaseUtils.isNotNull(scannerName))
        {
            String msg = String.format(L.getString(R.string.SCANNER_HAS_BEEN_REMOVED_FROM_YOUR_TABS_), scannerName);
            showSnackBar(msg, true);
        }
    }

    /**
     * Runs on the UI thread. It prefers a snackbar anchored on the current activity's coordinator
     * view; failing that, it shows a long Toast on the top-most activity. If neither exists,
     * nothing is shown.
     */
    public void showSnackBar(final String message, final boolean showCheckIcon)
    {
        runOnUIThread(
                  () ->
                  {
                      BaseActivity activity = (BaseActivity) activity();
                      View viewWithID = null;
                      if (null != activity)
                      {
                          viewWithID = activity.findViewById(R.id.coordinator);
                      }

                      if (null != viewWithID)
                      {
                          BaseUIUtil.showSnackbarWithCheckMark(activity, viewWithID, message, showCheckIcon);
                      }
                      else
                      {
                          if (SharedBaseActivityLogic.topMostActivity() != null)
                          {
                              Toast.makeText(SharedBaseActivityLogic.topMostActivity(), message,
                                      Toast.LENGTH_LONG).show();
                          }
                      }
                  });
    }

    @Override
    public BackPressMessage sendBackPressToWebApp()
    {
        // With a back code from the header, the back press is sent to the web page as that header
        // action and its returned header text is wrapped for the caller.
        if (null != m_backActionCode)
        {
            String nativeHeader = sendHeaderActionToWebApp(m_backActionCode);
            return new BackPressMessage(nativeHeader);
        }

        return super.sendBackPressToWebApp();
    }

    /**
     * Turns header JSON items into HeaderAction objects, skipping entries that are not objects.
     * Missing TXT or COD become empty text and missing SEL becomes false. For example,
     * [{"TXT":"A","COD":"a","SEL":true}, 5] gives one selected action.
     */
    public final List parseHeaderActions(JSONArray center)
    {
        List actions = new ArrayList();
        for (int i = 0 ; i < center.length() ; i++)
        {
            JSONObject action = center.optJSONObject(i);
            if (null != action)
            {
                String text = action.optString("TXT");
                String code = action.optString("COD");
                boolean selected = action.optBoolean("SEL", false);
                actions.add(new HeaderAction(text, code, selected));
            }
        }

        return actions;
    }

    /**
     * Plain holder for one native header item: its label, the code sent back when it is used, and
     * whether it starts selected.
     */
    public class HeaderAction
    {
        public String m_text;
        public String m_code;
        public boolean m_selected;

        public HeaderAction(String text, String code, boolean selected)
        {
            m_text = text;
            m_code = code;
            m_selected = selected;
        }

        public String code()
        {
            return m_code;
        }

        public boolean selected()
        {
            return m_selected;
        }

        public String text()
        {
            return m_text;
        }
    }

    /**
     * Builds input dialog 103, the one shown for new_watchlist. onOK accepts a name only if it is
     * non-empty after trimming, but the untrimmed name is stored. Returning false leaves the
     * decision about an empty name to the dialog wrapper.
     */
    public Dialog createAddWatchlistDialog(Activity activity)
    {
        IInputDialogCallback callback = new IInputDialogCallback()
        {
            @Override
            public boolean onOK(String pageName)
            {
                if (BaseUtils.isNotNull(BaseUtils.notNull(pageName).trim()))
                {
                    WatchlistToCcpStorageMgr.addEmptyWatchlist(pageName, new ICallback()
                    {
                        @Override
                        public void done(Object result)
                        {
                            showSnackBarAboutWatchlistAdded(pageName);
                            updateQuotesSubscription();
                        }

                        @Override
                        public void fail(String errorMessage)
                        {
                            showSnackBar(errorMessage, false);
                        }
                    });
                    return true;
                }
                else
                {
                    showSnackBar(L.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                    return false;
                }
            }
        };

        IInputDialogCallback.Wrapper dialog = UIUtil.createInputDialog(R.layout.page_add_dialog, activity
                , 103
                , L.getString(R.string.NAME_YOUR_WATCHLIST)
                , L.getString(R.string.WATCHLIST_NAME)
                , L.getString(R.string.SAVE)
                , L.getString(R.string.SAVE)
                , callback);
        // The page-name filter replaces any filters already on the text field, since setFilters
        // sets the whole array.
        InputFilter[] da_filters = new InputFilter[1];
        da_filters[0] = new QuotesPageNameFilter(activity());
        dialog.textField().setFilters(da_filters);
        return dialog.dialog();
    }

    /**
     * Reloads the quotes pages on the UI thread so new, closed or renamed pages appear. Without a
     * quotes subscription nothing happens.
     */
    public final void updateQuotesSubscription()
    {
        QuotesSubscription quotesSubscription = SubscriptionMgr.quotesSubscription();
        if (quotesSubscription != null)
        {
            runOnUIThread(() ->
                quotesSubscription.reLoadPages(false));
        }
    }

    @Override
    public String fileName()
    {
        return "watchlist.html";
    }

    /**
     * Receives results of scanner runs. On success it stores a running-scanner state, clears the
     * spinner and then starts the state; on failure it does the same with a one-shot state that
     * shows the message.
     */
    public class RunScannerResultProcessor implements ICallback
    {
        @Override
        public void done(Object result)
        {
            // The success result must be a ScannerContentWithResults; any other type throws
            // ClassCastException here.
            ScannerContentWithResults scannerContentWithResults = (ScannerContentWithResults)result;

            m_runningScanner = createRunningScannerState(scannerContentWithResults);
            clearStateSync(m_loadingState);
            m_runningScanner.startAction();
        }

        @Override
        public void fail(final String message)
        {
            m_scannerRunFailed = new StatefullSubscription.SinglePassUiState()
            {
                @Override
                public void showImpl(Activity activity)
                {
                    showSnackBar(message, false);
                    clearCurrentState();
                }
            };
            clearStateSync(m_loadingState);
            m_scannerRunFailed.startAction();
        }
    }

    /**
     * Shows the page-limit message filled with QuotesPageTracker.MAX_PAGE_NUMBER and no check
     * icon.
     */
    public final void showOutOfPagesMessage()
    {
        showSnackBar(L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,QuotesPageTracker.MAX_PAGE_NUMBER),false);
    }

    @Override
    public String loggerName()
    {
        return "WatchlistLibraryWebAppSubscription";
    }

    /**
     * Sets the open mode used by runScanner and the running-scanner state, so it must be called
     * before scanners are run from this screen.
     */
    public void fromConfigurationScreen(ScreenOpenMode screenOpenMode)
    {
        this.m_screenOpenMode = screenOpenMode;
    }

    /**
     * Stores the tab used by the next handshake payload.
     */
    public void tabToSelect(WatchlistToCcpStorageMgr.LibraryTab watchlistSelectedTab)
    {
        m_watchlistSelectedTab = watchlistSelectedTab;
    }

    /**
     * One-shot read: it returns the stored header message at most once and leaves null behind.
     */
    public JSONObject getAndResetUnprocessedNativeHeaderMessage()
    {
        JSONObject tmp = m_unprocessedNativeHeaderMessage;
        m_unprocessedNativeHeaderMessage = null;
        return tmp;
    }

    @Override
    public List webAppDownloadFlags()
    {
        return s_downloadFlags;
    }

    /**
     * Bulk delete in two phases. Open pages are closed first; once every close has answered, one
     * delete message per page is sent. When every delete has answered, a summary is shown. Both
     * lists hold the same Pair objects, so removals match either list.
     */
    public class BulkDeleteProcessor
    {
        public List m_closeableIdsList = new ArrayList();
        public List m_deleteableIdsList = new ArrayList();

        public int m_wlSuccessRemoveCount;
        public int m_scanSuccessRemoveCount;

        /**
         * Parses every item before acting. For example, three items with one open watchlist give
         * three deletable pairs and one closeable pair. Null data, an unknown type code or a JSON
         * error ends in onFail before any page is closed.
         */
        public BulkDeleteProcessor(JSONObject data)
        {
            if (data == null)
            {
                onFail("No message to parse");
                return;
            }

            try
            {
                JSONArray removeList = data.getJSONArray("list");
                for (int i = 0; i < removeList.length(); ++i)
                {
                    JSONObject deletionItem = removeList.getJSONObject(i);
                    String id = deletionItem.getString("id");
                    boolean isOpen = deletionItem.getBoolean("is_open");
                    String typeCode = deletionItem.getString("type");
                    QuotePageType type = QuotePageType.findByCode(typeCode);
                    if (null == type)
                    {
                        onFail("unknown page type " + typeCode);
                        return;
                    }

                    Pair<String, QuotePageType> idAndType =  new Pair<>(id,type);
                    m_deleteableIdsList.add(idAndType);

                    if (isOpen)
                    {
                        m_closeableIdsList.add(idAndType);
                    }
                }

                // Starts phase one; when nothing is open it goes straight to the deletes.
                closeIfNeeded();
            }
            catch (JSONException exception)
            {
                onFail("JSON Exception: " + exception.getMessage());
            }
        }

        /**
         * Each close callback removes its pair whether the close succeeded or failed, so one
         * failed close does not stop the batch. The loop runs over a copy because callbacks may
         * shrink the list during iteration.
         */
        public final void closeIfNeeded()
        {
            if (m_closeableIdsList.size() > 0)
            {
                List toClose = new ArrayList(m_closeableIdsList);
                for (Object pairObj : toClose)
                {
                    final Pair pair = (Pair)pairObj;
                    if (pair.second == QuotePageType.WATCHLIST)
                    {
                        WatchlistToCcpStorageMgr.closeWatchlistFromLibrary((String)pair.first, new ICallback()
                        {
                            @Override
                            public void done(Object result)
                            {
                                removePairFromCloseList(pair);
                            }

                            @Override
                            public void fail(String errorMessage)
                            {
                                removePairFromCloseList(pair);
                            }
                        });
                    }
                    else if (pair.second == QuotePageType.SCANNER)
                    {
                        WatchlistToCcpStorageMgr.closeScannerFromLibrary((String)pair.first, new ICallback()
                        {
                            @Override
                            public void done(Object result)
                            {
                                removePairFromCloseList(pair);
                            }

                            @Override
                            public void fail(String errorMessage)
                            {
                                removePairFromCloseList(pair);
                            }
                        });
                    }
                }
            }
            else
            {
                processAllDeletes();
            }
        }

        /**
         * Each pair is sent as its own delete message through Control, tagged with a
         * BulkDeleteCommand that reports back for that pair. The copy protects the loop when
         * responses remove pairs while it runs.
         */
        public final void processAllDeletes()
        {
            List toDelete = new ArrayList(m_deleteableIdsList);
            for (Object pairObj : toDelete)
            {
                final Pair idAndTypePair = (Pair)pairObj;
                try
                {
                    String deleteMessage = createResponseToServer(composeDeleteMessage(idAndTypePair));

                    WebDrivenMessage data= WebDrivenMessage.createSendDataMessage(instanceId(), deleteMessage, screenType().type(), encryptOutgoingTraffic());
                    Control.instance().sendMessage(data, new BulkDeleteCommand(idAndTypePair));
                }
                catch (JSONException e)
                {
                    S.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor.composeDeleteMessage JSON exception: " + e.getMessage());
                }
            }
        }

        /**
         * Builds {"action":"delete","data":{"id":id,"type":stream code}}, the same shape as a
         * single delete sent from the web page.
         */
        public final JSONObject composeDeleteMessage(Pair idAndType) throws JSONException
        {
            JSONObject deleteMsg = new JSONObject();
            deleteMsg.put("action","delete");

            JSONObject dataObj = new JSONObject();
            dataObj.put("id",idAndType.first);
            dataObj.put("type",((QuotePageType)idAndType.second).toStream());

            deleteMsg.put("data",dataObj);
            return deleteMsg;
        }

        /**
         * When the last open page has answered, the quotes pages are reloaded before the delete
         * phase starts.
         */
        public final void removePairFromCloseList(Pair pair)
        {
            if (m_closeableIdsList.contains(pair))
            {
                m_closeableIdsList.remove(pair);
            }

            if (m_closeableIdsList.size() == 0)
            {
                updateQuotesSubscription();
                processAllDeletes();
            }
        }

        /**
         * When the last delete has answered, the summary is shown.
         */
        public final void removePairFromDeleteList(Pair pair)
        {
            if (m_deleteableIdsList.contains(pair))
            {
                m_deleteableIdsList.remove(pair);
            }

            if (m_deleteableIdsList.size() == 0)
            {
                onSuccess();
            }
        }

        /**
         * Answer handler for one delete. Success counts the page by its type; failure only logs.
         * Both remove the pair, so the batch still finishes.
         */
        public class BulkDeleteCommand extends JSONBaseCommand
        {
            public final Pair m_pair;
            public BulkDeleteCommand(Pair pair)
            {
                m_pair = pair;
            }

            @Override
            public void processJson(JSONObject json, MessageProxy msgProxy)
            {
                if (m_pair.second == QuotePageType.WATCHLIST)
                {
                    ++m_wlSuccessRemoveCount;
                }
                else if (m_pair.second == QuotePageType.SCANNER)
                {
                    ++m_scanSuccessRemoveCount;
                }
                removePairFromDeleteList(m_pair);
            }

            @Override
            public void fail(String errorMessage)
            {
                removePairFromDeleteList(m_pair);
                S.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor failed to process response: " + errorMessage);
            }
        }

        /**
         * Builds the summary on the UI state. For example, 2 watchlists and 1 scanner give two
         * lines joined by a newline, and a check-icon snackbar is shown. If nothing was deleted,
         * the delete error is shown instead.
         */
        public final void onSuccess()
        {
            new StatefullSubscription.SinglePassUiState()
            {
                @Override
                public void showImpl(Activity activity)
                {
                    StringBuilder message = new StringBuilder();
                    if (m_wlSuccessRemoveCount > 0)
                    {
                        message.append(CL.unite(L.getString(R.string.WATCHLIST_DELETE_STAT) ,Integer.toString(m_wlSuccessRemoveCount)));
                    }

                    if (m_scanSuccessRemoveCount > 0)
                    {
                        if (m_wlSuccessRemoveCount > 0)
                        {
                            message.append("\n");
                        }

                        message.append(CL.unite(L.getString(R.string.SCANNER_DELETE_STAT) ,Integer.toString(m_scanSuccessRemoveCount)));
                    }

                    if (m_wlSuccessRemoveCount > 0 || m_scanSuccessRemoveCount > 0)
                    {
                        showSnackBar(message.toString(), true);
                    }
                    else
                    {
                        String error = L.getString(R.string.WATCHLIST_DELETE_ERROR);
                        showSnackBar(error, false);
                    }
                    clearCurrentState();
                }
            }.startAction();
        }

        /**
         * Logs the reason and shows the generic delete error; any partial parsing is discarded.
         */
        public final void onFail(String reason)
        {
            S.err("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor: " + reason);
            new StatefullSubscription.SinglePassUiState()
            {
                @Override
                public void showImpl(Activity activity)
                {
                    String error = L.getString(R.string.WATCHLIST_DELETE_ERROR);
                    showSnackBar(error, false);
                    clearCurrentState();
                }
            }.startAction();
        }
    }

    /**
     * Last root_menu value from the native header, true until a header says otherwise.
     */
    public boolean webAppRoot()
    {
        return m_webAppRoot;
    }
}
