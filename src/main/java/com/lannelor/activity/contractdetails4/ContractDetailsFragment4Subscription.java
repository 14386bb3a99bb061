/*
 * Keeps one combined market-data subscription on the contract record for the main container of the
 * contract details screen. It merges the flags of every tab and of the bottom-sheet and top-panel
 * sections. The constructor registers a local broadcast receiver for three actions and then builds
 * the tabs. rebuildTabs empties and refills the shared flag holders and tab list, then
 * resubscribes and requests more data only when something changed. The receiver mostly sets atomic
 * request flags for the UI side to read. updateFromRecord compares record values with cached
 * fields to decide whether the UI needs a redraw.
 */
package com.lannelor.activity.contractdetails4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;

import control.Control;
import control.IRecordListener;
import control.IRecordListenerPartition;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PartitionAllocationFlagsHolder;

public class ContractDetailsFragment4Subscription extends ContractDetails4SectionSubscription {
  public ContractDetailsFragment4Subscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic, ContractDetailsData cdData) {
    super(key, logic, cdData, ContractDetails4SectionDescriptor.MAIN_CONTAINER);
    // The anonymous IntentFilter subclass adds two more actions in its initializer, so one
    // receiver gets all three; cleanup must unregister it.
    LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).registerReceiver(m_broadcastsReceiver,
            new IntentFilter("TABS_EDITOR_CLOSED") {{
              addAction("SECTIONS_EDITOR_CLOSED");
              addAction("BUYSELL_BUTTONS_ORDER_CHANGES");
            }});
    // Runs during construction, so the aggregated listener is already subscribed when the object
    // is returned.
    rebuildTabs();
  }

  /**
   * Safe to call again: it rebuilds both flag holders and m_tabs from the current descriptors and
   * resubscribes the aggregated listener.
   */
  public void rebuildTabs() {
    //empty listener just to be able to request update for only symbol tick
    IRecordListener recordListener = () -> new FlagsHolder(MktDataField.SYMBOL);

    ContractDetailsData cdData = getCdData();
    Record cdRecord = cdData.record();
    // The result of subscribing the temporary listener is taken as whether this is the record's
    // first subscription.
    boolean isFirstTimeSubscribe = cdRecord.subscribe(recordListener, true);

    // Taken before the clear below, because flags() hands back m_componentsFlags itself, which is
    // emptied and refilled in place.
    FlagsHolder oldFlags = new FlagsHolder(m_aggregatedRecordListener.flags());

    // Kept as its encoded string for the same reason, so it can be compared with the rebuilt
    // partition flags later.
    String oldPartitionFlagsImage = m_aggregatedRecordListener.partitionFlags().getEncodedFlags();

    // The aggregated listener is taken off the record before its holders are changed, and is added
    // back only after they are refilled.
    cdRecord.unsubscribe(m_aggregatedRecordListener, true);

    //removing obsolete tabs' info
    m_partitionComponentsFlags.clear();
    m_componentsFlags.clear();
    m_tabs.clear();

    // Base market flags go in first, then each tab's and each section's flags are added on top.
    m_componentsFlags.addAll(marketFlags());

    // When partition portfolio is not allowed, the partition holder stays empty after the clear
    // above.
    boolean allowPartitionPortfolio = Control.instance().allowedFeatures().allowPartitionPortfolio();
    // m_tabs is refilled in the order getTabs returns.
    for (ContractDetails4TabDescriptor tab : ContractDetails4TabDescriptor.getTabs(getCdData())) {
      m_componentsFlags.addAll(tab.mktDataFlags(cdData));
      if (allowPartitionPortfolio) {
        m_partitionComponentsFlags.addFlags(tab.partitionFlags(cdData));
      }

      m_tabs.add(tab);
    }

    // Sections only add flags; they are not added to m_tabs.
    Stream.concat(ContractDetails4SectionDescriptor.getBottomSheetSections(), ContractDetails4SectionDescriptor.getTopPanelSections())
          .forEach(sectionDescriptor -> {
            m_componentsFlags.addAll(sectionDescriptor.sectionMktDataFlags(cdData));
            if (allowPartitionPortfolio) {
              m_partitionComponentsFlags.addFlags(sectionDescriptor.sectionPartitionFlags(cdData));
            }
          });

    // More data is requested on a first subscription, when market flags changed, or when the
    // encoded partition flags differ from the old image.
    boolean additionalMktDataRequestNeeded = isFirstTimeSubscribe;
    if (!additionalMktDataRequestNeeded) {
      //if no first time subscription - taking into account old flags which could have changed or not. If they did then we need to request additional event
      additionalMktDataRequestNeeded = MktDataField.isChanged(oldFlags, m_aggregatedRecordListener.flags());

      //need to check partition flags too
      if (!additionalMktDataRequestNeeded) {
        additionalMktDataRequestNeeded = !BaseUtils.equals(oldPartitionFlagsImage, m_aggregatedRecordListener.partitionFlags().getEncodedFlags());
      }
    }

    // No request is made when this subscribe returns false, even if the flags changed.
    if (cdRecord.subscribe(m_aggregatedRecordListener, true)) {
      if (additionalMktDataRequestNeeded) {
        Control.instance().requestAdditiveMktData(cdRecord);
      }
    }

    // The temporary listener is removed last, after the aggregated listener is back on the record.
    cdRecord.unsubscribe(recordListener);
  }

  @Override
  public void onUnsubscribeImpl() {
    Record cdRecord = getCdData().record();
    if (cdRecord.unsubscribe(m_aggregatedRecordListener, true)) {
      Control.instance().requestAdditiveMktData(cdRecord);
    }
  }

  @Override
  public void onSubscribeImpl() {
    Record cdRecord = getCdData().record();
    if (cdRecord.subscribe(m_aggregatedRecordListener, true)) {
      Control.instance().requestAdditiveMktData(cdRecord);
    }
  }

  @Override
  public PartitionAllocationFlagsHolder partitionFlags() {
    return new PartitionAllocationFlagsHolder();
  }

  @Override
  public void cleanup(IBaseFragment fragment) {
    // The receiver is removed before unsubscribing, so no broadcast can set request flags during
    // teardown.
    LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).unregisterReceiver(m_broadcastsReceiver);
    onUnsubscribeImpl();
    super.cleanup(fragment);
  }


  /**
   * Returns the live list, which rebuildTabs clears and refills.
   */
  public List tabs() {
    return m_tabs;
  }

  /**
   * Set to true by the receiver when the tabs editor closes; nothing in this class resets it.
   */
  public AtomicBoolean tabsRefreshClearingSelectionRequested() {
    return m_tabsRefreshClearingSelectionRequested;
  }

  /**
   * Set to true by the receiver when the sections editor closes; nothing in this class resets it.
   */
  public AtomicBoolean tabsRefreshRetainingSelectionRequested() {
    return m_tabsRefreshRetainingSelectionRequested;
  }

  //UI logic
  public boolean updateFromRecord(Record cdRecord) {
    // Each of the three checks updates its cache and marks a UI update only on change; all three
    // run, so every cache is refreshed.
    String newMktDataAvailability = cdRecord.mktDataAvailability();
    boolean uiUpdateNeeded = BaseUtils.notEqual(m_mktDataAvailability, newMktDataAvailability);
    if (uiUpdateNeeded) {
      m_mktDataAvailability = newMktDataAvailability;
    }

    boolean newOptionTraderAllowed = ContractDetailsUtils.allowOptionTrader(cdRecord);
    if (newOptionTraderAllowed != m_optionTraderAllowed) {
      m_optionTraderAllowed = newOptionTraderAllowed;
      uiUpdateNeeded = true;
    }

    // A null map leaves m_allowedSections unchanged; only the key set is compared, so a change in
    // parameter values alone does not trigger an update.
    Map sectionsMap = cdRecord.webSectionsAndParamsCD4();
    if (sectionsMap != null) {
      Set newSectionsMap = sectionsMap.keySet();
      if (!newSectionsMap.equals(m_allowedSections)) {
        uiUpdateNeeded = true;
        m_allowedSections = newSectionsMap;
      }
    }
    return uiUpdateNeeded;
  }

  /**
   * Set only when a button-order broadcast arrives and no ContractDetailsFragment4 is attached to
   * refresh right away.
   */
  public AtomicBoolean buySellButtonsOrderChangeRequested() {
    return m_buySellButtonsOrderChangeRequested;
  }

  @Override
  public String loggerName() {
    return "ContractDetailsFragment4Subscription";
  }

  public final AtomicBoolean m_tabsRefreshClearingSelectionRequested = new AtomicBoolean(false);
  public final AtomicBoolean m_tabsRefreshRetainingSelectionRequested = new AtomicBoolean(false);
  public final AtomicBoolean m_buySellButtonsOrderChangeRequested = new AtomicBoolean(false);

  public final BroadcastReceiver m_broadcastsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BaseUtils.equals("TABS_EDITOR_CLOSED", action)) {
        m_tabsRefreshClearingSelectionRequested.set(true);
      } else if (BaseUtils.equals("SECTIONS_EDITOR_CLOSED", action)) {
        m_tabsRefreshRetainingSelectionRequested.set(true);
      } else if (BaseUtils.equals("BUYSELL_BUTTONS_ORDER_CHANGES", action)) {
        // If the attached fragment is a ContractDetailsFragment4, its panel is refreshed at once;
        // otherwise the change is kept for later through the flag.
        IBaseFragment optionsChainFrag = fragment();
        if (optionsChainFrag instanceof ContractDetailsFragment4) {
          ((ContractDetailsFragment4) optionsChainFrag).refreshButtonsPanel();
        } else {
          m_buySellButtonsOrderChangeRequested.set(true);
        }
      }
    }
  };

  /**
   * Holds partition flags that are cleared and refilled by rebuildTabs.
   */
  public PartitionAllocationFlagsHolder m_partitionComponentsFlags = new PartitionAllocationFlagsHolder();

  public final FlagsHolder m_componentsFlags = new FlagsHolder();

  /**
   * Aggregates all presenters' flags to do only one MD request
   */
  public final IRecordListenerPartition m_aggregatedRecordListener = new IRecordListenerPartition() {
    // Both getters return the live holders, so the record sees whatever rebuildTabs last put in
    // them.
    @Override
    public PartitionAllocationFlagsHolder partitionFlags() {
      return m_partitionComponentsFlags;
    }

    @Override
    public FlagsHolder flags() {
      return m_componentsFlags;
    }
  };

  public final List m_tabs = new ArrayList<>();
  //UI logic fields
  public Set m_allowedSections;
  /**
   * Starts null and is updated by updateFromRecord.
   */
  public String m_mktDataAvailability;
  public boolean m_optionTraderAllowed;
}
