/*
 * Keeps a flat table of partition and position rows in step with a partitioned ZalbeVio portfolio
 * for the current account. subscribeDataUI sends one portfolio request; IntZalbeVioListener
 * callbacks then move to the UI thread and rebuild rows from full snapshots (processPortfolioInUI)
 * or patch them with position add, delete, update and partition changes. While an expand/collapse
 * animation or a pending holder expand runs, callbacks are parked in m_pending, and processPending
 * replays them once the flags clear. m_firstPositionIndex is the shared anchor: position indexes
 * from the portfolio are offset by it to find table rows, so every insertion or removal above the
 * position block must shift it. Section and subsection taps animate rows locally and also send
 * expand/collapse requests, after which a new snapshot replaces the rows.
 */
package com.lannelor.shared.activity.partitions;

import account.Account;
import account.IAccountListener;

import amc.datamodel.portfolio.IBasePortfolioTableModel;
import amc.table.ArTableRow;
import amc.table.ListState;
import amc.util.TwsColor;

import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.activity.partitions.ia.IAPartitionLogoLoader;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.zalbevio.BasePortfolioLogic;
import com.lannelor.shared.zalbevio.ZalbeVioBaseLogic;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;
import com.ib.utils.IbCommonUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import portfolio.Partition;
import portfolio.PartitionAllocationFlagsHolder;
import portfolio.Position;

import zalbevio.BaseZalbeVioListener;
import zalbevio.IUPortfolioListener;
import zalbevio.PartitionStorage;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;
import zalbevio.ZalbeVioUpdate;

import utils.ICallback;
import utils.NamedLogger;
import utils.S;

/**
 * Base logic class that encapsulates common logic of subscribing, unsubscribing and processing data
 * in partitioned Portfolio.
 */
public abstract class PartitionedPortfolioLogic extends BasePortfolioLogic {
  public static final NamedLogger LOG = new NamedLogger("PPL: ");
  /**
   * Milliseconds after a snapshot request during which onItemClick ignores taps.
   * processPortfolioInUI zeroes m_requestTime when the snapshot arrives, which lifts the block
   * early.
   */
  private static final long NO_UPDATE_TIME = 5000;

  /**
   * Resubscribes when the account changes, posting the work to the UI thread so it does not race
   * the row updates done there.
   */
  public final IAccountListener m_accountListener = new IAccountListener() {
    public void accountSelected( Account account) {
      LOG.log( "Portfolio: accountChangeEvent. New account is: " + account, true);
      m_model.runInUIThread( new Runnable() {
        public void run() {
          LOG.log( "Portfolio: accountChangeEvent.delayed. resubscribing...", true);
          // Passing false keeps this listener registered, because the account listener is still
          // needed for later switches.
          unsubscribeData( false);
          cleanup();
          // Data is requested again only while an adapter is attached, so a detached view stays
          // unsubscribed until it subscribes itself.
          if (m_tableModel.adapter() != null) {
            subscribeData( false);  // just resubscribe data, don't mess around with other listeners
          }
        }
      });
    }
  };
  /**
   * Owner of the table; receives the expanded-key, partition-info dialog, restore-row,
   * viewport-check and onPortfolio notifications issued from this logic.
   */
  public final IPartitionedPortfolioTableModel m_model;
  /**
   * The same instance is added to the portfolio in subscribeDataUI and passed to
   * removePortfolioListener in unsubscribeData.
   */
  public final IUPortfolioListener m_portfolioListener = new IntZalbeVioListener();
  public BaseTableModel m_tableModel;
  /**
   * Number of position rows the view can show; sent with requestPortfolio and used to decide
   * whether a returned viewport still contains the requested start.
   */
  public int m_viewportHeight;
  /**
   * Portfolio currently subscribed. Every UI-side handler compares the callback's portfolio with
   * this reference and ignores callbacks from any other instance. cleanup sets it to null.
   */
  public ZalbeVio m_portfolio;

  public Account m_account;
  public ZalbeVioType m_portfolioType;
  /**
   * Sorting settings start from Config and are sent with each requestPortfolio and
   * requestSortingChange; sortingTypeChanged replaces all three together.
   */
  public ZalbeVioSorting m_sortingType;
  public boolean m_sortAscending;
  public boolean m_absSorted;
  /**
   * False from a subscription or sort change until processPortfolioInUI runs. Position add, delete
   * and update handlers drop their input while it is false, since their indexes belong to a
   * snapshot not yet shown.
   */
  public boolean m_snapshotReceived;
  /**
   * Top-level partition model built by processSnapshotInUi: SectionData entries (each with its
   * subsections) and PieRow entries, in display order. Null after cleanupState; the tree walkers
   * then return early or log an error.
   */
  public List m_topSectionsRowsData;
  /**
   * Table row index of the first position row, one past the portfolio holder row, or -1 when
   * unknown. Readers use firstPositionIndex(), which turns -1 into 0.
   */
  public int m_firstPositionIndex = -1;
  /** requested in subscribeData() */
  public long m_requestTime;
  /** animation of expand/collapse running */
  public boolean m_animationRunning;
  /** animation is running for pending expand portfolio Holder partition. when this flag is set, animationRunning = false */
  public boolean m_pendingPortfolioHolderExpand;
  /**
   * Deferred PendingRunnable work, filled while isAnimating() is true and drained by
   * processPending. Adds, removals and copies synchronize on the list itself.
   */
  public final List m_pending = new ArrayList();
  /**
   * Symbol search remembered by searchSymbol until the logic is subscribed and has a snapshot;
   * retried after each partition update and cleared once it is sent.
   */
  public String m_searchToBeDone = null;
  /**
   * Row index found by a symbol search that the adapter could not expand yet; expanded and cleared
   * by forceViewportMoveInUI, cleared by unbind.
   */
  public Integer m_pendingExpandAfterSearch;
  /**
   * True while a snapshot is laid out and its scroll is pending; viewportPositionChanged then
   * treats scrolling as programmatic and sends no unforced viewport move.
   */
  public boolean m_scrollBlocked;
  /**
   * Expander subscription key of the position row the user expanded, set through expandedRowKey.
   * Each snapshot either restores that row or drops the key when its position is gone.
   */
  public String m_expandedRowKey;

  /**
   * m_viewportPosition is inherited from the base class. Sorting comes from Config, with legacy
   * sorting values migrated before use.
   */
  public PartitionedPortfolioLogic( IPartitionedPortfolioTableModel model, int viewportHeight, int viewportPosition) {
    m_model = model;
    m_viewportHeight = viewportHeight;
    m_viewportPosition = viewportPosition;
    m_tableModel = model.tableModel();
    m_portfolioType = BaseClient.regularPortfolioType();

    m_sortingType = ZalbeVioSorting.migrateLegacySortingIfNeeded( Config.INSTANCE.portfolioSorting());
    m_sortAscending = Config.INSTANCE.portfolioSortingAscending();
    m_absSorted = Config.INSTANCE.portfolioSortingAbs();
  }

  public static Control control() {
    return Control.instance();
  }

  /**
   * Columns come from the shared partitioned-portfolio layout, so all instances report the same
   * market data fields.
   */
  public Collection getColumnsMktDataField() {
    return BaseLayoutManager.getPartitionedPortfolioLayout().getColumnsMktDataField();
  }

  public final void setSnapshotReceived( boolean snapshotReceived) {
    m_snapshotReceived = snapshotReceived;
    if (Control.logAll()) LOG.warning( "setSnapshotReceived=" + snapshotReceived);
  }

  /**
   * The no-argument form also registers the account listener; the account listener itself
   * resubscribes with false to avoid adding itself twice.
   */
  public void subscribeData() { subscribeData( true); }
  public void subscribeData( final boolean subscribeAccount) {
    // All subscription work runs on the UI thread because it clears and rebuilds the table rows.
    m_tableModel.runInUIThread( new Runnable() {
      public void run() {
        subscribeDataUI( subscribeAccount);
      }
      public String toString() { return "PartitionedPortfolioLogic.subscribeData"; }
    });
  }

  public final void subscribeDataUI( boolean subscribeAccount) {
    // The table is emptied and the snapshot flag cleared before the request, so incremental
    // updates for the old rows cannot land in the new table.
    clearModelAndShowLoading();
    setSnapshotReceived( false);
    // Starts the NO_UPDATE_TIME tap guard and marks a request as outstanding for resubscribeData.
    m_requestTime = System.currentTimeMillis();
    m_account = control().account();

    if (subscribeAccount) {
      control().addAccountListener( m_accountListener);
    }

    // The previous portfolio is kept to compare: a different instance wipes tree, anchor and
    // viewport via cleanupState, while the same instance keeps the tree so expanded partitions are
    // requested again.
    ZalbeVio prev = m_portfolio;
    m_portfolio = control().zalbeVio( m_account, m_portfolioType);

    // The partitioned mode is set before the listener is added and before the request below is
    // sent.
    m_portfolio.mode( ZalbeVio.Mode.PARTITIONED);
    m_portfolio.addPortfolioListener( m_portfolioListener);

    // if portfolio is changed, clear state
    if (m_portfolio != prev)
      cleanupState();

    // The request carries the current holder id (DFLT without partition storage), the expanded
    // section and subsection ids with their flags and the row-type flags, so the portfolio can
    // rebuild the layout the user had.
    String partitionId = getPositionsHolderId( ZalbeVio.partitionStorage());
    String ids = expandedPartitionRowIds();
    String rowTypesFlags = getRowTypesFlags();
    String capabilities = getClientPortfolioCapabilities();
    boolean enableCombos = Config.INSTANCE.comboPositionsEnabled();
    // Remembered so the snapshot handler can tell whether the returned viewport start differs from
    // the one asked for.
    m_lastRequestedViewportPosition = m_viewportPosition;
    ZalbeVioBaseLogic.requestPortfolio( m_portfolio, positionDataFlags(), m_viewportHeight, m_viewportPosition,
        m_sortingType, m_sortAscending, m_absSorted, null, null, rowTypesFlags, ids, partitionId,
        TwsThemeUtils.getApplicationTheme( m_tableModel.context()), capabilities, enableCombos);

    // Marks the row of the requested holder as loading until its positions arrive.
    setLoadingPartition( partitionId);

    // clear pending out of the retired portfolio
    synchronized (m_pending) {
      m_pending.clear();
    }

    if (S.debugEnabled()) LOG.debug( "PartitionedPortfolioLogic: Subscribed for portfolio. Account is " + m_account);
  }

  public String getRowTypesFlags() {
    return getDefaultRowTypesFlags();
  }

  /**
   * Sets the loading flag on exactly the top rows and subsections whose id equals
   * positionsHolderId and clears it on all others; null clears every flag. A subsection that was
   * loading and expanded but is no longer the requested holder is also collapsed when it is still
   * the current portfolio holder.
   */
  public final void setLoadingPartition( String positionsHolderId) {
    if (Control.logAll()) LOG.warning( "setLoadingPartition(positionsHolderId=" + positionsHolderId + ")");
    // Before the first tree snapshot there are no rows to mark.
    if (m_topSectionsRowsData == null) return;

    for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
      PartitionedPortfolioRow.BaseTopRowData topRowData = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
      topRowData.setLoading( BaseUtils.equals( topRowData.id(), positionsHolderId));
      if( topRowData instanceof PartitionedPortfolioRow.SectionData) {
        List subsections = ((PartitionedPortfolioRow.SectionData) topRowData).subsections();
        if (subsections != null) {
          for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
            PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
            String id = subsectionData.id();
            boolean load = BaseUtils.equals( id, positionsHolderId);
            boolean collapseOldSubsection = subsectionData.isLoading() && !load && subsectionData.expanded();
            if (collapseOldSubsection) {
              // collapse the previously loading subsection if it is still the portfolio holder
              String holderId = ZalbeVio.portfolioHolderId();
              if (holderId != null && BaseUtils.equals( id, holderId)) {
                subsectionData.setExpanded( false);
              }
            }
            subsectionData.setLoading( load);
          }
        }
      }
    }
  }

  /**
   * Collapses every expanded section or subsection flagged as portfolio holder except the one with
   * the given id, so after an incremental snapshot only the actual positions holder stays open.
   */
  public final void collapseNonPartitionHolders( String positionsHolderId) {
    if (m_topSectionsRowsData == null) return;
    for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
      PartitionedPortfolioRow.BaseTopRowData topRowData = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
      // Only section-type top rows are checked; pie entries are left as they are.
      if( topRowData instanceof PartitionedPortfolioRow.BaseSectionData)
        collapseIfNonPartitionHolder( positionsHolderId, topRowData);
      if( topRowData instanceof PartitionedPortfolioRow.SectionData) {
        List subsections = ((PartitionedPortfolioRow.SectionData) topRowData).subsections();
        if (subsections != null) {
          for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
            PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
            collapseIfNonPartitionHolder( positionsHolderId, subsectionData);
          }
        }
      }
    }
  }

  /**
   * Casts to BaseSectionData, so callers must pass section or subsection data. The row collapses
   * only when it is a portfolio holder, is expanded and is not the given positions holder.
   */
  public static void collapseIfNonPartitionHolder( String positionsHolderId, PartitionedPortfolioRow.BaseTopRowData topRowData) {
    boolean isPH = ((PartitionedPortfolioRow.BaseSectionData) topRowData).isPortfolioHolder();
    boolean isExpanded = ((PartitionedPortfolioRow.BaseSectionData) topRowData).expanded();
    boolean isPositionsHolder = BaseUtils.equals( topRowData.id(), positionsHolderId);
    if (isPH && isExpanded && !isPositionsHolder) {
      topRowData.setExpanded( false);
    }
  }

  /**
   * Builds the row-type request string: entries separated by ';', each a numeric row type, a ','
   * and colon-separated flag codes. Types 1, 2 and 4 are the section, subsection and pie types
   * processSnapshotInUi reads. With daily P&L allowed and both optional features on, the type-2
   * entry is '2,dpl:mv:ro:ia'.
   */
  public static String getDefaultRowTypesFlags() {
    boolean iaMode = AllowedFeatures.allowInteractiveAdvisors();
    boolean roMode = AllowedFeatures.allowReadonlyPartition();
    return ""
        + "1," + getDefSectionFlags() + ";"
        + "2," + pnlFlag() + ":mv" + (roMode ? ":ro" : "") + (iaMode? ":ia" : "") + ";"
        + "4,pas:pae:pt:fp;"
        + "8,u1:u1"
        ;
  }
  
  /**
   * Requests the daily P&L code when account daily P&L is allowed, otherwise the unrealized one;
   * the provider's pnl() reads the matching value.
   */
  public static String pnlFlag() {
    return SharedFactory.getClient().allowAccountDailyPnl() ? "dpl" : "fupl";
  } 
  
  /**
   * For a partition (zalbeVio true) the account daily P&L permission picks the label, for a
   * contract the contract P&L permission; allowed gives the plain P&L label, otherwise the
   * unrealized P&L label.
   */
  public static String pnlLabel(boolean zalbeVio) {
    boolean allowPnl = zalbeVio ? SharedFactory.getClient().allowAccountDailyPnl() : SharedFactory.getClient().allowContractPnl();
    return L.getString( allowPnl ? R.string.P_AND_L_PLAIN : R.string.P_AND_L_UNREAL);
  }

  public String getSectionFlags() {
    return getDefSectionFlags();
  }

  /**
   * Collects section flag codes in a PartitionAllocationFlagsHolder and returns its encoded form.
   * Optional codes depend on the advisor, read-only, daily P&L and s_allowFundsOnHold features.
   * With daily P&L allowed, both the daily code (through pnlFlag) and the unrealized code are
   * added.
   */
  public static String getDefSectionFlags() {
    PartitionAllocationFlagsHolder flags = new PartitionAllocationFlagsHolder();
    flags.addFlag( pnlFlag());
    flags.addFlag( "mv");
    if (AllowedFeatures.allowInteractiveAdvisors()) {
      flags.addFlag( "ia");
    }
    if (AllowedFeatures.allowReadonlyPartition()) {
      flags.addFlag( "ro");
    }
    flags.addFlag( "rpl");
    flags.addFlag( "nl");
    flags.addFlag( "el");
    flags.addFlag( "mm");
    flags.addFlag( "sm");
    if (SharedFactory.getClient().allowAccountDailyPnl())
      flags.addFlag( "fupl");
    flags.addFlag( "idt");
    flags.addFlag( "gt");
    flags.addFlag( "gv");

    if (AllowedFeatures.s_allowFundsOnHold.simulated( true))
      flags.addFlag( "foh");
    
    flags.addFlag( "af");

    return flags.getEncodedFlags();
  }

  /**
   * Subsections request an empty flag set here; the method is public and non-final, so subclasses
   * may supply codes.
   */
  public String getSubsectionFlags() {
    PartitionAllocationFlagsHolder flags = new PartitionAllocationFlagsHolder();
    return flags.getEncodedFlags();
  }

  /**
   * Without partition storage the fixed id DFLT is sent as the positions holder.
   */
  public String getPositionsHolderId( PartitionStorage partitionStorage) {
    return partitionStorage == null ? "DFLT" : partitionStorage.positionsHolderId();
  }

  /**
   * Serializes expanded partitions: each expanded SECTION appends id, FLD_SEP, section flags and
   * GRP_SEP, followed by the same group for each of its expanded subsections. Subsections of
   * collapsed sections are skipped. Returns null without a tree and an empty string when nothing
   * is expanded.
   */
  public String expandedPartitionRowIds() {
    if (m_topSectionsRowsData == null) return null;

    StringBuilder ret = new StringBuilder();
    for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
      PartitionedPortfolioRow.BaseTopRowData topRowData = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
      if (topRowData.getType() == PartitionedPortfolioRowType.SECTION && topRowData instanceof PartitionedPortfolioRow.SectionData) {
        PartitionedPortfolioRow.SectionData section = (PartitionedPortfolioRow.SectionData) topRowData;
        if (section.expanded()) {
          ret.append( topRowData.id());
          ret.append( FixUtils.FLD_SEP);
          ret.append( getSectionFlags());
          ret.append( FixUtils.GRP_SEP);

          List subsections = section.subsections();
          if (subsections != null) {
            for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
              PartitionedPortfolioRow.SubsectionData subsection = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
              if (subsection.expanded()) {
                ret.append( subsection.id());
                ret.append( FixUtils.FLD_SEP);
                ret.append( getSubsectionFlags());
                ret.append( FixUtils.GRP_SEP);
              }
            }
          }
        }
      }
    }
    return ret.toString();
  }

  /**
   * Shows the LOADING list state and removes every row; the snapshot flag is cleared as well so
   * stray incremental updates are ignored until the next snapshot.
   */
  public final void clearModelAndShowLoading() {
    m_tableModel.listState( ListState.LOADING, null);
    m_tableModel.removeAll();
    setSnapshotReceived( false);
  }

  public void unsubscribeData() {
    unsubscribeData( true);
  }

  /**
   * unregister false keeps the account listener, as used by the account-change handler.
   */
  public void unsubscribeData( boolean unregister) {
    if (unregister) {
      control().removeAccountListener( m_accountListener);
    }

    // Only a subscribed logic detaches; clearing m_account makes subscribed() false, which stops
    // request sending, viewport moves and pending replay.
    if (m_account != null) {
      // The portfolio is looked up again by account and type rather than taken from m_portfolio.
      ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
      portfolio.removePortfolioListener( m_portfolioListener);
      if (S.debugEnabled()) LOG.debug( "unsubscribed from portfolio " + portfolio);
      m_account = null;
      setSnapshotReceived( false);
      clearModelAndShowLoading();
    }
  }

  /**
   * With m_portfolio null, callbacks from the old portfolio fail the identity checks in every
   * UI-side handler.
   */
  public void cleanup() {
    m_portfolio = null;
    cleanupState();
    LOG.log("PartitionedPortfolioLogic.cleanup() - destroyed", true);
  }

  /**
   * Resets everything derived from the old tree: expanded position key (with a model
   * notification), partition storage, tree, anchor and viewport start. Clearing the holder-expand
   * flag lets isAnimating() return false again.
   */
  public final void cleanupState() {
    m_expandedRowKey = null;
    cleanPartitionStorage();

    m_topSectionsRowsData = null;
    m_model.fireExpandedKeyDeleted();
    m_firstPositionIndex = -1;
    m_viewportPosition = 0;
    
    m_pendingPortfolioHolderExpand = false;
    if (Control.logAll()) LOG.warning( "cleanupState(); set firstPositionIndex=-1; pendingPortfolioHolderExpand to false");
  }

  public void cleanPartitionStorage() {
    control().partitionStorage( null);
  }

  /**
   * Dispatches a row tap to section, subsection or wizard handling after two guards: taps within
   * NO_UPDATE_TIME of an outstanding snapshot request and taps during an animation are dropped.
   * Other row types do nothing.
   */
  public void onItemClick( int position, PartitionedPortfolioRow ppRow,
      PartitionedPortfolioRowsAnimation animation, boolean sendCollapse) {
    PartitionedPortfolioRowType type = ppRow.type();
    if (S.debugEnabled()) {
      LOG.debug( "PartitionedPortfolioLogic.onItemClick(position=" + position + ") row=" + ppRow);
      LOG.debug( " animationRunning=" + m_animationRunning + "; pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand + "; firstPositionIndex=" + m_firstPositionIndex);
    }

    // m_requestTime is 0 once a snapshot has been handled. Otherwise a tap 1200 ms after the
    // request is ignored because 1200 is below 5000.
    if (m_requestTime != 0) {
      long passedTime = System.currentTimeMillis() - m_requestTime;
      if (S.debugEnabled()) LOG.debug( " passed " + passedTime + " ms from snapshot giving request");
      if (passedTime < NO_UPDATE_TIME) {
        LOG.debug( "  item click ignored (waiting snapshot) position=" + position + ": " + ppRow);
        return;
      }
    }

    if (isAnimating()) {
      LOG.debug( "  item click ignored: animationRunning=" + m_animationRunning + "; pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand);
      return;
    }

    switch (type) {
      case SECTION:
        onSectionClick( position, ppRow, animation, sendCollapse);
        break;

      case SUBSECTION:
        onSubsectionClick( position, ppRow, animation, sendCollapse);
        break;

      case WIZARD:
        onWizardClick( ppRow, animation);
        break;
        
      default:
        break;
    }

    // animationRunning stays set only while rows are being animated
    m_animationRunning = animation.hasRows();
    if (Control.logAll()) LOG.warning( "EO onItemClick. set animationRunning=" + m_animationRunning);
  }

  public final void onWizardClick( PartitionedPortfolioRow row, PartitionedPortfolioRowsAnimation animation) {
    row.wizardData();
    throw new NullPointerException();
  }

  /**
   * When section.hasPortfolioHolder reports the current holder id and an All positions row exists,
   * All positions is expanded first. The result tells the caller whether it should still collapse
   * this section: true when nothing was done, and after the expand only when the section itself is
   * not the holder.
   */
  public final boolean expandAllPositionsByContractSectionIfNeeded( PartitionedPortfolioRow.BaseSectionData section,
      PartitionedPortfolioRowsAnimation animation) {
    int index = getAllPositionsRowIndex();
    String portfolioHolderId = ZalbeVio.portfolioHolderId();
    boolean isPortfolioHolder = portfolioHolderId != null && section.hasPortfolioHolder( portfolioHolderId);
    if (isPortfolioHolder && index != -1) {
      expandAllPositionsByContractSection( animation, index);
      return !section.isPortfolioHolder();
    }

    return true;
  }

  /** Portfolio holder may be located on subsections as well. So collapse this subsection or section */
  public final boolean collapsePortfolioHolderRow( PartitionedPortfolioRowsAnimation animation,
      final int portfolioHolderIndex,
      final PartitionedPortfolioRow portfolioHolderRow) {
    // Collapses the current holder by its row type without sending a collapse request (fromCode is
    // the send flag), animating as a holder so its first rows move. Any other row type is logged
    // and returns false, so the caller attaches no finish callback.
    PartitionedPortfolioRowType portfolioHolderType = portfolioHolderRow.type();
    if (Control.logAll()) LOG.warning( "    PartitionedPortfolioRowType=" + portfolioHolderType);
    boolean fromCode = false;
    if (portfolioHolderType == PartitionedPortfolioRowType.SECTION)
      collapseSection( portfolioHolderIndex, portfolioHolderRow, animation, fromCode, true, null);
    else if (portfolioHolderType == PartitionedPortfolioRowType.SUBSECTION) {
      collapseSubsection( portfolioHolderIndex, portfolioHolderRow, animation, fromCode, true);
    }
    else {
      LOG.err( "collapsePortfolioHolderRow error: portfolioHolderType=" + portfolioHolderType + " portfolioHolderIndex=" + portfolioHolderIndex);
      return false;
    }
    return true;
  }

  /**
   * Collapses a subsection's position rows. Rows below it are split into animated and
   * removed-at-once lists; the removed block is reported to the animation, and the animated rows
   * are taken out when the animation finishes. The expanded flag is cleared only once the rows are
   * gone, and a collapse request is sent last when asked.
   */
  public final void collapseSubsection( final int subsectionIndex,
      final PartitionedPortfolioRow subsectionRow,
      final PartitionedPortfolioRowsAnimation animation,
      final boolean sendCollapseSubsection,
      final boolean isPortfolioHolder) {
    final boolean toLog  = Control.logAll();
    if (toLog) LOG.warning( "collapseSubsection() index=" + subsectionIndex + "; subsectionRow=" + subsectionRow);
    animation.addRow( subsectionRow);

    PartitionedPortfolioRow.SubsectionData subsectionData = subsectionRow.subSectionData();
    String subsectionRowId = subsectionData.id();

    // Switches the animation to collapsing and clears the stored holder id if this subsection is
    // the holder.
    startCollapsePartition( animation, subsectionRowId);

    final ArTableRow rows = m_tableModel.rows();
    if (toLog) LOG.warning( " rowId=" + subsectionRowId + "; rows num=" + rows.size());
    final List rowsToAnimate = new ArrayList();
    final List rowsToRemove = new ArrayList();
    // Subsection rows are not collected here, only the position, cash and header rows directly
    // below.
    collectCollapseSubsectionRows( subsectionIndex, animation, rows, rowsToAnimate, rowsToRemove, isPortfolioHolder);

    final int rowsToRemoveNum = rowsToRemove.size();
    if (toLog) LOG.warning( " collected " + rowsToAnimate.size() + " rowsToAnimate and "
        + rowsToRemoveNum + " rowsToRemove; maxRowsToAnimate=" + animation.maxRowsToAnimate());
    dropRows( rows, rowsToRemove);
    if (toLog) LOG.warning( "  removed " + rowsToRemoveNum + " rows. remained " + rows.size() + " rows");

    // The animation learns about the block that vanished without animating before the finish
    // callback is registered.
    onRowsRemoved( animation, subsectionIndex, isPortfolioHolder, rowsToAnimate, rowsToRemoveNum);

    // Captured so the finish callback resets the anchor only if no snapshot moved it while the
    // rows were animating.
    final int firstPositionIndex = m_firstPositionIndex;
    if (!rowsToAnimate.isEmpty()) {
      animation.addOnFinishCallback( new Runnable() {
        public void run() {
          if (toLog) {
            LOG.warning( "collapseSubsection() animation finished");
          }
          utils.ArrayList rows = m_tableModel.rows();
          for (Iterator iterator = rowsToAnimate.iterator(); iterator.hasNext();) {
            PartitionedPortfolioRow row = (PartitionedPortfolioRow) iterator.next();
            rows.remove(row);
            row.animation(null);
          }
          subsectionRow.animation(null);

          // Runs before the flags clear, so replayed pending updates see the reset anchor.
          resetFirstPositionIndexIfNeeded( firstPositionIndex);
          setAnimationFinished();
          
          subsectionData.setExpanded( false);
          m_tableModel.fireTableChanged();
          animation.postListInvalidate();
        }
      });
    }
    else {
      // With nothing to animate the anchor is reset at once, but only when this subsection is the
      // current holder.
      if (BaseUtils.equals( ZalbeVio.portfolioHolderId(), subsectionRowId)) {
        m_firstPositionIndex = -1;
        if (toLog) LOG.warning( "  set firstPositionIndex=-1");
      }

      setAnimationFinished();
      subsectionData.setExpanded( false);
    }

    // Fired even while rows animate, so the view redraws with the removed block gone.
    m_tableModel.fireTableChanged();
    if (sendCollapseSubsection) {
      sendCollapseSubsection( subsectionRowId);
    }
  }

  /**
   * Sets the anchor to -1 only if it still equals the value captured before the collapse. Example:
   * 7 captured, a snapshot sets 4 during the animation, then 4 is kept.
   */
  public final void resetFirstPositionIndexIfNeeded( int firstPositionIndex) {
    boolean toLog = Control.logAll();
    if (firstPositionIndex == m_firstPositionIndex) {
      m_firstPositionIndex = -1;
      if (toLog) LOG.warning( "  set firstPositionIndex=" + m_firstPositionIndex);
    }
    else {
      if (toLog) LOG.warning( "  new firstPositionIndex=" + m_firstPositionIndex + " comes during collapse - ignore firstPositionIndex reset");
    }
  }

  /**
   * Rows are removed by object rather than by index, so the order of rowsToRemove does not matter.
   */
  public static void dropRows( ArTableRow rows, List rowsToRemove) {
    for (Iterator iterator = rowsToRemove.iterator(); iterator.hasNext();) {
      PartitionedPortfolioRow toRemove = (PartitionedPortfolioRow) iterator.next();
      rows.remove( toRemove);
    }
  }

  /**
   * Non-expandable sections ignore taps; collapsed sections expand. An expanded section collapses
   * only when it is not All positions and the partition copy exists with a size other than 1; a
   * null copy also blocks the collapse.
   */
  public final void onSectionClick( final int index, final PartitionedPortfolioRow sectionRow,
      final PartitionedPortfolioRowsAnimation animation, boolean sendCollapseAndExpand) {
    final PartitionedPortfolioRow.SectionData sectionData = sectionRow.sectionData();
    LOG.debug( "onSectionClick(sendRequest=" + sendCollapseAndExpand + ") index=" + index + "; sectionRow=" + sectionRow + "; sectionData=" + sectionData);
    if (!sectionData.expandable()) return;

    if (sectionData.expanded()) {
      List uiCopy = ZalbeVio.getPartitionsUiCopy();

      if (!sectionData.isAllPositions() && uiCopy != null && uiCopy.size() != 1) {
        // All positions section and a single partition are not collapsed.
        // Otherwise the All positions section is expanded first and then this section is collapsed
        if (expandAllPositionsByContractSectionIfNeeded( sectionData, animation)) {
          // Sections are always collapsed as a holder here, so their first rows animate and the
          // rest are removed at once.
          collapseSection( index, sectionRow, animation, sendCollapseAndExpand, true,
              new Runnable() {
            public void run() {
              if (Control.logAll()) LOG.warning( "section collapsed. index=" + index
                    + "; subsectionRow=" + sectionRow);
            }
          });
        }
      }
    }
    else {
      expandSection( index, sectionRow, sectionData, animation, sendCollapseAndExpand);
    }
  }

  /**
   * Non-expandable subsections ignore taps; collapsed ones expand.
   */
  public void onSubsectionClick( final int index,
      PartitionedPortfolioRow subsectionRow,
      PartitionedPortfolioRowsAnimation animation,
      boolean sendCollapseAndExpand) {
    if (Control.logAll()) LOG.warning( "onSubsectionClick(sendRequest=" + sendCollapseAndExpand + ") index=" + index + "; subsectionRow=" + subsectionRow);
    PartitionedPortfolioRow.SubsectionData subsectionData = subsectionRow.subSectionData();
    if (!subsectionData.expandable()) return;

    if (subsectionData.expanded()) {
      // While an All positions row exists, tapping an expanded subsection expands All positions
      // instead of collapsing; if All positions is already expanded nothing happens. Only without
      // that row does the subsection collapse.
      int allPositionsRowIndex = getAllPositionsRowIndex();
      if (allPositionsRowIndex != -1) expandAllPositionsByContractSection( animation, allPositionsRowIndex);
      else collapseSubsection( index, subsectionRow, animation, sendCollapseAndExpand, true);
    }
    else {
      expandSubsection( index, subsectionRow, subsectionData, animation, sendCollapseAndExpand);
    }
  }

  /**
   * Expands the All positions row at index4All with a request, unless it is already expanded.
   */
  public final void expandAllPositionsByContractSection( PartitionedPortfolioRowsAnimation animation, final int index4All) {
    PartitionedPortfolioRow allPositions = (PartitionedPortfolioRow) m_tableModel.rows().gett( index4All);
    if (!allPositions.expanded()) {
      PartitionedPortfolioRow.SectionData sectionData =
          allPositions.sectionData();
      expandSection( index4All, allPositions, sectionData, animation, true);
    }
  }

  /**
   * Linear scan for the first SECTION row whose data reports All positions; -1 when there is none.
   */
  public final int getAllPositionsRowIndex() {
    ArTableRow rows = m_tableModel.rows();
    int n = rows.size();
    for (int i = 0; i < n; i++) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.get( i);
      if (row.type() != PartitionedPortfolioRowType.SECTION) continue;
      PartitionedPortfolioRow.SectionData sectionData = row.sectionData();
      if (sectionData != null && sectionData.isAllPositions())
        return i;
    }
    return -1;  // not found
  }

  /**
   * Two paths. Sending for a holder section: the current holder row collapses, the section is
   * marked expanded after that animation, loading and snapshot state reset, and an expand request
   * is sent. Otherwise rows are inserted locally from cached data: subsection rows under the
   * section, then position rows up to the animation limit, with the rest inserted when the
   * animation ends.
   */
  public final void expandSection( final int index,
      final PartitionedPortfolioRow sectionRow,
      final PartitionedPortfolioRow.SectionData sectionData,
      final PartitionedPortfolioRowsAnimation animation,
      final boolean sendCollapseAndExpand) {
    // Captured before the current holder is collapsed, so the request names the holder that was
    // open at tap time.
    String positionsHolderId = ZalbeVio.portfolioHolderId();
    boolean isPortfolioHolder = sectionData.isPortfolioHolder();

    boolean toLog = Control.logAll();
    LOG.log( "expandSection(index=" + index + "; sendRequest=" + sendCollapseAndExpand + ") isPortfolioHolder=" + isPortfolioHolder +"; sectionData=" + sectionData, true);

    final String id = sectionRow.id();
    if (sendCollapseAndExpand && isPortfolioHolder) {
      // so we have to collapse this portfolio holder
      if (toLog) LOG.warning( " collapse current with animation and send request");
      collapsePortfolioHolderRow( animation, new Runnable() {
        public void run() {
          sectionData.setExpanded( true);
          setAnimationFinished();
        }
      });

      // Until the new snapshot, incremental position updates are ignored and taps stay blocked for
      // up to NO_UPDATE_TIME.
      setSnapshotReceived( false);
      m_requestTime = System.currentTimeMillis();
      setLoadingPartition( id);
      m_tableModel.fireTableChanged();

      sendExpandSubsection( id, positionsHolderId);
    }
    else {
      if (toLog) LOG.warning( " just expand with animation");
      animation.setExpanding();
      sectionData.setExpanded( true);

      List rowsToAnimate = new ArrayList();
      List rowsToInsert = new ArrayList();
      // index2 is the last subsection row inserted and index3 the last position row inserted now;
      // the deferred rows go after index3.
      int index2 = expandSubsections( index, sectionData, animation, rowsToAnimate);
      int index3 = expandPositions( index2, sectionData, animation, rowsToAnimate, rowsToInsert);

      LOG.log( " collected " + rowsToAnimate.size() + " rowsToAnimate and "
          + rowsToInsert.size() + " rowsToInsert; index2=" + index2 + "; index3=" + index3, true);

      // index3 differs from index only when rows were inserted, so nothing is redrawn for an empty
      // section.
      if (index3 != index) {
        m_tableModel.fireTableChanged();
      }

      setCleanAnimationOnFinish( animation, rowsToAnimate, rowsToInsert, index3);

      // The local expand is mirrored to the portfolio with no holder id.
      if (sendCollapseAndExpand) {
        sendExpandSection( id, null);
      }
    }
  }

  /**
   * With a request (the tap path) the subsection becomes the new holder: the current holder
   * collapses, the subsection is marked expanded after that animation, loading and snapshot state
   * reset, and an expand request naming the old holder is sent. Without a request its cached
   * positions are inserted locally.
   */
  public final void expandSubsection( final int index,
      final PartitionedPortfolioRow subsectionRow,
      final PartitionedPortfolioRow.SubsectionData subsectionData,
      final PartitionedPortfolioRowsAnimation animation,
      boolean sendCollapseAndExpand) {
    final boolean toLog = Control.logAll();
    if (toLog) LOG.warning( "expandSubsection(sendRequest=" + sendCollapseAndExpand + ", index=" + index + ") firstPositionIndex=" + m_firstPositionIndex + "; subsectionData=" + subsectionData);

    String id = subsectionData.id();

    if (sendCollapseAndExpand) {
      // so we have to collapse this subsection or portfolio holder partition
      String positionsHolderId = ZalbeVio.portfolioHolderId();
      collapsePortfolioHolderRow( animation, new Runnable() {
        public void run() {
          subsectionData.setExpanded( true);
          setAnimationFinished();
        }
      });

      setSnapshotReceived( false);
      m_requestTime = System.currentTimeMillis();
      setLoadingPartition( id);
      m_tableModel.fireTableChanged();

      // Unlike expandSection, this path runs whether or not the subsection is flagged as portfolio
      // holder.
      sendExpandSubsection( id, positionsHolderId);
    }
    else {
      animation.setExpanding();
      animation.addRow( subsectionRow);

      List rowsToAnimate = new ArrayList();
      List rowsToInsert = new ArrayList();
      // Positions go straight below the subsection row; subsections have no child partitions.
      int index2 = expandPositions( index, subsectionData, animation, rowsToAnimate, rowsToInsert);

      if (toLog) LOG.warning( " collected " + rowsToAnimate.size() + " rowsToAnimate and "
          + rowsToInsert.size() + " rowsToInsert; maxRowsToAnimate=" + animation.maxRowsToAnimate());
      m_tableModel.fireTableChanged();

      subsectionData.setExpanded( true);

      setCleanAnimationOnFinish( animation, rowsToAnimate, rowsToInsert, index2);
    }
  }

  /**
   * Collapses the row at m_firstPositionIndex - 1 when its id equals the current holder id, and
   * attaches onFinish to the animation. onFinish runs at once when the anchor is 0 or -1, the
   * index is past the rows, or the ids differ.
   */
  public final void collapsePortfolioHolderRow( final PartitionedPortfolioRowsAnimation animation, final Runnable onFinish) {
    // An anchor of 1 or more puts the holder at index 0 or later.
    if (m_firstPositionIndex > 0) {
      int portfolioHolderIndex = m_firstPositionIndex - 1;

      utils.ArrayList rows = m_tableModel.rows();
      int rowsNum = rows.size();

      boolean toLog = Control.logAll();
      String positionsHolderId = ZalbeVio.portfolioHolderId();
      if (toLog) LOG.warning( " positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex=" + portfolioHolderIndex + "; rowsNum=" + rowsNum);

      if (portfolioHolderIndex < rowsNum) {
        PartitionedPortfolioRow portfolioHolderRow = (PartitionedPortfolioRow) rows.get( portfolioHolderIndex);
        String portfolioHolderRowId = portfolioHolderRow.id();
        if (toLog) LOG.warning( "  portfolioHolderRow=" + portfolioHolderRow + "; portfolioHolderRowId=" + portfolioHolderRowId);

        if (BaseUtils.equals( portfolioHolderRowId, positionsHolderId)) {
          if (collapsePortfolioHolderRow( animation, portfolioHolderIndex, portfolioHolderRow)) {
            animation.addOnFinishCallback( onFinish);
          }
        }
        else {
          LOG.err( "expandSubsection error: not equal: portfolioHolderRowId=" + portfolioHolderRowId + " and positionsHolderId=" + positionsHolderId);
          onFinish.run();
        }
      }
      else {
        LOG.err( "expandSubsection error: portfolioHolderIndex=" + portfolioHolderIndex + "; rowsNum=" + rowsNum);
        onFinish.run();
      }
    }
    else {
      onFinish.run();
    }
  }

  /**
   * Like collapseSubsection, but also removes subsection rows and keeps the anchor valid when the
   * section lies above the holder: rows removed at once are subtracted immediately and animated
   * rows when the animation ends. If the collapsed rows contain the holder, or the section is the
   * holder, the anchor is reset instead. onSectionCollapsed runs after the expanded flag clears.
   */
  public final void collapseSection( final int index,
      final PartitionedPortfolioRow sectionRow,
	  final PartitionedPortfolioRowsAnimation animation,
	  final boolean sendCollapseSection,
	  final boolean isPortfolioHolder,
      final Runnable onSectionCollapsed) {
    final boolean toLog  = Control.logAll();
    if (toLog) LOG.warning( "collapseSection(sendCollapseSection=" + sendCollapseSection+") index=" + index
        + "; sectionRow=" + sectionRow);

    animation.addRow( sectionRow);

    String rowId = sectionRow.id();
    startCollapsePartition( animation, rowId);

    final ArTableRow rows = m_tableModel.rows();
    if (toLog) LOG.warning( " rowId=" + rowId + "; rows num=" + rows.size());
    final List rowsToAnimate = new ArrayList();
    final List rowsToRemove = new ArrayList();

    // True when any collapsed row carries the current holder id.
    boolean collapsePortfolioHolderRow = collectCollapseSectionRows( index, animation, rows, rowsToAnimate, rowsToRemove, isPortfolioHolder);

    int rowsToRemoveNum = rowsToRemove.size();
    int rowsToAnimateNum= rowsToAnimate.size();
    if (toLog) LOG.warning( " collected " + rowsToAnimateNum + " rowsToAnimate and "
        + rowsToRemoveNum + " rowsToRemove; maxRowsToAnimate=" + animation.maxRowsToAnimate());

    // Subsection may be portfolio holder as well
    if (!collapsePortfolioHolderRow) {
      // A section at anchor - 1 is itself the holder, so its positions are the ones collapsing.
      collapsePortfolioHolderRow = index == m_firstPositionIndex - 1;
    }

    int firstPositionIndex = m_firstPositionIndex;

    dropRows( rows, rowsToRemove);
    if (toLog) LOG.warning( "  removed " + rowsToRemoveNum + " rows. remained " + rows.size() + " rows");

    // Example: section at 2, anchor 10, 3 rows removed at once gives 7; with 2 animated rows the
    // anchor becomes 5 when the animation ends.
    if (index < m_firstPositionIndex) {
      m_firstPositionIndex -= rowsToRemoveNum; // removed rows were above positions holder. update the index accordingly
      if (toLog) LOG.warning( "  -" + rowsToRemoveNum + " invisible rows removed; set firstPositionIndex=" + m_firstPositionIndex);
    }

    onRowsRemoved( animation, index, isPortfolioHolder, rowsToAnimate, rowsToRemoveNum);

    final boolean finalCollapsePortfolioHolderRow = collapsePortfolioHolderRow;
    final int firstPositionIndex1 = firstPositionIndex;
    final int rowsNum = rowsToAnimateNum;
    final int rowsNum2 = rowsToRemoveNum;
    PartitionedPortfolioRow.SectionData sectionData = sectionRow.sectionData();
    final PartitionedPortfolioRow.BaseTopRowData sectionData2 = sectionData;
    if (!rowsToAnimate.isEmpty()) {
      if (toLog) LOG.warning( "  animating collapse of " + rowsNum + " rows...");
      animation.addOnFinishCallback( new Runnable() {
        public void run() {
          utils.ArrayList rows = m_tableModel.rows();
          if (toLog) {
            LOG.warning( "collapseSection() animation finished. rowsNum=" + rows.size() +" for "
                + sectionRow);
          }
          for (Iterator iterator = rowsToAnimate.iterator(); iterator.hasNext();) {
            PartitionedPortfolioRow row = (PartitionedPortfolioRow) iterator.next();
            rows.remove(row);
            // Animated subsection rows are marked collapsed as well, only when subSectionData()
            // returns data.
            PartitionedPortfolioRow.BaseTopRowData data = row.subSectionData();
            if (data != null)
              data.setExpanded( false);
            row.animation(null);
          }
          if (toLog) LOG.warning( "  removed " + rowsNum2 + " rows. remained " + rows.size() + " rows");
          sectionRow.animation(null);

          // Compares against the anchor captured before any rows were dropped.
          if (finalCollapsePortfolioHolderRow) {
            resetFirstPositionIndexIfNeeded( firstPositionIndex1);
          }
          else {
            // remove the count of the animated rows from the index
            if (index < m_firstPositionIndex) {
              m_firstPositionIndex -= rowsNum;
              if (toLog) LOG.warning( "  -" + rowsNum + " collapsed rows removed; set firstPositionIndex=" + m_firstPositionIndex);
            }
          }
          setAnimationFinished();

          sectionData2.setExpanded( false);

          m_tableModel.fireTableChanged();
          animation.postListInvalidate();

          if (onSectionCollapsed != null) {
            onSectionCollapsed.run();
          }
        }
      });
    }
    else {
      if (toLog) LOG.warning( " no animation needed to collapse " + sectionRow);
      // Without animated rows the holder anchor is reset at once.
      if (finalCollapsePortfolioHolderRow) {
        m_firstPositionIndex = -1;
        if (toLog) LOG.warning( "  set firstPositionIndex=" + m_firstPositionIndex);
      }

      setAnimationFinished();
      sectionData2.setExpanded( false);
      String id = sectionData2.id();
      // On this path a visibility toggle with the section flags is also sent for the section.
      sendVisibilityToggle( id, getSectionFlags());

      if (onSectionCollapsed != null) {
        onSectionCollapsed.run();
      }
    }

    // UI has to check Expanded flag for rows to draw state accordingly;
    m_tableModel.fireTableChanged();

    if (sendCollapseSection) {
      sendCollapseSection( rowId);
    }
  }

  /**
   * Tells the animation which block of rows vanished without animating; a zero count sends
   * nothing.
   */
  public final void onRowsRemoved( PartitionedPortfolioRowsAnimation animation, int index, boolean isPortfolioHolder, List rowsToAnimate, int rowsToRemoveNum)
  {
    if (rowsToRemoveNum > 0) {
      // With a holder collapse the first rows are animated and the rest removed, so the removed
      // block sits after those animated rows. Otherwise the last rows are animated and the
      // removed block starts right after the collapsed row. Example: collapsing row 5 with 3
      // animated rows and a holder gives start 9.
      int startIndex = index + 1 + (isPortfolioHolder ? rowsToAnimate.size() : 0);
      if (Control.logAll()) LOG.warning( "  notify that rows block was removed: start=" + startIndex + "; len=" + rowsToRemoveNum);
      animation.onRowsRemoved( startIndex, rowsToRemoveNum);
    }
  }

  /**
   * Switches the animation to collapsing; when the collapsed row is the current holder, the holder
   * id in partition storage is set to null.
   */
  public static void startCollapsePartition( PartitionedPortfolioRowsAnimation animation, String rowId)
  {
    animation.setCollapsing();
    String positionsHolderId = ZalbeVio.portfolioHolderId();
    if (Control.logAll()) LOG.warning( " startCollapsePartition() rowId=" + rowId + "; positionsHolderId=" + positionsHolderId);
    // if we are collapsing portfolio holder, reset the positions holder id
    if (BaseUtils.equals( positionsHolderId, rowId))
      ZalbeVio.partitionStorage().setPositionsHolderId( null);
  }

  /**
   * Collects the contiguous child rows including subsections, splits them into animated and
   * removed lists, and reports whether any collected row has the current holder id.
   */
  public static boolean collectCollapseSectionRows(  int index, PartitionedPortfolioRowsAnimation animation, ArTableRow rows, List rowsToAnimate, List rowsToRemove, boolean isPortfolioHolder) {
    List allRowsToCollapse = collectRowsToCollapse( index, rows, true);
    distributeRowsToCollapse( allRowsToCollapse, animation, rowsToAnimate, rowsToRemove, isPortfolioHolder);

    String positionsHolderId = ZalbeVio.portfolioHolderId();
    boolean isPositionsHolderCollapsing = false;
    for (Iterator iterator = allRowsToCollapse.iterator(); iterator.hasNext();) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) iterator.next();
      if (BaseUtils.equals( row.id(), positionsHolderId)) {
        isPositionsHolderCollapsing = true;
      }
    }

    return isPositionsHolderCollapsing;
  }

  /**
   * Same split without subsection rows and without the holder check; the boolean picks which end
   * of the block animates.
   */
  public static void collectCollapseSubsectionRows( int index, PartitionedPortfolioRowsAnimation animation,
      ArTableRow rows, List rowsToAnimate, List rowsToRemove, boolean fromBottom) {
    List allRowsToCollapse = collectRowsToCollapse( index, rows, false);
    distributeRowsToCollapse( allRowsToCollapse, animation, rowsToAnimate, rowsToRemove, fromBottom);
  }

  /**
   * At most maxRowsToAnimate rows animate: for a holder collapse the first ones, otherwise the
   * last ones; the rest go to rowsToRemove. Example: 10 rows, limit 4: holder collapse animates
   * 0-3 and removes 4-9; otherwise removes 0-5 and animates 6-9.
   */
  public static void distributeRowsToCollapse( List allRows, PartitionedPortfolioRowsAnimation animation, List rowsToAnimate,
	  List rowsToRemove, boolean portfolioHolderCollapse)
  {
    int maxRowsToAnimate = animation.maxRowsToAnimate();
    int rowsNum = allRows.size();
    // With fewer rows than the limit this is negative, so every row animates.
    int bottomIndexToAnimate = rowsNum - maxRowsToAnimate;
    for (int i = 0; i < rowsNum; i++) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) allRows.get(i);
      if (portfolioHolderCollapse) {
        // animate the first rows, remove the rest
        if (i < maxRowsToAnimate) {
          animation.addRow( row);
          rowsToAnimate.add( row);
        }
        else {
          rowsToRemove.add( row);
        }
      }
      else {
        // animate the last rows, remove the rows above them
        if (i < bottomIndexToAnimate) {
          rowsToRemove.add( row);
        }
        else {
          animation.addRow( row);
          rowsToAnimate.add( row);
        }
      }
    }
  }

  /**
   * Walks down from index + 1 and stops at the first row that is not a position, cash, cash
   * header, metals header or (when collectSubsections) subsection row, so the next section ends
   * the block. Starting at the last row gives an empty list.
   */
  public static List collectRowsToCollapse( final int index, final ArTableRow rows, boolean collectSubsections) {
    int rowsNum = rows.size();
    final List rowsToAnimate = new ArrayList();

    for (int i = index + 1; i < rowsNum; i++) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.get(i);
      PartitionedPortfolioRowType type = row.type();

      if ( (type == PartitionedPortfolioRowType.SUBSECTION && collectSubsections)
          || type == PartitionedPortfolioRowType.POSITION
          || type == PartitionedPortfolioRowType.CASH
          || type == PartitionedPortfolioRowType.CASH_HEADER_ROW
          || type == PartitionedPortfolioRowType.METALS_HEADER_ROW) {
        rowsToAnimate.add(row);
      }
      else {
        break;
      }
    }
    return rowsToAnimate;
  }

  /**
   * When rows animate, the deferred rowsToInsert are added after the animation ends, then the
   * flags clear and pending work runs. With no animation object or no animated rows, the deferred
   * rows are inserted at once.
   */
  public final void setCleanAnimationOnFinish( PartitionedPortfolioRowsAnimation animation, final List rowsToAnimate, final List rowsToInsert, final int index) {
    final boolean toLog = Control.logAll();

    if (animation != null && !rowsToAnimate.isEmpty()) {
      animation.addOnFinishCallback( new Runnable(){
        public void run() {
          for (Iterator iterator = rowsToAnimate.iterator(); iterator.hasNext();) {
            PartitionedPortfolioRow ppr = (PartitionedPortfolioRow) iterator.next();
            ppr.animation( null);
          }

          int size = rowsToInsert.size();
          LOG.log( " animation finished for " + rowsToAnimate.size() + " rows"
              + ", try to insert " + size + " rest row", true);
          // A false result only logs; the deferred rows are dropped.
          boolean inserted = insertRows( rowsToInsert, index);
          if (!inserted) {
            LOG.warning( "animation finished, unable to insert " + size + " rows at index " + index);
          }

          // setAnimationFinished posts its flag reset. If that reset has not run yet, the
          // processPending below returns early and the posted reset drains the queue instead.
          setAnimationFinished();
          m_pendingPortfolioHolderExpand = false;
          if (toLog) LOG.warning( "setCleanAnimationOnFinish() set pendingPortfolioHolderExpand to false");

          processPending();
        }
      });
      m_tableModel.fireTableChanged();
    }
    else {
      insertRows( rowsToInsert, index);
      m_pendingPortfolioHolderExpand = false;
      // Set directly rather than through setAnimationFinished, so processPending in this same call
      // sees isAnimating() false.
      m_animationRunning = false;
      if (toLog) LOG.warning( "setCleanAnimationOnFinish()   set pendingPortfolioHolderExpand to false; animationRunning to false");
      
      processPending();
    }
  }

  /**
   * Expand requests send the partition id plus the holder to replace; collapse requests send no
   * section id and put the collapsed id in the holder slot.
   */
  public final void sendExpandSection( String id, String positionsHolderId) {
    sendExpandCollapsePartition( id, positionsHolderId);
  }

  public final void sendCollapseSection( String id) {
    sendExpandCollapsePartition( null, id);
  }

  public final void sendExpandSubsection( String id, String positionsHolderId) {
    sendExpandCollapsePartition( id, positionsHolderId);
  }

  public final void sendCollapseSubsection( String id) {
    sendExpandCollapsePartition( null, id);
  }

  /** resets the animation flag in UI thread and processes the pending runnables */
  public final void setAnimationFinished() {
    if (Control.logAll()) LOG.warning( "setAnimationFinished() account=" + m_account);

    m_tableModel.runInUIThread( new Runnable() {
      public void run() {
        m_animationRunning = false;
        if (Control.logAll()) LOG.warning( "setAnimationFinished() UI. set animationRunning=false");
        processPending();
      }
    });
  }

  /**
   * Replays queued work on the UI thread once nothing animates. The queue is copied and cleared
   * under the lock, so a runnable that finds an animation again queues itself into a fresh list
   * instead of the one being iterated.
   */
  public final void processPending() {
    // Called off the UI thread it only logs a trace and continues.
    if( !IbCommonUtils.isUiThread()) {
      LOG.err( "processPending() should be called in UI thread.", new Exception( "Trace"));
    }
    LOG.log( "processPending() animationRunning=" + m_animationRunning + "; pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand
        + "; pending.size=" + m_pending.size(), true);

    // Returning here leaves the queue intact for the next setAnimationFinished or animation
    // callback.
    if (isAnimating()) return;

    boolean toLog = Control.logAll();

    List itemsCopy;
    synchronized (m_pending) {
      if (m_pending.isEmpty()) {
        if (toLog) LOG.warning( " no Pendings to process");
        return;
      }

      itemsCopy = new ArrayList(m_pending);
      m_pending.clear();
    }

    // not subscribed any more - just drop the pending runnables
    if (m_account == null) {
      // The copied work is discarded because the queue was already cleared above.
      LOG.warning( "processPending() on un_subscribed logic - just clean pendings");
      return;
    }

    if (toLog) LOG.warning( " processing " + itemsCopy.size() + " Pendings");
    if (itemsCopy.isEmpty()) return;

    int n = itemsCopy.size();
    for (int i = 0; i < n; i++) {
      Runnable pending = (Runnable) itemsCopy.get( i);
      // A failing item is logged with the current expanded ids and the remaining items still run.
      try {
        if (toLog) LOG.warning( " *** processing pending " + i + " of " + n + " " + pending);
        pending.run();
      }
      catch (Exception e) {
        LOG.err( "Error processing pending: " + expandedPartitionRowIds(), e);
      }
    }

    if (toLog) LOG.warning( "processed " + itemsCopy.size() + " pending");
  }

  /**
   * Inserts the rows in order right after index. Returns false only when index + 1 exceeds the row
   * count: with 5 rows, index 4 appends and index 5 fails. Null or empty input returns true and
   * changes nothing.
   */
  public final boolean insertRows( List rows, int index) {
    if (rows != null && !rows.isEmpty()) {
      utils.ArrayList destRows = m_tableModel.rows();
      int index3 = index + 1;
      int rowsNum = destRows.size();
      if (index3 > rowsNum) {
        LOG.err( "attempt to insert rows at index=" + index + " when rowsNum=" + rowsNum);
        return false;
      }

      for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow ppRow = (PartitionedPortfolioRow) iterator.next();
        destRows.add( index3, ppRow);
        index3++;
      }

      m_tableModel.fireTableChanged();
    }
    return true;
  }

  /**
   * Inserts one new row per subsection right below the section and adds each to the animation and
   * rowsToAnimate. Returns index plus the subsection count, the last inserted row. A section above
   * the anchor shifts it by that count: section 2 with 3 subsections moves anchor 8 to 11.
   */
  public final int expandSubsections( final int index, PartitionedPortfolioRow.SectionData sectionData,
      PartitionedPortfolioRowsAnimation animation, List rowsToAnimate)
  {
    int index2 = index;
    List subsections = sectionData.subsections();
    if (subsections != null && !subsections.isEmpty()) {
      utils.ArrayList destRows = m_tableModel.rows();
      int index3 = index2 + 1;
      for (Iterator iterator = subsections.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator.next();
        PartitionedPortfolioRow subsectionRow = new PartitionedPortfolioRow( subsectionData);
        if (animation != null) animation.addRow( subsectionRow);
        rowsToAnimate.add( subsectionRow);
        destRows.add( index3, subsectionRow);
        index3++;
      }
      int indexStep = subsections.size();
      index2 += indexStep;

      if (index < m_firstPositionIndex) {
      	m_firstPositionIndex += indexStep;
        if (Control.logAll()) LOG.warning( " expandSubsections(" + index  + "); +" + indexStep + "; set firstPositionIndex=" + m_firstPositionIndex);
      }
    }
    return index2;
  }

  /**
   * Creates a row per cached position. Each is inserted while the running count, starting at the
   * animation's rowsNum(), stays below maxRowsToAnimate; later ones go to rowsToInsert. Example:
   * index 5, rowsNum 1, limit 3, 4 positions: rows 6 and 7 animate, two wait, and 7 is returned.
   */
  public final int expandPositions( int index, PartitionedPortfolioRow.BaseSectionData sectionData, PartitionedPortfolioRowsAnimation animation, List rowsToAnimate,
      List rowsToInsert)
  {
    int index2 = index;
    // Without an animation the limit is 0, so every position is deferred to rowsToInsert.
    int maxRowsToAnimate = animation == null ? 0 : animation.maxRowsToAnimate();
    int rowsNum  = animation == null ? 0 : animation.rowsNum(); // inserted rows are counted against the animation limit as well

    List positions = sectionData.positions();
    if (positions != null && !positions.isEmpty()) {
      int firstIndex = index2 + 1;
      int index4 = firstIndex;
      utils.ArrayList destRows = m_tableModel.rows();
      for (Iterator iterator = positions.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow.PartitionPositionData pRow = (PartitionedPortfolioRow.PartitionPositionData) iterator.next();
        PartitionedPortfolioRow ppRow = new PartitionedPortfolioRow( pRow);
        if (rowsNum < maxRowsToAnimate) {
          if (animation != null) animation.addRow( ppRow);
          rowsToAnimate.add( ppRow);
          destRows.add( index4, ppRow);
          index2++;
        }
        else {
          rowsToInsert.add( ppRow);
        }
        index4++;

        rowsNum++;
      }

      // Whenever positions exist the anchor becomes index + 1, the first slot below this section
      // or subsection.
      m_firstPositionIndex = firstIndex;
      if (Control.logAll()) LOG.warning( " expandPositions(" + index + "); set firstPositionIndex=" + m_firstPositionIndex);
    }
    return index2;
  }

  /**
   * Sends only while subscribed and only when partition storage exists; once sent, all queued
   * pending work is dropped.
   */
  public final void sendExpandCollapsePartition( String sectionId, String positionsHolderId) {
    if (!subscribed()) return;

    ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
    PartitionStorage partitionStorage = ZalbeVio.partitionStorage();
    if (partitionStorage != null) {
      portfolio.requestPartitionExpandCollapse( sectionId, positionsHolderId);
      // expand/collapse is sent - drop all pending runnables
      synchronized (m_pending) {
        m_pending.clear();
      }
    }
  }

  /**
   * Same guards as the expand/collapse request, but queued pending work is kept.
   */
  public final void sendVisibilityToggle( String id, String flags) {
    if (!subscribed()) return;

    ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
    PartitionStorage partitionStorage = ZalbeVio.partitionStorage();
    if (partitionStorage != null) {
      portfolio.requestVisibilityToggle( id, flags);
    }
  }

  /**
   * Collapses a row without animation or request: an expanded section loses its subsections and
   * positions, a subsection only its positions, and the row's expanded flag clears. A collapsed
   * row is left as is.
   */
  public void collapsePartition( int rowIndex) {
    ArTableRow rows = m_tableModel.rows();
    PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.gett( rowIndex);

    boolean toLog = Control.logAll();
    if (toLog) LOG.warning( "collapsePartition(index=" + rowIndex + ") row: " + row);
    PartitionedPortfolioRow.BaseTopRowData sectionData = row.baseSectionData();
    if (toLog) LOG.warning( "  baseSectionData: " + sectionData);

    boolean isExpanded = sectionData.expanded();
    if (toLog) LOG.warning( "   expanded: " + isExpanded);
    if (isExpanded) {
      PartitionedPortfolioRowType type = row.type();
      boolean collapseSubsections = type == PartitionedPortfolioRowType.SECTION;
      if (toLog) LOG.warning( "    already expanded. type= " + type + "; collapseSubsections=" + collapseSubsections);

      List rowsToCollapse = collectRowsToCollapse( rowIndex, rows, collapseSubsections);
      int collapseNum = rowsToCollapse.size();

      if (toLog) LOG.warning( " collected " + collapseNum + " rowsToCollapse");

      if (collapseNum > 0) {
        dropRows( rows, rowsToCollapse);

        m_tableModel.fireTableChanged();
      }
      sectionData.setExpanded( false);
    }
  }

  /**
   * Rebuilds the table from a full snapshot. With onPartitionTree the partition tree is rebuilt
   * first; then partition rows are laid out and the holder's positions stored on its data. Either
   * the table animates the holder expansion, with scrolling and pending work deferred to
   * animationEnd, or the positions are inserted directly and the view scrolls at once.
   */
  public final void processPortfolioInUI( ZalbeVio zalbeVio, Position[] zalbeVioCopy, int viewportPosition, boolean onPartitionTree) {
    if( zalbeVio != m_portfolio) {
      LOG.warning( "IGNORED processPortfolioInUI portfolio=" + zalbeVio + "; m_portfolio=" + m_portfolio);
      return;
    }
    boolean toLog = Control.logAll();

    int length = zalbeVioCopy.length;
    LOG.log( "processPortfolioInUI(zalbeVioCopy.len=" + length + ", viewportPosition=" + viewportPosition + ", onPartitionTree=" + onPartitionTree + ") snapshot."
          + " animationRunning=" + m_animationRunning + "; pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand
          , true
    );
    // Blocks user-scroll handling while rows are rebuilt and scrolled.
    m_scrollBlocked = true;
    setSnapshotReceived( true);
    // Zero marks the snapshot as received for the tap guard and for resubscribeData.
    m_requestTime = 0L;
    // Rows are rebuilt in a new list and added in one step below.
    m_tableModel.removeAllWithoutNotify();

    int portfolioHolderIndex = -1;
    ArTableRow rows = new ArTableRow( length);
    if (onPartitionTree) {
      // Create structure according to new partitions.
      processSnapshotInUi();
    }

    portfolioHolderIndex = addPartitionTreeRows( rows);
    // With no holder found the anchor is 0, the same value firstPositionIndex() gives for -1.
    m_firstPositionIndex = portfolioHolderIndex + 1;
    LOG.log( " PartitionTreeRows added. rows.num=" + rows.size() + "; portfolioHolderIndex=" + portfolioHolderIndex + "; set firstPositionIndex=" + m_firstPositionIndex, true);

    PartitionedPortfolioRow.BaseSectionData portfolioHolder = lookupPortfolioHolder(rows, portfolioHolderIndex);
    String positionsHolderId = portfolioHolder == null ? null : portfolioHolder.id();

    if (onPartitionTree) {
      setLoadingPartition( positionsHolderId);

      // The partition info dialog shows the advisor section's title, or the first read-only
      // section's title when there is no advisor section.
      if (AlertsDialogFactory.checkPartitionInfoDialog() && !AllowedFeatures.impactBuild()) {
        String interactiveAdvisorsTitle = interactiveAdvisorsTitle( rows);
        if (!BaseUtils.isNull( interactiveAdvisorsTitle)) {
          m_model.firePartitionInfoDialog( interactiveAdvisorsTitle);
        }
      }
    }
    else {
      // no sense to keep loading sections - show data
      setLoadingPartition( null);
      // Only the partition that holds the positions stays expanded after a positions-only
      // snapshot.
      if (portfolioHolder != null)
        collapseNonPartitionHolders( positionsHolderId);
    }

    // Positions are stored on the holder's data before the rows are shown, so either path below
    // can insert them.
    populatePortfolioHolderWithPositions( zalbeVioCopy, portfolioHolder);
    m_tableModel.addAllNoInvalidate( rows);

    if (portfolioHolderIndex != -1) {
      if (toLog) LOG.warning( "  pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand + "; fireAnimateExpandCollapse portfolioHolderIndex=" + portfolioHolderIndex);

      final int portfolioHolderIndex2 = portfolioHolderIndex;
      final int viewportPosition2 = viewportPosition;
      final Runnable animationEnd = new Runnable() {
        public void run() {
          LOG.log( "finished animated expand (animationEnd) for row " + portfolioHolderIndex2 + "; rows.num=" + m_tableModel.rows().size() + "; viewportPosition=" + viewportPosition2, true);
          restoreExpandedPositionIfNeeded();

          if( viewportPosition2 > 0) {
            int firstPositionIndex = firstPositionIndex();
            // Position indexes are offset by the anchor: viewport 20 with anchor 4 scrolls to row
            // 24.
            int positionToScroll = viewportPosition2 + firstPositionIndex;

            if (m_lastRequestedViewportPosition != viewportPosition2) {
              // if the returned viewport position differs from the most recently requested one,
              // scroll to the requested one when it lies inside [viewportPosition:viewportPosition + viewportHeight]
              LOG.log( "iserver returns different viewportPosition=" + viewportPosition2 + " than requested m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition, true);
              LOG.log( " m_viewportPosition=" + m_viewportPosition + "; m_viewportEndPosition=" + m_viewportEndPosition + "; m_viewportHeight=" + m_viewportHeight, true);
              int lastPosition = viewportPosition2 + m_viewportHeight;
              // Example: returned 20, height 15, requested 30: 20 < 30 <= 35, so the view scrolls
              // to 30 plus the anchor.
              if (viewportPosition2 < m_lastRequestedViewportPosition && m_lastRequestedViewportPosition <= lastPosition) {
                LOG.log( "  m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition + " is inside of returned by iserver positions frame [" + viewportPosition2 + "..." + lastPosition + "] - scroll to requested position", true);
                positionToScroll = m_lastRequestedViewportPosition + firstPositionIndex;
              }
            }

            LOG.log( " scrolling to positionToScroll=" + positionToScroll + " (firstPositionIndex=" + firstPositionIndex + " + viewportPosition=" + viewportPosition2 + ")", true);
            m_tableModel.fireScrollTo( positionToScroll);
          }
          m_scrollBlocked = false;
          m_pendingPortfolioHolderExpand = false;

          setAnimationFinished();
          if (toLog) LOG.warning( "  set pendingPortfolioHolderExpand to false");

          processPending();
          m_model.forceViewportCheck( false);
        }
      };
      LOG.log( " starting animated expand for row " + portfolioHolderIndex, true);
      boolean runAnimation = m_tableModel.fireAnimateExpandCollapse( true, portfolioHolderIndex, animationEnd);
      // Set even when no animation starts; then it is cleared again below. While set, incoming
      // callbacks queue until animationEnd.
      m_pendingPortfolioHolderExpand = true;
      if (toLog) LOG.warning( "  set pendingPortfolioHolderExpand to true");

      m_tableModel.fireTableChanged();

      // A started animation finishes the work in animationEnd, so this path stops here.
      if (runAnimation) {
        m_model.onPortfolio( onPartitionTree);
        return;
      }
    }

    LOG.warning( " no UI to animate expand");

    // Fallback when no UI animates: positions are inserted at the anchor and the holder is marked
    // expanded.
    populateWithRows( m_tableModel.rows(), portfolioHolder);
    restoreExpandedPositionIfNeeded();

    m_tableModel.fireTableChanged();
    m_tableModel.fireScrollTo( firstPositionIndex() + viewportPosition);
    m_scrollBlocked = false;
    m_pendingPortfolioHolderExpand = false;

    if (toLog) LOG.warning( "  set pendingPortfolioHolderExpand to false");

    processPending();

    m_model.onPortfolio( onPartitionTree);
  }

  /**
   * Returns the section or subsection data at the holder index; a -1 index or any other row type
   * gives null and an error log.
   */
  public static PartitionedPortfolioRow.BaseSectionData lookupPortfolioHolder( ArTableRow rows, int portfolioHolderIndex) {
    PartitionedPortfolioRow.BaseSectionData portfolioHolder = null;
    if (portfolioHolderIndex != -1) {
      PartitionedPortfolioRow portfolioRow = (PartitionedPortfolioRow) rows.gett( portfolioHolderIndex);
      PartitionedPortfolioRowType type = portfolioRow.type();
      if (type == PartitionedPortfolioRowType.SECTION)
        portfolioHolder = portfolioRow.sectionData();
      else if (type == PartitionedPortfolioRowType.SUBSECTION)
        portfolioHolder = portfolioRow.subSectionData();
    }

    if( Control.logAll()) LOG.warning( " portfolioHolder=" + portfolioHolder);
    if (portfolioHolder == null)
      LOG.err( " lookupPortfolioHolder ERROR: portfolioHolderIndex=" + portfolioHolderIndex + "; rows: " + rows);
    return portfolioHolder;
  }

  /**
   * The first SECTION row flagged for interactive advisors wins; otherwise the first read-only
   * section's title is used, and null when neither exists.
   */
  public static String interactiveAdvisorsTitle( ArTableRow rows) {
    String readonlyTitle = null;

    for( int i = 0; i < rows.size(); i++) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.gett( i);
      if( row.type() != PartitionedPortfolioRowType.SECTION)
        continue;
      
      PartitionedPortfolioRow.SectionData data = row.sectionData();
      if (data.isInteractiveAdvisors())
        return data.provider().title();
      else if (data.isReadonly() && BaseUtils.isNull( readonlyTitle))
        readonlyTitle = data.provider().title();
    }
    
    return readonlyTitle;
  }

  /**
   * Wraps each Position, in snapshot order, as position data on the holder; with no holder the
   * positions are logged and dropped.
   */
  public static void populatePortfolioHolderWithPositions( Position[] zalbeVioCopy, PartitionedPortfolioRow.BaseSectionData portfolioHolder) {
    if( Control.logAll()) LOG.warning( " populatePortfolioHolder(zalbeVioCopy.len=" + zalbeVioCopy.length + "), portfolioHolder=" + portfolioHolder);
    if (portfolioHolder != null) {
      int positionsNum = zalbeVioCopy.length;
      List list = new ArrayList(positionsNum);
      for( int i = 0; i < positionsNum; i++) {
        Position position = zalbeVioCopy[ i];
        list.add( new PartitionedPortfolioRow.PartitionPositionData( position));
      }
      portfolioHolder.setPositionDatas( list);
    }
    else {
      LOG.err( " populatePortfolioHolder ERROR: zalbeVioCopy.len=" + zalbeVioCopy.length + "), portfolioHolder=" +portfolioHolder);
    }
  }

  /**
   * Inserts the holder's cached positions starting at the anchor, one row per position, then marks
   * the holder expanded.
   */
  public final void populateWithRows( ArTableRow rows, PartitionedPortfolioRow.BaseSectionData portfolioHolder) {
    boolean toLog = Control.logAll();
    if( toLog) LOG.warning( " populateWithRows(), portfolioHolder=" + portfolioHolder + "; rows=" + rows);

    if (portfolioHolder != null) {
      List positions = portfolioHolder.positions();
      int index3 = firstPositionIndex();

      int positionsNum = positions.size();
      if( toLog) LOG.warning( "  firstPositionIndex=" + index3 + "; positions.size=" + positionsNum);

      for( int i = 0; i < positionsNum; i++) {
        PartitionedPortfolioRow.PartitionPositionData position = (PartitionedPortfolioRow.PartitionPositionData) positions.get( i);
        int destIndex = index3 + i;
        PartitionedPortfolioRow row = new PartitionedPortfolioRow( position);
        rows.add( destIndex, row);
      }

      boolean expanded = true;
      portfolioHolder.setExpanded( expanded);
    }
  }

  /**
   * Marks the first POSITION row whose expander key equals m_expandedRowKey as expanded and
   * reports its key and index to the model. If positions exist but none match, the key is dropped;
   * with no position rows the key is kept for a later snapshot.
   */
  public final void restoreExpandedPositionIfNeeded() {
    ArTableRow rows = m_tableModel.rows();
    int rowsNum = rows.size();
    int foundExpandedRowIndex = -1;
    String foundExpandedRowKey = null;
    boolean positionsReturned = false;

    for (int i = 0; i < rowsNum; i++) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.get( i);
      if (row.type() != PartitionedPortfolioRowType.POSITION)
        continue;

      String key = row.expanderSubscriptionKeyString();
      if (m_expandedRowKey != null && foundExpandedRowKey == null && BaseUtils.equals( key, m_expandedRowKey)) {
        row.expanded( true);
        foundExpandedRowIndex = i;
        foundExpandedRowKey = key;
      }
      positionsReturned = true;
    }

    if (Control.logAll()) LOG.warning( "restoreExpandedPositionIfNeeded() num=" + rowsNum + "; m_expandedRowKey=" + m_expandedRowKey + "; foundExpandedRowIndex=" + foundExpandedRowIndex);

    if (BaseUtils.isNotNull( m_expandedRowKey)) {
      // If rows are returned and expandedRowKey is not found among them, the previously expanded row should be deleted
      if (foundExpandedRowKey == null && positionsReturned) {
        m_expandedRowKey = null;
        m_model.fireExpandedKeyDeleted();
      }
      else if (foundExpandedRowKey != null) {
        m_model.fireRestoreExpandedRow( foundExpandedRowKey, foundExpandedRowIndex);
      }
    }
  }

  /**
   * Flattens the tree into rows: each top entry gives a row, and an expanded entry or the holder
   * also emits its subsection rows, or for a pie entry the PieRow itself. Positions are not added
   * here. Example: sections A (subsections a1, a2 with a2 holder, A expanded) and B give A, a1,
   * a2, B and return 2.
   */
  public final int addPartitionTreeRows( ArTableRow rows) {
    String portfolioHolderId = ZalbeVio.portfolioHolderId();
    boolean toLog = Control.logAll();
    if (toLog) LOG.warning( " addPartitionTreeRows() portfolioHolderId=" + portfolioHolderId + "; topSectionsRowsData=" +m_topSectionsRowsData);

    int portfolioHolderIndex = -1;
    if (m_topSectionsRowsData != null) {
      for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow.BaseTopRowData topRowData = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
        if (toLog) LOG.warning( "  next topRowData=" + topRowData);
        PartitionedPortfolioRow topRow = new PartitionedPortfolioRow(topRowData);
        rows.add( topRow);
        String topRowId = topRowData.id();
        
        // The holder id is compared at both levels; the last match sets the returned index.
        boolean portfolioHolderIsCurrentTopSection = portfolioHolderId != null && BaseUtils.equals( portfolioHolderId, topRowId);
        if (portfolioHolderIsCurrentTopSection)
          portfolioHolderIndex = rows.size() - 1;
        // The holder is shown expanded even when its data says collapsed.
        if (topRowData.expanded() || portfolioHolderIsCurrentTopSection) {

          if (toLog) LOG.warning( "   got expanded topRowData=" + topRowData);

          topRow.expanded( true);

          PartitionedPortfolioRowType topRowType = topRowData.getType();
          if (topRowType == PartitionedPortfolioRowType.SECTION
              && topRowData instanceof PartitionedPortfolioRow.SectionData) {
            PartitionedPortfolioRow.SectionData sectionData = (PartitionedPortfolioRow.SectionData) topRowData;
            List subsections = sectionData.subsections();
            if (toLog) LOG.warning( "    subsections=" + subsections);
            if (subsections != null) {
              for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
                PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
                if (toLog) LOG.warning( "     next subsectionData=" + subsectionData);
                PartitionedPortfolioRow subsectionRow = new PartitionedPortfolioRow( subsectionData);
                rows.add( subsectionRow);

                String sectionRowId = subsectionData.id();

                boolean subsectionIsHolder = portfolioHolderId != null && BaseUtils.equals( portfolioHolderId, sectionRowId);
                if (toLog) LOG.warning( "      subsectionRowId=" + sectionRowId + "; subsectionIsHolder=" + subsectionIsHolder);

                if (subsectionIsHolder) {
                  portfolioHolderIndex = rows.size() - 1;
                  if (toLog) LOG.warning( "       got portfolioHolderIndex=" + portfolioHolderIndex);
                }
                if (subsectionData.expanded() || subsectionIsHolder) {
                  subsectionRow.expanded( true);
                }
              }
            }
          }
          else if( topRowType == PartitionedPortfolioRowType.PIE) {
            rows.add((PieRow) topRowData);
          }
        }
      }
    }
    else {
      LOG.err( "addPartitionTreeRows error: m_topSectionsRowsData==null; portfolioHolderId=" +portfolioHolderId);
    }
    return portfolioHolderIndex;
  }

  /**
   * Rebuilds m_topSectionsRowsData from the partitions copy: type 1 becomes a PartitionSectionData
   * linked to the previous section, with its type-2 children as subsections; type 4 becomes a
   * PieRow. Other types are skipped with a log line, and a missing type is logged as an error.
   */
  public final void processSnapshotInUi() {
    m_topSectionsRowsData = new ArrayList();
    List partitions = ZalbeVio.getPartitionsUiCopy();
    boolean toLog = Control.logAll();
    if( toLog) LOG.warning( " processSnapshotInUi() partitions=" + partitions);

    if (partitions != null) {
      int n = partitions.size();
      LOG.log( " partitionsNum=" + n, true);
      PartitionedPortfolioRow.SectionData sectionData = null;
      for (Iterator partitionIterator = partitions.iterator(); partitionIterator.hasNext();) {
        Partition partition = (Partition) partitionIterator.next();
        if (toLog) LOG.warning( "  next partition=" + partition);

        Integer rowTypeInt = partition.partitionRowType();
        if (rowTypeInt != null) {
          int rowType = rowTypeInt.intValue();
          if (rowType == 1) {
            sectionData = new PartitionSectionData( partition, sectionData);
            List childPartitions = partition.childPartitions();
            if (childPartitions != null) {
              List subsections = new ArrayList(childPartitions.size());
              for (Iterator iterator = childPartitions.iterator(); iterator.hasNext();) {
                Partition childPartition = (Partition) iterator.next();
                if (childPartition.partitionRowType().intValue() == 2) {
                  PartitionSubsectionData subsectionData = new PartitionSubsectionData( childPartition);
                  subsections.add( subsectionData);

                  // Advisor subsections start loading their extra data as soon as they are built.
                  if (subsectionData.isInteractiveAdvisors()) {
                    preloadIAPartitionData( subsectionData);
                  }
                }
              }
              sectionData.setSubsections( subsections);
            }
            m_topSectionsRowsData.add( sectionData);
          }
          else if( rowType == 4) {
            PieRow piePartitionData = new PieRow( "PIE", partition);
            m_topSectionsRowsData.add( piePartitionData);
          }
          else {
            if( toLog) LOG.warning( "   unsupported row type: =" + rowType);
          }
        }
        else {
          LOG.err( "no row type provided in partition: " + partition);
        }
      }
    }
  }

  /**
   * Looks up or requests the advisor model data. On success the attached adapter refreshes on the
   * UI thread and the icon download starts; failures are only logged.
   */
  public final void preloadIAPartitionData( PartitionSubsectionData subsectionData) {
    IAPartitionDataManager.INSTANCE.getOrRequestIAPartitionData(
        SharedFactory.getTwsApp().instance(),
        subsectionData.iaModelId(), new ICallback() {
      // Casts the untyped result and forwards it to the typed overload below.
      public void done( Object ret) {
        done( (IAPartitionDataManager.IAPartitionData) ret);
      }

      public void fail( String message) {
        S.err( "IA Partition data request failed. Reason: " + message);
      }

      public void done( IAPartitionDataManager.IAPartitionData iPartitionData) {
        IBaseTableModelAdapter adapter = m_tableModel.adapter();
        if (adapter != null)
          m_tableModel.runInUIThread(new Runnable() {
          public void run() {
            adapter.notifyDataSetChanged();
          }
        });

        IAPartitionLogoLoader.INSTANCE.downloadLogo( iPartitionData.getIconURL());
      }
    });
  }

  /**
   * Ignored for other portfolios or before a snapshot. The position index is offset by the anchor:
   * anchor 4 and index 2 insert at row 6, and an index equal to the row count appends. The holder
   * row at anchor - 1 then gets the position in its cached list at the same index.
   */
  public final void processPositionAddInUI( ZalbeVio portfolioCopy, Position copy, int index) {
    if( portfolioCopy != m_portfolio || !m_snapshotReceived) {
      LOG.warning( "IGNORED processPositionAddInUI m_snapshotReceived=" + m_snapshotReceived + "; index=" + index + "; copy=" + copy);
      return;
    }

    utils.ArrayList rows = m_tableModel.rows();
    int rowsNum = rows.size();
    int index2 = firstPositionIndex() + index;

    boolean toLog = Control.logAll();
    if( toLog) LOG.warning( "PartitionedPortfolioLogic.processPositionAddInUI() index=" + index + "; positionRowIndex=" + index2);
    // Out-of-range rows are dropped without touching the holder's cached list.
    if( index2 < 0 || index2 > rowsNum) return;

    PartitionedPortfolioRow.PartitionPositionData position = new PartitionedPortfolioRow.PartitionPositionData( copy);
    rows.add( index2, new PartitionedPortfolioRow( position));
    m_tableModel.listState(ListState.LOADED, null);
    m_tableModel.fireTableChanged();

    int portfolioHolderIndex = m_firstPositionIndex - 1;
    String positionsHolderId = ZalbeVio.portfolioHolderId();
    if( toLog) LOG.warning( " positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex="+ portfolioHolderIndex + "; rowsNum=" + rowsNum);

    if (portfolioHolderIndex < 0 || portfolioHolderIndex > rowsNum) return;

    PartitionedPortfolioRow portfolioHolderRow = (PartitionedPortfolioRow) rows.get( portfolioHolderIndex);
    PartitionedPortfolioRow.BaseSectionData portfolioHolder = portfolioHolderRow.baseSectionData();

    if (portfolioHolder != null) {
      portfolioHolder.addPositionData( position, index);
    }
    else {
      LOG.err( "ERROR adding position: row at index " + portfolioHolderIndex
          + " expected to be portfolioHolder. We have : "+ portfolioHolderRow);
    }
  }

  /**
   * Ignored for other portfolios or before a snapshot; the mapped row must exist. The list state
   * uses the count before removal, so removing the only row gives EMPTY. A matching expanded
   * position key is dropped, and the holder's cached list loses the same index.
   */
  public final void processPositionDeleteInUI( ZalbeVio portfolioCopy, int index) {
    if( portfolioCopy != m_portfolio || !m_snapshotReceived) {
      LOG.warning( "IGNORED processPositionDeleteInUI snapshotReceived=" + m_snapshotReceived + "; index=" + index);
      return;
    }

    boolean toLog = Control.logAll();
    ArTableRow rows = m_tableModel.rows();
    int firstPositionIndex = firstPositionIndex();
    int index2 = firstPositionIndex + index;

    int rowsNum = rows.size();
    if( toLog) LOG.warning( "PartitionedPortfolioLogic.processPositionDeleteInUI() index=" + index + "; firstPositionIndex=" + firstPositionIndex + "; rowsNum=" + rowsNum);
    if( index2 < 0 || index2 >= rowsNum) {
      LOG.err( "ERROR deleting position at index=" + index + "; firstPositionIndex=" + m_firstPositionIndex + " => positionRowIndex=" + index2
          + "; rows.size=" + rowsNum);
      return;
    }

    // Set list state BEFORE deleting the row
    m_tableModel.listState(rowsNum == 1 ? ListState.EMPTY : ListState.LOADED, null);

    PartitionedPortfolioRow partitionRow = (PartitionedPortfolioRow) rows.gett( index2);
    if( toLog) LOG.warning( " deleting partition row: positionRowIndex=" + index2 + " : " + partitionRow);
    if (BaseUtils.isNotNull( m_expandedRowKey) && BaseUtils.equals( partitionRow.expanderSubscriptionKeyString(), m_expandedRowKey)) {
      m_expandedRowKey = null;
      m_model.fireExpandedKeyDeleted();
    }
    m_tableModel.removeItem( index2);

    int portfolioHolderIndex = firstPositionIndex - 1;
    String positionsHolderId = ZalbeVio.portfolioHolderId();
    if( toLog) LOG.warning( " positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex="+ portfolioHolderIndex + "; rowsNum=" + rows.size());

    if (portfolioHolderIndex < 0 || portfolioHolderIndex >= rows.size()) return;

    PartitionedPortfolioRow portfolioHolderRow = (PartitionedPortfolioRow) rows.get( portfolioHolderIndex);
    PartitionedPortfolioRow.BaseSectionData portfolioHolder = portfolioHolderRow.baseSectionData();

    if (portfolioHolder != null) {
      portfolioHolder.deletePositionData( index);
    }
    else {
      LOG.err( "ERROR deleting position: row at index " + portfolioHolderIndex
          + " expected to be portfolioHolder. We have : "+ portfolioHolderRow);
    }
  }

  /**
   * Replaces the Position on the mapped row and redraws just that row when the update was applied.
   */
  public final void processPositionUpdateInUI( ZalbeVio portfolioCopy, Position copy, int index) {
    if( portfolioCopy != m_portfolio || !m_snapshotReceived) {
      LOG.warning( "IGNORED processPositionUpdateInUI m_snapshotReceived=" + m_snapshotReceived + "; index=" + index + "; copy=" + copy);
      return;
    }

    ArTableRow rows = m_tableModel.rows();
    int updatedAt = processSinglePositionUpdate( rows, -1, index, copy);
    if (updatedAt != -1)
      m_tableModel.fireRowUpdated(updatedAt);
  }

  /**
   * Appends under the lock; processPending later runs items in insertion order.
   */
  public final void addPending( PendingRunnable pending) {
    synchronized (m_pending) {
      m_pending.add( pending);
      LOG.log( " added pending. now pending size=" + m_pending.size() + "; runnable=" + pending, true);
    }
  }

  /**
   * True while animating; callers then queue their work with addPending instead of applying it.
   */
  public final boolean checkForPending( String logTag) {
    if (isAnimating()) {
      if( Control.logAll()) LOG.warning( logTag + "() animationRunning=" + m_animationRunning + "; pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand + " -  adding pending Runnable");
      return true;
    }
    return false;
  }

  /**
   * Removes queued items whose deleteType shares a bit with the mask. Mask POSITIONS_UPDATE (1)
   * removes position add, remove and change items but keeps resubscribe items (2) and items with
   * type 0.
   */
  public final void removeFromPending( int deleteType) {
    synchronized( m_pending) {
      if (m_pending.isEmpty())
        return;

      int count = 0;
      for (ListIterator iterator = m_pending.listIterator(); iterator.hasNext();) {
        PendingRunnable pending = (PendingRunnable) iterator.next();
        if ((pending.deleteType() & deleteType) != 0) {
          iterator.remove();
          if( Control.logAll()) LOG.warning( " removing pending for " + deleteType + " : " + pending);
          count++;
        }
      }
      if (count > 0) {
        LOG.log( " removed " + count + " pending from queue for mask=" + deleteType + "; remained=" + m_pending.size(), true);
      }
    }
  }

  /**
   * Applies each entry of the update in order; failed entries are -1 in the array passed to
   * fireRowUpdated.
   */
  public final void processMultiplePositionsUpdateInUI( ZalbeVio portfolioCopy, ZalbeVioUpdate updateCopy) {
    if( portfolioCopy != m_portfolio || !m_snapshotReceived) {
      LOG.warning( "IGNORED processMultiplePositionsUpdateInUI m_snapshotReceived=" + m_snapshotReceived + "; update=" + updateCopy);
      return;
    }

    ArTableRow rows = m_tableModel.rows();

    int size = updateCopy.size();
    int[] updatedRows = new int[ size];
    for (int i = 0; i < size; i++) {
      Position position = updateCopy.positionCopy( i);
      int index = updateCopy.index( i);
      updatedRows[ i] = processSinglePositionUpdate( rows, i, index, position);
    }

    m_tableModel.fireRowUpdated(updatedRows);
  }

  /**
   * Maps the position index to a table row through the anchor and replaces that row's Position.
   * Returns the row index, or -1 when the row is out of range or holds no position data; i only
   * labels log lines.
   */
  public final int processSinglePositionUpdate( ArTableRow rows, int i, int index, Position position) {
    int updatedAt = -1;

    int index2 = firstPositionIndex() + index;
    int rowsNum = rows.size();

    if (index2 >= 0 && index2 < rowsNum) {
      PartitionedPortfolioRow ppRow = (PartitionedPortfolioRow) rows.gett( index2);
      PartitionedPortfolioRow.PartitionPositionData positionData = ppRow.positionData();
      if( positionData != null)
        positionData.position( position);
      else {
        LOG.err( "processSinglePositionUpdate" + "[i=" + i + "] ERROR: index=" + index + "; firstPositionIndex=" + m_firstPositionIndex + " => rowIndex=" + index2
            + "; rows.size()=" + rowsNum + ", requestTime=" + m_requestTime);
        LOG.err( " ppRow[" + index2 + "]=" + ppRow + "; copy=" +position, new Exception( "trace"));
        index2 = -1;
      }
      updatedAt = index2;
    }
    else
      LOG.err( "processSinglePositionUpdate() i=" + i + " ERROR: index=" + index + "; firstPositionIndex=" + m_firstPositionIndex + " => rowIndex=" + index2
          + "; rows.size()=" + rowsNum + ", requestTime=" + m_requestTime + ";copy=" +position);
    return updatedAt;
  }

  /**
   * Checks only the portfolio identity, not the snapshot flag. The row index is computed from the
   * tree and its id compared, so a mismatch is logged and ignored instead of updating the wrong
   * row.
   */
  public final void processPartitionUpdateInUI( ZalbeVio portfolioCopy, Partition partition) {
    if( portfolioCopy != m_portfolio) {
      LOG.warning( "IGNORED processPartitionUpdateInUI m_snapshotReceived=" + m_snapshotReceived + "; partition=" + partition);
      return;
    }

    ArTableRow rows = m_tableModel.rows();

    int rowIndex = getPartitionRowIndex( partition);
    int rowsNum = rows.size();

    if (rowIndex != -1 && rowIndex < rowsNum) {
      PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.gett( rowIndex);
      String rowId = row.id();
      String partitionRowId = partition.partitionRowId();
      if( !BaseUtils.equals( rowId, partitionRowId)) {
        LOG.err( "processPartitionUpdateInUI() error: partitionId=" + partitionRowId + " and rowId=" + rowId
            + " not matched. update IGNORED. rowIndex=" + rowIndex + "; partition=" + partition + "; ppRow=" + row);
      }
      else {
        row.update( partition);
        m_tableModel.fireRowUpdated(rowIndex);
      }
    }
    else {
      // The partition has no visible row: an update for a subsection of a collapsed section is
      // expected and only warned about; anything else logs the whole tree.
      String partitionRowId = partition.partitionRowId();

      PartitionedPortfolioRow.BaseTopRowData partitionedPortfolioRowData = getPartitionById( partitionRowId);
      PartitionedPortfolioRow.SectionData section = null;
      if (partitionedPortfolioRowData instanceof PartitionedPortfolioRow.SubsectionData) {
        PartitionedPortfolioRow.SubsectionData subsection = (PartitionedPortfolioRow.SubsectionData) partitionedPortfolioRowData;
        section = subsection.parent();
      }
      if (section != null && !section.expanded()) {
        // race condition: section is being collapsed, subsection callback comes after section has been collapsed
        // in this case, it's ok to ignore subsection update
        LOG.warning( "ignored partition update since parent section is already collapsed: partitionRowId=" + partitionRowId +
            "; section=" + section +
            "; partition=" + partition);
      }
      else {
        // unknown partition? should not happen
        LOG.err( "processPartitionUpdateInUI error: partitionRowId=" + partitionRowId + "; rowIndex=" + rowIndex + "; rowsNum=" + rowsNum
            + "; partition=" + partition);
        logIntTree();
      }
    }

    // run the postponed symbol search
    if (m_searchToBeDone != null) {
      searchSymbol( m_searchToBeDone);
    }
  }

  /**
   * Logs the tree with the same running row counter getPartitionRowIndex uses, to compare against
   * the actual table.
   */
  public final void logIntTree() {
    LOG.err( "logIntTree()");

    int count = 0;
    if (m_topSectionsRowsData != null) {
      for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow.BaseTopRowData base = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
        LOG.err( " [" + count + "] : " + base);
        count++;

        boolean baseExpanded = base.expanded();
        if (baseExpanded) {
          PartitionedPortfolioRow.SectionData sectionData = (PartitionedPortfolioRow.SectionData) base;
          List subsections = sectionData.subsections();
          if (subsections != null) {
            for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
              PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
              LOG.err( " [" + count + "] :  " + subsectionData);
              count++;

              boolean subBaseExpanded = subsectionData.expanded();
              boolean subsectionLoading = subsectionData.isLoading();
              if (subBaseExpanded && !subsectionLoading) {
                List positions = subsectionData.positions();
                if (positions != null) {
                  LOG.err( " [" + count + "] :   + " + positions.size() + " positions");
                  count += positions.size();
                }
              }
            }
          }

          List positions = sectionData.positions();
          if (positions != null) {
            LOG.err( " [" + count + "] :  + " + positions.size() + " positions");
            count += positions.size();
          }
        }
      }
    }
    else {
      LOG.err( " no topSectionsRowsData");
    }
    LOG.err( " [" + count + "] : END");
  }

  /** Emulates the flattened table rows to get the row index of the given partition */
  public final int getPartitionRowIndex( Partition partition) {
    // row counts rows passed, starting at -1. Sections and subsections count 1, an expanded,
    // non-loading subsection adds its positions, and an expanded section adds its own positions
    // after its subsections. Example: expanded S with x (expanded, 3 positions) and y: S is 0, x
    // 1, y 5.
    int row = -1;
    String partitionId = partition.partitionRowId();
    if (m_topSectionsRowsData != null) {
      for (Iterator iterator = m_topSectionsRowsData.iterator(); iterator.hasNext();) {
        PartitionedPortfolioRow.BaseTopRowData base = (PartitionedPortfolioRow.BaseTopRowData) iterator.next();
        if (BaseUtils.equals( partitionId, base.id())) {
          return ++row;
        }
        ++row;

        boolean baseExpanded = base.expanded();
        if (baseExpanded) {
          PartitionedPortfolioRow.SectionData sectionData = (PartitionedPortfolioRow.SectionData) base;
          List subsections = sectionData.subsections();
          if (subsections != null) {
            for (Iterator iterator1 = subsections.iterator(); iterator1.hasNext();) {
              PartitionedPortfolioRow.SubsectionData subsectionData = (PartitionedPortfolioRow.SubsectionData) iterator1.next();
              if (BaseUtils.equals( partitionId, subsectionData.id())) {
                return ++row;
              }
              ++row;

              boolean subBaseExpanded = subsectionData.expanded();
              boolean subsectionLoading = subsectionData.isLoading();
              if (subBaseExpanded && !subsectionLoading) {
                List positions = subsectionData.positions();
                if (positions != null) {
                  row += positions.size();
                }
              }
            }
          }

          List positions = sectionData.positions();
          if (positions != null) {
            row += positions.size();
          }
        }
      }
    }
    else LOG.err( "no topSectionsRowsData to get index of partition " + partition);

    // -1 when the id is in neither level.
    return -1;
  }

  /**
   * Searches top entries, then the subsections of each SectionData; null when no id matches or
   * there is no tree.
   */
  public final PartitionedPortfolioRow.BaseTopRowData getPartitionById( String id) {
    if (m_topSectionsRowsData == null)
      return null;

    for (int i = 0; i < m_topSectionsRowsData.size(); i++) {
      PartitionedPortfolioRow.BaseTopRowData partition = (PartitionedPortfolioRow.BaseTopRowData) m_topSectionsRowsData.get( i);
      if (BaseUtils.equals( id, partition.id()))
        return partition;

      if( partition instanceof PartitionedPortfolioRow.SectionData) {
        PartitionedPortfolioRow.SectionData section = (PartitionedPortfolioRow.SectionData) partition;
        List subs = section.subsections();
        if (subs != null) {
          for (Iterator iterator = subs.iterator(); iterator.hasNext();) {
            PartitionedPortfolioRow.SubsectionData subsection = (PartitionedPortfolioRow.SubsectionData) iterator.next();
            if (BaseUtils.equals( id, subsection.id()))
              return subsection;
          }
        }
      }
    }

    return null;
  }

  /** called when the list is scrolled; requests the viewport move for the new position */
  public void viewportPositionChanged( int viewportPositionIn, int viewportEndPositionIn, boolean forceMoveViewport) {
    // Converts the first visible row into a position index by subtracting the anchor and clamping
    // at 0: row 12 with anchor 4 gives 8. An unforced move is sent only when the range changed and
    // the scroll came from the user, not from snapshot layout or animation.
    if (!subscribed()) return;

    int viewportPosition2 = viewportPositionIn - firstPositionIndex();
    if (viewportPosition2 < 0)
      viewportPosition2 = 0;

    if (!forceMoveViewport) {
      boolean positionsTheSame = m_viewportPosition == viewportPosition2 && m_viewportEndPosition == viewportEndPositionIn;
      boolean scrolledByUser = !(m_scrollBlocked || m_animationRunning);
      if( positionsTheSame || !scrolledByUser) return;
    }

    if (Control.logAll()) {
      LOG.warning( "PartitionedPortfolioLogic viewportPositionChanged() newPositionIn=" + viewportPositionIn + "; forced=" + forceMoveViewport);
      LOG.warning( " firstPositionIndex=" + m_firstPositionIndex + "; old viewportPosition=" + m_viewportPosition + "; new viewportPosition=" + viewportPosition2
          + "; scrollBlocked=" + m_scrollBlocked);
    }

    m_viewportPosition = viewportPosition2;
    m_viewportEndPosition = viewportEndPositionIn;

    ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
    // The moved viewport start is stored before the request so the next snapshot can be compared
    // with it.
    portfolio.requestMoveViewport( m_viewportPosition, forceMoveViewport);
  }

  /**
   * A different portfolio type needs a full resubscription with the viewport reset to the top.
   */
  public void portfolioTypeChanged( ZalbeVioType type) {
    if (!subscribed()) return;
    if( type == m_portfolioType) return;

    m_portfolioType = type;
    resubscribeData( true);
  }

  /**
   * Unless forced, unchanged sorting is ignored. A change resets the viewport to the top, clears
   * the snapshot flag so updates wait for the re-sorted snapshot, and restarts the tap guard.
   */
  public void sortingTypeChanged( ZalbeVioSorting zalbeVioSorting, boolean ascending, boolean absSorted, boolean force) {
    if (!subscribed()) return;

    if (!force && (zalbeVioSorting == m_sortingType) && m_sortAscending == ascending && m_absSorted == absSorted) return;

    m_sortAscending = ascending;
    m_sortingType = zalbeVioSorting;
    m_absSorted = absSorted;
    // reset sorting
    setSnapshotReceived( false);
    m_requestTime = System.currentTimeMillis();
    ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
    m_viewportPosition = 0;
    m_lastRequestedViewportPosition = 0;
    portfolio.requestSortingChange( m_sortingType, m_sortAscending, m_absSorted);
  }

  public void resubscribeData() {
    resubscribeData( false);
  }

  /**
   * While a snapshot request is outstanding or rows animate, the resubscription is queued; an
   * earlier queued resubscribe is removed first, so only the latest runs with its own
   * resetPosition. Otherwise it unsubscribes fully, including the account listener, and subscribes
   * again.
   */
  public void resubscribeData( final boolean resetPosition) {
    boolean toLog = Control.logAll();
    if (toLog) LOG.warning( "PartitionedPortfolioLogic resubscribe()");

    boolean shouldAddPending = m_requestTime != 0;
    if (shouldAddPending || checkForPending( "resubscribe")) {
      if (toLog) LOG.warning( " resubscribe delayed. requestTime=" + m_requestTime);
      removeFromPending( PendingRunnable.RESUBSCRIBING);
      addPending( new PendingRunnable() {
        public void run() {
          if( Control.logAll()) LOG.warning( " execute delayed resubscribe...");
          // Replayed from processPending; it queues itself again if a request is still
          // outstanding.
          resubscribeData( resetPosition);
        }

        public int deleteType() {
          return PendingRunnable.RESUBSCRIBING;
        }

        public String toString() {
          return "PartitionedPortfolioLogic.resubscribe pending";
        }
      });
    }
    else {
      unsubscribeData();
      if( resetPosition)
        m_viewportPosition = 0;
      subscribeData();
    }
  }

  /**
   * Sent at once only when subscribed with a snapshot, using the current viewport start; otherwise
   * remembered and retried after the next partition update.
   */
  public void searchSymbol( String symbol) {
    if (subscribed() && snapshotReceived()) {
      ZalbeVio portfolio = control().zalbeVio( m_account, m_portfolioType);
      portfolio.requestSymbolSearch( m_viewportPosition, symbol);
      m_searchToBeDone = null;
    }
    else {
      m_searchToBeDone = symbol;
    }
  }

  /**
   * Converts the found index into a table row through the anchor and, on a queued UI runnable,
   * scrolls there and expands the row. When the adapter cannot expand yet the index is parked for
   * forceViewportMoveInUI. Other table model types do nothing.
   */
  public final void processSymbolSearchInUI( ZalbeVio portfolio, final Integer symbolIndex) {
    final boolean toLog = Control.logAll();
    if( toLog) LOG.warning( "processSymbolSearchInUI symbolIndex=" + symbolIndex);

    if( portfolio != m_portfolio) {
      LOG.warning( "IGNORED processSymbolSearchInUI portfolio not matched");
      return;
    }

    final int newIndex = symbolIndex.intValue() + firstPositionIndex();
    if( toLog) LOG.warning( " fireScrollTo newIndex=" + newIndex);

    final BaseTableModel tableModel = m_tableModel;

    if( tableModel instanceof IBasePortfolioTableModel) {
      IBasePortfolioTableModel basePortfolioTableModel = (IBasePortfolioTableModel) tableModel;
      basePortfolioTableModel.runInUIThreadQueued( new Runnable() {
        public void run() {
          if( toLog) LOG.warning( "  after scroll. newIndex=" + newIndex);

          IBaseTableModelAdapter adapter = m_tableModel.adapter();
          if (adapter != null) {
            m_tableModel.fireScrollTo( newIndex);

            if( toLog) LOG.warning( "   expandRow newIndex=" + newIndex);
            if (adapter.canExpandRowNow( newIndex)) {
              adapter.expandRow( newIndex);
            }
            else {
              // expanded later, on the forced viewport move
              m_pendingExpandAfterSearch = newIndex;
            }
          }
        }
      });
    }
  }

  /**
   * Forwards the force flag to the model, then expands a row parked by a symbol search and clears
   * it.
   */
  public final void forceViewportMoveInUI( boolean forceMoveViewport) {
    m_model.forceViewportCheck( forceMoveViewport);

    boolean toLog = Control.logAll();
    if( toLog) LOG.warning( "forceViewportMoveInUI() m_pendingExpandAfterSearch=" + m_pendingExpandAfterSearch);

    if( m_pendingExpandAfterSearch != null) {
      IBaseTableModelAdapter adapter = m_tableModel.adapter();
      if (adapter != null) {
        if( toLog) LOG.warning( "  expandRow() " + m_pendingExpandAfterSearch);
        adapter.expandRow( m_pendingExpandAfterSearch);
      }
      m_pendingExpandAfterSearch = null;
    }
  }

  /**
   * Clearing both flags makes isAnimating() false, so callbacks arriving after unbind are applied
   * instead of queued.
   */
  public void unbind() {
    if( Control.logAll()) LOG.warning( "unbind() -> setAnimationFinished");
    m_pendingExpandAfterSearch = null;
    m_pendingPortfolioHolderExpand = false;
    m_animationRunning = false;
    super.unbind();
  }

  public void expandedRowKey( String expandedRowKey) { m_expandedRowKey = expandedRowKey; }

  /**
   * Clamps the unknown anchor -1 to 0, so index offsets never go negative.
   */
  public final int firstPositionIndex() {
    return m_firstPositionIndex < 0 ? 0 : m_firstPositionIndex;
  }

  /**
   * Either a running row animation or a pending holder expand blocks taps and defers callbacks.
   */
  public boolean isAnimating() { return m_animationRunning || m_pendingPortfolioHolderExpand; }
  public boolean snapshotReceived() {
    return m_snapshotReceived;
  }
  /**
   * Subscription state is tied to m_account, which unsubscribeData clears.
   */
  public boolean subscribed() { return m_account != null; }

  /**
   * Deferred work unit. deleteType returns the categories removeFromPending may drop; the default
   * 0 means only a full clear removes it.
   */
  public static abstract class PendingRunnable implements Runnable {
    // pending delete mask
    static final int POSITIONS_UPDATE = 1;
    /**
     * Each category is its own bit so masks can be ORed: POSITIONS_UPDATE is 1, RESUBSCRIBING 2.
     */
    static final int RESUBSCRIBING = 1 << 1;

    /** ORed mask */
    public int deleteType() { return 0; }
  }

  /**
   * Each data callback moves to the UI thread and either applies at once or queues itself when
   * isAnimating(). Queued items call the same handler again, so they re-check the animation state
   * when replayed.
   */
  public class IntZalbeVioListener extends BaseZalbeVioListener {
    public void fullSynch() {
    }

    public void onPortfolio( final ZalbeVio portfolio, final Position[] zalbeVioCopy, final int viewportPosition, final boolean onPartitionTree) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.onPortfolio(#" + System.identityHashCode( this) + ") positions.len=" + zalbeVioCopy.length
          + "; viewportPosition=" + viewportPosition
          + "; onPartitionTree=" + onPartitionTree);

      // Carries one full portfolio snapshot to the UI side; every value is fixed at capture so a
      // deferred retry replays exactly the same update.
      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          onPortfolioInt();
        }

        public final void onPortfolioInt() {
          // A partition tree arriving mid-animation clears both flags, so this snapshot is applied
          // now rather than queued.
          if (onPartitionTree && isAnimating()) {
            LOG.err( "got PartitionTree while animationRunning=" + m_animationRunning + ", pendingPortfolioHolderExpand=" + m_pendingPortfolioHolderExpand + "; rows.size=" + m_tableModel.rows() + ". resetting ");
            m_animationRunning = false;
            m_pendingPortfolioHolderExpand = false;
            LOG.warning( " set pendingPortfolioHolderExpand to false; animationRunning to false");
          }
          // Queued position changes refer to the older snapshot's indexes and are dropped before
          // this snapshot is handled.
          removeFromPending( PendingRunnable.POSITIONS_UPDATE);
          if (checkForPending( "processPortfolioInUI")) {
            addPending( new PendingRunnable() {
              public void run() {
                if (Control.logAll())
                  LOG.warning( "IntZalbeVioListener.onPortfolio().delayed positions.len=" + zalbeVioCopy.length + "; viewportPosition=" + viewportPosition + "; onPartitionTree=" + onPartitionTree);
                onPortfolioInt();
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPortfolio pending";
              }
            });
          } else {
            processPortfolioInUI( portfolio, zalbeVioCopy, viewportPosition, onPartitionTree);
          }
        }

        public String toString() {
          return "PartitionedPortfolioLogic.onPortfolio";
        }
      });
    }

    public void onPortfolioCollapsed( final ZalbeVio portfolio, final Partition partition) {
      m_model.fireExpandedKeyDeleted();
    }

    /**
     * Position changes are tagged POSITIONS_UPDATE so a newer snapshot discards them from the
     * queue.
     */
    public void onPositionAdded( final ZalbeVio portfolio, final Position copy, final int index) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.onPositionAdded() index=" + index);

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          onPositionAddedInt();
        }

        public final void onPositionAddedInt() {
          if (checkForPending( "processPositionAddInUI")) {
            addPending( new PendingRunnable() {
              public void run() {
                onPositionAddedInt();
              }

              public int deleteType() {
                return POSITIONS_UPDATE;
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPositionAdded pending index" + index;
              }
            });
          } else {
            processPositionAddInUI( portfolio, copy, index);
          }
        }

        public String toString() {
          return "PartitionedPortfolioLogic.onPositionAdded index" + index;
        }
      });
    }

    public void onPositionRemoved( final ZalbeVio portfolio, final int index) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.onPositionRemoved() index=" + index);

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          onPositionRemovedInt();
        }

        public final void onPositionRemovedInt() {
          if (checkForPending( "processPositionDeleteInUI")) {
            addPending( new PendingRunnable() {
              public void run() {
                onPositionRemovedInt();
              }

              public int deleteType() {
                return POSITIONS_UPDATE;
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPositionRemoved pending index=" + index;
              }
            });
          } else {
            processPositionDeleteInUI( portfolio, index);
          }
        }

        public String toString() {
          return "PartitionedPortfolioLogic.onPositionRemoved index=" + index;
        }
      });
    }

    /**
     * Receives copies of the portfolio, position and index, so a replayed item applies the same
     * change.
     */
    public void onPositionChanged( final ZalbeVio portfolio, final Position copy, final int index) {
      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          onPositionChangedInt( portfolio, copy, index);
        }

        public final void onPositionChangedInt( final ZalbeVio portfolio, final Position copy, final int index) {
          if (checkForPending( "processPositionUpdateInUI")) {
            addPending( new PendingRunnable() {
              public void run() {
                onPositionChangedInt( portfolio, copy, index);
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPositionChanged pending index=" + index + "; Position:" + copy;
              }

              public int deleteType() {
                return POSITIONS_UPDATE;
              }
            });
          } else {
            processPositionUpdateInUI( portfolio, copy, index);
          }
        }

        public String toString() {
          return "PartitionedPortfolioLogic.onPositionChanged index" + index;
        }
      });
    }

    public void onPositionsChanged( final ZalbeVio portfolio, final ZalbeVioUpdate update) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.onPositionsChanged()");

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          if (checkForPending( "processMultiplePositionsUpdateInUI")) {
            addPending(new PendingRunnable() {
              public void run() {
                // Replays the whole listener method, which posts to the UI thread again before
                // checking the animation state.
                onPositionsChanged( portfolio, update);
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPositionsChanged pending update=" + update;
              }

              public int deleteType() {
                return POSITIONS_UPDATE;
              }
            });
          }
          else {
            processMultiplePositionsUpdateInUI( portfolio, update);
          }
        }
        public String toString() { return "PartitionedPortfolioLogic.onPositionsChanged update=" + update; }
      });
    }

    /**
     * With needToast a short toast appears over the adapter's activity, or an error is logged
     * without an adapter; otherwise the list shows the ERROR state with the text.
     */
    public void fail( final String failText, final boolean needToast)  {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.fail() failText=" + failText);

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          if( needToast) {
            IBaseTableModelAdapter adapter = m_tableModel.adapter();
            if( adapter != null)
              Toast.makeText(adapter.activity(), failText, Toast.LENGTH_SHORT).show();
            else
              LOG.err( "IntZalbeVioListener.fail() can't show the toast. Adapter is missing");
          }
          else {
            m_tableModel.listState(ListState.ERROR, failText);
            m_tableModel.fireTableChanged();
          }
        }
        public String toString() { return "PartitionedPortfolioLogic.onPositionFail"; }
      });
    }

    public void onPartitionChanged( final ZalbeVio portfolio, final Partition partition) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.onPartitionChanged() partition=" + partition);

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          if( checkForPending( "processPartitionUpdateInUI")) {
            addPending(new PendingRunnable() {
              public void run() {
                // Replays the listener method, which posts again and re-checks the animation
                // state.
                onPartitionChanged( portfolio, partition);
              }

              public String toString() {
                return "PartitionedPortfolioLogic.onPartitionChanged pending partition:" + partition;
              }
            });
          }
          else {
            processPartitionUpdateInUI( portfolio, partition);
          }
        }

        public String toString() {
          return "PartitionedPortfolioLogic.onPartitionChanged partition:" + partition;
        }
      });
    }

    public void symbolSearch( final ZalbeVio portfolio, final Integer symbolIndex) {
      if (Control.logAll()) LOG.warning( "IntZalbeVioListener.symbolSearch() symbolIndex=" + symbolIndex);

      // A null index means nothing was found, and nothing is scheduled.
      if( symbolIndex != null) {
        m_tableModel.runInUIThread( new Runnable() {
          public void run() {
            if( checkForPending( "processSymbolSearchInUI")) {
              addPending(new PendingRunnable() {
                public void run() {
                  symbolSearch( portfolio, symbolIndex);
                }

                public String toString() {
                  return "PartitionedPortfolioLogic.symbolSearch symbolIndex:" + symbolIndex;
                }
              });
            }
            else {
              processSymbolSearchInUI( portfolio, symbolIndex);
            }
          }
          public String toString() { return "PartitionedPortfolioLogic.symbolSearch"; }
        });
      }
    }

    public void forceViewportMove( final boolean forceMoveViewport) {
      if( Control.logAll()) LOG.warning( "IntZalbeVioListener.forceViewportMove()");

      m_tableModel.runInUIThread( new Runnable() {
        public void run() {
          forceViewportMoveInUI( forceMoveViewport);
        }

        public String toString() { return "PartitionedPortfolioLogic.forceViewportMove"; }
      });
    }

    /**
     * A sort reply only clears the model's loading state; the re-sorted rows come with the next
     * snapshot.
     */
    public void onPortfolioSort( final ZalbeVio portfolio) {
      m_model.clearLoadingState();
    }
  }

  /**
   * Adapts a Partition to the row data provider interface; update swaps the partition, so every
   * getter then reads the latest one.
   */
  public static abstract class PartitionBaseSectionDataProvider implements PartitionedPortfolioRow.BaseSectionData.IBaseSectionDataProvider {
    public Partition m_partition;

    public PartitionBaseSectionDataProvider( Partition partition) { m_partition = partition; }
    public String id() { return m_partition.partitionRowId(); }
    public boolean expanded() { return m_partition.isExpanded(); }
    public boolean isPortfolioHolder() { return m_partition.isPortfolioHolder(); }
    public String mktVal() { return m_partition.partitionAllocation().mktVal(); }
    public boolean isInteractiveAdvisors() { return m_partition.partitionAllocation().isInteractiveAdvisors(); }
    public String iaModelId() { return m_partition.partitionAllocation().iaModelId(); }
    public boolean isReadonly() { return m_partition.partitionAllocation().isReadonly(); }
    public String title() { return m_partition.title(); }
    /**
     * Mirrors pnlFlag: the daily P&L value when account daily P&L is allowed, otherwise the
     * formatted unrealized P&L.
     */
    public String pnl() {
      return SharedFactory.getClient().allowAccountDailyPnl() ? m_partition.partitionAllocation().dailyPnl() : m_partition.partitionAllocation().formattedUnrealizedPnl();
    }

    /**
     * A partition without a background color is shown on white.
     */
    public int bgColor() {
      String bgColor = m_partition.bgColor();
      return bgColor == null ? TwsColor.WHITE : TwsColor.parseColor( bgColor);
    }

    public void update( Partition partition) {
      m_partition = partition;
    }
  }

  /**
   * Each section is built with the previously built section, as processSnapshotInUi passes it in
   * display order.
   */
  public static class PartitionSectionData extends PartitionedPortfolioRow.SectionData {
    public PartitionSectionData( Partition partition, PartitionedPortfolioRow.SectionData prevSection) {
      super( new PartitionSectionDataProvider( partition), prevSection);
    }

    /**
     * Adds account data, kept in step with the partition on update, and section-only fields.
     */
    public static class PartitionSectionDataProvider extends PartitionBaseSectionDataProvider
        implements ISectionDataProvider {
      public final PortfolioAccountData m_portfolioAccountData;

      public PartitionSectionDataProvider( Partition partition) {
        super( partition);
        m_portfolioAccountData = new PortfolioAccountData( partition);
      }

      public boolean isAccount() { return m_partition.isAccount(); }
      /**
       * Account partitions use their own title, with the literal My Investments swapped for its
       * localized string; other sections are titled All positions.
       */
      public String title() {
        if( isAccount()) {
          String title = m_partition.title();
          if (BaseUtils.equals( title, "My Investments")) title = L.getString( R.string.MY_INVESTMENTS);
          return title;
        }
        else
          return L.getString( R.string.ALL_POSITIONS);
      }
      /**
       * An empty or missing foreground color falls back to gray.
       */
      public int cornerColor() {
        String fgColor = m_partition.fgColor();
        return BaseUtils.isNull( fgColor) ? TwsColor.GRAY : TwsColor.parseColor( fgColor);
      }
      public boolean isAllPositions() { return m_partition.isAllPositions(); }
      public PortfolioAccountData accountData() { return m_portfolioAccountData; }
      public String account() { return m_partition.account(); }
      public void update( Partition partition) {
        super.update( partition);
        m_portfolioAccountData.update( partition);
      }
    }

    public String toString() {
      return "PartitionSectionData[" + "id=" + id() + ", expanded=" + expanded() + "]";
    }
  }

  public static class PartitionSubsectionData extends PartitionedPortfolioRow.SubsectionData {
    public PartitionSubsectionData( Partition partition) {
      super( new SubsectionDataProvider( partition));
    }

    public static class SubsectionDataProvider extends PartitionBaseSectionDataProvider
        implements ISubsectionDataProvider {
      public SubsectionDataProvider( Partition partition) { super( partition); }
      /**
       * Subsections ignore the partition's background color and always report 0.
       */
      public int bgColor() {
        return 0;
      }

      public String unrealizedPnl() { return m_partition.partitionAllocation().formattedUnrealizedPnl(); }

      public String unrealizedPnlPct() { return m_partition.partitionAllocation().unrealizedPnlPct(); }
    }

    public String toString() {
      return "PartitionSubsectionData[" + "id=" + id() + ", expanded=" + expanded() + "]";
    }
  }
}
