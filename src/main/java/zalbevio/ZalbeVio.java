/*
 * Keeps a client-side, server-paged portfolio list for one account. Requests are built as
 * ZalbeVioMessage objects and sent through the shared Control singleton. Replies come back to the
 * inner ZalbeVioMainProcessor, which updates a Storage of rows and then tells every registered
 * IUPortfolioListener. Storage keeps one row for each entry of the full server list, and only a
 * "live" window around the viewport is marked live. Viewport moves, sorting, symbol search,
 * partition expand or collapse and visibility toggles are each sent as a further message.
 * requestPortfolio must run first: it creates the processor and storage and sets m_message, and
 * the other request methods log an error and return while m_message is null. Reply generation ids
 * are checked against a wrap-at-10 sequence. A gap starts a full sync, during which every reply
 * except subtype "F" is dropped.
 */
package zalbevio;

import account.Account;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.Control;
import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lang.CL;

import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.UDataFlagMask;

import portfolio.Partition;
import portfolio.Position;

import utils.ListenersList;
import utils.NamedLogger;
import utils.S;
import utils.Timer;

public class ZalbeVio {
  /**
   * The logger name includes this instance's hash code, so log lines from several instances can be
   * told apart.
   */
  public final ILog m_logger = new NamedLogger("ZalbeVio@" + hashCode());

  /**
   * Passed to m_portfolioType.createCommand for each command built after it is set through
   * mode(Mode).
   */
  public Mode m_mode = Mode.NON_PARTITIONED;
  public final Account m_account;
  /**
   * Written only when a response carries contract clarification types, at the same time as those
   * types are merged in.
   */
  public String m_commonCurrency;
  /**
   * Grows across responses, and a clarification string already in the list is not added again.
   */
  public final List m_contractClarificationTypes = new ArrayList();
  public final ZalbeVioType m_portfolioType;
  /**
   * Replaced with a fresh Storage by each requestPortfolio call and null before the first one, so
   * positions() and the viewport methods need that call first.
   */
  public Storage m_storage;
  /**
   * Replaced by each requestPortfolio call. A new processor starts with no snapshot and no pending
   * full sync.
   */
  public ZalbeVioMainProcessor m_processor;

  /**
   * Pending delayed viewport move. A newer move request stops and drops it before doing anything
   * else.
   */
  public Timer m_moveViewPortTimer;
  /**
   * Position last sent by requestMoveViewportInt. A forced move to a different position is sent at
   * once, and unsubscribing resets this to 0.
   */
  public int m_lastMoveViewportRequested;
  /**
   * Created lazily by the first addPortfolioListener call; the notify methods do nothing while it
   * is null.
   */
  public ListenersList m_listeners;
  /**
   * Id returned by control().sendMessage for the latest message; each send removes the command
   * under the previous id first.
   */
  public String m_requestId;

  /**
   * Request message from the last requestPortfolio. Non-null means subscribed, and the other
   * request methods refuse to run while it is null.
   */
  public ZalbeVioMessage m_message;
  /**
   * Sorting, reverse and abs flags are kept so that requestFullSynch can resend the same ordering.
   */
  public ZalbeVioSorting m_sortingType;
  public Boolean m_reverseSort;
  public Boolean m_absSorted;

  /**
   * A null account is only logged, not thrown. Later code therefore checks m_account for null
   * before using it.
   */
  public ZalbeVio(Account account, ZalbeVioType portfolioType) {
    m_logger.log(".new account:" + account + " portfolioType: " + portfolioType);
    if (account == null) {
      m_logger.err("Attempt to create ZalbeVio with null account",
                   new IllegalArgumentException("Account is null"));
    }
    m_account = account;
    m_portfolioType = portfolioType;
  }

  public List positions() {
    // Returns the storage's live list, not a copy.
    return m_storage.positions();
  }

  /**
   * Linear scan over the stored rows, comparing the conidex of each row's positionCopy; returns
   * that copy, not the stored UPosition, or null when no row matches.
   */
  public Position getPositionByConidEx(String conidEx) {
    for (Iterator positionIter = positions().iterator(); positionIter.hasNext(); ) {
      Position position = ((UPosition)positionIter.next()).positionCopy();
      if (BaseUtils.equals(position.conidex(), conidEx)) {
        return position;
      }
    }
    return null;
  }

  /**
   * Every instance goes through the same Control singleton, so partition storage and commands are
   * shared between portfolios.
   */
  public static Control control() {
    return Control.instance();
  }

  public static PartitionStorage partitionStorage() {
    return control().partitionStorage();
  }

  /**
   * Returns null when Control holds no partition storage yet.
   */
  public static List getPartitionsUiCopy() {
    PartitionStorage ps = partitionStorage();
    return ps != null ? ps.getPartitionsUiCopy() : null;
  }

  /**
   * Returns null when Control holds no partition storage yet.
   */
  public static String portfolioHolderId() {
    PartitionStorage ps = partitionStorage();
    return ps != null ? ps.positionsHolderId() : null;
  }

  /**
   * Adding a listener that is already registered changes nothing.
   */
  public void addPortfolioListener(IUPortfolioListener listener) {
    if (m_listeners == null) {
      m_listeners = new ListenersList();
    }

    if (!m_listeners.contains(listener)) {
      m_listeners.add(listener);
    }
  }

  /**
   * Removing the last listener, while a processor exists, ends the subscription. The processor is
   * reset first, so position data is ignored until a new snapshot arrives. The server unsubscribe
   * is sent only when Control still maps this portfolio type to this instance. Then the message,
   * last move and request id are cleared in every case.
   */
  public void removePortfolioListener(IUPortfolioListener listener) {
    if (m_listeners == null) {
      m_logger.warning("removePortfolioListener() : m_listeners == null");
      return;
    }
    m_listeners.remove(listener);
    if (m_listeners.isEmpty() && m_processor != null) { // no listeners waiting for update...
      if (S.extLogEnabled()) {
        S.log("ZalbeVio[" + m_account
              + "] no more listeners - unsubscribing...");
      }

      // A throwaway processor that only logs the unsubscribe outcome, so its replies never reach
      // m_processor or the listeners.
      IUPortfolioProcessor portfolioProcessor = new IUPortfolioProcessor() {
          @Override
          public void onPortfolio(ZalbeVioReplyMessage msg) {
            if (S.extLogEnabled()) {
              S.log("ZalbeVio[" + m_account + "].unsubscribe OK: " + msg);
            }
          }

          @Override
          public void onPortfolioTotals(ZalbeVioReplyMessage msg) {
            if (S.extLogEnabled()) {
              S.log("ZalbeVio[" + m_account + "].unsubscribe OK: " + msg);
            }
          }

          @Override
          public void fail(String msg, ZalbeVioReplyMessage replyMessage) {
            if (S.extLogEnabled()) {
              S.log("ZalbeVio[" + m_account + "].unsubscribe fail: " + msg);
            }
          }
        };
      m_processor.resetState();
      // Identity check against the instance Control holds for this type; a replaced instance must
      // not unsubscribe the active one.
      boolean isActive = control().zalbeVio(m_portfolioType) == this;
      if (isActive) {
        UDataFlagMask unsubscribedMask =
          m_portfolioType.equals(ZalbeVioType.TOTALS_ONLY)
          ? UDataFlagMask.UNSUBSCRIBE_PER_ACCOUNT : UDataFlagMask.UNSUBSCRIBE;
        // totals only version unsubscribes per account
        String accountOrAllocId = m_portfolioType.equals(ZalbeVioType.TOTALS_ONLY)
                                  && m_account != null ? m_account.accountOrAllocId() : null;
        // Viewport and row arguments are -1 and the rest null, so the message carries only the
        // mask and, for totals-only portfolios, the account id.
        requestPortfolioInt(accountOrAllocId, unsubscribedMask, -1, -1, null, null, null, null,
                            null, null, null, null, null, null,
                            null, null, portfolioProcessor);
      } else {
        m_logger.warning(
          "removePortfolioListener() : skip server unsubscribe due to this is not active portfolio! Type:"
          + m_portfolioType);
      }
      m_message = null;
      m_lastMoveViewportRequested = 0;
      // Drops the command registered under m_requestId, which after an active unsubscribe is the
      // one just sent, and then forgets the id.
      control().removeCommand(m_requestId);
      m_requestId = null;
      if (isActive) {
        // Built with null mode and processor, for passing to unsetCommand only.
        control().unsetCommand(m_portfolioType.createCommand(null, null));
      }
    }
  }

  public void requestPortfolioTotals(String exchange, String symbol) {
    // Row range -1 to -1 and a null flags holder (so a DO_NOT_SEND mask) leave only the exchange
    // and the symbol filter, which goes in as the search argument. Because this calls
    // requestPortfolio, it also replaces storage and processor, and sets the storage viewport
    // height to -1.
    Integer fromRow = -1;
    Integer toRow = -1;
    requestPortfolio(null, -1, -1, null, null, null, null,
                     fromRow, toRow, exchange, null, null, null, null, symbol);
  }

  /**
   * @param flagsHolder flags to fill returned positions. If null = just step/move inside viewport
   * @param viewportHeight viewportHeight to request from server
   */
  public void requestPortfolio(FlagsHolder flagsHolder, int viewportHeight, int viewportPosition, String rowId,
                               ZalbeVioSorting sorting, Boolean reverseSort,
                               Boolean absSorted, Integer rowFrom, Integer rowTo,
                               String exch, String currency, String type, Integer rows, Boolean lessThanSsb,
                               String search) {
    // Each call starts a fresh subscription. The new processor has no snapshot and the new storage
    // has no rows and a null genId, so updates are ignored until the response snapshot arrives.
    String accountId = m_account == null ? null : m_account.accountOrAllocId();
    m_processor = new ZalbeVioMainProcessor();
    m_storage = new Storage();
    m_storage.viewportHeight(viewportHeight);
    m_sortingType = sorting;
    m_reverseSort = reverseSort;
    m_absSorted = absSorted;
    // With no flags holder the mask is DO_NOT_SEND; otherwise it is built from the holder's bits.
    UDataFlagMask mask =
      flagsHolder == null ? UDataFlagMask.DO_NOT_SEND : UDataFlagMask.createFromBits(flagsHolder);
    m_message =
      requestPortfolioInt(accountId, mask, viewportHeight, viewportPosition, rowId,
                          sorting, reverseSort, absSorted, rowFrom, rowTo,
                          exch, currency, type, rows, lessThanSsb, search, m_processor);
  }

  /**
   * Builds the command and message, sends them and returns the message. The caller decides whether
   * to keep it: requestPortfolio stores it in m_message, and the unsubscribe path does not.
   */
  public final ZalbeVioMessage requestPortfolioInt(String accountId, UDataFlagMask mask, int viewportHeight,
                                              int viewportPosition, String rowId,
                                              ZalbeVioSorting sorting,
                                              Boolean reverseSort, Boolean absSorted, Integer rowFrom,
                                              Integer rowTo, String exch, String currency,
                                              String type, Integer rows, Boolean lessThanSsb, String search,
                                              IUPortfolioProcessor processor) {
    ZalbeVioCommand cmd = createCommand(processor);
    ZalbeVioMessage msg =
      ZalbeVioMessage.createRequestPortfolioMessage(m_portfolioType, accountId, mask,
                                                      viewportHeight, viewportPosition,
                                                      rowId, sorting, reverseSort, absSorted, rowFrom,
                                                      rowTo, exch, currency, type, rows, lessThanSsb,
                                                      search);
    sendPortfolioCommand(cmd, msg);
    return msg;
  }

  /** @return new command for this portfolio */
  public ZalbeVioCommand createCommand(IUPortfolioProcessor processor) {
    return m_portfolioType.createCommand(m_mode, processor);
  }

  public final void sendPortfolioCommand(ZalbeVioMessage msg) {
    // Uses the current main processor, so replies to viewport moves, searches, toggles and full
    // syncs reach onPortfolio.
    sendPortfolioCommand(createCommand(m_processor), msg);
  }

  public final void sendPortfolioCommand(ZalbeVioCommand cmd, ZalbeVioMessage msg) {
    // The previous command is removed before sending, so this field tracks only the newest
    // request.
    control().removeCommand(m_requestId);
    m_requestId = control().sendMessage(msg, cmd);
  }

  /**
   * Forced moves to a new position are sent at once. Unforced moves inside the current live area
   * send nothing, because those rows are already live. Every other case is sent after 100 ms by a
   * timer, and each new call cancels the old timer, so fast scrolling sends only the last
   * position. A forced move to the same position as the last one also goes through the timer. For
   * example, with the last move at 40, force true and position 40, the request leaves after 100
   * ms.
   */
  public void requestMoveViewport(final int viewportPosition, boolean force) {
    final boolean toLog = Control.logAll();
    if (toLog) {
      m_logger.warning("ZalbeVio requestMoveViewport() viewportPos=" + viewportPosition
                       + "; forced=" + force + "; m_lastMoveViewportRequested=" + m_lastMoveViewportRequested);
    }
    if (m_message == null) {
      m_logger.err("Move viewport attempt on unsubscribed portfolio!");
      return;
    }
    if (viewportPosition < 0) {
      m_logger.err("Invalid viewport position" + viewportPosition);
      return;
    }
    // Before the first snapshot the storage has no live window to compare against, so the move is
    // dropped rather than queued.
    if (m_processor != null && !m_processor.m_snapshotReceived) {
      m_logger
        .warning("Skip viewport move due to missing snapshot! pos:" + viewportPosition);
      return;
    }
    // Stop and forget any pending delayed move, so that an older position cannot be sent after
    // this one.
    if (m_moveViewPortTimer != null) {
      m_moveViewPortTimer.stopTimer();
      m_moveViewPortTimer = null;
    }
    if (!force && m_storage.inLiveArea(viewportPosition)) {
      if (toLog) {
        m_logger.warning(" ignored - still in live area - do nothing");
      }
      return;
    }
    if (force && m_lastMoveViewportRequested != viewportPosition) {
      if (toLog) {
        m_logger.warning(" requestMoveViewportInt...");
      }
      requestMoveViewportInt(viewportPosition);
    } else {
      if (toLog) {
        m_logger.warning(" timer.runLater requestMoveViewportInt(viewportPos=" + viewportPosition + ")...");
      }
      Runnable r = new Runnable() {
          @Override
          public void run() {
            if (toLog) {
              m_logger.warning(" requestMoveViewportInt delayed...");
            }
            requestMoveViewportInt(viewportPosition);
          }
        };
      m_moveViewPortTimer = Timer.runLater("UPorfolioMoveTimer", 100, r);
    }
  }

  public final void requestMoveViewportInt(int viewportPosition) {
    sendPortfolioCommand(ZalbeVioMessage.createViewportMoveRequest(m_portfolioType, viewportPosition));
    // Recorded after the send so the next forced call can compare against it.
    m_lastMoveViewportRequested = viewportPosition;
  }

  public void requestSortingChange(ZalbeVioSorting sortingType, boolean reverseSort, boolean showAbs) {
    if (m_message == null) {
      m_logger.err("Sorting attempt on unsubscribed portfolio!");
      return;
    }
    // Resetting clears m_snapshotReceived, so position updates that arrive before the re-sorted
    // reply are ignored.
    if (m_processor != null) {
      m_processor.resetState();
    }
    sendPortfolioCommand(createCommand(m_processor),
                         ZalbeVioMessage.createChangeSortingRequest(m_portfolioType, sortingType, reverseSort,
                                                                      showAbs));
  }

  /**
   * A response with subtype "J" reports the found viewport position to listeners through
   * symbolSearch. A failure whose message has subtype "J" is the only kind that asks listeners for
   * a toast.
   */
  public void requestSymbolSearch(int viewportPosition, String symbol) {
    if (m_message == null) {
      m_logger.err("Search attempt on unsubscribed portfolio!");
      return;
    }
    sendPortfolioCommand(ZalbeVioMessage.createSymbolSearchRequest(m_portfolioType, viewportPosition, symbol));
  }

  public enum Mode {NON_PARTITIONED, PARTITIONED}

  /**
   * Both ids null is an error. A collapse-only call tells listeners about the partition right
   * away, if it is found, and still sends the request with no holder id. Expanding needs an
   * existing partition. The holder id becomes the expanded row when that partition is a portfolio
   * holder; otherwise it stays at the current holder.
   */
  public void requestPartitionExpandCollapse(final String expandPartitionRowId,
                                             final String collapsePartitionRowId) {
    final boolean toLog = Control.logAll();
    if (toLog) {
      m_logger.warning("ZalbeVio.requestPartitionExpandCollapse() expandPartitionRowId=" + expandPartitionRowId
                       + "; collapsePartitionRowId=" + collapsePartitionRowId);
    }
    if (m_message == null) {
      m_logger.err("PartitionExpandCollapse attempt on unsubscribed portfolio!");
      return;
    }
    PartitionStorage ps = partitionStorage();
    if (ps == null) return;

    String positionsHolderId = null;
    if (expandPartitionRowId == null) {
      if (collapsePartitionRowId == null) {
        m_logger.err("requestPartitionExpandCollapse error. both are null: expandPartitionRowId="
                     + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);
        return;
      } else {
        if (toLog) {
          m_logger.warning(" just collapsing collapsePartitionRowId=" + collapsePartitionRowId);
        }
        Partition collapsedPartition = ps.getPartition(collapsePartitionRowId);
        if (collapsedPartition != null) {
          notifyListenersOnCollapse(collapsedPartition);
        }
      }
    } else {
      Partition partition = ps.getPartition(expandPartitionRowId);
      if (partition == null) {
        m_logger.err("requestPartitionExpandCollapse error. not found partition with expandPartitionRowId="
                     + expandPartitionRowId);
        return;
      }
      if (toLog) {
        m_logger.warning(" partition=" + partition);
      }
      boolean changePartitionHolder = partition.isPortfolioHolder();
      positionsHolderId = ps.positionsHolderId();
      if (toLog) {
        m_logger.warning(" changePartitionHolder=" +
                         changePartitionHolder + "; positionsHolderId=" +
                         positionsHolderId + "");
      }
      if (toLog) {
        m_logger.warning("  expandPartitionRowId=" + expandPartitionRowId
                         + "; collapsePartitionRowId=" + collapsePartitionRowId + "");
      }
      if (changePartitionHolder) {
        positionsHolderId = expandPartitionRowId;
      }
    }
    // If the holder ends up being the expanded row, the processor is reset, so positions wait for
    // a fresh snapshot. For example, with holder "P1", expanding holder partition "P2" sets the
    // holder to "P2" and resets. Expanding a non-holder "P3" keeps "P1" and does not reset.
    final ZalbeVioMainProcessor portfolioProcessor = m_processor;
    if (positionsHolderId != null &&
        BaseUtils.equals(positionsHolderId, expandPartitionRowId) && portfolioProcessor != null) {
      portfolioProcessor.resetState();
    }
    sendExpandCollapseRequest(portfolioProcessor, positionsHolderId, expandPartitionRowId,
                              collapsePartitionRowId);
  }

  public final void sendExpandCollapseRequest(final ZalbeVioMainProcessor portfolioProcessor,
                                         String positionsHolderId, String expandPartitionRowId,
                                         String collapsePartitionRowId) {
    // The command carries the processor captured by the caller, which may be null when no
    // subscription was made.
    ZalbeVioCommand cmd = createCommand(portfolioProcessor);
    ZalbeVioMessage msg =
      ZalbeVioMessage.createExpandCollapseRequest(m_portfolioType, expandPartitionRowId,
                                                    collapsePartitionRowId, positionsHolderId);
    if (Control.logAll()) {
      m_logger.warning("send ExpandCollapseRequest: expandPartitionRowId=" + expandPartitionRowId
                       + "; collapsePartitionRowId=" + collapsePartitionRowId + "; positionsHolderId="
                       + positionsHolderId + " ...");
    }
    sendPortfolioCommand(cmd, msg);
  }

  public void requestVisibilityToggle(String visibilityRowId, String followingRowIds) {
    if (Control.logAll()) {
      m_logger.warning("ZalbeVio.requestVisibilityToggle() rowId=" + visibilityRowId
                       + "; partitionFlags=" + followingRowIds);
    }
    if (m_message == null) {
      m_logger.err("VisibilityToggle attempt on unsubscribed portfolio!");
      return;
    }
    // Sent through the main processor without resetting it, so position updates keep flowing
    // during the toggle.
    sendPortfolioCommand(ZalbeVioMessage.createTogglePartitionRequest(m_portfolioType, visibilityRowId,
                                                                        followingRowIds));
  }

  /**
   * Copies every row once, before notifying, so all listeners receive the same array and viewport
   * position. partitionTreeSent is true only for the subtype "Z" path.
   */
  public final void notifyListenersOnPortfolio(boolean partitionTreeSent) {
    if (m_listeners != null) {
      final int viewportPosition = m_storage.viewportPosition();
      List positions = m_storage.positions();
      final Position[] copies = new Position[positions.size()];
      for (int i = 0, n = positions.size(); i < n; i++) {
        UPosition upos = (UPosition)positions.get(i);
        copies[i] = upos.positionCopy();
      }

      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPortfolio(ZalbeVio.this, copies, viewportPosition, partitionTreeSent);
          }
        });
    }
  }

  /**
   * Each notify method does nothing while no listener has ever been added, and otherwise runs one
   * action per listener through ListenersList.
   */
  public final void notifyListenersOnAdd(final Position position, final int positionIndex) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPositionAdded(ZalbeVio.this, position, positionIndex);
          }
        });
    }
  }

  public final void notifyListenersOnUpdate(final ZalbeVioUpdate update) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPositionsChanged(ZalbeVio.this, update);
          }
        });
    }
  }

  public final void notifyListenersOnUpdate(final Position position, final int positionIndex) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPositionChanged(ZalbeVio.this, position, positionIndex);
          }
        });
    }
  }

  /**
   * The processor passes the index of the removed row here, not a count.
   */
  public final void notifyListenersOnRemoved(final int recordsNum) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPositionRemoved(ZalbeVio.this, recordsNum);
          }
        });
    }
  }

  public final void notifyListenersOnCollapse(final Partition collapsedPartition) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPortfolioCollapsed(ZalbeVio.this, collapsedPartition);
          }
        });
    }
  }

  /**
   * needToast is true only for failed symbol searches, as decided in the processor's fail method.
   */
  public final void notifyFailListeners(final String failText, final boolean needToast) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).fail(failText, needToast);
          }
        });
    }
  }

  /**
   * Sent when a generation gap starts a full sync, so listeners can treat their current rows as
   * stale.
   */
  public final void notifyListenersFullSynch() {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).fullSynch();
          }
        });
    }
  }

  public final void notifyListenersSymbolSearch(final Integer viewportPosition) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).symbolSearch(ZalbeVio.this, viewportPosition);
          }
        });
    }
  }

  public final void notifyListenersOnUpdate(final Partition updatedPartition) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPartitionChanged(ZalbeVio.this, updatedPartition);
          }
        });
    }
  }

  public final void notifyListenersOnVisibility(final boolean visible) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onVisibilityChanged(ZalbeVio.this, visible);
          }
        });
    }
  }

  public final void notifyListenersOnSort() {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).onPortfolioSort(ZalbeVio.this);
          }
        });
    }
  }

  /**
   * The processor passes false after a move reply and true when an add or remove changed the
   * stored viewport start.
   */
  public final void forceViewportMove(final boolean force) {
    if (m_listeners != null) {
      m_listeners.notifyListeners(new ListenersList.IListenerAction() {
          @Override
          public void doAction(Object listener) {
            ((IUPortfolioListener)listener).forceViewportMove(force);
          }
        });
    }
  }

  @Override
  public String toString() {
    return "ZalbeVio [mode=" + m_mode +
           ", account=" + m_account +
           ", portfolioType=" + m_portfolioType +
           ", sortingType=" + m_sortingType +
           ", reverseSort=" + m_reverseSort +
           ", absSorted=" + m_absSorted + "]";
  }

  public Account account() {
    return m_account;
  }

  public String commonCurrency() {
    return m_commonCurrency;
  }

  /**
   * Returns the accumulated list itself, not a copy.
   */
  public List contractClarificationTypes() {
    return m_contractClarificationTypes;
  }

  public void mode(Mode mode) {
    m_mode = mode;
  }

  /**
   * Inner class with access to the outer fields and notify methods, and the reply handler for the
   * main subscription. Its two volatile flags control which replies are applied.
   */
  public class ZalbeVioMainProcessor implements IUPortfolioProcessor {
    /** flag indicating that we have full snapshot for viewport */
    public volatile boolean m_snapshotReceived;
    /**
     * Set by requestFullSynch. While set, replies with a subtype other than "F" are dropped. It is
     * cleared once a reply gets past that check.
     */
    public volatile boolean m_fullSyncRequested;

    /** handle totals response: header visibility and partition updates */
    @Override
    public void onPortfolioTotals(final ZalbeVioReplyMessage msg) {
      // The header flag is inverted into visibility; a null flag leaves visibility as it is.
      Boolean hideHeader = msg.hideHeader();
      if (hideHeader != null) {
        notifyListenersOnVisibility(!hideHeader.booleanValue());
      }
      // Each partition in the totals reply is passed to listeners as is, without going through
      // partition storage.
      final List pList = msg.partitionsPlain();
      if (pList != null) {
        for (final Iterator partitionIter = pList.iterator(); partitionIter.hasNext(); ) {
          final Partition partition = (Partition)partitionIter.next();
          notifyListenersOnUpdate(partition);
        }
      }
    }

    @Override
    public void onPortfolio(final ZalbeVioReplyMessage msg) {
      // Assumes msg.positions() is non-null, since its size is read later without a check.
      final List positions = msg.positions();
      final String subType = msg.subType();
      Integer genId = msg.genId();
      Integer listSize;
      String commonCurrency = msg.commonCurrency();
      // Clarification types merge across responses. For example, "A,B" and then "B,C" leaves A, B,
      // C.
      if (msg.response()) {
        String contractClarificationTypesStr = msg.contractClarificationType();
        if ((contractClarificationTypesStr != null)) {
          String[] clarificationArr = contractClarificationTypesStr.split(",");
          m_commonCurrency = commonCurrency;
          for (int i = 0; i < clarificationArr.length; i++) {
            String clarificationStr = clarificationArr[i];
            if (!m_contractClarificationTypes.contains(clarificationStr)) {
              m_contractClarificationTypes.add(clarificationStr);
            }
          }
        }
      }
      final List partitionsList = msg.partitionsPlain();
      final int partitionsNum = partitionsList == null ? -1 : partitionsList.size(); // just for logging.

      final boolean toLog = Control.logAll();
      // Subtype "Z" replaces the partition storage, sets the holder and tells listeners with
      // partitionTreeSent true. It skips the snapshot gate but still goes through the genId check
      // and the dispatch below.
      if (BaseUtils.equals(subType, "Z")) {
        if (toLog) {
          m_logger
            .warning(
                    "ZalbeVioMainProcessor.onPortfolio(SUB_TYPE_PARTITION_TREE) partitionsNum=" +
                    partitionsNum + "");
          m_logger.warning(" partitions=" + partitionsList + "");
        }
        updatePartitions(msg);
        updatePositionsHolder(msg);
        notifyListenersOnPortfolio(true);
      } else {
        boolean updated = false;
        PartitionStorage ps = partitionStorage();
        // Partition updates are applied, and the updated ones sent to listeners, even before a
        // snapshot; positions are left untouched.
        if (partitionsList != null && ps != null) {
          // just updating appropriate partitions without touching the positions
          if (toLog) {
            m_logger
              .warning(
                      "ZalbeVioMainProcessor.onPortfolio() update for partitions: partitionsNum=" +
                      partitionsNum + "");
            m_logger.warning(" partitions=" + partitionsList + "");
          }
          for (int i = 0, n = partitionsList.size(); i < n; i++) {
            Partition partition = (Partition)partitionsList.get(i);
            Partition uiPartition = ps.onUpdate(partition);
            if (uiPartition != null) {
              notifyListenersOnUpdate(uiPartition);
              updated = true;
            }
          }
        }
        // Until a response with subtype "S" or "T" arrives, every other reply returns here. The
        // warning is skipped when partitions were updated, since that reply still did work.
        if (!m_snapshotReceived) {
          // accept snapshot only from response message, so not processing positions here and waiting for response message...
          if (msg.response() &&
              (BaseUtils.equals(subType, "S") ||
              BaseUtils.equals(subType, "T"))) {
            m_snapshotReceived = true;
            LoginTelemetryManager.getInstance().reportPostLoginTelemetry("portfolio");
          } else {
            if (!updated) {
              m_logger.warning("Ignored - waiting for snapshot!");
            }
            return;
          }
        }
        // Subtype "E" only sets the positions holder before the common processing below.
        if (BaseUtils.equals(subType, "E")) {
          updatePositionsHolder(msg);
        }
      }

      // Clearing the generation before the check lets the incoming id become the new baseline.
      if (BaseUtils.equals(subType, "F")) {
        m_storage.resetGenId();
        // so gen id sequence will be OK
      }

      boolean continueRequested = m_fullSyncRequested;
      // Subtypes "D" and "A" must carry the next id in the sequence, and all others must repeat
      // the current id. A mismatch with no sync pending starts a full sync and drops this reply. A
      // mismatch during a pending sync falls through to the drop below.
      if (genId != null) {
        boolean nextSeqOnly =
          BaseUtils.equals(subType, "D") ||
          BaseUtils.equals(subType, "A");
        if (!m_storage.updateGenId(genId, nextSeqOnly)) {
          if (!continueRequested) {
            requestFullSynch(true);
            return;
          }
        }
      }
      if (continueRequested && !BaseUtils.equals(subType, "F")) {
        m_logger.warning("Ignored - fullSynchRequested");
        return;
      }
      m_fullSyncRequested = false;

      int posSize = positions.size();
      // Grouped as (response and "S") or "F" or "T", so "F" and "T" replies rebuild the list even
      // when they are not responses.
      if (msg.response() && BaseUtils.equals(subType, "S") ||
          BaseUtils.equals(subType, "F") ||
          BaseUtils.equals(subType, "T")) {
        final Integer viewportPosition = msg.viewportPos();
        // A reply with no rows forces a list size of 0, whatever size the message reports, which
        // empties the storage.
        listSize = posSize > 0 ? msg.listSize() : Integer.valueOf(0);
        if (viewportPosition != null && listSize != null) {
          // A sort reply first merges contract data into known rows. If onSortChange returns
          // false, the else branch tries onSnapshot again with the same data. In both cases
          // onSnapshot resets the genId, so the next reply sets a new baseline.
          if (BaseUtils.equals(subType, "T") &&
              m_storage.onSortChange(positions, viewportPosition.intValue(),
                                     listSize.intValue())) {
            updatePartitions(msg);
            updatePositionsHolder(msg);
            notifyListenersOnPortfolio(false);
            notifyListenersOnSort();
          } else {
            if (!m_storage.onSnapshot(positions, viewportPosition.intValue(), listSize.intValue())) {
              fail(CL.get(CL.DATA_PROCESSING_FAILURE), null);
              return;
            }
            updatePartitions(msg);
            updatePositionsHolder(msg);
            notifyListenersOnPortfolio(false);
          }
        } else {
          m_logger.err(
            "Missing viewport position or list size! viewportPosition=" + viewportPosition + ";"
            + " listSize=" + listSize);
          fail(CL.get(CL.DATA_PROCESSING_FAILURE), null);
          return;
        }
      } else if (msg.response() && BaseUtils.equals(subType, "J")) {
        final Integer viewportPosition = msg.viewportPos();
        notifyListenersSymbolSearch(viewportPosition);
      } else if (BaseUtils.equals(subType, "M")) {
        try {
          Integer viewportPosition = msg.viewportPos();
          if (viewportPosition == null) {
            m_logger.err("Move viewport missing pos!");
            fail(CL.get(CL.DATA_PROCESSING_FAILURE), null);
            return;
          }
          int[] unliveChanged = m_storage.onViewportMoved(viewportPosition.intValue());
          int[] updatedRowIndices = new int[posSize];
          for (int i = 0; i < posSize; i++) {
            Position pos = (Position)positions.get(i);
            int index = Integer.parseInt(pos.serverId());
            m_storage.onUpdate(pos, index);
            updatedRowIndices[i] = index;
          }
          notifyListenersOnUpdate(new ZalbeVioUpdate(updatedRowIndices, unliveChanged, ZalbeVio.this));
          forceViewportMove(false);
        } catch (Exception x) {
          m_logger.err("Failed to process portfolio move!", x);
          notifyFailListeners(CL.get(CL.DATA_PROCESSING_FAILURE), false);
        }
      } else if (posSize > 0) {
        try {
          PartitionStorage ps = partitionStorage();
          // Updates are skipped only when partition storage exists but has no holder id; with no
          // partition storage at all they are applied.
          if (ps != null && ps.positionsHolderId() == null) {
            // warning and ignoring - if partitionsHolderId not set - do not process positions updates
            m_logger
              .warning("ignored positions update - no storage or no positionsHolder. " + positions);
          } else {
            for (final Iterator positionIter = positions.iterator(); positionIter.hasNext(); ) {
              final Position position = (Position)positionIter.next();
              final int positionIndex = Integer.parseInt(position.serverId());
              // "P" and any other subtype both update in place. "D" removes and "A" inserts at the
              // parsed index, and each of these is followed by a live-window check.
              if (BaseUtils.equals(subType, "P")) {
                final UPosition uPosition = m_storage.onUpdate(position, positionIndex);
                notifyListenersOnUpdate(uPosition.positionCopy(), positionIndex);
              } else if (BaseUtils.equals(subType, "D")) {
                m_storage.onRemove(positionIndex);
                notifyListenersOnRemoved(positionIndex);
                checkAfterAddRemove();
              } else if (BaseUtils.equals(subType, "A")) {
                final UPosition uPositionCopy =
                  m_storage.onAdd(position, positionIndex, genId);
                notifyListenersOnAdd(uPositionCopy.positionCopy(), positionIndex);
                checkAfterAddRemove();
              } else { // other portfolio update
                final UPosition uPositionCopy = m_storage.onUpdate(position, positionIndex);
                notifyListenersOnUpdate(uPositionCopy.positionCopy(), positionIndex);
              }
            }
          }
        } catch (Exception x) {
          m_logger.err("Failed to process portfolio update!", x);
          notifyFailListeners(CL.get(CL.DATA_PROCESSING_FAILURE), false);
        }
      } else {
        // An empty "D" reply replaces the row list with an empty one; the conidex map, viewport
        // start and genId are kept.
        if (posSize == 0 && BaseUtils.equals(subType, "D")) {
          m_storage.clear();
          notifyListenersOnPortfolio(false);
          checkAfterAddRemove();
        }
      }
    }

    /**
     * Replaces Control's partition storage wholesale, but only when the message carries a
     * partition list. Callers run updatePositionsHolder afterwards, so the holder id lands in the
     * new storage.
     */
    public final void updatePartitions(ZalbeVioReplyMessage p_msg) {
      List partitions = p_msg.partitionsPlain();
      if (partitions != null) {
        PartitionStorage ps = new PartitionStorage(partitions);
        control().partitionStorage(ps);
      }
    }

    /**
     * Sets the holder only when the message's id passes BaseUtils.isNotNull; otherwise the
     * previous holder is kept.
     */
    public final void updatePositionsHolder(ZalbeVioReplyMessage p_msg) {
      PartitionStorage ps = partitionStorage();
      if (ps != null) {
        String phId = p_msg.positionsHolderId();
        if (BaseUtils.isNotNull(phId)) {
          ps.setPositionsHolderId(phId);
        }
      }
    }

    /**
     * An add or remove shifts the live window edges by one row and can clamp the viewport start.
     * Listeners get the flipped rows, and a forced viewport move only when the start actually
     * changed.
     */
    public final void checkAfterAddRemove() {
      int oldViewport = m_storage.viewportPosition();
      ZalbeVioUpdate update = m_storage.updateLiveAfterSingleAddRemove();
      if (update != null) {
        notifyListenersOnUpdate(update);
      }
      int newViewport = m_storage.viewportPosition();
      if (oldViewport != newViewport) {
        forceViewportMove(true);
      }
    }

    @Override
    public void fail(String msg, ZalbeVioReplyMessage failedMsg) {
      m_logger.err("ZalbeVioProcessor  failed!:" + msg);
      // toast only for failed symbol search:
      notifyFailListeners(msg, failedMsg != null &&
                                    BaseUtils.equals(failedMsg.subType(), "J"));
    }

    /**
     * The flag is set before sending, so replies arriving in the meantime are dropped until the
     * "F" reply. The request reuses the current viewport and the remembered sorting.
     */
    public final void requestFullSynch(boolean wasBadFlow) {
      m_logger.warning("requestFullSynch() notify=" + wasBadFlow);
      m_fullSyncRequested = true;
      if (wasBadFlow) {
        notifyListenersFullSynch();
      }
      ZalbeVioMessage syncMsg =
        ZalbeVioMessage.createFullSyncRequest(m_portfolioType, m_storage.viewportPosition(),
                                                m_sortingType, m_reverseSort, m_absSorted);
      sendPortfolioCommand(syncMsg);
    }

    /**
     * Called before any request whose reply must be treated as a fresh snapshot.
     */
    public void resetState() {
      m_snapshotReceived = false;
      m_fullSyncRequested = false;
    }
  }

  /**
   * Holds one UPosition for every entry of the server list. Rows from viewportStart - height to
   * viewportStart + 2 * height - 1, clamped to the list, are live. For example, viewport 50,
   * height 10 and size 200 give live rows 40 to 69. The lock guards list swaps and viewport-start
   * changes.
   */
  public static class Storage {
    public final Object m_storageLock = new Object();
    public int m_viewportStart = 0;
    /**
     * Set from the requested viewport height; the totals request sets it to -1.
     */
    public int m_viewportHeight = 1;
    /**
     * Null means the next generation id is accepted as the baseline.
     */
    public Integer m_genId = null;
    public List m_positions = new ArrayList();
    /**
     * Handed to every UPosition built here, and looked up by conidex in onSortChange.
     */
    public final Map m_positionByConidEx = new HashMap();

    /**
     * Replaces only the row list; the viewport start, genId and conidex map stay as they are.
     */
    public void clear() {
      synchronized (m_storageLock) {
        m_positions = new ArrayList();
      }
    }

    /**
     * Received rows whose conidex is already in the map merge contract data into the existing
     * UPosition before the list is rebuilt. The result is always onSnapshot's result.
     */
    public boolean onSortChange(List positions, int viewportPosition,
                                int listSize) {
      for (Iterator posIt = positions.iterator(); posIt.hasNext(); ) {
        Position position = (Position)posIt.next();
        UPosition uPosition =
          (UPosition)m_positionByConidEx.get(position.conidex());
        if (uPosition != null) {
          uPosition.mergeContractData(position);
        }
      }

      return onSnapshot(positions, viewportPosition, listSize);
    }

    @Override
    public String toString() {
      return "Storage[" + "m_viewportStart=" + m_viewportStart + ", m_viewportHeight=" +
             m_viewportHeight + "]";
    }

    /**
     * @param positions received positions
     * @param viewportPosition received from server
     * @param listSize full list size
     * @return false = error
     */
    public boolean onSnapshot(final List positions, int viewportPosition, int listSize) {
      // Only the first row's SERVER_ID is parsed, and the rows are taken as consecutive from
      // there. For example, with size 100, viewport 30, height 10, first id 20 and 30 rows: rows
      // 20 to 49 get data, the others get a null position, and rows 20 to 59 are live. With no
      // rows the first index is -1, so no row gets data. Returns false only when the id fails to
      // parse.
      int firstReceivedPosInSnapshot;
      try {
        if (!positions.isEmpty()) {
          Position pos = ((Position)positions.get(0));
          firstReceivedPosInSnapshot = Integer.parseInt(FixTags.SERVER_ID.get(pos));
        } else {
          firstReceivedPosInSnapshot = -1;
        }
      } catch (NumberFormatException x) {
        S.err("Failed to parse position index!");
        return false;
      }
      int receivedPositionsNum = positions.size();
      int oldViewport = viewportPosition;
      int liveStart = liveStart(oldViewport, listSize, m_viewportHeight);
      int liveEnd = liveEnd(oldViewport, listSize, m_viewportHeight);
      final List newList = new ArrayList(listSize);
      for (int i = 0; i < listSize; i++) {
        boolean isLive = (i >= liveStart) && (i <= liveEnd);
        Position position = null;
        if (i >= firstReceivedPosInSnapshot &&
            i <= firstReceivedPosInSnapshot + receivedPositionsNum - 1) {
          position = (Position)positions.get(i - firstReceivedPosInSnapshot);
        }
        newList.add(new UPosition(position, isLive, m_positionByConidEx));
      }
      // Viewport and list are swapped together under the lock, so readers never see a new list
      // with an old start.
      synchronized (m_storageLock) {
        m_viewportStart = viewportPosition;
        m_positions = newList;
      }
      resetGenId();
      return true;
    }

    /**
     * Inserts at the index and shifts later rows down; the index must lie between 0 and the size.
     * The row starts live and is marked not live if it falls outside the window computed with the
     * new size.
     */
    public UPosition onAdd(Position received, int index, Integer genId) {
      UPosition newPos = new UPosition(received, true, m_positionByConidEx);
      int size;
      int viewportPos;
      synchronized (m_storageLock) {
        m_positions.add(index, newPos);
        size = m_positions.size();
        viewportPos = m_viewportStart;
      }
      int liveStart = liveStart(viewportPos, size, m_viewportHeight);
      int liveEnd = liveEnd(viewportPos, size, m_viewportHeight);
      boolean live = index <= liveEnd && index >= liveStart;
      if (!live) {
        newPos.setLive(false);
      }
      if (Control.logAll()) {
        S.log("Position " + index + " added as live=" + live, true);
      }
      return newPos;
    }

    /**
     * The int argument selects List.remove(int), so this removes by index, not by value.
     */
    public void onRemove(int positionIndex) {
      synchronized (m_storageLock) {
        m_positions.remove(positionIndex);
      }
    }

    /** @return null when the list is empty or no live flag changed */
    public final ZalbeVioUpdate updateLiveAfterSingleAddRemove() {
      if (m_positions.size() == 0) {
        return null;
      }
      List updated = new ArrayList(4);
      List updatedInd = new ArrayList(4);
      synchronized (m_storageLock) {
        int size = m_positions.size();
        int viewportPos = m_viewportStart;
        int liveStart = liveStart(viewportPos, size, m_viewportHeight);
        int liveEnd = liveEnd(viewportPos, size, m_viewportHeight);
        if (liveStart > 0) {
          liveSwitchAndUpdate((UPosition)m_positions.get(liveStart - 1), liveStart - 1, updated,
                              updatedInd, false);
        }
        if (liveEnd < size - 1) {
          liveSwitchAndUpdate((UPosition)m_positions.get(liveEnd + 1), liveEnd + 1, updated, updatedInd,
                              false);
        }
        liveSwitchAndUpdate((UPosition)m_positions.get(liveStart), liveStart, updated, updatedInd,
                            true);
        liveSwitchAndUpdate((UPosition)m_positions.get(liveEnd), liveEnd, updated, updatedInd, true);
        if (Control.logAll()) {
          S.log("LStart:" + liveStart + " lEnd:" + liveEnd + " size:" + size, true);
        }
      }
      ZalbeVioUpdate result = null;
      if (updated.size() > 0) {
        Position[] positions = new Position[updated.size()];
        int[] inds = new int[positions.length];
        for (int i = 0, n = positions.length; i < n; i++) {
          positions[i] = (Position)updated.get(i);
          Integer index = (Integer)updatedInd.get(i);
          inds[i] = index;
        }
        result = new ZalbeVioUpdate(inds, positions);
      }
      checkViewportPosition();
      return result;
    }

    /**
     * Flips a row only when its flag differs from the wanted one, records a copy and the index,
     * and returns the row; returns null when nothing changed.
     */
    public final UPosition liveSwitchAndUpdate(UPosition uPos, int posInd,
                                          List updated, List updatedInd, boolean live) {
      boolean uLive = uPos.live();
      if (uLive != live) {
        uPos.setLive(!uLive);
        updated.add(uPos.positionCopy());
        updatedInd.add(new Integer(posInd));
        return uPos;
      }
      return null;
    }

    // returns true when position changed.
    public final boolean checkViewportPosition() {
      boolean result = false;
      synchronized (m_storageLock) {
        int size = m_positions.size();
        int viewportPos = m_viewportStart;
        int viewPortHeight = m_viewportHeight;
        if (viewportPos > size - viewPortHeight) {
          viewportPos = size - viewPortHeight;
          m_viewportStart = viewportPos;
          result = true;
        }
        if (m_viewportStart < 0) {
          m_viewportStart = 0;
          result = true;
        }
      }
      return result;
    }

    /**
     * The first id after a reset is always accepted. Next-in-sequence ids wrap after 9, so a
     * stored 9 accepts 0. Otherwise the id must be equal: a stored 3 accepts 3 and rejects 4.
     */
    public boolean updateGenId(Integer genId, boolean nextSeqSupplied) {
      if (m_genId == null) {
        m_genId = genId;
        return true;
      }
      boolean result = true;
      if (nextSeqSupplied) {
        int nextGenId = (m_genId.intValue() + 1) % 10;
        if (genId.intValue() == nextGenId) {
          m_genId = genId;
        } else {
          S.warning("GenId failed exp:" + nextGenId + " inc:" + genId);
          result = false;
        }
      } else {
        result = genId.intValue() == m_genId.intValue();
        if (!result) {
          S.warning("GenId failed eq:" + m_genId + " inc:" + genId);
        }
      }
      return result;
    }

    /** update data for position with given index */
    public UPosition onUpdate(Position data, int index) {
      UPosition pos = (UPosition)m_positions.get(index);
      boolean wasHalted = pos.halted();
      pos.update(data, m_positionByConidEx);
      if (pos.halted() && !wasHalted) {
        control().onContractHalted(pos.conid(), pos.symbol());
      }
      return pos;
    }

    /**
     * The old window is computed before the start is overwritten. Only the part of the old window
     * outside the new one is marked not live, and its indices are returned; the whole new window
     * is marked live. For example, with size 200 and height 10, moving from 50 (rows 40 to 69) to
     * 60 (rows 50 to 79) marks rows 40 to 49 not live and returns them. An unchanged window gives
     * a negative count and returns null.
     */
    public int[] onViewportMoved(int newStart) {

      synchronized (m_storageLock) {
        int size = m_positions.size();
        // just update viewport position, mark previous live position as unlive and update new live positions.
        int liveStart = liveStart(m_viewportStart, size, m_viewportHeight);
        int liveEnd = liveEnd(m_viewportStart, size, m_viewportHeight);
        m_viewportStart = newStart;
        int newLiveStart = liveStart(newStart, size, m_viewportHeight);
        int newLiveEnd = liveEnd(m_viewportStart, size, m_viewportHeight);
        int startToChange = diffStart(liveStart, newLiveStart, newLiveEnd, size);
        int endToChange = diffEnd(liveEnd, newLiveStart, newLiveEnd);
        int updatedPositions = endToChange - startToChange + 1;
        int[] updatedInd = updatedPositions > 0 ? new int[updatedPositions] : null;
        for (int i = startToChange; i <= endToChange; i++) {
          UPosition position = (UPosition)m_positions.get(i);
          position.setLive(false);
          updatedInd[i - startToChange] = i;
        }
        for (int i = newLiveStart; i <= newLiveEnd; i++) {
          UPosition position = (UPosition)m_positions.get(i);
          position.setLive(true);
        }
        return updatedInd;
      }
    }

    /**
     * If the old start lies inside the new window, the old window extends past the new end, so the
     * rows to mark not live begin just after the new end.
     */
    public final int diffStart(int liveStart, int newLiveStart, int newLiveEnd, int size) {
      if (liveStart >= newLiveStart && liveStart <= newLiveEnd) {
        return Math.min(size, newLiveEnd + 1);
      } else {
        return liveStart;
      }
    }

    /**
     * If the old end lies inside the new window, the rows to mark not live stop just before the
     * new start.
     */
    public final int diffEnd(int liveEnd, int newLiveStart, int newLiveEnd) {
      if (liveEnd >= newLiveStart && liveEnd <= newLiveEnd) {
        return Math.max(0, newLiveStart - 1);
      } else {
        return liveEnd;
      }
    }

    /**
     * A viewport at or past the end counts from size - 1. For example, size 50, viewport 60 and
     * height 10 give 39.
     */
    public static int liveStart(int viewportPosition, int size, int viewportHeight) {
      return Math.max(0, (viewportPosition >= size ? size - 1 : viewportPosition) - viewportHeight);
    }

    /**
     * For example, viewport 50, height 10 and size 200 give 69; with size 60 the result is clamped
     * to 59.
     */
    public static int liveEnd(int viewportPosition, int size, int viewportHeight) {
      return Math.min(viewportPosition + viewportHeight * 2 - 1, size - 1);
    }

    /**
     * True when the new start is at or after the live start, and either a whole viewport from it
     * fits inside the current window or both windows are clamped at the list end. For example,
     * with size 200, viewport 50 and height 10 (live 40 to 69): 55 is true, and 62 is false since
     * 81 differs from 69. With size 70, 62 is true, because both ends are 69.
     */
    public boolean inLiveArea(int newViewportPos) {
      int size;
      int viewportPos;
      int viewportHeight = m_viewportHeight;
      synchronized (m_storageLock) {
        size = m_positions.size();
        viewportPos = m_viewportStart;
      }
      boolean log = Control.logAll();
      if (log) {
        S.warning(
          "inLiveArea(newViewportStart=" + newViewportPos + ") storageSize=" + size + "; storageViewportPos=" +
          viewportPos + "; storageViewportHeight=" + viewportHeight + "");
      }
      int liveEnd = liveEnd(viewportPos, size, viewportHeight);
      int newLiveEnd = liveEnd(newViewportPos, size, viewportHeight);
      int liveStart = liveStart(viewportPos, size, viewportHeight);
      if (log) {
        S.warning(" liveEnd=" + liveEnd + "; newLiveEnd=" + newLiveEnd + "; liveStart=" + liveStart + "");
      }
      boolean result =
        newViewportPos >= liveStart && (newViewportPos <= liveEnd - viewportHeight || liveEnd == newLiveEnd);
      if (Control.logAll()) {
        S.log(
          "In live area: " + result + " nViewport" + newViewportPos + " oldV:" + viewportPos + " liveS:" +
          liveStart + " liveE" + liveEnd, true);
      }
      return result;
    }

    public List positions() {
      // Returns the live list reference, which onSnapshot and clear replace rather than change.
      return m_positions;
    }

    public void resetGenId() {
      m_genId = null;
    }

    public void viewportHeight(int viewportHeight) {
      // Set by requestPortfolio before the first snapshot; it sizes every live-window calculation.
      m_viewportHeight = viewportHeight;
    }

    public int viewportPosition() {
      return m_viewportStart;
    }
  }

  public ZalbeVioType portfolioType() {
    return m_portfolioType;
  }

}
