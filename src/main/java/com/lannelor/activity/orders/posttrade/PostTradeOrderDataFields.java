/*
 * Shows an order's fields as label/value rows on a post-trade screen, spread across two
 * side-by-side columns and a bottom strip. updateFields reads the order data, security type and
 * order rules from the subscription and calls one updater per field. Each updater formats its
 * value and passes it to addOrUpdateField, which reuses a row found by tag or inflates a new one
 * into the shorter column. Rows in the two columns get layout listeners that move a row whose text
 * overflows to the bottom strip and then rebalance the columns. onNewIntent clears all three
 * containers; without it, rows from an earlier order would be reused or left showing, because
 * several updaters add nothing when their value is absent.
 */
package com.lannelor.activity.orders.posttrade;

import static com.lannelor.shared.i18n.L.getDimensionPixels;
import static com.lannelor.shared.i18n.L.getString;
import static com.lannelor.shared.activity.alerts.AlertDateTimeParamItem.UI_DATE;
import static com.lannelor.shared.util.BaseUIUtil.forceLTRTextDirection;
import static com.connection.util.BaseUtils.isNotNull;
import static com.connection.util.BaseUtils.isNull;
import static com.connection.util.BaseUtils.notNull;
import static utils.S.warning;

import account.Account;
import account.AllocationMethods;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lannelor.activity.orders.PostTradeExperienceSubscription;
import com.lannelor.activity.orders.orderconditions.OrderConditionDetails;
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertDateTimeParamItem;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamItemDisplaySize;
import com.connection.util.BaseUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import contract.SecType;

import control.Price;
import control.PriceRule;
import control.Side;

import java.util.Date;
import java.util.List;

import orders.AbstractOrderData;
import orders.OptionAcct;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForceToken;

import utils.S;

public class PostTradeOrderDataFields {
    /**
     * The left and right columns receive new rows alternately; the bottom container receives rows
     * that proved too wide for a column, and a lone row left over after rebalancing.
     */
    public final ViewGroup m_ordFieldsContainerLeft;
    public final ViewGroup m_ordFieldsContainerRight;
    public final ViewGroup m_ordFieldsContainerBottom;

    /**
     * Looks up the three containers by layout id and starts them empty.
     */
    public PostTradeOrderDataFields(View view) {
        m_ordFieldsContainerLeft = view.findViewById(R.id.order_fields_column_1);
        m_ordFieldsContainerRight = view.findViewById(R.id.order_fields_column_2);
        m_ordFieldsContainerBottom = view.findViewById(R.id.order_fields_column_3);
        onNewIntent();
    }

    /**
     * Each container is null-checked before it is cleared, so a layout without one of the ids does
     * not fail here.
     */
    public void onNewIntent() {
        if (m_ordFieldsContainerRight != null)
            m_ordFieldsContainerRight.removeAllViews();
        if (m_ordFieldsContainerLeft != null)
            m_ordFieldsContainerLeft.removeAllViews();
        if (m_ordFieldsContainerBottom != null)
            m_ordFieldsContainerBottom.removeAllViews();
    }

    /**
     * Call order decides placement: each new row goes to the column with fewer children, and ties
     * go left. Action therefore lands left, quantity right, the next field left, and so on.
     * Skipped fields shift the ones after them to the other column.
     */
    public void updateFields(PostTradeExperienceSubscription experienceSubscription) {
        AbstractOrderData orderData = experienceSubscription.getOrderData();

        // Only an exact, case-sensitive "Filled" status counts as filled; it changes both the
        // action wording and the quantity source.
        boolean isTradeFilled = "Filled".equals(notNull(orderData.getOrderStatus()));
        Side side = Side.get(notNull(orderData.getAction()));

        SecType secType = experienceSubscription.secType();

        // Only an OrderType instance yields a token. Any other value leaves orderType null, so
        // price labels use their default wording and the order type row shows the raw value's
        // string form.
        Object orderTypeI = orderData.getOrderType();
        OrderTypeToken orderType = null;
        if (orderTypeI instanceof OrderType) {
            OrderType ot = (OrderType) orderTypeI;
            orderType = ot.token();
        }

        OrderRulesResponse orderRules = experienceSubscription.orderRules();

        updateActionField(side, isTradeFilled);
        updateQtyField(orderData, isTradeFilled, orderRules, secType, side);
        updateAlgoStrategyField(orderData);
        updateOrderTypeField(orderType, orderTypeI);
        updateLimitOrCapPriceField(orderData, orderRules, orderType);
        updateStopOrTriggerPriceField(orderData, orderRules, orderType);
        updateTIFField(orderData);
        updateDisplayField(orderData);
        updateOutsideRTHField(orderData);
        updatePriceMgmtAlgoField(orderData);
        updateTrailingAmountField(orderData, orderRules);
        updateRelOffsetField(orderData);
        updateRelOffsetPctField(orderData, orderRules);
        updateManualOrderTimeField(orderData);
        updateAccountField((Account) orderData.getAccount());
        updateAllocationMethodField(orderData);
        updateOptAccountField(orderData);
        updateOrderConditions(orderData);
    }

    /**
     * The value reads as the localized "cancel if" or "submit if" text plus the number of
     * conditions, for example the cancel text followed by " 3" for three conditions. A null JSON
     * object or an empty condition list adds no row. Forcing left-to-right direction keeps that
     * text-then-count order in right-to-left locales.
     */
    public final void updateOrderConditions(AbstractOrderData orderData) {
        Object orderConditionsJsonObj = orderData.orderJson();
        if (isNull(orderConditionsJsonObj))
            return;

        Gson gson = new GsonBuilder().create();
        OrderConditionsMessage orderConditionsMsg = gson.fromJson(notNull(orderConditionsJsonObj), OrderConditionsMessage.class);

        OrderConditionDetails orderConditionDetails = orderConditionsMsg.getOrderConditions();
        List<?> conditions = orderConditionDetails.getConditionList();
        if (CollectionUtils.isEmpty(conditions))
            return;

        String cancelOrderMsg = getString(orderConditionDetails.isCancelOrder() ? R.string.CANCEL_IF : R.string.SUBMIT_IF);
        addOrUpdateField(getString(R.string.CONDITIONS), forceLTRTextDirection(cancelOrderMsg + " " + conditions.size()).toString());
    }

    /**
     * A filled order shows the side's trade-action wording; any other status shows the enum
     * constant's name.
     */
    public final void updateActionField(Side side, boolean isTradeFilled) {
        addOrUpdateField(getString(R.string.ACTION), isTradeFilled ? side.tradeActionName() : side.name());
    }

    /**
     * For a filled order whose quantity is present but holds the value S.isNull treats as empty,
     * the cumulative filled quantity is shown instead. A missing quantity is formatted as 0. The
     * label can come from the order rules, but the tag is always the plain quantity string, so the
     * same row is found again when the label changes.
     */
    public final void updateQtyField(AbstractOrderData orderData, boolean isTradeFilled, OrderRulesResponse orderRules, SecType secType, Side side) {
        Number qtyCumFilled = (Number) orderData.getStatusCumFill();
        boolean isCashQty = S.safeUnbox(orderData.isInCash(), false);

        Number qty = (Number) orderData.getQuantity();
        Number orderQuantity = isTradeFilled &&
                qty != null &&
                S.isNull(qty.doubleValue()) &&
                qtyCumFilled != null ? qtyCumFilled : qty;

        String sizeDisplayFormatter = orderRules != null ? orderRules.sizeDisplayFormatter() : null;
        String formattedQuantity = OrderRulesResponse.getFormattedQuantityDisplayString(orderQuantity != null ? orderQuantity.doubleValue() : 0,
                false, sizeDisplayFormatter, secType, orderRules != null ? orderRules.tradingCurrency() : "",
                isCashQty, side.code(), false, orderRules != null ? orderRules.fundSellSideFormatter() : null);

        String sizeDisplayName = orderRules != null ? orderRules.sizeDisplayName() : null;
        // Falls back to the generic quantity label when the rules supply no size display name or
        // there are no rules.
        if (!isNotNull(sizeDisplayName))
            sizeDisplayName = getString(R.string.QUANTITY);

        addOrUpdateField(sizeDisplayName, formattedQuantity, getString(R.string.QUANTITY));
    }

    public final void updateAlgoStrategyField(AbstractOrderData orderData) {
        String algoStrategy = orderData.algoStrategy();
        if (isNotNull(algoStrategy))
            addOrUpdateField(getString(R.string.ALGORITHM), algoStrategy);
    }

    /**
     * Uses the token's display name when one was resolved, otherwise the raw order type value as a
     * string.
     */
    public final void updateOrderTypeField(OrderTypeToken orderType, Object orderTypeI) {
        String orderTypeDisplayValue = orderType != null ? orderType.displayName() : notNull(orderTypeI);
        addOrUpdateField(getString(R.string.ORDER_TYPE), orderTypeDisplayValue);
    }

    /**
     * Midprice orders always get a price cap row, showing "None" when no cap is set. Other order
     * types get a limit price row only when a limit price exists. A Double price is formatted
     * through the rules' price rule when rules are available; any other type is shown as its
     * string.
     */
    public final void updateLimitOrCapPriceField(AbstractOrderData orderData, OrderRulesResponse orderRules, OrderTypeToken orderType) {
        if (BaseUtils.equals(orderType, OrderTypeToken.MIDPRICE)) {
            Object lmtPrice = orderData.getPriceCap();
            String lmtPriceStr = lmtPrice != null ? notNull(lmtPrice) : getString(R.string.NONE);
            addOrUpdateField(getString(R.string.PRICE_CAP), lmtPriceStr);
        } else {
            Object lmtPrice = orderData.getLmtPrice();
            if (lmtPrice != null) {
                String lmtPriceStr = lmtPrice instanceof Double && orderRules != null ?
                        orderRules.getPriceRule().getPrice((double) lmtPrice).toString() : notNull(lmtPrice);
                addOrUpdateField(getString(R.string.LIMIT_PRICE), lmtPriceStr);
            }
        }
    }

    /**
     * MIT and LIT orders label the row as a trigger price, while other types use the stop price
     * label. The tag stays the stop price label in both cases, so switching type updates the same
     * row rather than adding a second one.
     */
    public final void updateStopOrTriggerPriceField(AbstractOrderData orderData, OrderRulesResponse orderRules, OrderTypeToken orderType) {
        Object stopPrice = orderData.getStopPrice();
        if (stopPrice != null) {
            String stopOrTrailPriceLabel = getString(R.string.STOP_PRICE);
            String stopOrTriggerPriceStr = stopPrice instanceof Double && orderRules != null ?
                    orderRules.getPriceRule().getPrice((double) stopPrice).toString() : notNull(stopPrice);
            String label = OrderEntryDataHolder.isMitOrLit(orderType) ? getString(R.string.TRIGGER_PRICE) : stopOrTrailPriceLabel;
            addOrUpdateField(label, stopOrTriggerPriceStr, stopOrTrailPriceLabel);
        }
    }

    /**
     * Looks up the time-in-force token by the raw key and shows its display name; a null TIF is
     * passed on through notNull.
     */
    public final void updateTIFField(AbstractOrderData orderData) {
        String outsideRTH = notNull(orderData.getTIF());
        addOrUpdateField(getString(R.string.TIF), TimeInForceToken.getByKey(outsideRTH, true).displayName());
    }

    /**
     * A row is always added. A null or Double size first asks OrderParamItemDisplaySize for a
     * non-numeric wording. Only when that is null and the size is not null does it fall back to
     * the number's own string, so a null size may end up with a null value text. Values of other
     * types are shown as strings.
     */
    public final void updateDisplayField(AbstractOrderData orderData) {
        Object displayObj = orderData.getDisplaySize();
        String value = null;
        if (displayObj == null || displayObj instanceof Double) {
            Double displaySize = (Double) displayObj;
            value = OrderParamItemDisplaySize.getNonNumericString(displaySize);
            if (value == null && displaySize != null)
                value = displaySize.toString();
        } else {
            value = notNull(displayObj);
        }
        addOrUpdateField(getString(R.string.DISPLAY), value);
    }

    /**
     * A row appears only when the flag equals Boolean.TRUE. A false value adds nothing and does
     * not remove a row already shown.
     */
    public final void updateOutsideRTHField(AbstractOrderData orderData) {
        Object outsideRTH = orderData.getOutsideRTH();
        if (outsideRTH != null)
            if (BaseUtils.equals(Boolean.TRUE, outsideRTH))
                addOrUpdateField(getString(R.string.OUTSIDE_RTH), getString(R.string.YES));
    }

    /**
     * Follows the same rule as the outside-RTH field: only Boolean.TRUE adds a "Yes" row.
     */
    public final void updatePriceMgmtAlgoField(AbstractOrderData orderData) {
        Object usePriceMgmtAlgo = orderData.getUsePriceManagementAlgo();
        if (usePriceMgmtAlgo != null)
            if (BaseUtils.equals(Boolean.TRUE, usePriceMgmtAlgo))
                addOrUpdateField(getString(R.string.USE_PRICE_MANAGEMENT_ALGO), getString(R.string.YES));
    }

    /**
     * The value is the amount, a space, then the unit's string. A Double amount is formatted
     * through the price rule when rules exist; any other type is shown raw.
     */
    public final void updateTrailingAmountField(AbstractOrderData orderData, OrderRulesResponse orderRules) {
        Object trailAmout = orderData.getTrailingAmount();
        if (trailAmout != null) {
            Object unit = orderData.getTrailingAmountUnit();
            String value = trailAmout instanceof Double && orderRules != null ?
                    notNull(orderRules.getPriceRule().getPrice((double) trailAmout)) : notNull(trailAmout);
            addOrUpdateField(getString(R.string.TRAILING_AMOUNT), value + " " + notNull(unit));
        }
    }

    /**
     * Shows the relative offset as its plain string form, with no price-rule formatting.
     */
    public final void updateRelOffsetField(AbstractOrderData orderData) {
        Object v = orderData.getRelOffset();
        if (v != null)
            addOrUpdateField(getString(R.string.REL_OFFSET), notNull(v));
    }

    /**
     * A Double offset is formatted through the rules' price rule, or through a default rule when
     * there are no rules. If formatting returns null, the raw string is kept.
     */
    public final void updateRelOffsetPctField(AbstractOrderData orderData, OrderRulesResponse orderRules) {
        Object v = orderData.getRelOffsetPct();
        if (v != null) {
            String value = notNull(v);
            if (v instanceof Double) {
                PriceRule priceRule = orderRules != null ? orderRules.getPriceRule() : null;
                if (priceRule == null)
                    priceRule = PriceRule.createDefault();
                Price price;
                if ((price = priceRule.getPrice((double) v)) != null) {
                    value = price.toString();
                }
            }
            addOrUpdateField(getString(R.string.REL_PRC_OFFSET), value);
        }
    }

    /**
     * The value is read as epoch milliseconds. A parse failure leaves 0, and 0, negative values
     * and values S.isNull flags are all skipped, so no row appears. A valid time shows as the
     * alert date format and time format separated by a space.
     */
    public final void updateManualOrderTimeField(AbstractOrderData orderData) {
        Object v = orderData.getManualOrderTime();
        if (v != null) {
            long lv = 0;
            try {
                lv = Long.parseLong(notNull(v));
            } catch (Exception ignore) {
            }
            if (!S.isNull(lv) && lv > 0) {
                Date date = new Date(lv);
                String dateUiStr = UI_DATE.format(date),
                        timeUiStr = AlertDateTimeParamItem.UI_TIME.format(date);
                addOrUpdateField(getString(R.string.MANUAL_ORDER_TIME), dateUiStr + " " + timeUiStr);
            }
        }
    }

    /**
     * Adds an account row only when the order has an account.
     */
    public final void updateAccountField(Account account) {
        if (account != null) {
            addOrUpdateField(getString(R.string.ACCOUNT), account.displayName());
        }
    }

    /**
     * Shows the allocation method's display value when it is an AllocationMethods instance,
     * otherwise its string form.
     */
    public final void updateAllocationMethodField(AbstractOrderData orderData) {
        Object allocationMethod = orderData.allocationMethod();
        if (allocationMethod != null) {
            String displayValue = allocationMethod instanceof AllocationMethods ?
                    ((AllocationMethods) allocationMethod).getDisplayValue() : notNull(allocationMethod);
            addOrUpdateField(getString(R.string.ALLOCATION_METHOD), displayValue);
        }
    }

    /**
     * A Character, or a String of exactly one character, is mapped through OptionAcct. Longer
     * strings, other types, or an unmapped code fall back to the raw string. The row is labelled
     * as order originator.
     */
    public final void updateOptAccountField(AbstractOrderData orderData) {
        Object optAccount = orderData.getOptAccount();
        if (optAccount != null) {
            String optAccountStr = null;
            if (optAccount instanceof Character) {
                optAccountStr = OptionAcct.getOaStrFromOa((Character) optAccount);
            } else if (optAccount instanceof String && optAccount.toString().length() == 1) {
                optAccountStr = OptionAcct.getOaStrFromOa(optAccount.toString().charAt(0));
            }
            if (optAccountStr == null)
                optAccountStr = BaseUtils.notNull(optAccount);
            addOrUpdateField(getString(R.string.ORDER_ORIGINATOR), optAccountStr);
        }
    }


    /**
     * The label doubles as the tag, so rows whose label never changes are found by their label
     * text.
     */
    public final void addOrUpdateField(String orderFieldLabel, String orderFieldValue) {
        addOrUpdateField(orderFieldLabel, orderFieldValue, orderFieldLabel);
    }


    /**
     * Searches the right column, then the left, then the bottom for a row with the tag, so an
     * existing row is updated where it already sits, including a row already moved to the bottom.
     */
    public final void addOrUpdateField(String orderFieldLabel, String orderFieldValue, String orderFieldLabelTag) {
        ViewGroup mltvField = null;

        if (m_ordFieldsContainerRight.findViewWithTag(orderFieldLabelTag) != null)
            mltvField = m_ordFieldsContainerRight;
        else if (m_ordFieldsContainerLeft.findViewWithTag(orderFieldLabelTag) != null)
            mltvField = m_ordFieldsContainerLeft;
        else if (m_ordFieldsContainerBottom.findViewWithTag(orderFieldLabelTag) != null)
            mltvField = m_ordFieldsContainerBottom;

        if (mltvField == null) {
            // A new row goes to the right column only when it has strictly fewer children than the
            // left, so ties go left.
            mltvField = m_ordFieldsContainerRight.getChildCount() < m_ordFieldsContainerLeft.getChildCount() ?
                    m_ordFieldsContainerRight : m_ordFieldsContainerLeft;
        }

        addOrUpdateField(mltvField, orderFieldLabel, orderFieldValue, orderFieldLabelTag);
    }

    /**
     * Within a row, the value view carries the tag and the label view carries the tag plus "_lb".
     * That is why lookups by tag return the value view, and the label is found with the suffix.
     */
    public final void addOrUpdateField(ViewGroup mltvField, String fieldLabel, String fieldValue, String fieldTag) {
        TextView labelTxtView = mltvField.findViewWithTag(fieldTag);
        TextView valueTxtView;
        if (labelTxtView != null) {
            valueTxtView = labelTxtView;
            labelTxtView = mltvField.findViewWithTag(fieldTag + "_lb");
            if (labelTxtView != null)
                labelTxtView.setText(fieldLabel);
            valueTxtView.setText(fieldValue);
        } else {
            // Inflates with no parent, so addView assigns the layout params. The cast further down
            // needs the container to produce MarginLayoutParams.
            View view = LayoutInflater.from(mltvField.getContext()).inflate(R.layout.post_trade_label_value, null);

            labelTxtView = view.findViewById(R.id.label);
            labelTxtView.setTextAppearance(R.style.oe_post_trade_ord_field_label);
            labelTxtView.setText(fieldLabel);
            labelTxtView.setTag(fieldTag + "_lb");

            valueTxtView = view.findViewById(R.id.value);
            valueTxtView.setTextAppearance(R.style.oe_post_trade_ord_field_value);
            valueTxtView.setTag(fieldTag);
            valueTxtView.setText(fieldValue);

            mltvField.addView(view);

            // Sets equal top and bottom margins on every new row.
            int padding = getDimensionPixels(R.dimen.post_trade_experience_order_fields_gap);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = padding;
            layoutParams.bottomMargin = padding;
        }

        // Rows already in the bottom container are not watched, since they have nowhere further to
        // move. Both the value and the label are watched, because either can overflow.
        if (mltvField != m_ordFieldsContainerBottom) {
            prepareListenerToDetectNoEnoughSpace(mltvField, fieldLabel, fieldValue, fieldTag, valueTxtView);
            prepareListenerToDetectNoEnoughSpace(mltvField, fieldLabel, fieldValue, fieldTag, labelTxtView);
        }
    }

    // Moves the field to the bottom container once layout shows its text does not fit
    public final void prepareListenerToDetectNoEnoughSpace(ViewGroup mltvField, String fieldLabel,
                                                      String fieldValue, String fieldTag, TextView finalTxtView) {
        // Listens on the observer of the row view, which is the text view's parent. If that
        // observer is no longer alive, no listener is added and the row stays where it is.
        ViewTreeObserver viewTreeObserver = ((View) finalTxtView.getParent()).getViewTreeObserver();
        if (!viewTreeObserver.isAlive()) {
            return;
        }
        // Layout passes keep firing this until the view has a positive width. The listener then
        // removes itself, so the size check runs once per view.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = viewTreeObserver;

                int itemViewWidth = finalTxtView.getWidth();
                if (itemViewWidth > 0) {
                    if (vto.isAlive()) {
                        vto.removeOnGlobalLayoutListener(this);
                    } else {
                        return;
                    }
                    // Compares the text's measured width plus horizontal padding to the view's
                    // width. For example, text measuring 180 px with 8 px padding on each side
                    // needs 196 px, so in a 190 px view the row is moved.
                    float labelLbMeasureWidth = finalTxtView.getPaint().measureText(finalTxtView.getText().toString()) + finalTxtView.getPaddingLeft() + finalTxtView.getPaddingRight();
                    if (labelLbMeasureWidth > itemViewWidth) {
                        // The label and value listeners can both fire for one field; the first
                        // moves the row, so the second finds its row already detached and only
                        // logs.
                        ViewGroup rowColumn = (ViewGroup) ((View) finalTxtView.getParent()).getParent();
                        // The old row is detached and dropped, and the field is re-created in the
                        // bottom container, because that container has no row with this tag yet.
                        // The columns are then rebalanced.
                        if (rowColumn != null && m_ordFieldsContainerBottom != rowColumn) {
                            rowColumn.removeView((View) finalTxtView.getParent());
                            addOrUpdateField(m_ordFieldsContainerBottom, fieldLabel, fieldValue, fieldTag);

                            checkOrderFieldsOptimalContainerAllocation();
                        } else {
                            warning("prepareListenerToDetectNoEnoughSpace:" + fieldLabel + "|" + fieldValue + " already moved.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Moves at most one row per call. If one column is empty and the other holds exactly one row,
     * that row goes to the bottom container. Otherwise, when one column has more than one row more
     * than the other, its first row moves to the end of the other column. For example, left 3 and
     * right 1 become 2 and 2, while left 2 and right 1 stay as they are.
     */
    public final void checkOrderFieldsOptimalContainerAllocation() {

        int rightChildCount = m_ordFieldsContainerRight.getChildCount(),
                leftChildCount = m_ordFieldsContainerLeft.getChildCount();

        View child;

        if (leftChildCount == 0 && rightChildCount == 1) {
            child = m_ordFieldsContainerRight.getChildAt(0);

            m_ordFieldsContainerRight.removeView(child);
            m_ordFieldsContainerBottom.addView(child);
        } else if (leftChildCount == 1 && rightChildCount == 0) {
            child = m_ordFieldsContainerLeft.getChildAt(0);

            m_ordFieldsContainerLeft.removeView(child);
            m_ordFieldsContainerBottom.addView(child);
        } else if (leftChildCount > 0 && leftChildCount > rightChildCount) {
            if (leftChildCount - rightChildCount > 1) {
                child = m_ordFieldsContainerLeft.getChildAt(0);

                m_ordFieldsContainerLeft.removeView(child);
                m_ordFieldsContainerRight.addView(child);
            }
        } else if (rightChildCount > 0 && rightChildCount > leftChildCount) {
            if (rightChildCount - leftChildCount > 1) {
                child = m_ordFieldsContainerRight.getChildAt(0);

                m_ordFieldsContainerRight.removeView(child);
                m_ordFieldsContainerLeft.addView(child);
            }
        }
    }
}
