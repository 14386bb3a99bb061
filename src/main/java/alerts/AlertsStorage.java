/*
 * Holds alert records keyed by order id and keeps one alert list request open through Control.
 * requestAlerts replaces any earlier request command, and replies flow through AlertsCommand into
 * onAlerts, which merges them via updateOrders; failures reach the orders listener.
 * unsubscribeForAlerts sends an empty-account request whose own processor removes the command once
 * answered.
 */
package alerts;

import account.Account;

import control.Control;

import messages.BaseMessage;
import messages.tags.FixTags;

import orders.IOrdersListener;

import utils.AbstractStorage;

public class AlertsStorage
    extends AbstractStorage
    implements IAlertsProcessor
{

    /**
     * Id of the latest request command; it is replaced on each request so that the previous
     * command can be removed first.
     */
    public String m_requestId;
    public Account m_lastRequestedAccount;

    @Override
    public AlertsDataRecord createDataRecord(BaseMessage msg)
    {
        return new AlertsDataRecord(msg);
    }

    @Override
    public String loggerName() {
        return "AlertsStorage";
    }

    @Override
    public Long messageKey(BaseMessage msg)
    {
        return FixTags.ORDER_ID.get(msg);
    }

    public static Control control()
    {
        return Control.instance();
    }

    @Override
    public void checkHaltedIfNeeded(Object orderId) {
        // nop
    }

    @Override
    public void fail(String reason)
    {
        logger().err(".fail requestAlerts fail: " + reason);
        IOrdersListener l = listener();
        if (l != null) l.requestFailed(reason);
        m_lastRequestedAccount = null;
    }

    @Override
    public void onAlerts(AlertsReplyMessage replyMessage)
    {
        if (logger().extLogEnabled()) {
            logger().log(".onAlerts requestAlerts OK: " + replyMessage);
            logger().log(".onAlerts " + replyMessage.orders().size() + " alert records.");
        }
        updateOrders(replyMessage);
    }

    public void requestAlerts(Account account, IOrdersListener listener)
    {
        listener(listener);
        // The listener is set before sending so that early replies and failures reach it; the
        // account is recorded only after the request is queued.
        requestAlerts(account.account(), this);
        m_lastRequestedAccount = account;
    }

    public final void requestAlerts(String account, IAlertsProcessor processor)
    {
        // The earlier request's command is removed before the new id replaces m_requestId.
        control().removeCommand(m_requestId);
        AlertsMessage request = AlertsMessage.createAlertsRequest(account);
        AlertsCommand cmd = new AlertsCommand(processor);
        m_requestId = control().sendMessage(request, cmd);
    }

    public void unsubscribeForAlerts()
    {
        m_lastRequestedAccount = null;

        // Sent with an empty account; whichever outcome arrives, clean removes that command,
        // clears m_requestId and unsets the AlertsCommand handler.
        requestAlerts("", new IAlertsProcessor() {

            @Override
            public void fail(String reason)
            {
                clean();
                logger().err("IAlertsProcessor.fail requestAlerts fail: " + reason);
            }

            public void clean() {
                control().removeCommand(m_requestId);
                m_requestId = null;
                control().unsetCommand(new AlertsCommand((IAlertsProcessor)null));
            }

            @Override
            public void onAlerts(AlertsReplyMessage replyMessage)
            {
                clean();
                if (logger().extLogEnabled()) {
                    logger().log("IAlertsProcessor.onAlerts unsubscribeAlerts OK");
                }
            }
        });

        // Cleared right away, so listener callbacks stop before the unsubscribe reply arrives.
        listener(null);
    }

    public Account lastRequestedAccount() {
        return m_lastRequestedAccount;
    }

}
