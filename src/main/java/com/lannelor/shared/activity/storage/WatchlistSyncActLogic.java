/*
 * Drives a watchlist sync screen that downloads a device's watchlist configuration from cloud
 * storage, lets the user pick which remote watchlists to sync or import, and merges the choice
 * into the locally persisted quote pages. Choosing a device tab clears the current lists, resets
 * the mode and queues a download on the cloud storage worker behind a progress dialog. The
 * downloaded pages come back through handleRebuildWatchlists, which splits them into a sync list
 * and an import list, each backed by a multichoice adapter, and decides which action buttons
 * appear. A button press runs handleMerge, which saves the merged pages asynchronously and
 * rebuilds the views on the UI thread. The selected device, the mode, the info text, the remote
 * lists with their selections and any truncation notes are written to and restored from the
 * instance Bundle.
 */
package com.lannelor.shared.activity.storage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.BaseProgressDialog;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import storage.manager.CloudStorageManager;
import storage.manager.CloudStorageTaskWorker;

import utils.S;

/**
 * Shared logic of the watchlist sync screen: device tabs, cloud configuration download and merge of watchlists.
 */
public abstract class WatchlistSyncActLogic {

    public WatchlistSyncActLogic() {
        m_userPersistentStorage = UserPersistentStorage.instance();
    }

    /**
     * Mode used when a device is first chosen; modes are string resource ids compared against
     * R.string.OVERWRITE and R.string.APPEND.
     */
    public final static int DEFAULT_MODE = R.string.OVERWRITE;
    /**
     * Tab captions, parallel by index to DEVICE_GROUP_MSG_CAPTIONS: tab i stands for the device
     * whose message caption sits at index i.
     */
    public final static Integer[] DEVICE_BUTTON_GROUP_CAPTIONS = new Integer[] {
        R.string.FROM_DESKTOP, R.string.FROM_PHONE, R.string.FROM_TABLET
    };
    /**
     * Device captions used as device identifiers throughout, in m_selectedDevice, in the saved
     * Bundle and in comparisons with currentDevice(); their order must match the tab order above.
     */
    public final static Integer[] DEVICE_GROUP_MSG_CAPTIONS = new Integer[] {
        R.string.DESKTOP, R.string.SMARTPHONE, R.string.TABLET
    };

    public TabLayout m_tabLayout;
    public Button m_importButton;
    public Button m_overrideButton;
    public Button m_appendButton;
    public View m_bottomButtons;
    public View m_syncItemList;
    public View m_importItemList;
    public View m_syncPanel;
    public SuppressibleDialog m_truncatedItemsDialog;
    /**
     * Truncation messages from the last merge; kept until the dialog's OK button clears it, so a
     * pending notice is saved and shown again after recreation.
     */
    public ArrayList m_truncateInfo;
    /**
     * Text currently shown in the info panel, or null when the panel is hidden; saved with the
     * instance state.
     */
    public String m_infoText;

    /**
     * Caption id of the chosen device from DEVICE_GROUP_MSG_CAPTIONS, or null before any tab has
     * been selected.
     */
    public Integer m_selectedDevice;
    public Integer m_selectedMode = DEFAULT_MODE;

    /**
     * Adapters for the sync and import lists; each is null when its list is not shown, and the
     * methods below check for that.
     */
    public WatchlistMultichoiceAdapter m_syncMultichoiceAdapter;
    public WatchlistMultichoiceAdapter m_importMultichoiceAdapter;
    public IWatchlistSyncProvider m_provider;
    public ProgressDialog m_progressDialog;
    public View m_contentView;
    public IUserPersistentStorage m_userPersistentStorage;

    /**
     * Upper bound on the number of watchlist pages, used for the default import selection and the
     * limit check in numWatchlistsExceeded.
     */
    public final int pageNumberLimit() {
        return QuotesPageTracker.MAX_PAGE_NUMBER;
    }

    /**
     * Builds one tab per device and routes tab selection to onToggle, which starts a download for
     * the chosen device.
     */
    public final void initTabs(TabLayout tabLayout) {
        for (int i = 0; i < DEVICE_BUTTON_GROUP_CAPTIONS.length; i++) {
            String caption = L.getString(DEVICE_BUTTON_GROUP_CAPTIONS[i]);
            // Tabs are added unselected, so building them fires no selection event and starts no
            // download by itself.
            tabLayout.addTab(tabLayout.newTab().setText(caption), false);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tabLayout) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabLayout) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab layoutTab) {
                // The tab position indexes the parallel message caption array, turning the tab
                // into a device id.
                int displayCaption = DEVICE_GROUP_MSG_CAPTIONS[layoutTab.getPosition()];
                // Reselecting the device already loaded does not trigger a second download; only a
                // null or different device does.
                if (m_selectedDevice == null || (m_selectedDevice != null && m_selectedDevice != displayCaption)) {
                    onToggle(displayCaption);
                }
            }
        });
    }

    /**
     * Maps a device caption id back to its tab index, for example R.string.SMARTPHONE to 1, so a
     * device can be selected by id.
     */
    public final int getTabIndexForCaption(int captionKey) {
        for (int i = 0; i < DEVICE_GROUP_MSG_CAPTIONS.length; i++) {
            int msgCaptionKey = DEVICE_GROUP_MSG_CAPTIONS[i];
            if (captionKey == msgCaptionKey) {
                return i;
            }
        }
        return captionKey;
    }

    /**
     * Switches to another device: dropping both adapters keeps the previous device's lists out of
     * later saves and merges, and the mode falls back to overwrite before the download starts.
     */
    public final void onToggle(int caption) {
        m_importMultichoiceAdapter = null;
        m_syncMultichoiceAdapter = null;
        resetViews();

        m_selectedDevice = caption;
        m_selectedMode = DEFAULT_MODE;
        importDeviceConfiguration(caption);
    }

    /**
     * Entry point when the screen is created: binds the views, sets up tabs and buttons, and on a
     * fresh start picks the initial device, which begins its download.
     */
    public void onCreateGuarded(IWatchlistSyncProvider provider, View contentView, Bundle instanceState) {
        m_provider = provider;
        m_contentView = contentView;

        // Views must be looked up before initTabs and resetViews, because both touch these fields.
        m_tabLayout = (TabLayout) findViewById(R.id.import_tabs);
        m_importButton = (Button) findViewById(R.id.importButton);
        m_overrideButton = (Button) findViewById(R.id.overwriteButton);
        m_appendButton = (Button) findViewById(R.id.appendButton);
        m_bottomButtons = findViewById(R.id.bottom_buttons);
        m_syncItemList = findViewById(R.id.sync_item_list);
        m_importItemList = findViewById(R.id.import_item_list);
        m_syncPanel = findViewById(R.id.sync_panel);

        initTabs(m_tabLayout);

        ((TextView)m_syncItemList.findViewById(R.id.watchlist_multichoice_label)).setText(R.string.SYNCHRONIZE);
        ((TextView)m_importItemList.findViewById(R.id.watchlist_multichoice_label)).setText(R.string.IMPORT);

        // The import button and the overwrite button both start a merge in overwrite mode; append
        // is its own mode.
        initStartOperationButton(m_importButton, R.string.OVERWRITE);
        initStartOperationButton(m_overrideButton, R.string.OVERWRITE);
        initStartOperationButton(m_appendButton, R.string.APPEND);

        resetViews();

        // A restored instance skips the automatic selection; the saved device is reselected later
        // by loadInstanceState.
        if (instanceState == null) {
            int caption;
            // A stored list of desktop page names means a desktop import happened before, so the
            // desktop tab is preferred over this device's own tab.
            if (m_userPersistentStorage.desktopImportedPageNames() != null) {
                caption = R.string.DESKTOP;
            } else {
                caption = currentDevice();
            }
            if (caption >= 0) {
                final int tabIndex = getTabIndexForCaption(caption);
                if (tabIndex >= 0) {
                    TabLayout.Tab tab = m_tabLayout.getTabAt(tabIndex);
                    // Selecting the tab fires onTabSelected, which calls onToggle and queues the
                    // cloud download.
                    tab.select();
                }
            }
        }

        // Created once per screen and handed out for id 53 by onCreateDialog, so the activity's
        // managed dialog shows this instance.
        final SuppressibleDialog dialog = new SuppressibleDialog(m_provider.getActivity(), 53, true, false);
        dialog.setPositiveButton(L.getString(R.string.OK), new Runnable() {
            @Override
            public void run() {
                // Clearing the stored notes on OK stops the notice from being saved and shown
                // again after recreation.
                m_truncateInfo = null;
                dialog.dismiss();
            }
        });
        m_truncatedItemsDialog = dialog;
    }

    /**
     * Each button records its fixed mode before merging, so m_selectedMode reflects the last
     * action taken.
     */
    public final void initStartOperationButton(Button button, final int mode) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_selectedMode = mode;
                handleMerge(m_selectedMode);
            }
        });
    }

    /**
     * Merges the selected remote watchlists into the local ones, persists the result and then
     * refreshes the screen on the UI thread.
     */
    public final void handleMerge(final int modeId) {
        S.log("handleMerge(modeId=" + modeId + ")");

        // All watchlists now in the two adapters are captured before saving, so the lists can be
        // rebuilt from them once the save completes.
        final Vector remoteWatchlists = WatchlistSyncHelper.extractAdapterWatchlists(m_syncMultichoiceAdapter, m_importMultichoiceAdapter);
        S.log(" extractAdapterWatchlists=" + remoteWatchlists);

        Vector toSync = new Vector();
        Vector toImport = new Vector();
        WatchlistSyncHelper.extractFromAdapter(m_syncMultichoiceAdapter, toSync, true);
        S.log(" toSync=" + toSync);
        WatchlistSyncHelper.extractFromAdapter(m_importMultichoiceAdapter, toImport,  true);
        S.log(" toImport=" + toImport);

        // Page names are only kept for a desktop import; for other devices null is stored, and
        // that clears the desktop preference used at creation.
        final List pageNames =
            m_selectedDevice != null && m_selectedDevice == R.string.DESKTOP ? WatchlistSyncHelper.extractSelectedNames(m_syncMultichoiceAdapter, m_importMultichoiceAdapter) : null;
        S.log(" pageNames=" + pageNames);

        final ArrayList truncateInfo = new ArrayList();
        // The merge result and the truncation notes both come from WatchlistSyncHelper.merge,
        // which fills truncateInfo as a side effect.
        final Vector merged = WatchlistSyncHelper.merge(getLocalWatchlists(), toSync, toImport, modeId, truncateInfo);
        S.log(" merge()... runcateInfo=" + truncateInfo);

        S.log(" userPersistentStorage.saveQuotePages()... merged=" + merged);
        // The save completes through the callback; storage follow-up is done there, and view work
        // is posted to the UI thread.
        m_userPersistentStorage.saveQuotePages(merged, new Runnable() {
            public void run() {
                S.log(" saveQuotePages.run()");
                m_userPersistentStorage.desktopImportedPageNames(pageNames);
                m_userPersistentStorage.markImported();

                // Importing this device's own configuration in overwrite mode makes the local
                // pages equal to the remote ones, so their dirty flag is reset; append or another
                // device leaves it set.
                if (m_selectedDevice != null && m_selectedDevice == currentDevice() && modeId == R.string.OVERWRITE) {
                    m_userPersistentStorage.resetQuotePagesDirty();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilding with isUpgrade false discards the old selections and
                        // recomputes the lists against the newly saved local pages.
                        handleRebuildWatchlists(remoteWatchlists, false);
                        displayTruncatedInfo(truncateInfo);
                        refreshWatchlistView();
                        Toast.makeText(m_provider.getActivity(), R.string.WATCHLIST_SYNC_COMPLETE, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the truncation notes, one per line under a heading, and keeps the list so it survives
     * an instance save; an empty list shows nothing.
     */
    public final void displayTruncatedInfo(ArrayList truncateInfo) {
        if (!truncateInfo.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(L.getString(R.string.ITEMS_TRUNCATED));
            Iterator iterator = truncateInfo.iterator();
            while (iterator.hasNext()) {
                String info = (String)iterator.next();
                builder.append("\n");
                builder.append(info);
            }
            m_truncateInfo = truncateInfo;
            m_truncatedItemsDialog.setMessage(builder.toString());
            m_truncatedItemsDialog.showDialog();
        }
    }

    /**
     * Restores what onSaveInstanceStateGuarded wrote; a null Bundle means a fresh start and
     * nothing is restored.
     */
    public void loadInstanceState(Bundle icicle) {
        if (icicle == null) {
            return;
        }
        // Bundle.getInt returns 0 for a missing key, so 0 means no device was saved.
        int selectedDevice = icicle.getInt("KEY_SELECTED_DEVICE");
        if (selectedDevice != 0) {
            m_selectedDevice = selectedDevice;
            final int tabIndex = getTabIndexForCaption(selectedDevice);
            // Selecting the tab here fires onToggle, which clears the adapters and starts a new
            // download for the saved device.
            TabLayout.Tab tab = m_tabLayout.getTabAt(tabIndex);
            tab.select();
        }
        // The mode is read after the tab selection, because onToggle resets m_selectedMode to the
        // default.
        m_selectedMode = icicle.getInt("KEY_SELECTED_MODE");

        String infoText = icicle.getString("KEY_INFO_TEXT");
        if (BaseUtils.isNotNull(infoText)) {
            showInfo(infoText);
        }

        String watchlists = icicle.getString("KEY_REMOTE_WATCHLISTS");
        if (BaseUtils.isNotNull(watchlists)) {
            // Lists are rebuilt from the saved encoded pages, and the saved checkbox states are
            // applied only once the new adapters exist.
            handleRebuildWatchlists(QuotePagePersistentItem.parsePages(watchlists), false);
            applySelection(m_syncMultichoiceAdapter, icicle.getBooleanArray("KEY_SYNC_SELECTION"));
            applySelection(m_importMultichoiceAdapter, icicle.getBooleanArray("KEY_IMPORT_SELECTION"));
        }

        m_truncateInfo = icicle.getStringArrayList("KEY_TRUNCATE_INFO");
        if (m_truncateInfo != null) {
            displayTruncatedInfo(m_truncateInfo);
        }
    }

    /**
     * Detaches the screen from the shared download progress handler while paused; onResumeGuarded
     * attaches the provider again.
     */
    public void onPause() {
        WatchlistDownloadProgressHandler instance = WatchlistDownloadProgressHandler.instance();
        if (instance != null) {
            instance.provider(null);
        }
    }

    public void onResumeGuarded() {
        WatchlistDownloadProgressHandler instance = WatchlistDownloadProgressHandler.instance();
        if (instance != null) {
            instance.provider(m_provider);
        }
    }

    /**
     * Skips restoring when the adapter was not rebuilt or no selection was saved.
     */
    public final void applySelection(WatchlistMultichoiceAdapter adapter, boolean[] savedSelection) {
        if (adapter != null && savedSelection != null) {
            adapter.applySelection(savedSelection);
        }
    }

    /**
     * Saves the screen state; the remote lists and their selections are written only when at least
     * one adapter holds watchlists.
     */
    public void onSaveInstanceStateGuarded(Bundle outState) {
        if (m_selectedDevice != null) {
            outState.putInt("KEY_SELECTED_DEVICE", m_selectedDevice);
        }
        outState.putInt("KEY_SELECTED_MODE", m_selectedMode);
        if (BaseUtils.isNotNull(m_infoText)) {
            outState.putString("KEY_INFO_TEXT", m_infoText);
        }
        Vector adapterWatchlists = 
            WatchlistSyncHelper.extractAdapterWatchlists(m_syncMultichoiceAdapter, m_importMultichoiceAdapter);
        if (!adapterWatchlists.isEmpty()) {
            String encoded = QuotePagePersistentItem.encodePages(adapterWatchlists);
            outState.putString("KEY_REMOTE_WATCHLISTS", encoded);
            if (m_syncMultichoiceAdapter != null) {
                outState.putBooleanArray("KEY_SYNC_SELECTION", m_syncMultichoiceAdapter.selection());
            }
            if (m_importMultichoiceAdapter != null) {
                outState.putBooleanArray("KEY_IMPORT_SELECTION", m_importMultichoiceAdapter.selection());
            }
        }
        if (m_truncateInfo != null) {
            outState.putStringArrayList("KEY_TRUNCATE_INFO", m_truncateInfo);
        }
    }

    /**
     * Hides every list, the bottom buttons, the sync panel and the info text, leaving the screen
     * blank until a download result arrives.
     */
    public final void resetViews() {
        m_bottomButtons.setVisibility(View.GONE);
        m_syncItemList.setVisibility(View.GONE);
        m_importItemList.setVisibility(View.GONE);
        m_syncPanel.setVisibility(View.GONE);
        resetInfoText();
    }

    public final void resetInfoText() {
        findViewById(R.id.info_text_panel).setVisibility(View.GONE);
        m_infoText = null;
    }

    /**
     * Starts downloading the configuration file for one device: resets the shared progress
     * handler, shows the progress dialog (id 54) and queues the download on the cloud storage
     * worker.
     */
    public final void importDeviceConfiguration(final int deviceResId) {
        final WatchlistDownloadProgressHandler progressHandler = WatchlistDownloadProgressHandler.instance();
        progressHandler.reset();
        // An existing dialog is set to the handler's reset progress so it does not show the
        // previous download's value.
        if (m_progressDialog != null) {
            m_progressDialog.setProgress(progressHandler.progress());
        }
        m_provider.getActivity().showDialog(54);

        final CloudStorageTaskWorker worker = CloudStorageTaskWorker.instance();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CloudStorageManager storageManager = Control.instance().storageManager();
                // The storage manager may already be gone when the queued task runs; then only a
                // debug message is logged and no download happens.
                if (storageManager != null) {
                    String fileName = WatchlistSyncHelper.storageFileName(deviceResId);
                    // The progress handler receives download progress and the result, which reach
                    // this screen through the provider it holds.
                    storageManager.downloadFile(fileName, progressHandler);
                } else {
                    S.debug("'importDeviceConfiguration' failed since CloudStorageManager is already destroyed.");
                }
            }
        };
        worker.addTask(runnable);
    }

    /**
     * Does nothing when the progress dialog has not been created.
     */
    public void setDownloadProgress(int progress) {
        if (m_progressDialog != null) {
            m_progressDialog.setProgress(progress);
        }
    }

    /**
     * Closes the download progress dialog.
     *
     * @param isError if true, shows the cloud configuration error.
     */
    public void dismissDownloadProgressDialog(boolean isError) {
        // removeDialog discards the managed dialog, so onCreateDialog builds a fresh one for the
        // next download.
        m_provider.getActivity().removeDialog(54);
        if (isError) {
            showInfo(L.getString(R.string.ERROR_GETTING_CLOUD_CONFIGURATION));
        }
    }

    /**
     * Tells the user that no watchlists were found for the chosen device, naming the device twice
     * in lower case, plus the desktop or handheld configuration to use.
     */
    public void showNotFoundInfo() {
        int caption = m_selectedDevice;
        String deviceCaption = L.getString(caption).toLowerCase();
        String upgradeCaption = L.getString(caption == R.string.DESKTOP 
            ? R.string.WATCHLIST_SYNC_DESKTOP_CONFIG : R.string.WATCHLIST_SYNC_HANDHELD_CONFIG);
        showInfo(L.getString(R.string.WATCHLIST_SYNC_PLEASE_UPGRADE, 
            new Object[] {deviceCaption, deviceCaption, upgradeCaption}));
    }

    /**
     * Shows the info panel with the text and remembers the text so it is saved with the instance
     * state.
     */
    public final void showInfo(String infoText) {
        View infoPanel = findViewById(R.id.info_text_panel);
        infoPanel.setVisibility(View.VISIBLE);
        TextView tv = (TextView)findViewById(R.id.info_text);
        tv.setText(infoText);
        m_infoText = infoText;
    }

    /**
     * Refreshes the list of watchlists with cloud configuration watchlists.
     *
     * @param remoteWatchlists watchlists retrieved from the cloud
     * @param isUpgrade true to keep the current selection of the adapters.
     */
    public void handleRebuildWatchlists(List remoteWatchlists, boolean isUpgrade) {
        // An empty configuration shows the not-found message and leaves the lists as they were.
        S.log("handleRebuildWatchlists remoteWatchlists=" + remoteWatchlists);
        if (remoteWatchlists.isEmpty()) {
            S.warning("Configuration with no watchlists retrieved from cloud");
            showNotFoundInfo();
            return;
        }

        // Selections are captured before the adapters are replaced, and only on an upgrade;
        // otherwise defaults are chosen below.
        boolean[] selection = isUpgrade && m_syncMultichoiceAdapter != null ? m_syncMultichoiceAdapter.selection() : null;
        boolean[] importSelection = isUpgrade && m_importMultichoiceAdapter != null ? m_importMultichoiceAdapter.selection() : null;

        m_syncPanel.setVisibility(View.VISIBLE);
        List localWatchlists = getLocalWatchlists();
        S.log(" localWatchlists=" + localWatchlists);
        // Read-only local pages are left out, so the sync computation never pairs remote pages
        // with them.
        localWatchlists = filterOutReadonlyWatchlists(localWatchlists);
        S.log(" without readonly localWatchlists=" + localWatchlists);

        List toSync = new ArrayList();
        List disabledImports = new ArrayList();
        // Splits the remote pages according to the mode and the local pages: matches go to toSync,
        // the rest to disabledImports.
        WatchlistSyncHelper.syncWatchlists(m_selectedMode, localWatchlists, remoteWatchlists, toSync, disabledImports);

        boolean displayMergeButton = false;
        if (!toSync.isEmpty()) {
            m_syncMultichoiceAdapter = showWatchlistView(m_syncItemList, toSync);
            // Merge buttons are offered only when at least one sync entry is enabled.
            displayMergeButton = containsEnabled(toSync);

            if (selection != null) {
                m_syncMultichoiceAdapter.applySelection(selection);
            } else if (m_selectedDevice != null && m_selectedDevice == R.string.DESKTOP) {
                // For a desktop import, the selection is restored from the page names saved by the
                // last desktop merge.
                boolean[] desktopSelection = WatchlistSyncHelper.restoreSelection(m_userPersistentStorage.desktopImportedPageNames(), toSync);
                m_syncMultichoiceAdapter.applySelection(desktopSelection);
            }
        } else {
            cleanupSyncViewItems();
        }

        if (!disabledImports.isEmpty()) {
            View importView = m_importItemList;
            importView.findViewById(R.id.imported_msg).setVisibility(View.GONE);
            importView.findViewById(R.id.item_list).setVisibility(View.VISIBLE);
            m_importMultichoiceAdapter = showWatchlistView(importView, disabledImports);
            if (importSelection != null) {
                m_importMultichoiceAdapter.applySelection(importSelection);
            } else if (m_selectedDevice != null && m_selectedDevice == currentDevice() && !m_userPersistentStorage.hasImported()) {
                boolean[] defaultSelection = new boolean[disabledImports.size()];
                int persistedWatchlists = persistedContracts();
                // Fills as many leading entries as fit: with 4 imports, 7 user pages and a limit
                // of 10, 4 plus 7 exceeds 10, so the first 3 are checked; within the limit all are
                // checked.
                Arrays.fill(defaultSelection, 0, defaultSelection.length + persistedWatchlists > pageNumberLimit() ? pageNumberLimit() - persistedWatchlists : defaultSelection.length, true);
                m_importMultichoiceAdapter.applySelection(defaultSelection);
            }
        } else {
            cleanupImportViewItems();
        }

        // The sync panel is hidden again when there is neither anything to sync nor anything to
        // import.
        if (!displayMergeButton && disabledImports.isEmpty() && toSync.isEmpty()) {
            m_syncPanel.setVisibility(View.GONE);
        }

        m_bottomButtons.setVisibility(View.VISIBLE);
        // With no enabled sync entry only the import button shows; otherwise append and overwrite
        // replace it.
        m_importButton.setVisibility(!displayMergeButton ? View.VISIBLE : View.GONE);
        m_appendButton.setVisibility(displayMergeButton ? View.VISIBLE : View.GONE);
        m_overrideButton.setVisibility(!displayMergeButton ? View.GONE : View.VISIBLE);

        // Button enabling depends on the adapters' selections, so it is only checked when at least
        // one list was built.
        if (!toSync.isEmpty() || !disabledImports.isEmpty()) {
            checkMergeStartButtonEnabled();
        }
    }

    /**
     * Returns a new list holding only editable pages; the input list is not changed.
     */
    public final List filterOutReadonlyWatchlists(List localWatchlists) {
        List result = new ArrayList();
        Iterator iterator = localWatchlists.iterator();
        while (iterator.hasNext()) {
            QuotePagePersistentItem item = (QuotePagePersistentItem)iterator.next();
            if (!item.pageReadOnly()) {
                result.add(item);
            }
        }
        return result;
    }

    public final List getLocalWatchlists() {
        return m_userPersistentStorage.quotePages();
    }

    /**
     * True when at least one entry is not disabled; an empty list gives false.
     */
    public final boolean containsEnabled(List watchlists) {
        Iterator iterator = watchlists.iterator();
        while (iterator.hasNext()) {
            SyncModel syncModel = (SyncModel)iterator.next();
            if (!syncModel.disabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With nothing to import, the import section stays visible but shows its imported message in
     * place of the item list.
     */
    public final void cleanupImportViewItems() {
        m_importItemList.setVisibility(View.VISIBLE);
        m_importItemList.findViewById(R.id.imported_msg).setVisibility(View.VISIBLE);
        m_importItemList.findViewById(R.id.item_list).setVisibility(View.GONE);
        m_importMultichoiceAdapter = null;
    }

    /**
     * Hides the sync list and drops its adapter so saves and merges ignore it.
     */
    public final void cleanupSyncViewItems() {
        findViewById(R.id.sync_item_list).setVisibility(View.GONE);
        m_syncMultichoiceAdapter = null;
    }

    /**
     * Makes the section visible and fills its item_list layout with one row per entry through a
     * new adapter, which is returned to the caller.
     */
    public final WatchlistMultichoiceAdapter showWatchlistView(View importView, List forImport) {
        importView.setVisibility(View.VISIBLE);
        WatchlistMultichoiceAdapter result = new WatchlistMultichoiceAdapter(m_provider, forImport);
        LinearLayout screenerList = (LinearLayout)importView.findViewById(R.id.item_list);
        result.inflate(screenerList);
        return result;
    }

    /**
     * The action buttons are enabled when either adapter has an enabled item selected; all three
     * share the same state.
     */
    public void checkMergeStartButtonEnabled() {
        boolean enabled = (m_syncMultichoiceAdapter != null && m_syncMultichoiceAdapter.hasEnabledSelection()) ||
                (m_importMultichoiceAdapter != null && m_importMultichoiceAdapter.hasEnabledSelection());
        m_importButton.setEnabled(enabled);
        m_appendButton.setEnabled(enabled);
        m_overrideButton.setEnabled(enabled);
    }

    /**
     * Counts the user pages plus the selected imports against the page limit and shows a toast
     * naming the limit when it is exceeded.
     */
    public boolean numWatchlistsExceeded() {
        int persistedContracts = persistedContracts();
        int selectedItems = m_importMultichoiceAdapter != null ? persistedContracts + m_importMultichoiceAdapter.numSelected() : persistedContracts;
        boolean result = selectedItems > pageNumberLimit();
        if (result) {
            Toast.makeText(m_provider.getActivity(), L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, 
                Integer.toString(pageNumberLimit())), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Counts local pages that are not predefined; a null list counts as 0.
     */
    public final int persistedContracts() {
        int persistedContracts = 0;
        List localWatchlists = getLocalWatchlists();
        if (localWatchlists != null) {
            for (Iterator iter = localWatchlists.iterator(); iter.hasNext();) {
                QuotePagePersistentItem pagePersistentItem = (QuotePagePersistentItem)iter.next();
                if (!pagePersistentItem.predefined()) {
                    persistedContracts++;
                }
            }
        }
        return persistedContracts;
    }

    /**
     * Builds the managed dialogs: 54 is the download progress dialog and 53 the truncation dialog
     * made in onCreateGuarded; any other id yields null.
     */
    public Dialog onCreateDialog(int id) {
        if (id == 54) {
            m_progressDialog = createDownloadProgressDialog();
            // Cancelling the dialog cancels the download through the shared progress handler.
            m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    WatchlistDownloadProgressHandler handler = WatchlistDownloadProgressHandler.instance();
                    handler.cancel();
                }});
            // A recreated dialog starts at the handler's current progress instead of zero.
            m_progressDialog.setProgress(WatchlistDownloadProgressHandler.instance().progress());
            return m_progressDialog;
        } else if (id == 53) {
            return m_truncatedItemsDialog;
        }
        return null;
    }

    /**
     * Reconnects the progress handler to this screen after recreation when a progress dialog was
     * already created.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        if (m_progressDialog != null) {
            WatchlistDownloadProgressHandler.instance().provider(m_provider);
        }
    }

    public final ProgressDialog createDownloadProgressDialog() {
        Activity activity = m_provider.getActivity();
        int themeId;
        TypedValue typedValue = new TypedValue();
        // The dialog theme is resolved from the activity theme's alertDialogTheme attribute.
        activity.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        themeId = typedValue.resourceId;

        BaseProgressDialog progressDialog = new BaseProgressDialog(activity, themeId);
        progressDialog.setMessage(L.getString(R.string.DOWNLOADING_CLOUD_CONFIGURATION));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelable with back but not by touching outside, so only a deliberate cancel stops the
        // download.
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Posts work to the UI thread of the provider's activity, as the merge callback does.
     */
    public final void runOnUiThread(Runnable runnable) {
        Activity activity = m_provider.getActivity();
        activity.runOnUiThread(runnable);
    }

    /**
     * Looks up views within the content view passed to onCreateGuarded, so it must not be called
     * before that.
     */
    public View findViewById(int viewId) {
        return m_contentView.findViewById(viewId);
    }

    /**
     * Called on the UI thread after a merge so the concrete screen can redraw its watchlists.
     */
    public abstract void refreshWatchlistView();

    /**
     * Caption id of the device this app runs on, compared with m_selectedDevice for same-device
     * imports.
     */
    public static int currentDevice() {
        return WatchlistSyncHelper.currentDevice();
    }
}
