/*
 * Runs an exit-strategy screen that attaches a profit-taker limit order and a stop-loss stop order
 * to a parent, which is either an open position (order id zero) or an existing order (non-zero
 * id). For a position, the constructor sets the parent to a PositionStrategyParent. For an order,
 * the parent is the order status record delivered later through the edit provider's
 * updateMainOrderFromOrderData. Primary and secondary order rules arrive through onRulesLoaded.
 * Once the parent and both rule sets are available, onLoadingFinished seeds both attach prices and
 * syncAll pushes them to the chart trader model, requests price probabilities and refreshes the
 * activity. submitOrder rebuilds a parent request from the parent's data and adds each enabled
 * child to it through attachChildren.
 */
package com.lannelor.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import chart.IPriceProbabilityProcessor;
import chart.PriceProbabilityData;

import com.lannelor.activity.contractdetails.BasePositionWrapper;
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.activity.orders.BaseOrderSubscription;
import com.lannelor.shared.activity.orders.IBaseOrderEditProvider;
import com.lannelor.shared.activity.orders.IExitStrategyParent;
import com.lannelor.shared.activity.orders.IOrderSubscription;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderSubscribeHolder;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.RecordListener;
import com.connection.util.BaseUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import control.Control;
import control.Price;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import orders.CreateOrderRequest;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;
import orders.TimeInForceToken;
import orders.preview.OrderPreviewMessage;

import portfolio.PartitionAllocation;

import utils.NumberUtils;
import utils.S;

public class ExitStrategySubscription extends BaseOrderSubscription implements IOrderSubscription
{
    /**
     * Instrument record shared with the logic helper, the position parent and the order builders;
     * its conidExch identifies the contract in both the order requests and the probability
     * request.
     */
    public final Record                                 m_record;
    /**
     * Zero selects position mode; any other value is the id of the parent order whose status
     * subscription the constructor starts.
     */
    public final long                                   m_orderId;
    /**
     * When set, selects the partition allocation used for the position's average price and size;
     * otherwise the whole record is used.
     */
    public final String                                 m_allocationId;
    /**
     * Helper that owns the record, status and rules subscriptions; most lifecycle calls are
     * forwarded to it.
     */
    public final ExitStrategySubscriptionLogic          m_logic;
    /**
     * Set only by createChildSubscription; getChartTraderModel dereferences it, so any path
     * reaching the chart model needs the child subscription created first.
     */
    public ChartSubscription                            m_chartSubscription;
    /**
     * Last millisecond value used as a child's client order id, kept so two children built in the
     * same millisecond get different ids.
     */
    public long                                         m_lastLocalOrderId;

    /**
     * The true/false constructor flag matches getAttachOrderData, where true selects the profit
     * taker and false the stop loss.
     */
    public final AttachOrderData                        m_profitTaker = new AttachOrderData(true);
    public final AttachOrderData                        m_stopLoss = new AttachOrderData(false);
    /**
     * Started by setOrderDoneState once the order is done.
     */
    public final StatefullSubscription.FinishActivityState m_finishActivityState = new StatefullSubscription.FinishActivityState();
    /**
     * Used by checkOrderStatus to show the filled toast.
     */
    public final StatefullSubscription.ToastState       m_toastState = new StatefullSubscription.ToastState();
    /**
     * Primary rules; its price rule turns the price strings into doubles in getPrice,
     * createOrderRequest and requestProbabilityIfNeeded.
     */
    public OrderRulesResponse                           m_orderRules;
    /**
     * Secondary rules carry the default profit-taker and stop-loss presets; areOrderRulesLoaded
     * treats rules as loaded only when this and m_orderRules are both non-null.
     */
    public OrderRulesResponse                           m_secondaryOrderRules;
    /**
     * Status of the parent order, stored on the first updateMainOrderFromOrderData and kept
     * afterwards; stays null in position mode.
     */
    public OrderStatusRecord                            m_orderStatusRecord;
    /**
     * Last status seen by checkOrderStatus, so the filled toast shows only on a change of status.
     */
    public String                                       m_lastObservedOrderStatus;
    /**
     * Exit target used when syncing and submitting: a PositionStrategyParent from the constructor,
     * or the order status record once it arrives; null until then in order mode.
     */
    public IExitStrategyParent                          m_strategyParent;
/***************************************************************************************************************************************************/
    @Override
    public void postUnbind(Activity activity) { postUnbind((ExitStrategyActivity) activity); }

    /**
     * Both generic overrides cast to ExitStrategyActivity, so binding any other activity type
     * throws ClassCastException.
     */
    @Override
    public void preBind(Activity activity) { preBind((ExitStrategyActivity) activity); }

/***************************************************************************************************************************************************/
    public Record           getRealRecord() { return m_logic.getRealRecord(); }

/***************************************************************************************************************************************************/
    public RecordListener   recordListener() { return m_logic.recordListener(); }
    /**
     * Getter and setter of the record listener are both held by the logic helper, not by this
     * class.
     */
    public void             recordListener(RecordListener r) { m_logic.recordListener(r); }

/***************************************************************************************************************************************************/
    public ChartTraderModel getChartTraderModel() { return m_chartSubscription.chartTraderModel(); }

/***************************************************************************************************************************************************/
    public ExitStrategySubscription(long orderId, char side, Record record, String allocationId)
    {
        // Registers under the exit-strategy subscription key before any field is set.
        super(SubscriptionMgr.EXIT_STRATEGY);
        m_record = record;
        m_orderId = orderId;
        m_allocationId = allocationId;
        
        // Only position mode gets a parent now; order mode gets it from the first status update.
        if (orderId == 0) {
            m_strategyParent = new PositionStrategyParent(side);
        }
        // The provider must exist before the holder, which receives it along with this
        // subscription as both its subscription arguments.
        IBaseOrderEditProvider provider = createBaseOrderEditProvider();

        OrderSubscribeHolder holder=new OrderSubscribeHolder(this,this, provider);
        // Record and side go into the holder before the logic is built, because the logic takes
        // the holder as its input.
        holder.record(record).side(side);

        // Must be assigned before the status subscription below, which runs through m_logic.
        m_logic=new ExitStrategySubscriptionLogic(this,holder);

        // A status subscription is started only for a real order; its updates reach
        // updateMainOrderFromOrderData in the provider.
        if(orderId!=0)
            m_logic.initStatusSubscription(orderId,false);

        // Registered last, after every final field has its value.
        SubscriptionMgr.setSubscription(this);
    }

/***************************************************************************************************************************************************/
    public final IBaseOrderEditProvider createBaseOrderEditProvider() {
        // A new provider object is built on every call; preBind installs a fresh one for each
        // bound activity.
        return new IBaseOrderEditProvider(){
            @Override public Activity getActivity(){
                // activity() can be null between unbind and bind, so each caller in this provider
                // checks for null.
                return activity();
            }

            // Preview responses are not used by this screen.
            @Override
            public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse response)
            {
            }

            @Override
            public void orderRequestFailed(String reason){
                // A failed request is only recorded; no screen state changes.
                S.err("orderRequestFailed reason=" + reason);
            }

            // Rules reach this class through onRulesLoaded instead, so this hook does nothing.
            @Override
            public void processOrderRules(OrderRulesResponse rulesResponse, char side){
                // empty
            }

            @Override
            public void onOrderSubmitted(Long orderId)
            {
                // Forwarded only while an activity is bound.
                ExitStrategyActivity a=(ExitStrategyActivity)activity();
                if(a!=null)
                    a.onOrderSubmitted();
            }

            // Views are not looked up through this provider.
            @Override
            public View findViewById(int id)
            {
                // not needed for exit strategy
                return null;
            }

            // Requests are built by the outer class's private createOrderRequest, not through this
            // hook.
            @Override
            public CreateOrderRequest createOrderRequest(boolean flip,boolean preview)
            {
                // not needed for exit strategy
                return null;
            }

            // our override for exit strategy order (we have parent - position or order)
            @Override
            public void updateMainOrderFromOrderData() {
                // Each status update from the logic's status subscription lands here.
                OrderStatusRecord statusRecord = m_logic.statusSubscription().statusRecord();

                // Only the first update stores the record and makes it the parent; later updates
                // use the same stored reference.
                if (m_orderStatusRecord==null) {
                    m_orderStatusRecord = statusRecord;
                    m_strategyParent = statusRecord;

                    // here our orderStatusRecord is set and we have exitStrategyParent (our order) available

                    // request secondary here only when orderRules are known, otherwise rules will be requested in onOrdersRulesLoaded()
                    if(m_orderRules!=null) {
                        // Secondary rules are requested for an order only with its primary rules,
                        // so before these arrive the request is left to onOrdersRulesLoaded.
                        logic().requestSecondaryRules(statusRecord,m_orderRules);
                    }
                    else
                        S.err("orderRules not yet loaded - skipped requestSecondaryRules");

                    // If secondary rules arrived before the order record, they are replayed now
                    // that a parent exists to price against.
                    if (m_secondaryOrderRules != null) {
                        // rules loaded before order uploaded
                        onLoadingFinished(m_secondaryOrderRules);
                    }
                }
                // Runs on every update, not just the first, so the chart follows changes to the
                // parent order.
                getChartTraderModel().syncWithOrderStatusRecord(m_orderStatusRecord);
                ExitStrategyActivity a=(ExitStrategyActivity)activity();
                if(a!=null)
                    a.onParentOrderUpdated();
                // Checked after the activity refresh, so a newly filled order also shows the
                // toast.
                checkOrderStatus();
            }
        };
    }
/***************************************************************************************************************************************************/
    public final void checkOrderStatus() {
        // Position mode never has a status record, so nothing is checked there.
        if (m_orderStatusRecord==null)
            return;
        String orderStatus = m_orderStatusRecord.orderStatus();

        // The toast needs both rule sets loaded and a status change; for example "Submitted" then
        // "Filled" shows it once, and a later "Filled" repeat shows nothing.
        if (areOrderRulesLoaded() && !BaseUtils.equals(m_lastObservedOrderStatus, orderStatus)) {
            if ("Filled".equals(orderStatus)) {
                m_toastState.showToast(L.getString(R.string.ORDER_HAS_BEEN_FILLED), Toast.LENGTH_LONG);
            }
        }
        // Stored even when rules are not loaded yet; a "Filled" status seen then matches the
        // stored value later, so it does not toast.
        m_lastObservedOrderStatus = orderStatus;
    }

/***************************************************************************************************************************************************/
    public ExitStrategySubscriptionLogic logic() { return m_logic; }
/***************************************************************************************************************************************************/
    @Override
    public ChildSubscription createChildSubscription(){
        // The reference is kept because getChartTraderModel reads the chart model through it.
        m_chartSubscription = new ExitStrategyChartSubscription(this);
        return m_chartSubscription;
    }

/***************************************************************************************************************************************************/
    @Override
    public void onSubscribe(){
        super.onSubscribe();
        // Logic subscriptions start after the base class finishes its own subscribe.
        m_logic.subscribe();

        // On a re-subscribe with rules already cached, they are replayed instead of requested
        // again.
        if (m_orderRules==null)
		    m_logic.subscribeOrderRules();
        else
            onOrdersRulesLoaded(m_orderRules);
    }

/***************************************************************************************************************************************************/
    @Override
    public void onUnsubscribe(){
        // Unsubscribes in the reverse order of onSubscribe: logic first, then the base class.
        m_logic.unsubscribe();
        super.onUnsubscribe();
    }

/***************************************************************************************************************************************************/
    public void preBind(ExitStrategyActivity activity){
        super.preBind(activity);
        // The provider is replaced so its callbacks resolve against the newly bound activity.
        m_logic.baseProvider(createBaseOrderEditProvider());
        m_logic.preBind(activity);
        // Called after the logic is bound, so the activity can read the loaded parent state.
        activity.onParentOrderLoaded();
    }

/***************************************************************************************************************************************************/
    public void postUnbind(ExitStrategyActivity activity){
        // Reverse of preBind: the logic is unbound before the base class.
        m_logic.postUnbind(activity);
        super.postUnbind(activity);
    }

/**************************************************************************************************************************************************/
    public void syncToTraderModel(){
        // In order mode before the first status update there is no parent, so the chart is not
        // touched.
        if (m_strategyParent!=null) {
            // Only enabled attach data goes in the list; with both disabled, an empty list is
            // still synced against the parent.
            ArrayList<AttachOrderData> datas = new ArrayList<AttachOrderData>();
            m_profitTaker.addIfEnabled(datas);
            m_stopLoss.addIfEnabled(datas);
            getChartTraderModel().syncFromExitTool(datas,m_strategyParent);
        }
    }

/***************************************************************************************************************************************************/
    public void onRecordChanged(){
        // The chart and attach prices are updated on the UI thread; the secondary-rules request
        // after this block is not.
        tryToRunInUI(()->{
            // When the chart model reports a change from the record, the activity redraws the
            // probability display.
            if (getChartTraderModel().syncWithRecord()) {
                ExitStrategyActivity a=(ExitStrategyActivity)activity();
                if(a!=null)
                    a.onPriceProbabilityLoaded();
            }

            // Both calls are made before the check below, so one result cannot stop the other
            // attach from getting its price.
            boolean definedProfitTakerPrice = defineInitialPriceForAttachIfNeeded(m_profitTaker);
            boolean definedStopLossPrice = defineInitialPriceForAttachIfNeeded(m_stopLoss);
            boolean syncNeededInAnyCase = false;

            // Only a position's average price can change with the record; order parents are
            // updated through status updates.
            if(m_strategyParent instanceof PositionStrategyParent){
                PositionStrategyParent positionParent = (PositionStrategyParent)m_strategyParent;
                String oldAveragePrice = positionParent.getPositionAveragePrice();
                String newAveragePrice = positionParent.getAveragePriceFormatted();

                // Compared as formatted strings, so a raw change that formats to the same value
                // does not count.
                if (!BaseUtils.equals(oldAveragePrice, newAveragePrice)) {
                    positionParent.setPositionAveragePrice(newAveragePrice);
                    // With both prices already set, a changed average price still needs a chart
                    // sync, even if rules are missing.
                    syncNeededInAnyCase = !BaseUtils.isNull(m_profitTaker.getPrice()) && !BaseUtils.isNull(m_stopLoss.getPrice());

                    if (m_secondaryOrderRules != null) {
                        // position price changed or arrived with delay,
                        //  so we need to re-calculate initial prices by leading rules
                        S.log("position price " + newAveragePrice + " changed/comes with delay, re-run to define InitialPrice", true);
                        // Re-seeds both attach prices from the secondary rules against the new
                        // average price.
                        m_profitTaker.onSecondaryRulesLoaded(m_secondaryOrderRules, m_record, m_strategyParent);
                        m_stopLoss.onSecondaryRulesLoaded(m_secondaryOrderRules, m_record, m_strategyParent);
                        syncNeededInAnyCase = true;
                    }
                }
            }
            // syncAll runs only when something changed, which avoids a probability request and
            // activity refresh on every tick.
            if (definedProfitTakerPrice || definedStopLossPrice || syncNeededInAnyCase) {
                S.log("onRecordChanged definedProfitTakerPrice=" + definedProfitTakerPrice + "; definedStopLossPrice=" + definedStopLossPrice + "  =>  syncAll()", true);
                syncAll();
            }
        });
        // Asks the logic for secondary rules for the position, with the current primary rules, on
        // every record change.
        logic().requestSecondaryRulesForPosition(m_orderRules);
    }

    /**
     * Fills a blank price only, and only once secondary rules are held; returns true only when the
     * price ends up non-blank. A blank price with no rules returns false and changes nothing.
     */
    public final boolean defineInitialPriceForAttachIfNeeded(AttachOrderData attachOrderData) {
        if (BaseUtils.isNull(attachOrderData.getPrice()) && m_secondaryOrderRules!=null) {
            attachOrderData.onSecondaryRulesLoaded(m_secondaryOrderRules, m_record, m_strategyParent);
            return !BaseUtils.isNull(attachOrderData.getPrice());
        }
        return false;
    }

/***************************************************************************************************************************************************/
    public void onRulesLoaded(OrderRulesResponse rulesResponse){
         // Routes by the response type: secondary rules go one way, everything else is treated as
         // primary rules.
         if (OrderRulesType.secondary(rulesResponse.type()))
            onSecondaryOrderRulesLoaded(rulesResponse);
         else
            onOrdersRulesLoaded(rulesResponse);
    }

/***************************************************************************************************************************************************/
    public final void onSecondaryOrderRulesLoaded(OrderRulesResponse rulesResponse) {
        S.log("onSecondaryOrderRulesLoaded: " + rulesResponse,true);

        // Stored before the presets are checked, so the seeding below still runs even when the
        // presets are missing or invalid.
        m_secondaryOrderRules = rulesResponse;

        // Each step of the presets chain may be null, and a null leaves the rest null instead of
        // throwing.
        OrderPresets orderPresets = rulesResponse.orderPresets();
        OrderPreset defaultOrderPreset = (orderPresets==null) ? null : orderPresets.defaultOrderPreset();
        OrderPreset profitTaker = (defaultOrderPreset==null) ? null : defaultOrderPreset.profitTaker();
        OrderPreset stopLoss = (defaultOrderPreset==null) ? null : defaultOrderPreset.stopLoss();

        if (profitTaker!=null && stopLoss!=null) {
            Double profitTakerLimitPrice = profitTaker.limitPrice();
            Double stopLossStopPrice = stopLoss.stopPrice();
            S.log(" profitTakerLimitPrice=" + profitTakerLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);
            // Missing preset prices are only reported; loading goes on regardless.
            if (!Price.isNull(profitTakerLimitPrice) && !Price.isNull(stopLossStopPrice)) {
                // ok
            } else {
                S.err("invalid profitTakerLimitPrice=" + profitTakerLimitPrice + " or stopLossStopPrice=" + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        } else {
            S.err("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        }

        onLoadingFinished(rulesResponse);
    }
/***************************************************************************************************************************************************/
    public final void onLoadingFinished(OrderRulesResponse rulesResponse) {
        // Both attach prices are seeded against the current record and parent; the parent may
        // still be null in order mode before the first status update.
        m_profitTaker.onSecondaryRulesLoaded(rulesResponse,m_record,m_strategyParent);
        m_stopLoss.onSecondaryRulesLoaded(rulesResponse,m_record,m_strategyParent);
        syncAll();
        // Re-checked now, since both rule sets may have just become available.
        checkOrderStatus();
    }
/***************************************************************************************************************************************************/
    public final void onOrdersRulesLoaded(OrderRulesResponse rulesResponse){
        S.log("onOrdersRulesLoaded: " + rulesResponse,true);

        // Stored before onOrderRules, which reads it to pass the rules to the chart model.
        m_orderRules = rulesResponse;
        onOrderRules();

        // Secondary rules are requested only when not held yet.
        if (m_secondaryOrderRules==null) {
            // An order with a known status record asks for secondary rules for that order.
            if (m_orderStatusRecord!=null)
                m_logic.requestSecondaryRules(m_orderStatusRecord, rulesResponse);
            else {
                // A position asks for secondary rules itself; an order still waiting for its
                // status record asks later, from updateMainOrderFromOrderData.
                if (m_orderId==0) {
                    // no order - processing position
                    logic().requestSecondaryRulesForPosition(rulesResponse);
                }
            }
        }
        else {
            S.log(" have secondary orderRules - subscribe secondary OrderRules skipped",true);
            // Secondary rules already held are replayed here, now that the primary response is
            // loaded.
            onLoadingFinished(m_secondaryOrderRules);
        }
    }
/***************************************************************************************************************************************************/
    public final void syncAll() {
        // Order matters: attach prices go to the chart first, then the parent's status, then
        // probabilities are requested for the prices just synced.
        syncToTraderModel();
        getChartTraderModel().syncWithOrderStatusRecord(m_orderStatusRecord);
        requestProbabilityIfNeeded();

        // The refresh is posted with runOnUiThread, so the view update happens on the UI thread
        // whatever thread called syncAll.
        ExitStrategyActivity a=(ExitStrategyActivity)activity();
        if(a!=null)
            a.runOnUiThread(()->a.onParentOrderLoaded());
    }

/***************************************************************************************************************************************************/
    public final void onOrderRules(){
        // Passes the primary rules to the chart model.
        getChartTraderModel().onOrderRules(m_orderRules);
    }

/***************************************************************************************************************************************************/
    public Intent createResult(){
        // Returns null when neither attach gives a price, so the caller can tell that nothing was
        // set.
        Intent res = null;
        Double profitTakerPrice = getPrice(true);
        Double stopLossPrice = getPrice(false);
        if (profitTakerPrice!=null || stopLossPrice!=null) {
            res = new Intent();
            // Both extras are written even when one price is null.
            res.putExtra("com.lannelor.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            res.putExtra("com.lannelor.activity.exit.strategy.stop.loss.price", stopLossPrice);
        }
        return res;
    }

/***************************************************************************************************************************************************/
    public final Double getPrice(boolean profitTaker) {
        // Null when the attach is disabled or primary rules are missing; otherwise the price
        // rule's parse result, which may also be null.
        AttachOrderData attachOrderData = getAttachOrderData(profitTaker);
        if (attachOrderData.enabled()) {
            String s = attachOrderData.getPrice();
            if (m_orderRules!=null) {
                return m_orderRules.getPriceRule().getPriceDoubleOrNull(s);
            }
        }
        return null;
    }

/***************************************************************************************************************************************************/
    public void requestProbabilityIfNeeded() {
        // Prices cannot be parsed without the primary rules' price rule.
        if (m_orderRules==null) {
            S.err("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }

        Boolean estimatedPriceRangeAvailable = m_record.estimatedPriceRangeAvailable();
        // Only an explicit TRUE proceeds; null and FALSE both skip the request.
        if (BaseUtils.equals(estimatedPriceRangeAvailable, Boolean.TRUE))
        {
            // An attach that already has a probability is not asked again; the captured values
            // tell the callback which prices were sent.
            final PriceProbabilityData profitTakerProbability = m_profitTaker.probability();
            final PriceProbabilityData stopLossProbability = m_stopLoss.probability();
            PriceRule priceRule = m_orderRules.getPriceRule();

            // Prices are added profit taker first, then stop loss; the callback reads results back
            // in the same order.
            List<String> prices = new ArrayList<>();
            if (profitTakerProbability==null)
                prices.add(Double.toString(priceRule.getPriceDoubleOrInvalid(m_profitTaker.getPrice())));
            if (stopLossProbability==null)
                prices.add(Double.toString(priceRule.getPriceDoubleOrInvalid(m_stopLoss.getPrice())));
            // Nothing is sent when both attaches already have probabilities.
            if (!prices.isEmpty())
            {
                String conidex = m_record.conidExch();
                long startTime = System.currentTimeMillis();
                // The request covers from now until the chart model's time horizon.
                long endTime = startTime + ChartTraderModel.TIME_HORIZON;
                Control.instance().requestPriceProbability(new IPriceProbabilityProcessor() {
                    @Override
                    public void onProbabilities(List probabilities) {
                        if(!probabilities.isEmpty()){
                            // Example: if only the stop loss was sent, the profit taker is
                            // skipped, so the stop loss reads index 0.
                            int inputIndex = 0;
                            if (profitTakerProbability==null)
                                inputIndex = process(probabilities, inputIndex, m_profitTaker);

                            if (stopLossProbability==null)
                                process(probabilities, inputIndex, m_stopLoss);

                            ExitStrategyActivity a=(ExitStrategyActivity)activity();
                            if(a!=null)
                                a.onPriceProbabilityLoaded();
                        }
                        else
                            S.err("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                    }

                    // Moves on to the next index even when the entry is missing or null, so each
                    // later attach stays lined up with its own price.
                    public final int process(List probabilities, int inputIndex, AttachOrderData order) {
                        if (inputIndex < probabilities.size()) {
                            PriceProbabilityData probability = (PriceProbabilityData) probabilities.get(inputIndex);
                            if (probability != null)
                                order.probability(probability);
                            else
                                S.err("Null(-> not parcelable) probability arrived from server for index = " + inputIndex);
                        } else
                            S.err("no price probability comes from server for index=" + inputIndex);

                        inputIndex++;
                        return inputIndex;
                    }

                    @Override
                    public void fail(String s) {
                        S.err("IPriceProbabilityProcessor.fail: reason=" + s);
                    }
                }, conidex, endTime, prices);
            }
        }
        else
            S.log("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable="+estimatedPriceRangeAvailable+" for serverId="+m_record.serverId(),true);

    }

/***************************************************************************************************************************************************/
    public void submitOrder() {
        // Nothing is submitted while logged out.
        if (Control.instance().isLoggedIn()) {
            Long orderId = exitStrategyParent().orderId();
            // Only orders have an id; a position parent returns null and skips this check.
            if (orderId!=null) { // for orders only
                OrderStatusRecord parentOrder = getParentOrder();
                Number cumFill = parentOrder.cumFill();
                String orderStatus = parentOrder.orderStatus();
                // A submitted order with any fill is blocked; the message state explains why and
                // nothing is sent.
                if (BaseUtils.equals(orderStatus,"Submitted") && cumFill!=null && cumFill.doubleValue()>0) {
                    setMessageState(L.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            // A null request, for example when the size is unknown, is not submitted.
            CreateOrderRequest createOrderRequest = createOrderRequest();
            if (createOrderRequest != null) {
                // The transmit state is set before the submit call, whose processor handles the
                // result.
                setInTransmitState();
                Control.instance().submitOrder(createOrderRequest, orderSubmitProcessor());
            } else
                S.warning("submit ignored - null orderRequest");
        } else
            S.warning("submit ignored - not logged in");
    }

/***************************************************************************************************************************************************/
    private CreateOrderRequest createOrderRequest() {
        String conidExch = m_record.conidExch();
        OrderStatusRecord parentOrder = getParentOrder();
        IExitStrategyParent parent = exitStrategyParent();

        boolean uiInCashQuantity = false;
        CreateOrderRequest orderRequest = null;

        // A null parent order id means a position, whose children can only be linked by OCA.
        Long orderId = parent.orderId();
        boolean createOcaLinkedOrders = (orderId == null);
        if (createOcaLinkedOrders) {
            S.log("createOrderRequest for position", true);
        } else {
            String orderStatus = parentOrder.orderStatus();
            // A filled or cancelled parent is handled like a position: its children are linked
            // only by OCA.
            if (BaseUtils.equals(orderStatus, "Filled") || BaseUtils.equals(orderStatus, "Cancelled")) {
                createOcaLinkedOrders = true;
                S.log("createOrderRequest createOcaLinkedOrders: order status=" + orderStatus + "; cumFill=" + parentOrder.cumFill(), true);
            }
        }

        // Each parent-order field falls back to null in position mode, where no status record
        // exists.
        String localOrderId = parentOrder==null ? null : parentOrder.localOrderId();
        String account = parent.account();
        // The parent's order type is passed through OrderTypeToken and its key taken back.
        String orderType =OrderTypeToken.getByKey(parent.orderType()).key();
        // notNull is applied to the parent's time in force before it goes into the request.
        String timeInForce = BaseUtils.notNull(parent.tif());
        PriceRule priceRule = m_orderRules.getPriceRule();
        Character side = parent.side();
        // Size comes from the parent; for a position this is the absolute position size.
        Number q = parent.getActiveSize();
        // Without a size no request is built, and null is returned.
        if (q == null) {
            S.err("createOrderRequest error: unknown size");
            return orderRequest;
        }
        double size = q.doubleValue();
        Double displaySize = parentOrder==null ? null : parentOrder.displaySize();
        // Limit and stop prices are parsed through the primary price rule; null input gives null.
        Double limitPrice = priceRule.getPriceDoubleOrNull(parentOrder==null ? null : parentOrder.limitPrice());
        Double stopPrice = priceRule.getPriceDoubleOrNull(parentOrder==null ? null : parentOrder.stopPrice());
        Double offsetPrice = parentOrder==null ? null : parentOrder.offset();
        Double offsetPercent = parentOrder==null ? null : parentOrder.offsetPct();
        Double trailingAmount = parentOrder==null ? null : parentOrder.trailing();
        Boolean outsideRth = parentOrder==null ? null : parentOrder.isOutsideRth();
        Character opt = parentOrder==null ? null : parentOrder.optionAcct();
        Double trailStopPrice = parentOrder==null ? null : parentOrder.limitPriceOffset();
        String trailingType = parentOrder==null ? null : parentOrder.trailingUnit();
        String decisionMaker = parentOrder==null ? null : parentOrder.decisionMaker();
        Boolean uiPriceManagementAlgo = parentOrder==null ? null : parentOrder.isUsePriceManagementAlgo();

        // Cash-quantity mode stays false for positions.
        if (parentOrder!=null)
            uiInCashQuantity = parentOrder.isInCash();

        String conditionsJson=parentOrder==null ? null : parentOrder.orderJson();

        // Most arguments come from the parent; the explicit null and FALSE values are fixed for
        // every exit-strategy request.
        orderRequest = new CreateOrderRequest(
                        account,
                        conidExch,
                        side,
                        size,
                        displaySize,
                        orderType,
                        limitPrice,
                        stopPrice,
                        offsetPrice,
                        offsetPercent,
                        trailingAmount,
                        timeInForce,
                        null,
                        null,
                        orderId,
                        outsideRth,
                        opt,
                        localOrderId,
                        null,
                        Boolean.FALSE,
                        trailStopPrice,
                        trailingType,
                        decisionMaker,
                        uiPriceManagementAlgo,
				        uiInCashQuantity);

        // Manual order time is copied only when the parent has the flag set.
        Boolean hasUiManualTime = parentOrder==null ? null : parentOrder.hasUiManualTime();
        if (hasUiManualTime!=null){
            Long manualOrderTime = parentOrder.manualOrderTime();
            orderRequest.hasUiManualTime(hasUiManualTime);
            orderRequest.manualOrderTime(manualOrderTime);
        }
        orderRequest.allocationMethod(parentOrder==null ? null : parentOrder.allocationMethod());
        orderRequest.allocationPctChange(parentOrder==null ? null : parentOrder.allocationPctChange());

        orderRequest.orderOrigin(parentOrder==null ? null : parentOrder.orderOrigin());
        orderRequest.muniComplianceStr(parentOrder==null ? null : parentOrder.muniComplianceStr());
        // The OCA-only flag set above is stored on the request, where
        // createBaseAttachedOrderRequest reads it for each child.
        orderRequest.onlyLinkChildrenByOca(createOcaLinkedOrders);

        // Parent order conditions are parsed and only their inner conditions object is
        // re-serialized, and only when its list is not empty.
        if (BaseUtils.isNotNull(conditionsJson))
        {
            // copy the parent order conditions, if any, to the new request
            OrderConditionsMessage orderConditionMessage;
            Gson gson = new GsonBuilder().create();
            orderConditionMessage = gson.fromJson(conditionsJson, OrderConditionsMessage.class);
            if (orderConditionMessage != null && !S.isNull(orderConditionMessage.getOrderConditions().getConditionList())) {
               orderRequest.conditionsJson(new GsonBuilder().create().toJson(orderConditionMessage
                                                            .getOrderConditions()));
            }
        }
        // Children are added after the parent request is complete, since each child copies fields
        // from it.
        attachChildren(orderRequest);
        return orderRequest;
    }

/***************************************************************************************************************************************************/
    public final void attachChildren(CreateOrderRequest orderRequest) {
        // Each enabled attach adds one child, profit taker first; with both disabled the request
        // has no children.
        if (m_profitTaker.enabled()) {
            createTargetOrderRequest(orderRequest);
        }
        if (m_stopLoss.enabled()) {
            createStopLossOrderRequest(orderRequest);
        }
    }

/***************************************************************************************************************************************************/
    public final void createTargetOrderRequest(CreateOrderRequest orderRequest) {
        // The profit taker is a limit order at its attach price, with a zero stop price.
        double price = getPrice(m_profitTaker);
        double limitPrice = price;
        double stopPrice = 0;

        OrderTypeToken orderTypeToken = OrderTypeToken.LIMIT;

        createBaseAttachedOrderRequest(orderRequest, stopPrice, orderTypeToken, limitPrice);
    }

/***************************************************************************************************************************************************/
    public final void createStopLossOrderRequest(CreateOrderRequest orderRequest) {
        // The stop loss is a stop order at its attach price, with a zero limit price.
        double stopPrice = getPrice(m_stopLoss);
        double limitPrice = 0;

        OrderTypeToken orderTypeToken = OrderTypeToken.STOP;

        createBaseAttachedOrderRequest(orderRequest, stopPrice, orderTypeToken, limitPrice);
    }

/***************************************************************************************************************************************************/
    public final double getPrice(AttachOrderData attachOrderData)
    {
        // Reads the attach record's dominant price and parses it with the primary price rule; an
        // unparsable string gives that rule's invalid value.
        String priceStr = attachOrderData.orderRecord().dominantPrice();
        PriceRule priceRule = m_orderRules.getPriceRule();
        return priceRule.getPriceDoubleOrInvalid(priceStr);
    }

/***************************************************************************************************************************************************/
    public final void createBaseAttachedOrderRequest(CreateOrderRequest orderRequest, double stopPrice, OrderTypeToken orderTypeToken, double limitPrice) {
        // Every child is GTC, not fired once and not allowed outside regular hours, whatever the
        // parent uses.
        String timeInForce = TimeInForceToken.GTC.key();

        Boolean firedOnce = Boolean.FALSE;
        Boolean outsideRth = Boolean.FALSE;

        // The child side is derived from the parent request's side through OrderEntryDataHolder.
        char childSide = OrderEntryDataHolder.getChildSide(orderRequest.side());
        Boolean uiPriceManagementAlgo = orderRequest.usePriceManagementAlgo();
        String decisionMaker = orderRequest.decisionMaker();
        boolean uiInCashQuantity = orderRequest.useCashQuantity();

        String oca = null;
        // The OCA group is left null when the request is marked OCA-only; otherwise it is the
        // parent's order id, or its local order id when the id is null.
        if (!orderRequest.onlyLinkChildrenByOca()) {
            Long parentId = orderRequest.orderID();
            oca = parentId != null ? parentId.toString() : orderRequest.localOrderId();
        }
        // keep local order ids unique when called twice within the same millisecond
        long clOrdId = System.currentTimeMillis();
        // Example: two children built at millisecond 1000 get ids 1000 and 1001.
        if (clOrdId == m_lastLocalOrderId)
            clOrdId++;
        String clOrdIdStr = Long.toString(clOrdId);
        m_lastLocalOrderId = clOrdId;

        // Despite its name, this is the child request; it copies the parent's account, contract,
        // size and allocation.
        CreateOrderRequest parentOrderRequest = CreateOrderRequest.createBasicOrderRequest(
                                                    orderRequest.account(),
                                                    orderRequest.conidex(),
                                                    orderRequest.size(),
                                                    orderRequest.allocationMethod(),
                                                    orderRequest.allocationPctChange(),
                                                    null,
                                                    orderTypeToken,
                                                    childSide,
                                                    limitPrice,
                                                    stopPrice,
                                                    clOrdIdStr,
                                                    oca,
                                                    timeInForce,
                                                    outsideRth,
                                                    firedOnce,
                                                    decisionMaker,
                                                    uiPriceManagementAlgo,
											        uiInCashQuantity);

        // Manual time is copied from the parent request only when it carries the flag.
        Boolean hasUiManualTime = orderRequest.hasUiManualTime();
        if (hasUiManualTime!=null){
            Long manualOrderTime = orderRequest.manualOrderTime();
            parentOrderRequest.hasUiManualTime(hasUiManualTime);
            parentOrderRequest.manualOrderTime(manualOrderTime);
        }
        // Every child is tagged with this fixed order origin.
        java.lang.String orderOrigin="mexit";
        parentOrderRequest.orderOrigin(orderOrigin);

        // The child is attached to the parent request that the caller submits.
        orderRequest.addAttachedOrder(parentOrderRequest);
    }

/***************************************************************************************************************************************************/
    public void requestSnapshot() { m_logic.requestSnapshot(); }
    /**
     * The hourglass state is handled by the logic helper.
     */
    @Override public void setHourglassState() { m_logic.setHourglassState(); }
    @Override public void clearHourglassStateIfNeeded() { m_logic.clearHourglassStateIfNeeded(); }
    /**
     * A finished order starts the finish-activity state; the ids are not used.
     */
    @Override public void setOrderDoneState(Long orderId, Long localOrderId) { m_finishActivityState.startAction(); }
    public void setSnapshotMode() { m_logic.setSnapshotMode(); }
    /**
     * These submit-status hooks are no-ops here.
     */
    @Override public void clearFailedOrderState() {}
    @Override public void clearTransmitLock() {}
    @Override public void initSubmitStatusSubscription(Long orderId, Long localOrderId, boolean snapshotMode) {}
    @Override public boolean isCancellableSecondaryRulesState() { return false; }
    public AttachOrderData profitTaker() { return m_profitTaker; }
    public AttachOrderData stopLoss() { return m_stopLoss; }
    /**
     * true selects the profit taker, false the stop loss.
     */
    public AttachOrderData getAttachOrderData(boolean profitTaker) { return (profitTaker) ? m_profitTaker : m_stopLoss; }
    /**
     * Null in position mode and until the first status update in order mode.
     */
    public OrderStatusRecord getParentOrder() { return m_orderStatusRecord; }
    @Override public Record record() { return m_record; }
    @Override public String loggerName() { return "ExitStrategySubscription"; }
    public IExitStrategyParent exitStrategyParent() { return m_strategyParent; }
    public ChartSubscription getChartSubscription() { return m_chartSubscription; }
    /**
     * True only when both the primary and secondary rules have arrived.
     */
    public boolean          areOrderRulesLoaded() { return m_orderRules != null && m_secondaryOrderRules != null; }
    public OrderRulesResponse orderRules() { return m_orderRules; }
    public String           allocationId() { return m_allocationId; }

/***************************************************************************************************************************************************/
    public class PositionStrategyParent implements IExitStrategyParent {
        /**
         * Side fixed at construction from the constructor argument.
         */
        public final char m_side;
        /**
         * Dominant price held for the position; setPositionAveragePrice fills it only while it is
         * still null.
         */
        public String  m_calculatedDominantPrice;
        /**
         * Last formatted average price, which onRecordChanged compares against to detect changes.
         */
        public String  m_positionAveragePrice;

        public PositionStrategyParent(char side) { m_side = side; }

        @Override public Character side() { return m_side; }
        /**
         * A null id is how submitOrder and createOrderRequest recognize a position.
         */
        @Override public Long orderId() { return null; }
        @Override public String orderType() { return OrderTypeToken.LIMIT.key(); }
        @Override public String secType() { return m_record.secType(); }
        @Override public String tif() { return TimeInForceToken.GTC.key(); }
        /**
         * Account comes from the logged-in Control account, not from the record.
         */
        @Override public String account() { return Control.instance().account().accountOrAllocId(); }
        @Override public boolean isInCash() { return false; }

        public String getAveragePriceFormatted() {
            String marketAveragePrice=null;

            // With an allocation id, the average price comes from that partition allocation; a
            // missing allocation leaves it null.
            if(BaseUtils.isNotNull(m_allocationId))
            {
                PartitionAllocation partitionAllocation=m_record.getPartitionAllocationData().getPartitionAllocation(m_allocationId);
                if(partitionAllocation!=null)
                    marketAveragePrice=partitionAllocation.averagePrice();

            } else {
                marketAveragePrice = m_record.averagePrice();
            }
            String averagePriceStr = marketAveragePrice;
            // Formatted through the primary price rule only when rules are loaded; an unparsable
            // string is returned as read.
            if (BaseUtils.isNotNull(averagePriceStr) && m_orderRules!=null) {
                PriceRule priceRule = m_orderRules.getPriceRule();
                try {
                    double v = Double.parseDouble(averagePriceStr);
                    Price price = priceRule.getPrice(v);
                    averagePriceStr = price.toString();
                }
                catch (NumberFormatException e) {
                    // ignore
                }
            }
            return averagePriceStr;
        }

        @Override public Number getActiveSize() {
            // Position size is read for the allocation, if any; a value that does not parse gives
            // null.
            Double size = NumberUtils.parseDouble(BasePositionWrapper.getPosition(m_record, m_allocationId));
            // The sign is dropped, since side gives direction; a position of -300 returns 300.
            return (size==null) ? null : Math.abs(size);
        }

        @Override public String getCalculatedDominantPrice() {
            return m_calculatedDominantPrice;
        }

        @Override public void setCalculatedDominantPrice(String calculatedDominantPrice) {
            m_calculatedDominantPrice = calculatedDominantPrice;
        }

        @Override public String getPositionAveragePrice() {
            return m_positionAveragePrice;
        }

        public void setPositionAveragePrice(String price) {
            m_positionAveragePrice  = price;
            // Only the first average price seeds the dominant price; later average prices leave it
            // unchanged.
            if (m_calculatedDominantPrice==null)
                m_calculatedDominantPrice = m_positionAveragePrice;
        }
    }

}
