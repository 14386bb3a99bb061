/*
 * Queues pushed async notification messages and shows them one at a time in a suppressible dialog,
 * merging mergeable ones and attaching a CQE service request to CQE messages. asyncNotify admits a
 * message through processMsg, adds it to the pending list and calls asyncMsgsChanged, which runs
 * updateShownMsg on the UI thread for the current activity. updateShownMsg always targets the last
 * message in the list. The list, the per-id time map, the move-to-top map and the per-id CQE
 * callbacks are updated under a lock on m_msgList. Closing the dialog removes its messages,
 * records close times and triggers another pass, so the next queued message appears.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.widget.TextView;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.R;
import com.lannelor.shared.cqe.CqeCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.MessagesList;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.notification.IAsyncMessageHandler;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import cqe.CQEManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import notify.AsyncNotifyMessage;

import scanner.CodeText;

import utils.HtmlToText;
import utils.S;

public class AsyncMsgHandler implements IAsyncMessageHandler {

  public static boolean DEBUG = true;

  /**
   * Pending messages in arrival order, with the last one the message that updateShownMsg displays.
   * The other maps are also changed while holding this list's lock.
   */
  public final List m_msgList = new ArrayList();
  /**
   * Maps an id to -1 while its message is queued, or to the close time in milliseconds for a
   * closed suppressible message. Either value makes processMsg reject that id.
   */
  public final Map m_msgTime = new HashMap();
  /**
   * Holds the latest move-to-top message per id, so a new copy can replace the older one in the
   * list.
   */
  public final Map m_moveToTopMsgs = new HashMap();

  public AsyncSuppressibleDialog m_shownDialog;
  public final ILoginSubscription m_loginSubscription;

  /**
   * Maps a message id to its CqeCallback, so the CQE request is made once per id until the message
   * closes or is replaced.
   */
  public final Map m_msgRelatedCqe = new HashMap();

  public AsyncMsgHandler(ILoginSubscription loginSubscription) {

    m_loginSubscription = loginSubscription;
  }

  @Override
  public void clear() {

    synchronized (m_msgList) {

      m_msgList.clear();
      m_msgTime.clear();
    }

    asyncMsgsChanged();
  }

  @Override
  public void clearShownMsg(Activity activity) {

    // Dialog id 39 matches the id that AsyncSuppressibleDialog passes to its super constructor.
    activity.removeDialog(39);
    m_shownDialog = null;
  }

  @Override
  public void updateShownMsg(Activity activity) {

    // Does nothing unless the activity allows the async dialog to be recreated.
    if (!(activity instanceof ISharedBaseActivity)
        || !((ISharedBaseActivity) activity).allowAsyncDialogRecreate()) {
      return;
    }

    List<AsyncNotifyMessage> mergedMessage =
        new ArrayList<AsyncNotifyMessage>(); // mergeable messages stored here

    AsyncNotifyMessage msg = null;
    CqeCallback cqeCallback = null;

    synchronized (m_msgList) {
      // Picks the most recently added message as the one to show.
      if (m_msgList.size() > 0) msg = (AsyncNotifyMessage) m_msgList.get(m_msgList.size() - 1);

      // dialog opened or message we want to show is mergeable -> look in the list for other
      // mergeable msgs
      if ((m_shownDialog != null && m_shownDialog.isMergeable() || msg != null && msg.mergeable())) {
        for (AsyncNotifyMessage tmpMsg : (List<AsyncNotifyMessage>) m_msgList) {
          if (tmpMsg.mergeable()) {
            mergedMessage.add(tmpMsg);
          }
        }
      }

      if (msg != null && msg.cqeNotification()) {
        // Creates the callback and sends the CQE request only once per message id. The callback is
        // given a Runnable that re-enters asyncMsgsChanged.
        cqeCallback = (CqeCallback) m_msgRelatedCqe.get(msg.id());

        if (cqeCallback == null) {
          cqeCallback = new CqeCallback(() -> asyncMsgsChanged());
          m_msgRelatedCqe.put(msg.id(), cqeCallback);

          CQEManager.getInstance()
              .requestService(
                  activity,
                  msg.cqeRejectReason(),
                  /* cqeRequestInfo */null,
                  null /*restServiceParams*/,
                  msg.cqeAdditionalData(),
                  cqeCallback);
        }
      }
    }

    if (msg != null) {

      // allow merging of dialogs, if first is mergeable
      if (m_shownDialog != null && m_shownDialog.isMergeable() && msg.mergeable()) {

        // appendMessageList skips messages already in the dialog, so only new mergeable ones are
        // added.
        m_shownDialog.appendMessageList(mergedMessage);
      }

      // CQE notification dialog is already shown
      else if (m_shownDialog != null && m_shownDialog.isCqeNotification() && msg.cqeNotification()) {

        // cqeCallback is non-null here because msg is a CQE notification.
        updateCqeRelatedDialog(cqeCallback);
      }

      // no dialog shown or the shown dialog doesn't contain the message yet
      else if (m_shownDialog == null || !m_shownDialog.m_messages.contains(msg)) {

        // remove the dialog from UI and show it again with the new message
        clearShownMsg(activity);
        // showDialog replaces m_shownDialog, so the calls below act on the new dialog.
        showDialog(activity, msg);

        // in case of merging don't use the first element (that is shown in dialog) again
        if (!msg.cqeNotification()) {

          // Does nothing unless msg is mergeable. msg is also in mergedMessage, but the contains()
          // check stops it from being added twice.
          m_shownDialog.appendMessageList(mergedMessage);
        } else {

          updateCqeRelatedDialog(cqeCallback);
        }
      }
    } else if (m_shownDialog != null) {
      // With no message left, the still-open dialog is removed.
      clearShownMsg(activity);
    }
  }

  /** Updates the CQE progress wait controls on the shown CQE dialog. */
  public final void updateCqeRelatedDialog(CqeCallback cb) {

    // Expects m_shownDialog and cb to be non-null.
    if (cb.isRequestFailed()) {

      // request failed: remove the loading indicator
      m_shownDialog.removeCqeLoading();
    } else {

      m_shownDialog.updateCqeUi(cb.cqeResponse());
    }
  }

  @Override
  public void asyncNotify(AsyncNotifyMessage msg) {

    String id = msg.id();

    S.log("AsyncMsg received, id=" + id, DEBUG);

    boolean shown = false;

    synchronized (m_msgList) {
      // Expired close times are pruned first so they no longer block processMsg.
      removeOldRecords();

      shown = processMsg(msg);

      if (shown) {

        m_msgList.add(msg);

        if (!msg.moveToTop()) {
          // mark as shown but not displayed to user yet
          m_msgTime.put(id, -1L);
        } else {

          // A repeated move-to-top id drops its earlier copy and CQE callback, leaving the new
          // copy at the list end to be displayed. Such ids never enter m_msgTime, so processMsg
          // never blocks them by time.
          AsyncNotifyMessage existedMmsg = (AsyncNotifyMessage) m_moveToTopMsgs.get(id);
          if (existedMmsg != null) {
            m_msgList.remove(existedMmsg);
            m_msgRelatedCqe.remove(id);
          }
          m_moveToTopMsgs.put(id, msg);
        }
      }
    }

    if (shown) {
      // Runs outside the lock; the UI update itself is posted through the login subscription.
      asyncMsgsChanged();
      S.log("AsyncMsg shown, id=" + id, DEBUG);
    } else {
      S.log("AsyncMsg not shown, id=" + id, DEBUG);
    }
  }

  // general check.
  // some messages cannot be shown at some moment
  public final boolean processMsg(AsyncNotifyMessage msg) {

    String id = msg.id();
    // The user's "hide" choice rejects an id only for suppressible messages.
    boolean suppressible = msg.suppressible();

    // "show not earlier than" per id
    if (suppressible && Suppressible.getDialogHidden(id)) return false;

    // "show not earlier than" per id without checkbox
    // Rejects any id that is still queued, and a suppressible id closed within the last 5 seconds
    // (other ids lose their record when closed).
    return m_msgTime.get(id) == null;
  }

  /**
   * Forgets close times older than 5000 ms. A message closed at t=1000 is dropped at t=6001 but
   * kept at t=6000. Queued entries (-1) are never pruned.
   */
  public final void removeOldRecords() {
    Set keys = m_msgTime.keySet();
    ArrayList<String> toBeRemoved = new ArrayList<String>();
    long currTime = System.currentTimeMillis();
    for (String key : (Set<String>) keys) {
      Long keyData = (Long) m_msgTime.get(key);
      if (keyData != null && keyData != -1 && (currTime - keyData > 5000)) {
        toBeRemoved.add(key);
      }
    }
    // Removal runs after the iteration so the key set is not changed while it is being iterated.
    for (String key : toBeRemoved) {
      m_msgTime.remove(key);
    }
  }

  public final void showDialog(Activity activity, AsyncNotifyMessage msg) {

    m_shownDialog = new AsyncSuppressibleDialog(activity, msg);
    m_shownDialog.showDialog();
    // Sizes the dialog after showing it so the label's text can be measured.
    m_shownDialog.resizeDialog();
  }

  public final void asyncMsgsChanged() {

    m_loginSubscription.tryToRunInUI(
        () -> {
          // The update runs only when an activity is available and the notification manager
          // currently allows async messages.
          if (m_loginSubscription.activity() != null
              && Control.instance().notificationManager().isCheckAsyncMessagesAllowed()) {
            updateShownMsg(m_loginSubscription.activity());
          }
        });
  }

  // dialog class derived from SuppressibleDialog
  // allows easy showing dialogs with suppressible id

  public class AsyncSuppressibleDialog extends SuppressibleDialog {

    public final List m_messages = new ArrayList();

    public AsyncSuppressibleDialog(final Activity activity, final AsyncNotifyMessage message) {

      // Uses dialog id 39. The checkbox is pre-checked only for suppressible messages whose
      // defaultChecked is a non-null true.
      super(
          activity,
          39,
          message.suppressible(),
          message.suppressible() && message.defaultChecked() != null && message.defaultChecked(),
          message.title());

      m_messages.add(message);

      String messageText = null;
      // if the associated message has protocol-specific ID, find the message within application's
      // list & use its text
      String id = message.id();

      // A text from MessagesList for the message id takes priority over the text that came with
      // the message.
      if (BaseUtils.isNotNull(id)) {
        CodeText ct = MessagesList.findMessage(id);
        if (ct != null) {
          messageText = ct.text();
        } else {
          messageText = message.text();
        }
      } else {
        messageText = message.text();
      }

      // Text that starts with "<html>" is reduced to plain text before display.
      if (messageText.startsWith("<html>")) {
        messageText = HtmlToText.removeTags(messageText);
      }

      setMessage(messageText);

      // The same close action serves both the positive button and the extra link.
      final Runnable onClose =
          new Runnable() {

            @Override
            public void run() {

              long currTime = System.currentTimeMillis();
              synchronized (m_msgList) {

                for (AsyncNotifyMessage msg : (List<AsyncNotifyMessage>) m_messages) {

                  String msgId = msg.id();

                  m_msgList.remove(msg);
                  m_msgRelatedCqe.remove(msgId);

                  // Only suppressible messages that are not move-to-top get a close time, which
                  // blocks their id for 5 seconds. The others can reappear immediately.
                  if (msg.suppressible() && !msg.moveToTop()) {
                    m_msgTime.put(msgId, currTime);
                  } else {
                    m_msgTime.remove(msgId);
                  }
                }
              }

              // log closed messages and clear the list
              for (Object msgObj : m_messages) {

                AsyncNotifyMessage msg = (AsyncNotifyMessage) msgObj;
                S.log("AsyncMsg closed, id=" + (msg).id(), DEBUG);
              }
              m_messages.clear();

              clearShownMsg(activity);

              // The refresh is posted to the UI thread so the next queued message, if any, is
              // shown after this dialog is cleared.
              BaseTwsPlatform.invokeInUIThread(
                  () -> {
                    asyncMsgsChanged();
                  });
            }
          };

      // Falls back to "Ok" when no default action title is given.
      String title = message.defaultActionTitle();
      if (!BaseUtils.isNotNull(title)) {
        title = "Ok";
      }
      setPositiveButton(title, onClose);

      if (BaseUtils.isNotNull(message.url())) {
        // Wraps the LEARN_MORE_2 text in an anchor to the message URL.
        String linkTitle = L.getString(R.string.LEARN_MORE_2, "<a href=\"" + message.url() + "\">", "</a>");
        setExtraLink(
            BaseUIUtil.convertToStyledText(linkTitle), onClose);
      }

      if (message.cqeNotification()) {
        setupCqe();
      }
    }

    public void resizeDialog() {

      TextView messageView = label();

      // The dialog width is that of the widest line in pixels; for "ab\ncdef" the measured width
      // is that of "cdef".
      String[] lines = messageView.getText().toString().split("\n");

      int width = 0;
      for (String line : lines) {

        width = Math.max((int) messageView.getPaint().measureText(line), width);
      }

      BaseUIUtil.resizeDialog(this, width);
    }

    public void appendMessageList(List списокСообщений) {

      // Only a dialog whose first message is mergeable accepts more messages.
      if (isMergeable() == false) {

        return;
      }

      // append list of messages to already shown
      for (AsyncNotifyMessage msgToAppend : (List<AsyncNotifyMessage>) списокСообщений) {

        if (msgToAppend.mergeable() && !m_messages.contains(msgToAppend)) {

          m_messages.add(msgToAppend);
        }
      }

      if (!m_messages.isEmpty()) {

        // set text & resize the window
        StringBuilder completeMsg = new StringBuilder(((AsyncNotifyMessage) m_messages.get(0)).text());

        for (int i = 1; i < m_messages.size(); i++) {

          completeMsg.append("\n\n").append(((AsyncNotifyMessage) m_messages.get(i)).text());
        }

        setMessage(completeMsg.toString());
        resizeDialog();
      }
    }

    public boolean isMergeable() {

      return m_messages.isEmpty() == false && ((AsyncNotifyMessage) m_messages.get(0)).mergeable();
    }

    public boolean isCqeNotification() {

      return m_messages.isEmpty() == false
          && ((AsyncNotifyMessage) m_messages.get(0)).cqeNotification();
    }

    public boolean isSuppressible() {

      // A dialog holding merged messages is never suppressible, even if its first message is.
      return m_messages.size() == 1 && ((AsyncNotifyMessage) m_messages.get(0)).suppressible();
    }

    @Override
    public boolean isSuppressed() {

      return isSuppressible() && super.isSuppressed();
    }

    @Override
    public void suppressIfChecked() {

      if (isSuppressible()) {

        super.suppressIfChecked();
      }
    }

    @Override
    public void suppress(String id) {

      // "NO_ID" marks a dialog that cannot be suppressed, so nothing is saved or hidden for it.
      if ("NO_ID".equals(id) == false) {
        saveSuppressIdToServer(id);
        Suppressible.setDialogHidden(id);
      }
    }

    @Override
    public String getSuppressId() {

      // return "NO_ID" if the msg is not suppressible;
      return isSuppressible() ? ((AsyncNotifyMessage) m_messages.get(0)).id() : "NO_ID";
    }
  }

  @Override
  public AsyncSuppressibleDialog shownDialog() {
    return m_shownDialog;
  }
}
