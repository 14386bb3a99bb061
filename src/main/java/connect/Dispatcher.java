package connect;

import account.AccountOnDemandGroupAndProfile;
import account.PendingAccountChange;

import alerts.AlertDetails;
import alerts.AlertsCommand;

import alrafen.AlraFenCommand;

import melrelia.IMelreLiaCommand;
import melrelia.ICloseCurrencyCommand;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Data;
import com.connection.connect.ISecureConnectionListener;
import com.connection.ssl.SslCertificateValidity;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.KsmaCrypt;

import command.BaseOkFailCommand;
import command.ICommand;
import command.IContinuousCommand;
import command.INotTrackableCommand;
import command.INotTransferableCommand;
import command.ISingleTypeCommand;

import contract.ContractRollReply;
import contract.PromptMessage;

import control.AllowedFeaturesUpdate;
import control.AuthFlags;
import control.Control;
import control.ErrorReason;

import beltevia.CashPositionsCommand;

import history.TimeSeriesCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import links.LinksRequestCommand;

import login.ILoginProcessor;
import login.LoginCommand;
import login.LoginProcessor;
import login.ReadOnlyAccessKeyCommand;

import messages.AbstractMapIntToString;
import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import mktdata.FutureRollMgr;
import mktdata.IRolloverProcessor;
import mktdata.MarketDataCommand;
import mktdata.UDataFlagMask;

import notify.AsyncNotifyMessage;
import notify.NotifyProcessor;

import orders.AccountRelatedDataCommand;
import orders.OrderStatusCommand;
import orders.OrdersCommand;
import orders.OrdersCommandLight;
import orders.PositionCommand;

import pdf.PdfCommand;

import portfolio.RecentQuoteCountersCommand;

import trades.TradesCommand;

import zalbevio.ZalbeVioCommand;
import zalbevio.ZalbeVioType;

import utils.DevOverrides;
import utils.IDevOverrides;
import utils.Log;
import utils.S;
import utils.StringUtils;
import utils.Timer;

import melneno.WebDrivenCommand;

public class Dispatcher extends BaseDispatcher {
    /**
     * When set, each chunk taken from the shared buffer is logged with its byte count.
     */
    public static boolean s_logData;

    /**
     * Injections queued by addInjectionOnLogin while no Dispatcher takes them; the next
     * constructed Dispatcher adopts all of them and sets this list back to null, so each queued
     * injection is attached to one dispatcher only.
     */
    public static List s_onLoginInjections;

    /**
     * When true, processLoginMessage treats any non-competition login message as a server-forced
     * disconnect with a fixed warning text, whatever its subtype.
     */
    public static AtomicBoolean s_simDisconnectLoginMessage = new AtomicBoolean();

    /**
     * One-shot switches: each corrupts a single incoming buffer (header or compressed bytes) and
     * is cleared right after.
     */
    public boolean m_dbgBrokeNextCompressedBytes;
    public boolean m_dbgBrokeNextMsgHeader;

    @Override
    public void onAuthMessage(byte[] authMessage, MobileAuthParams.XYZAuthMessageType xyzType) {
        // The xyzType argument is not consulted; the bytes are always passed on labelled as plain
        // bytes.
        m_loginProcessor.authMessage(authMessage, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
    }

    /**
     * Returning null lets the next injection, and then normal routing, see the message; any
     * non-null value stops the injection chain, and TRUE then skips normal routing while FALSE
     * lets it continue.
     */
    public interface IInjection {
        Boolean process(String messageType, String requestId, MessageProxy mp);
    }

    /**
     * Tags whose values are masked by logFixMessage before a message is written to the log.
     */
    public static final List USER_SENSITIVE_FIX_TAGS = Arrays.asList(FixTags.ALERT_EMAIL, FixTags.PAPER_USER_NAME, FixTags.URL, FixTags.JSON_PAYLOAD);
    /**
     * Subset of the sensitive tags whose values can embed a user name; for these the whole text
     * gets user mentions masked instead of the single value being masked.
     */
    public static final List USER_NAME_IN_FIX_VALUE = Arrays.asList(FixTags.URL, FixTags.JSON_PAYLOAD);
    /**
     * Message types whose logged form is replaced wholesale by mp.logFoPiiMsg() when
     * BaseMessage.LOG_PII_MSG_WITH_LIMITED_DATA is on.
     */
    public static final List USER_SENSITIVE_MSG_TYPES = Arrays.asList("j", "k", "l", "m", "q", "c", "s", "E");

    /**
     * Request id to pending command. Non-continuous commands are removed when their first reply
     * arrives; continuous ones stay until finished, removeCommand, a timeout or a transfer.
     */
    public final ConcurrentHashMap m_requestToCommandMap = new ConcurrentHashMap();
    /**
     * Type id to request id for ISingleTypeCommand instances, so registering a new command of the
     * same type drops the older request's mapping in addCommand.
     */
    public final ConcurrentHashMap m_singleTypeCmdToRequestMap = new ConcurrentHashMap();

    public NotifyProcessor m_notifyProcessor;
    /**
     * Set through loginProcessor() or taken over in transferCommands; login messages, failLogin
     * and onAuthMessage all go through it.
     */
    public ILoginProcessor m_loginProcessor;
    public ReadOnlyAccessKeyCommand m_readOnlyAccessKeyCommand;
    public IRolloverProcessor m_rolloverProcessor;
    public AlertsCommand m_alertsCommand;

    /**
     * Typed command fields below are filled by setCommand or the setters and are read when a
     * message arrives without a request id.
     */
    public ZalbeVioCommand.PortfolioTotalsOnlyCommand m_portfolioTotalsOnlyCommand;
    public ZalbeVioCommand.OptionExercisePortfolioCommand m_optionExercisePortfolioCommand;
    public ZalbeVioCommand m_zalbeVioCommand;
    /**
     * m_marketDataCommand is filled by setCommand, while m_scannerDataCommand is set only through
     * scannerDataCommand(); market messages go to the scanner command first unless their server id
     * starts with 'Q'.
     */
    public MarketDataCommand m_marketDataCommand, m_scannerDataCommand;
    public OrdersCommand m_ordersCommand;
    /**
     * Light orders commands keyed by their server id; routed by onLightOrdersMessage using the
     * server id tag of each "ll" message.
     */
    public final Map m_lightOrdersCommandsMap = Collections.synchronizedMap(new HashMap());
    public TradesCommand m_tradesCommand; // Trades subscription command
    public OrderStatusCommand m_orderStatusCommand; // Order status command
    public AlertDetails m_alertDetailsCommand;
    public AlraFenCommand m_alraFenCommand;
    public PdfCommand m_pdfCommand;
    public TimeSeriesCommand m_timeSeriesCommand;
    public RecentQuoteCountersCommand m_countersCommand;
    public PositionCommand m_positionForAccountCommand;
    public AccountRelatedDataCommand m_accountRelatedDataCommand;
    public CashPositionsCommand m_cashPositionsCommand;

    /**
     * Receives prompt messages of subtype "C"; set by setCommand.
     */
    public IMelreLiaCommand m_melreLiaCommand;

    /**
     * Receives prompt messages of subtype "T" or "B"; set by setCommand and cleared by
     * unsetCommand.
     */
    public ICloseCurrencyCommand m_closeCurrencyCommand;

    /**
     * Receives "B" messages whose request id is "-1"; set only through
     * setAsyncLinksRequestCommand.
     */
    public LinksRequestCommand m_asyncLinksRequestCommand;

    /**
     * Two-level map: sub message type, then instance id, to WebDrivenCommand; used as a fallback
     * for "JP" replies that match no request id.
     */
    public HashMap m_webDrivenCommands = new HashMap();

    /**
     * Null whenever no injection is registered, so processMessage skips the copy and loop in
     * processInjections entirely.
     */
    public List m_injections;

    /**
     * Handles "u" messages that carry a request id and subtype "R", "O" or "L".
     */
    public HeartbeatForTimeDiffProcessor m_timeDiffHeartbeatProcessor = new HeartbeatForTimeDiffProcessor();

    /**
     * Longest single-message processing time in milliseconds seen so far; only updateStat writes
     * it.
     */
    public int m_maxProcessTime;

    /**
     * One runner per dispatcher; it owns the single FIX timeout timer.
     */
    public final FixMessageTimerRunner m_timerRunner = new FixMessageTimerRunner();

    /**
     * processMessage writes the command map statistics once more than 300000 ms (five minutes)
     * have passed since this time, and logCommandsMapStat resets it.
     */
    public long m_lastCommandsMapStatTimestamp = System.currentTimeMillis();

    public Dispatcher(String dispatcherName, Data data, ConnectionParams params) {
        super(dispatcherName, data, params, dispatcherName + "secureConnect", BaseLog.instance());

        // m_isNsState comes from the base class; it starts as the secure-connect setting and
        // onSecureConnect sets it back to false.
        m_isNsState.set(params.useSecureConnect());

        // Adopts injections queued before construction and empties the static queue, so a later
        // Dispatcher does not receive them again.
        if (s_onLoginInjections != null) {
            for (IInjection i : (List<IInjection>) s_onLoginInjections) addInjection(i);

            s_onLoginInjections.clear();
            s_onLoginInjections = null;
        }
    }

    public void cleanup() {
        // Stops any pending timeout timer; the command maps and typed fields are left as they are.
        m_timerRunner.stopTimer();
    }

    @Override
    public void runGuardedInt() {
        S.log("Dispatcher.started");

        Data data = data();

        mainLoop:
        while (isAlive() && active()) {
            int dataLen;

            synchronized (data) { // Wait until new data arrives
                while (true) {
                    // Any buffered bytes end the wait at once; the checks below run only while the
                    // buffer is empty.
                    if (!(data.length() == 0)) {
                       break;
                    }

                    // A waiter asked to be told when everything was dispatched; the flag is
                    // one-shot and is cleared before notifyAll wakes it.
                    if (data.isNotifyWhenAllDispatched()) {
                        data.notifyWhenAllDispatched(false);
                        BaseLog.warning("Dispatcher - all dispatched - notify");
                        data.notifyAll();
                    }

                    if (Control.logAll()) debug("Dispatcher: no data - WAITing...");

                    // Flush-and-die is honoured only here, with the buffer empty, so all bytes
                    // already received are processed before the loop exits.
                    if (isFlushAndDie()) {
                        if (S.extLogEnabled()) log("Dispatcher.flushAndDie");
                        break mainLoop;
                    }
                    // wait2 returning false means the wait was interrupted, which ends the thread.
                    if (!data.wait2()) {
                        if (S.extLogEnabled()) log("Dispatcher.interrupted");
                        break mainLoop;
                    }
                }

                dataLen = data.length();
                if (s_logData) debug("Dispatcher.got data: " + dataLen + " bytes");

                // The bytes are copied before clear() because clearing discards the shared buffer,
                // which the producer may refill as soon as the lock is released.
                readedData().putBytes(data.data(), dataLen);

                data.clear();  // "Dispose" readed data
                // Marks a chunk as in progress until the second synchronized block below resets it
                // after processing.
                data.dispatching(true);
            }

            long timeBefore = System.currentTimeMillis();

            // The receive time is recorded before parsing, so it reflects arrival rather than the
            // end of processing.
            Control.instance().lastMsgReceiveTime(timeBefore);

            try {
                // processData comes from the base class and returns the number of messages handled
                // from readedData in this chunk.
                int processed = processData();

                if (processed > 1 && S.debugEnabled()) {
                    S.debug("Dispatcher: " + processed + " messages processed in one chunk");
                }

                long processTime = System.currentTimeMillis() - timeBefore;

                // Slow chunks over one second are logged with size and message count.
                if (processTime > 1000) {
                    S.warning("Dispatching time: " + processTime + "ms, data size: " + dataLen + ", msgProcessed: " + processed);
                }
            } catch (Throwable err) {
                // Catching Throwable keeps the loop running and lets the dispatching flag be reset
                // below even when a handler fails.
                S.err("Exception during dispatching: " + Log.errorDetails(err), err);
            }

            synchronized (data) {
                // Reset under the same lock so waiters on Data see a consistent dispatching state.
                data.dispatching(false);
            }
        }

        if (S.extLogEnabled()) S.log("Dispatcher thread finished");
    }

    @Override
    public boolean processMsg(Data data) {
        byte[] buf = data.data();

        if (m_dbgBrokeNextMsgHeader) {
            // Overwrites the first byte with '@' for one message only, then clears the switch.
            buf[0] = '@';
            m_dbgBrokeNextMsgHeader = false;
        }

        return super.processMsg(data);
    }

    @Override
    public boolean processCompressedMsg(byte[] byteData, int len, boolean simpleCompress) {
        if (m_dbgBrokeNextCompressedBytes) {
            // Overwrites every tenth byte starting at index 0 with -1, across the whole array
            // rather than only len; a 25-byte array gets indexes 0, 10 and 20 changed.
            for (int i = 0, sz = byteData.length; i < sz; i += 10) byteData[i] = -1;
            m_dbgBrokeNextCompressedBytes = false;
        }

        return super.processCompressedMsg(byteData, len, simpleCompress);
    }

    @Override
    public void processOutOfBandMsg(byte[] data, int offset, int length) {
        S.err("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    @Override
    public void processFixMsg(String msg, boolean bCrypted) {
        MessageProxy mp = new MessageProxy(msg, bCrypted);

        String secureMsg = mp.tagValue(91);
        String secureSize = mp.tagValue(90);
        try {
            if (!processSecureMsg(secureMsg, secureSize)) processFixMsg(mp);
        } catch (SecurityException err) {
            S.err("Dispatcher.processFixMsg: failed", err);
            onSecureConnectError();
        }
    }

    @Override
    public void disconnectDueIncomingMsgError(String msg) {
        // Asks the shared Control to disconnect with the given message text.
        Control.instance().disconnect(msg, true);
    }

    /**
     * Reads the message type from tag 35, routes the message, and feeds the elapsed milliseconds
     * into updateStat; type "i" is left out of the extended log.
     */
    public final void processFixMsg(MessageProxy mp) {
        long msgStartProcessTime = System.currentTimeMillis();

        String fixMsgType = mp.tagValue(35);

        if (S.extLogEnabled()) {
            if (!"i".equals(fixMsgType)) log("Received fix msg. MSGTYPE=" + fixMsgType);
        }

        processMessage(fixMsgType, mp);

        long msgProcessTime = System.currentTimeMillis() - msgStartProcessTime;
        // Only messages taking longer than 100 ms are reported, and only with full logging on.
        if (Control.logAll() && msgProcessTime > 100) debug("Dispatcher message processed in: " + msgProcessTime + " ms");

        updateStat((int) msgProcessTime);
    }

    /**
     * Order of steps: optional logging, then injections (which may end processing), then routing
     * by three cases: no request id goes by type to typed fields; a heartbeat with an id is
     * answered; "u" time-diff subtypes go to the heartbeat processor; anything else is a reply
     * routed by request id.
     */
    public final void processMessage(String fixMsgType, MessageProxy mp) {
        String requestId = mp.tagValue(FixTags.REQUEST_ID.fixId());
        String subType = mp.tagValue(FixTags.SUBMSG_TYPE.fixId());

        boolean isMarketMessage = MessageTypeHelper.isMarketMessage(fixMsgType);
        boolean isAlraFenMessage = MessageTypeHelper.isAlraFenMessage(fixMsgType);
        boolean isHeartbeatMessage = MessageTypeHelper.isHeartbeatMessage(fixMsgType, subType);

        if (!skipLogging(fixMsgType, subType, requestId, isMarketMessage, isAlraFenMessage, isHeartbeatMessage)) {
            logFixMessage(mp);
        }

        if (m_injections != null) {
            if (processInjections(fixMsgType, requestId, mp)) return;
        }

        if (requestId == null) {   // no requestId => generic message
            // The scanner command takes market messages first; market messages whose server id
            // starts with 'Q', or any market message when no scanner command is set, go to
            // m_marketDataCommand.
            if ((m_scannerDataCommand != null) && isMarketMessage && ('Q' != mp.tagValue(FixTags.SERVER_ID.fixId()).charAt(0))) {
                if (S.debugEnabled()) debug(" messageType=ScannerMarketDataMessage");

                m_scannerDataCommand.process(mp);
            } else if ((m_marketDataCommand != null) && isMarketMessage) {
                if (Control.logAll()) debug(" messageType=MarketDataMessage");

                m_marketDataCommand.process(mp);
            } else if (ZalbeVioType.isZalbeVioType(fixMsgType)) {
                onZalbeVioType(mp);
            } else if ("l".equals(fixMsgType)) {
                onOrdersMessage(mp);
            } else if ("ll".equals(fixMsgType)) {
                onLightOrdersMessage(mp);
            } else if ("j".equals(fixMsgType)) {
                onTradesMessage(mp);
            } else if ("m".equals(fixMsgType)) {
                if (S.extLogEnabled()) log(" messageType=OrderStatusMessage");

                m_orderStatusCommand.process(mp);
            } else if ("A".equals(fixMsgType)) {
                if (S.extLogEnabled()) log(" messageType=LoginMessage");

                processLoginMessage(mp);
            } else if ("u".equals(fixMsgType)) {
                if (S.extLogEnabled()) log(" messageType=NotifyMessage");

                m_notifyProcessor.process(mp);
            } else if (("t".equals(fixMsgType)) && BaseUtils.equals("l", subType)) {
                onAlertsMessage(mp);
            } else if (("t".equals(fixMsgType)) && BaseUtils.equals("d", subType)) {
                if (S.extLogEnabled()) log(" messageType=AlertsMessage; subtype = AlertDetails");

                m_alertDetailsCommand.process(mp);
            } else if (isAlraFenMessage) {
                onAlraFenMessage(mp);
            } else if ("E".equals(fixMsgType)) {
                if (S.debugEnabled()) debug(" messageType=ReadOnlyAccessKeyMessage");

                m_readOnlyAccessKeyCommand.process(mp);
            } else if ("F".equals(fixMsgType)) {
                if (S.extLogEnabled()) log(" messageType=ContractRollReply");

                // Contract roll replies are wrapped in ContractRollReply only when a rollover
                // processor is present; otherwise the message is only logged.
                if (m_rolloverProcessor != null) {
                    m_rolloverProcessor.process(new ContractRollReply(mp));
                } else {
                    S.warning("No rolloverProcessor set to process: " + mp.message());
                }
            } else if (PdfCommand.isProblabMessage(fixMsgType)) {
                m_pdfCommand.process(mp);
            } else if ("w".equals(fixMsgType)) {
                m_timeSeriesCommand.process(mp);
            } else if ("CO".equals(fixMsgType)) {
                m_countersCommand.process(mp);
            } else if ("AP".equals(fixMsgType) && "A".equals(subType)) {
                m_accountRelatedDataCommand.process(mp);
            } else if ("AP".equals(fixMsgType)) {
                m_positionForAccountCommand.process(mp);
            } else if ("CP".equals(fixMsgType)) {
                onCashPositionsMessage(mp);
            } else if ("NA".equals(fixMsgType)) {
                PendingAccountChange.process(mp);
            } else if ("AF".equals(fixMsgType)) {
                AllowedFeaturesUpdate.process(mp);
            } else if (AccountOnDemandGroupAndProfile.isAccountOnDemandType(fixMsgType)) {
                m_loginProcessor.onAccountsUpdate(mp);
            } else {
                // Messages matching no branch are only logged; nothing else happens to them.
                S.warning("--------- Message without requestId: " + mp.message());
            }
        } else if (isHeartbeatMessage) {
            // Heartbeats that carry a request id are answered at once through the static
            // processHeartbeat.
            processHeartbeat(requestId, mp);
        } else if (BaseUtils.equals(fixMsgType, "u") && (
                BaseUtils.equals(subType, "R") ||
                        BaseUtils.equals(subType, "O") ||
                        BaseUtils.equals(subType, "L"))) {
            // Only "u" messages with a request id and one of these subtypes reach here; "u"
            // messages without a request id went to m_notifyProcessor above.
            m_timeDiffHeartbeatProcessor.process(mp, subType, requestId);
        } else {
            // Any other reply with a request id first stops the pending timeout timer if it
            // belongs to this id, so prompt and links replies also clear it before being
            // dispatched.
            m_timerRunner.checkFixTimer(requestId);

            if ("R".equals(fixMsgType)) {
                processPromptMessage(mp, subType);
            } else if ("B".equals(fixMsgType) &&
                    BaseUtils.equals(requestId, "-1")) {
                processUnsolicitedLinksRequestMessage(mp);
            } else {
                processMessageWithRequestId(fixMsgType, mp, requestId);
            }
        }

        // Periodic statistics dump, at most once per five minutes, piggybacked on message arrival.
        if (System.currentTimeMillis() - m_lastCommandsMapStatTimestamp > 300000) logCommandsMapStat(false);
    }

    public final void processUnsolicitedLinksRequestMessage(MessageProxy mp) {
        S.log(".processUnsolicitedLinksRequestMessage: " + mp);

        // Without a registered links command the message is logged and dropped.
        if (m_asyncLinksRequestCommand != null) {
            m_asyncLinksRequestCommand.process(mp);
        } else {
            S.warning(".processUnsolicitedLinksRequestMessage: Message ignored. No asyncLinksRequestCommand set. Message: " + mp);
        }
    }

    public final void processMessageWithRequestId(String fixMsgType, MessageProxy mp, String requestId) {
        // Lookup of the pending command; on a miss, "JP" messages fall back to web-driven
        // commands, "d" to the order status command and ZalbeVio types to the portfolio handler.
        ICommand requestCommand = (ICommand) m_requestToCommandMap.get(requestId);

        // try a websubscribed request first
        if ((requestCommand == null) && "JP".equals(fixMsgType)) {
            String subType = FixTags.SUBMSG_TYPE.fromStream(mp.idMap());
            String instanceId = FixTags.JSON_SESSION_ID.fromStream(mp.idMap());
            // The message's sub type picks the inner map; the JSON session id picks the command,
            // or, when absent, whichever key the HashMap yields first.
            HashMap subTypeMap = (HashMap) m_webDrivenCommands.get(subType);
            if (subTypeMap != null) {
                if (instanceId != null) {
                    requestCommand = (ICommand) subTypeMap.get(instanceId);
                } else {
                    Object [] tempArr = subTypeMap.keySet().toArray();
                    if (tempArr.length > 0) {
                        requestCommand = (ICommand) subTypeMap.get(tempArr[0]);
                    }
                }
            }
        }

        boolean found = requestCommand != null;
        if (!found) {
            if ((m_orderStatusCommand != null) && "d".equals(fixMsgType)) {
                // An order submit message handled by the order status command ends processing; if
                // it was not handled, the warning below is logged.
                if (m_orderStatusCommand.processOrderSubmitMessage(mp)) return;
            } else if (ZalbeVioType.isZalbeVioType(fixMsgType)) {
                S.log("processing portfolio command with unknown request id [" + requestId + "]");
                // Portfolio messages with an unknown request id are still delivered through the
                // typed portfolio fields rather than dropped.
                onZalbeVioType(mp);
                return;
            }
        }

        if ((requestCommand != null)) {
            // Non-continuous commands are removed before process runs, so each receives at most
            // one reply through this map; continuous commands stay mapped.
            if (!(requestCommand instanceof IContinuousCommand)) m_requestToCommandMap.remove(requestId);

            requestCommand.process(mp);

            // A finalable continuous command is removed only after processing, once it reports
            // finished().
            if (requestCommand instanceof IContinuousCommand.IFinalableContinuousCommand) {
                if (((IContinuousCommand.IFinalableContinuousCommand) requestCommand).finished()) {
                    m_requestToCommandMap.remove(requestId);
                }
            }

            // Gives other threads a chance to run after each handled reply.
            Thread.yield();
        } else {
            S.warning("can't find processor for request id [" + requestId + "]");
        }
    }

    /**
     * Routes prompt messages by subtype: "C" to the close-positions command, "T" or "B" to the
     * close-currency command, "R" or a missing subtype to rollover handling, and "M" to the notify
     * processor; other subtypes are ignored.
     */
    public final void processPromptMessage(MessageProxy mp, String subType) {
        if (S.debugEnabled()) debug(" messageType=PromptRequest");

        if ("C".equals(subType)) {
            if (m_melreLiaCommand != null) {
                m_melreLiaCommand.process(mp);
            } else {
                S.warning("Received close all positions prompt, but command is null!");
            }
        } else if ("T".equals(subType) ||
                "B".equals(subType)) {
            if (m_closeCurrencyCommand != null) {
                m_closeCurrencyCommand.process(mp);
            } else {
                S.warning("Received close currency preview prompt, but command is null!");
            }
        } else if ("R".equals(subType) || BaseUtils.isNull(subType)) {
            Boolean isOk = FixTags.IS_OK.fromStream(mp.idMap());

            // A missing IS_OK counts as OK; the prompt is queued in FutureRollMgr before
            // showPrompt, so the processor finds it when asked to show it.
            if ((isOk == null) || isOk) {
                if (m_rolloverProcessor != null) {
                    PromptMessage prompt = new PromptMessage(mp);

                    S.log("Got PromptMessage: " + prompt);

                    FutureRollMgr.instance().add(prompt);

                    m_rolloverProcessor.showPrompt();
                } else {
                    S.warning("No rolloverProcessor set to process: " + mp.message());
                }
            } else {
                // A negative IS_OK is turned into an asynchronous notification instead of a
                // rollover prompt.
                m_notifyProcessor.asyncNotify(AsyncNotifyMessage.createAsyncNotifyMessage(mp));
            }
        } else if ("M".equals(subType)) {
            m_notifyProcessor.asyncNotify(new PromptMessage(mp));
        }
    }

    /**
     * Two stages. Unless full logging is on, market, ZalbeVio update, time-diff, web-app and
     * request-less chart messages are skipped, as are AlraFen messages when extended logging is
     * off. Then enabled dev overrides may also omit heartbeats and the orders subscription types
     * "l" and "ll". With full logging on and overrides off, nothing is skipped.
     */
    public final boolean skipLogging(String fixMsgType, String subType, String requestId, boolean isMarketMessage,
                                boolean isAlraFenMessage, boolean isHeartbeatMessage) {
        boolean ret = false;

        if (!Control.logAll()) {
            ret = isMarketMessage ||
                (isAlraFenMessage && !BaseLog.extLogEnabled()) ||
                MessageTypeHelper.isZalbeVioUpdate(fixMsgType, subType, requestId) ||
                MessageTypeHelper.isTimeDiffRequest(fixMsgType, subType) ||
                MessageTypeHelper.isWebAppMessage(fixMsgType) ||
                (MessageTypeHelper.isChartMessage(fixMsgType) && BaseUtils.isNull(requestId));
        }

        if (!ret) {
            DevOverrides dov = IDevOverrides.INSTANCE;
            if (dov.overridesEnabled()) {
                ret = dov.omitHeartbeatMessages() && isHeartbeatMessage;

                if (!ret) {
                    boolean isOrdersMsg = BaseUtils.equals("l", fixMsgType) ||
                            BaseUtils.equals("ll", fixMsgType);

                    ret = dov.omitOrdersSubscriptionMessages() && isOrdersMsg;
                }
            }
        }

        return ret;
    }

    /**
     * Builds two strings, the shown message and the original, masks sensitive data in both, and
     * logs the original and, when it differs in length or friendly logging is on, the shown one.
     * In limited PII mode, listed message types are replaced by their limited form instead of
     * being masked tag by tag.
     */
    public final void logFixMessage(MessageProxy mp) {
        String msg = mp.message();
        String orig = mp.origMessage();

        AbstractMapIntToString map = mp.idMap();
        String msgType = map.getStr(35);

        if (BaseMessage.LOG_PII_MSG_WITH_LIMITED_DATA && USER_SENSITIVE_MSG_TYPES.contains(msgType)) {
            orig = mp.logFoPiiMsg();
            msg = orig;
        } else {
            AbstractMapIntToString tagsGroups = null;
            for (FixTags.FixTagDescription desc : (List<FixTags.FixTagDescription>) USER_SENSITIVE_FIX_TAGS) {
                final int fixId = desc.fixId();
                if (map.containsKey(fixId)) {
                    if (tagsGroups == null) { // the original message keeps the real values -> use it to parse groups inside
                        tagsGroups = FixParsingHelper.splitToGroups(orig);
                    }
                    // Values are read from the group split of the original text, so every value of
                    // the tag, including those in repeating groups, is masked in both strings.
                    List<String> valueList = (List<String>) tagsGroups.getArr(fixId);
                    for (String sensitiveValue : valueList) {
                        if (BaseUtils.isNotNull(sensitiveValue)) {
                            if (USER_NAME_IN_FIX_VALUE.contains(desc)) {
                                msg = BaseUIUtil.obfuscateUserMentionsForLog(msg);
                                orig = BaseUIUtil.obfuscateUserMentionsForLog(orig);
                            } else {
                                msg = StringUtils.obfuscateSensitiveDataForLog(msg, sensitiveValue);
                                orig = StringUtils.obfuscateSensitiveDataForLog(orig, sensitiveValue);
                            }
                        }
                    }
                }
            }
        }

        if (mp.decrypted()) {
            // Decrypted messages are prefixed in both strings so their log lines can be told apart
            // from the encrypted form.
            msg = "[DECRYPTED]:" + msg;
            orig = "[DECRYPTED]:" + orig;
        }

        // Log original message first
        logMsgString(orig);

        // Log shown message
        if (orig.length() != msg.length()) {
            // A second line is written when masking changed the length of the shown text, with tag
            // ids replaced by names in friendly mode; with equal lengths it is written only in
            // friendly mode.
            logMsgString(S.s_userFriendlyFixLog ? S.replaceFixIdWithName(msg) : msg);
        } else if (S.s_userFriendlyFixLog) {
            logMsgString(S.replaceFixIdWithName(orig));
        }
    }

    /**
     * Splits long text into 4000-character pieces, each written as its own log line. A
     * 9500-character string gives pieces 0-4000, 4000-8000 and 8000-9500; an empty string writes
     * nothing.
     */
    public final void logMsgString(String s) {
        int size = s.length();
        final int chunkSize = 4000;
        int i = 0;
        while (i < size) {
            int next = i + chunkSize;

            if (next > size) next = size;

            S.log(s.substring(i, next), true);

            i = next;
        }
    }

    /**
     * Each on...Message handler below delivers to its typed command when one is set and otherwise
     * only logs the message as arriving while unsubscribed.
     */
    public final void onAlraFenMessage(MessageProxy mp) {
        if (S.debugEnabled()) debug(" msgType=AlraFenMessage;");

        if (m_alraFenCommand != null) {
            m_alraFenCommand.process(mp);
        } else {
            log("AlraFenMessage msg comes while unsubscribed: " + mp);
        }
    }

    public final void onAlertsMessage(MessageProxy mp) {
        if (S.extLogEnabled()) log(" msgType=AlertsMessage; subtype = RequestAlerts");

        if (m_alertsCommand != null) {
            m_alertsCommand.process(mp);
        } else {
            log("AlertsMessage msg comes while unsubscribed: " + mp);
        }
    }
    
    public final void onTradesMessage(MessageProxy mp) {
        if (S.extLogEnabled()) log(" msgType=TradesMessage");

        if (m_tradesCommand != null) {
            m_tradesCommand.process(mp);
        } else {
            log("TradesMessage msg comes while unsubscribed: " + mp);
        }
    }

    public final void onOrdersMessage(MessageProxy mp) {
        if (S.extLogEnabled()) log(" msgType=OrdersMessage");

        if (m_ordersCommand != null) {
            m_ordersCommand.process(mp);
        } else {
            log("OrdersMessage msg comes while unsubscribed: " + mp);
        }
    }

    public final void onLightOrdersMessage(MessageProxy mp) {
        if (S.extLogEnabled()) log(" msgType=LightOrdersMessage");

        // Light orders messages are routed by the server id tag; missing ids and ids with no
        // registered command are logged and dropped.
        String serverId = mp.idMap().getStr(FixTags.SERVER_ID.fixId());

        if (BaseUtils.isNotNull(serverId)) {
            OrdersCommandLight orderCommand = (OrdersCommandLight) m_lightOrdersCommandsMap.get(serverId);

            if (orderCommand != null) {
                orderCommand.process(mp);
            } else {
                log("LightOrdersMessage for unknown serverId=" + serverId + ": " + mp);
            }
        } else {
            log("LightOrdersMessage without serverId: " + mp);
        }
    }

    /**
     * Chooses the portfolio command by message type: totals-only types, option-exercise types, and
     * all other ZalbeVio types go to the general command.
     */
    public final void onZalbeVioType(MessageProxy mp) {
        if (S.debugEnabled()) debug(" msgType=ZalbeVioMessage");

        String type = mp.tagValue(35);
        ICommand command;

        if (ZalbeVioType.isPortfolioTotalsOnlyType(type)) {
            command = m_portfolioTotalsOnlyCommand;
        } else if (ZalbeVioType.isOptionExerciseType(type)) {
            command = m_optionExercisePortfolioCommand;
        } else {
            command = m_zalbeVioCommand;
        }

        if (command != null) {
            command.process(mp);
        } else {
            log("ZalbeVio msg comes while unsubscribed - ignored: " + mp);
        }
    }

    public final void onCashPositionsMessage(MessageProxy mp) {
        if (S.extLogEnabled()) log(" msgType=CashPositionsMessage");

        if (m_cashPositionsCommand != null) {
            m_cashPositionsCommand.process(mp);
        } else {
            log("CashPositionsMessage msg comes while unsubscribed: " + mp);
        }
    }

    /**
     * Sends the heartbeat response first, then updates the server time difference when the message
     * carries a server time.
     */
    public static void processHeartbeat(String requestId, MessageProxy mp) {
        if (S.extLogEnabled()) log("Got heartbeat request from server - sending response...");

        HeartbeatMessage msg = HeartbeatMessage.createResponse(requestId);

        Control.instance().sendMessage(msg, null);

        MapIntToString map = mp.idMap();

        if (map.containsKey(FixTags.SERVER_TIME.fixId())) {
            long time = FixTags.SERVER_TIME.longFromStream(map);
            Control.instance().updateServerTimeDiff(time);
        }
    }

    /**
     * The login processor is told a login message arrived, then: a true competition flag forwards
     * only the text; subtype "D" or the simulation flag fails login with a forced-disconnect
     * error; "F" updates accounts; a service name starts service authentication; the
     * auth-completed flag completes login; otherwise server details are recorded and login
     * continues with auth params, an auth message or a LoginCommand.
     */
    public final void processLoginMessage(MessageProxy mp) {
        if (m_loginProcessor != null) {
            m_loginProcessor.onAuthMessage();

            MapIntToString map = mp.idMap();

            Boolean competition = FixTags.COMPETITION.fromStream(map);
            if (competition != null && competition) {

                String text = FixTags.TEXT.get(map);

                m_loginProcessor.onCompetition(text);
            } else {
                String serviceName = FixTags.SERVICE_NAME.get(map);
                String authMessage = FixTags.AUTH_MESSAGE.get(map);
                String authParams = FixTags.AUTH_PARAMS.fromStream(map);
                String authDataFlagHex = FixTags.AUTH_DATA_FLAG.fromStream(map);
                // The auth data flag is decoded into a mask that is only consulted for the
                // auth-completed check below.
                UDataFlagMask mask = UDataFlagMask.fromBase64Stream(authDataFlagHex);
                String authTokensNamesJson = FixTags.AUTH_TOKENS_NAMES.fromStream(map);
                Map authTokensNames = LoginProcessor.parseAuthTokenNamesFromJson(authTokensNamesJson);
                final String disconnectMsgType = FixTags.SUBMSG_TYPE.get(map);

                // Subtype "D" is compared ignoring case; the simulation flag takes this path for
                // any subtype.
                if (S.equalsIgnoreCase(disconnectMsgType, "D") ||
                        s_simDisconnectLoginMessage.get()) {

                    String text;
                    String compSessionDetails;

                    if (s_simDisconnectLoginMessage.get()) {
                        text = "Warning: You may be using a rooted or jailbroken mobile device that can no longer be used to log in to this application. " +
                                "Please try again from another device or contact Client Services if you have questions.";
                    } else {
                        text = FixTags.TEXT.fromStream(map);
                    }
                    compSessionDetails = FixTags.COMPETITION_SESSION_DETAILS.fromStream(map);

                    // The error's message part is the competition session details when present,
                    // otherwise the fixed "server forced disconnect" text.
                    final String messageText = (BaseUtils.isNull(compSessionDetails)) ? "server forced disconnect" : compSessionDetails;
                    final BaseError err = BaseError.serverForcedDisconnectError(text, messageText);

                    m_loginProcessor.fail(err);

                } else if (S.equalsIgnoreCase(disconnectMsgType, "F")) {
                    m_loginProcessor.onAccountsUpdate(mp);
                } else if (BaseUtils.isNotNull(serviceName)) {
                    Integer authSessionId = FixTags.AUTH_SESSION_ID.fromStream(map);
                    String authParamsExtra = FixTags.AUTH_PARAMS_EXTRA.fromStream(map);

                    // Auth params take precedence over an auth message; with neither present,
                    // nothing further is sent to the login processor.
                    if (BaseUtils.isNotNull(authParams)) {
                        m_loginProcessor.authParams(authParams, authTokensNames, serviceName, authSessionId);
                    } else {
                        if (BaseUtils.isNotNull(authMessage)) {
                            // The auth message arrives hex-encoded and is turned into bytes before
                            // being handed over.
                            byte[] data = KsmaCrypt.hexToBytes(authMessage);

                            m_loginProcessor.simpleAuthMessage(serviceName, data, authSessionId,authParamsExtra);// login directly by service auth
                        }
                    }
                } else if (mask != null && mask.matches(AuthFlags.AUTH_COMPLETED)) {
                    m_loginProcessor.authCompleted();
                } else {
                    String url = FixTags.SERVER_NAME.fromStream(map);
                    if (BaseUtils.isNotNull(url)) {
                        // The server name is recorded in Control before the login processor is
                        // told about it.
                        Control.instance().setServerName(url);
                        m_loginProcessor.server(url);
                    }

                    String version = FixTags.SERVER_VERSION.fromStream(map);
                    if (BaseUtils.isNotNull(version)) {
                        Control.instance().serverVersion(version);
                    }

                    String build = FixTags.SERVER_BUILD_AND_REV.fromStream(map);
                    if (BaseUtils.isNotNull(build)) {
                        Control.instance().setServerBuildAndRev(build);
                    }

                    String userName = FixTags.USERNAME.fromStream(map);
                    if (BaseUtils.isNotNull(userName)) {
                        m_loginProcessor.username(userName);
                    }

                    if (BaseUtils.isNotNull(authParams)) {
                        m_loginProcessor.authParams(authParams, authTokensNames, null, null);
                    } else if (BaseUtils.isNotNull(authMessage)) {
                        byte[] data = KsmaCrypt.hexToBytes(authMessage);
                        // In this branch the auth message bytes are labelled KSMAG_ENCODED, unlike
                        // the plain-bytes label used by onAuthMessage.
                        m_loginProcessor.authMessage(data, MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
                    } else {
                        // With neither auth params nor an auth message, a fresh LoginCommand
                        // handles the message; it is not registered in the request map.
                        new LoginCommand(m_loginProcessor).process(mp);
                    }
                }
            }
        } else {
            S.err("no loginProcessor to process LoginMessage");
        }
    }

    /**
     * For single-type commands the previous request of the same type id is dropped first: with
     * type "X" mapped to request 5, adding a new one under request 9 removes "X"->5 and 5->old
     * command, then maps 9 and "X"->9. Non-trackable commands skip the maps but still reach
     * setCommand.
     */
    public void addCommand(String requestId, ICommand command) {
        String oldReqId = null;
        String typeId = null;

        if (command instanceof ISingleTypeCommand) {
            typeId = ((ISingleTypeCommand) command).typeId();

            if (BaseUtils.isNotNull(typeId)) oldReqId = (String) m_singleTypeCmdToRequestMap.remove(typeId);

            if (BaseUtils.isNotNull(oldReqId)) m_requestToCommandMap.remove(oldReqId);
        }

        if (!(command instanceof INotTrackableCommand)) {
            m_requestToCommandMap.put(requestId, command);

            if (BaseUtils.isNotNull(typeId)) m_singleTypeCmdToRequestMap.put(typeId, requestId);
        }

        setCommand(command);
    }

    public void setCommand(ICommand command) {
        // The checks run from subclass to superclass. The two portfolio subclasses must be tested
        // before ZalbeVioCommand, or they would be stored in the general portfolio field.
        if (command instanceof ZalbeVioCommand.PortfolioTotalsOnlyCommand) {
            m_portfolioTotalsOnlyCommand = (ZalbeVioCommand.PortfolioTotalsOnlyCommand) command;
        } else if (command instanceof ZalbeVioCommand.OptionExercisePortfolioCommand) {
            m_optionExercisePortfolioCommand = (ZalbeVioCommand.OptionExercisePortfolioCommand) command;
        } else if (command instanceof ZalbeVioCommand) {
            m_zalbeVioCommand = (ZalbeVioCommand) command;
        } else if (command instanceof MarketDataCommand) {
            m_marketDataCommand = (MarketDataCommand) command;
        } else if (command instanceof OrdersCommand) {
            m_ordersCommand = (OrdersCommand) command;
        } else if (command instanceof OrdersCommandLight) {
            OrdersCommandLight ordersCommand = (OrdersCommandLight) command;
            String serverId = ordersCommand.serverId();
            // Light orders commands are kept per server id; a second command with the same server
            // id replaces the first.
            m_lightOrdersCommandsMap.put(serverId, ordersCommand);
        } else if (command instanceof TradesCommand) {
            m_tradesCommand = (TradesCommand) command;
        } else if (command instanceof AlertsCommand) {
            m_alertsCommand = (AlertsCommand) command;
        } else if (command instanceof AlertDetails) {
            m_alertDetailsCommand = (AlertDetails) command;
        } else if (command instanceof OrderStatusCommand) {
            OrderStatusCommand osCommand = (OrderStatusCommand) command;

            // Only subscribing order status commands become the target for request-less "m"
            // messages; others are reachable only by request id.
            if (osCommand.isSubscribe()) {
                m_orderStatusCommand = osCommand;
            }
        } else if (command instanceof AlraFenCommand) {
            m_alraFenCommand = (AlraFenCommand) command;
        } else if (command instanceof WebDrivenCommand) {
            WebDrivenCommand webCommand = (WebDrivenCommand) command;
            HashMap subtypeMap =  (HashMap) m_webDrivenCommands.get(webCommand.subMsgType());

            if (subtypeMap == null) {
                subtypeMap = new HashMap();
                m_webDrivenCommands.put(webCommand.subMsgType(), subtypeMap);
            }

            // A web-driven command with an instance id already present in its sub type's map
            // replaces the earlier one.
            subtypeMap.put(webCommand.instanceId(), webCommand);

        } else if (command instanceof PdfCommand) {
            m_pdfCommand = (PdfCommand) command;
        } else if (command instanceof TimeSeriesCommand) {
            m_timeSeriesCommand = (TimeSeriesCommand) command;
        } else if (command instanceof RecentQuoteCountersCommand) {
            m_countersCommand = (RecentQuoteCountersCommand) command;
        } else if (command instanceof PositionCommand) {
            m_positionForAccountCommand = (PositionCommand) command;
        } else if (command instanceof AccountRelatedDataCommand) {
            m_accountRelatedDataCommand = (AccountRelatedDataCommand) command;
        } else if (command instanceof IMelreLiaCommand) {
            m_melreLiaCommand = (IMelreLiaCommand) command;
        } else if (command instanceof ICloseCurrencyCommand) {
            m_closeCurrencyCommand = (ICloseCurrencyCommand) command;
        } else if (command instanceof CashPositionsCommand) {
            m_cashPositionsCommand = (CashPositionsCommand) command;
        }
    }

    public void removeCommand(String requestId) {
        // Only the request mapping is removed; typed fields and the single-type map keep their
        // entries.
        if (BaseUtils.isNotNull(requestId)) m_requestToCommandMap.remove(requestId);
    }

    public void unsetCommand(ICommand command) {
        // A light orders command with no server id clears m_ordersCommand instead of a map entry;
        // only the kinds listed here are cleared, others keep their field until replaced.
        if (command instanceof OrdersCommandLight) {
            String serverId = ((OrdersCommandLight) command).serverId();
            if (BaseUtils.isNull(serverId)) {
                m_ordersCommand = null;
            } else {
                m_lightOrdersCommandsMap.remove(serverId);
            }
        } else if (command instanceof ZalbeVioCommand.PortfolioTotalsOnlyCommand) {
            m_portfolioTotalsOnlyCommand = null;
        } else if (command instanceof ZalbeVioCommand.OptionExercisePortfolioCommand) {
            m_optionExercisePortfolioCommand = null;
        } else if (command instanceof ZalbeVioCommand) {
            m_zalbeVioCommand = null;
        } else if (command instanceof AlertsCommand) {
            m_alertsCommand = null;
        } else if (command instanceof TradesCommand) {
            m_tradesCommand = null;
        } else if (command instanceof AlraFenCommand) {
            m_alraFenCommand = null;
        } else if (command instanceof CashPositionsCommand) {
            m_cashPositionsCommand = null;
        } else if (command instanceof ICloseCurrencyCommand) {
            m_closeCurrencyCommand = null;
        } else if (command instanceof WebDrivenCommand) {
            WebDrivenCommand webCommand = (WebDrivenCommand) command;
            HashMap subtypeMap = (HashMap) m_webDrivenCommands.get(webCommand.subMsgType());
            if (subtypeMap != null) {
                subtypeMap.remove(webCommand.instanceId());
            }
        }
    }

    /**
     * Returns the first mapped command that is an instance of the class, or null. The order of
     * ConcurrentHashMap enumeration is unspecified, and commands that were never put in the map,
     * such as non-trackable ones, are not found.
     */
    public ICommand findCommand(Class commandClass) {
        final Enumeration e = m_requestToCommandMap.elements();

        while (e.hasMoreElements()) {
            final ICommand cur = (ICommand) e.nextElement();

            if (commandClass.isInstance(cur)) return cur;
        }

        return null;
    }

    @Override
    public void transferCommands(BaseDispatcher from) {
        Dispatcher oldDispatcher = (Dispatcher) from;
        FixMessageTimerRunner fmtRunner = oldDispatcher.m_timerRunner;
        FixMessageTimer fmt = (fmtRunner != null) ? fmtRunner.m_fixMessageTimer : null;

        if ((fmt != null) && fmt.isAlive()) {
            final String fmtRequestId = fmt.m_requestId;

            if (BaseUtils.isNotNull(fmtRequestId)) {
                S.log(String.format("Dispatcher 'Transfer Commands' finishing command with ID=%s by time-out", fmtRequestId), true);

                // The old runner belongs to the old dispatcher, so the timed-out command is
                // removed from the old map and is not copied below.
                fmtRunner.onMessageTimedOut(fmtRequestId);
            }
        }

        final ConcurrentHashMap oldReqCmdMap = oldDispatcher.m_requestToCommandMap;

        Enumeration e = oldReqCmdMap.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String requestId = key;
            ICommand command = (ICommand) oldReqCmdMap.get(requestId);

            // Commands marked INotTransferableCommand are dropped with the old map instead of
            // being moved.
            if ((command != null) && !(command instanceof INotTransferableCommand)) m_requestToCommandMap.put(requestId, command);
        }

        oldReqCmdMap.clear();

        ConcurrentHashMap oldSingleCmdReqMap = oldDispatcher.m_singleTypeCmdToRequestMap;

        e = oldSingleCmdReqMap.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String typeId = key;
            String requestId = (String) oldSingleCmdReqMap.get(typeId);

            // Single-type entries are copied even when their command was not transferable.
            if (BaseUtils.isNotNull(typeId) && BaseUtils.isNotNull(requestId)) {
                m_singleTypeCmdToRequestMap.put(typeId, requestId);
            }
        }

        oldSingleCmdReqMap.clear();

        m_loginProcessor = oldDispatcher.m_loginProcessor;

        m_zalbeVioCommand = oldDispatcher.m_zalbeVioCommand;
        m_optionExercisePortfolioCommand = oldDispatcher.m_optionExercisePortfolioCommand;
        m_portfolioTotalsOnlyCommand = oldDispatcher.m_portfolioTotalsOnlyCommand;
        m_marketDataCommand = oldDispatcher.m_marketDataCommand;
        m_scannerDataCommand = oldDispatcher.m_scannerDataCommand;
        m_ordersCommand = oldDispatcher.m_ordersCommand;
        m_tradesCommand = oldDispatcher.m_tradesCommand;
        m_orderStatusCommand = oldDispatcher.m_orderStatusCommand;
        m_notifyProcessor = oldDispatcher.m_notifyProcessor;
        m_rolloverProcessor = oldDispatcher.m_rolloverProcessor;
        m_alertDetailsCommand = oldDispatcher.m_alertDetailsCommand;
        m_alraFenCommand = oldDispatcher.m_alraFenCommand;

        m_timeDiffHeartbeatProcessor = oldDispatcher.m_timeDiffHeartbeatProcessor;

        m_readOnlyAccessKeyCommand = oldDispatcher.m_readOnlyAccessKeyCommand;

        m_pdfCommand = oldDispatcher.m_pdfCommand;
        m_timeSeriesCommand = oldDispatcher.m_timeSeriesCommand;
        m_countersCommand = oldDispatcher.m_countersCommand;
        m_positionForAccountCommand = oldDispatcher.m_positionForAccountCommand;
        m_accountRelatedDataCommand = oldDispatcher.m_accountRelatedDataCommand;

        // Both dispatchers now refer to the same web-driven map object, not to copies.
        m_webDrivenCommands = oldDispatcher.m_webDrivenCommands;

        // Forced statistics log so the transferred state is always recorded.
        logCommandsMapStat(true);
    }

    private static void log(String s) {
        S.log(s);
    }

    private static void debug(String s) {
        S.debug(s);
    }

    @Override
    public void failLogin(BaseError err) {
        // Login failures reported by the base class are handed to the login processor.
        m_loginProcessor.fail(err);
    }

    public void runFixMessageTimer(String aRequestId, long aTimeout) {
        // Only one timer exists at a time; starting a new one stops the previous with an error
        // log.
        m_timerRunner.runFixMessageTimer(aRequestId, aTimeout);
    }

    /**
     * Groups mapped request ids by command class and logs one entry per class, such as
     * "orders.OrdersCommand:2 [7, 9]; ", followed by the light orders count and web-driven
     * statistics. Resetting the timestamp at the end is what throttles the periodic call in
     * processMessage.
     */
    public void logCommandsMapStat(boolean forceLog) {
        Hashtable statMap = new Hashtable();
        String key;
        Enumeration keysEnum;

        keysEnum = m_requestToCommandMap.keys();
        while (keysEnum.hasMoreElements()) {
            key = (String) keysEnum.nextElement();

            ICommand requestCmd = (ICommand) m_requestToCommandMap.get(key);
            Class requestCmdCls = requestCmd.getClass();
            Vector clsRequests = (Vector) statMap.get(requestCmdCls);

            if (clsRequests == null) {
                clsRequests = new Vector();
                statMap.put(requestCmdCls, clsRequests);
            }

            clsRequests.addElement(key);
        }

        StringBuilder sb = new StringBuilder("Dispatcher.CommandsMap Stat: ");

        keysEnum = statMap.keys();
        while (keysEnum.hasMoreElements()) {
            Class cls = (Class) keysEnum.nextElement();
            Vector requests = (Vector) statMap.get(cls);

            sb.append(cls.getName());
            sb.append(":");
            sb.append(requests.size());
            sb.append(" ");
            sb.append(requests);
            sb.append("; ");
        }

        if (!BaseUtils.isNull(m_lightOrdersCommandsMap)) {
            sb.append("lightOrdersCommandsMap size=" + m_lightOrdersCommandsMap.size());
        }

        S.log(sb.toString(), forceLog);

        logWebDrivenCommandsMapStat(forceLog);

        m_lastCommandsMapStatTimestamp = System.currentTimeMillis();
    }

    /**
     * Logs each sub message type with its number of instances and their instance ids.
     */
    public final void logWebDrivenCommandsMapStat(boolean forceLog) {
        Set subMsgTypeSet = m_webDrivenCommands.keySet();
        StringBuilder sb = new StringBuilder("Dispatcher.WebDrivenCommandsMap Stat: ");

        for (Object aSubMsgTypeSet : subMsgTypeSet) {
            String subMsgType = (String) aSubMsgTypeSet;

            sb.append(subMsgType);
            sb.append(":");
            Set instanceSet = ((HashMap) m_webDrivenCommands.get(subMsgType)).keySet(); // instanceIds of commands

            sb.append(instanceSet.size());
            sb.append(" instances: ");

            for (Object aInstanceSet : instanceSet) {
                String instance = (String) aInstanceSet;

                sb.append(instance);
                sb.append("; ");
            }
        }

        S.log(sb.toString(), forceLog);
    }

    public void addInjection(IInjection injection) {
        // The list is created lazily; injections are consulted in the order added, and the same
        // injection may be added more than once.
        if (m_injections == null) m_injections = new ArrayList();

        m_injections.add(injection);
    }

    public void removeInjection(IInjection injection) {
        if (m_injections != null) {
            m_injections.remove(injection);

            // Setting the list back to null lets processMessage skip injections entirely.
            if (m_injections.isEmpty()) m_injections = null;
        }
    }

    public boolean containsInjection(IInjection injection) {
        return (m_injections != null) && m_injections.contains(injection);
    }

    public final boolean processInjections(String fixMsgType, String requestId, MessageProxy mp) {
        // Iterating a copy lets an injection add or remove injections during process without the
        // ArrayList iterator failing.
        final List copy = new ArrayList(m_injections);

        for (Iterator i = copy.iterator(); i.hasNext(); ) {
            IInjection injection = (IInjection) i.next();
            Boolean ret = injection.process(fixMsgType, requestId, mp);

            if (ret != null) return ret;
        }

        return false;
    }

    // testing support
    public void testFixMessage(String msg) {
        processFixMsg(msg, false);
    }

    public void testFixMessage(MessageProxy mp) {
        processFixMsg(mp);
    }

    @Override
    public void onSecureConnect() {
        // The state flag set from the connection parameters in the constructor is cleared before
        // the listener is told.
        m_isNsState.set(false);

        final ISecureConnectionListener l = secureConnectListener();

        if (l != null) {
            l.onSecureConnect();
        } else {
            S.err("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    @Override
    public void onRedirect(String url) {
        // The redirect target is logged and passed to the secure-connect listener; without a
        // listener only an error is logged.
        S.log(String.format("Dispatcher.onRedirect to \"%s\"", url), true);

        final ISecureConnectionListener l = secureConnectListener();

        if (l != null) {
            l.onRedirect(url);
        } else {
            S.err(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found", url));
        }
    }

    @Override
    public void onSecureConnectError() {
        S.err("Dispatcher.onSecureConnectError");

        final ISecureConnectionListener l = secureConnectListener();

        // Without a listener the error is only logged.
        if (l != null) l.onSecureConnectError(ErrorReason.UNABLE_TO_ESTABLISH_SECURE_CONNECT);
    }

    @Override
    public void onSecureConnectError(SslCertificateValidity validity) {
        S.err("Dispatcher.onSecureConnectError:" + validity);

        final ISecureConnectionListener l = secureConnectListener();

        if (l != null) {
            // NOT_YET_VALID and EXPIRED map to their certificate reasons; any other validity maps
            // to the general secure-connect failure.
            final ErrorReason cause = (validity == SslCertificateValidity.NOT_YET_VALID) ? ErrorReason.CERTIFICATE_NOT_YET_VALID :
                    (validity == SslCertificateValidity.EXPIRED) ? ErrorReason.CERTIFICATE_EXPIRED :
                            ErrorReason.UNABLE_TO_ESTABLISH_SECURE_CONNECT;

            l.onSecureConnectError(cause);
        }
    }

    /**
     * Queues an injection statically for the next Dispatcher to be constructed.
     */
    public static void addInjectionOnLogin(IInjection injection) {
        if (s_onLoginInjections == null) s_onLoginInjections = new ArrayList();

        s_onLoginInjections.add(injection);
    }

    public void loginProcessor(ILoginProcessor loginProcessor) {
        m_loginProcessor = loginProcessor;
    }

    public void notifyProcessor(NotifyProcessor notifyProcessor) {
        m_notifyProcessor = notifyProcessor;
    }

    public void readOnlyAccessKeyCommand(ReadOnlyAccessKeyCommand readOnlyAccessKeyCommand) {
        m_readOnlyAccessKeyCommand = readOnlyAccessKeyCommand;
    }

    public void rolloverProcessor(IRolloverProcessor rolloverProcessor) {
        m_rolloverProcessor = rolloverProcessor;
    }

    public void scannerDataCommand(MarketDataCommand command) {
        m_scannerDataCommand = command;
    }

    public void setAsyncLinksRequestCommand(LinksRequestCommand asyncLinksRequestCommand) {
        m_asyncLinksRequestCommand = asyncLinksRequestCommand;
    }

    public final void updateStat(int msgProcessTime) {
        // Keeps the running maximum; smaller values leave it unchanged.
        if (msgProcessTime > m_maxProcessTime) m_maxProcessTime = msgProcessTime;
    }

    // auxiliary stuff

    public class FixMessageTimerRunner {
        public FixMessageTimer m_fixMessageTimer;

        /**
         * Stops and forgets the timer only when the reply's request id matches; replies for other
         * ids leave it running.
         */
        public synchronized void checkFixTimer(String requestId) {
            final FixMessageTimer timer = m_fixMessageTimer;
            if ((timer != null) && BaseUtils.equals(requestId, timer.requestId())) {
                timer.stopTimer();
                m_fixMessageTimer = null;
            }
        }

        /**
         * Only BaseOkFailCommand instances are failed; other commands stay mapped. Removal comes
         * before failOnTimeout, so a late reply finds no command and is only logged.
         */
        public void onMessageTimedOut(final String requestId) {
            final Object failCommand = m_requestToCommandMap.get(requestId);
            if (failCommand instanceof BaseOkFailCommand) {
                S.log("Timeout on command - requestId=" + requestId + "; " + failCommand.getClass().getName(), true);

                // remove it from requestMap
                m_requestToCommandMap.remove(requestId);

                // perform timeout related job in failOnTimeout
                ((BaseOkFailCommand) failCommand).failOnTimeout();
            }
        }

        public synchronized void runFixMessageTimer(final String requestId, long timeout) {
            if (m_fixMessageTimer != null) {
                S.err("FixMessage timeout timer exists");
                m_fixMessageTimer.stopTimer();
            }

            // The callback must run after the runner has assigned this timer, so the match below
            // compares against the timer for the same request.
            m_fixMessageTimer = new FixMessageTimer(requestId, timeout, new Runnable() {
                @Override
                public void run() {
                    // Clears the runner's reference when the timer fires so checkFixTimer and
                    // stopTimer do not act on a dead timer. The reference is cleared under the
                    // runner's lock and only while it still belongs to this request.
                    synchronized (FixMessageTimerRunner.this) {
                        if ((m_fixMessageTimer != null) && BaseUtils.equals(requestId, m_fixMessageTimer.requestId())) {
                            m_fixMessageTimer = null;   // timer is dead now - cleanup its reference
                        }
                    }

                    // Called after the synchronized block, so failOnTimeout runs without holding
                    // the runner lock.
                    onMessageTimedOut(requestId);
                }
            });
            m_fixMessageTimer.start();

            if (S.extLogEnabled()) S.log("FixMessage timer started: " + requestId);
        }

        /**
         * Stops and forgets the current timer; does nothing when none is pending.
         */
        public synchronized void stopTimer() {
            if (m_fixMessageTimer != null) {
                m_fixMessageTimer.stopTimer();
                m_fixMessageTimer = null;
            }
        }
    }

    /**
     * A named Timer that runs the given callback after the timeout and keeps the request id it
     * guards, which checkFixTimer and the callback compare against.
     */
    public class FixMessageTimer extends Timer {
        public String m_requestId;

        public FixMessageTimer(String aRequestId, long aTimeout, Runnable aRunnable) {
            super("FixMessage timeout[id=" + aRequestId + "]", aTimeout, 0L, aRunnable);

            m_requestId = aRequestId;
        }

        public String requestId() {
            return m_requestId;
        }
    }
}
