/*
 * Drives the quantity field of an order entry screen, whose Double value is a share or unit count
 * or, in the provider's cash-quantity mode, a cash amount. Each new rules response sets the size
 * display formatter, the step size in m_increment and the keyboard input type. Before the plus and
 * minus buttons or the wheel use the shared step-calculation holder, syncStepCalculationLogic
 * loads it with the current value, step, minimum and multiplier. getObject parses typed text, and
 * getDisplayString renders values with crypto, fractional or plain formatting.
 * changeCashQuantityMode relabels the row, recomputes the step and converts the stored value
 * between cash and quantity at the provider's price.
 */
package com.lannelor.impact.orders.params;

import account.Account;

import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.widget.EditText;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.CryptoDisplayRule;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.DoubleWheelControllerForDropDown;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.Side;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderStatus;
import orders.OrderType;

import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

@SuppressWarnings("WeakerAccess")
public class ImpactOrderParamQty extends ImpactBaseOrderParamItem<OrderParamValueHolder<Double>> {

  /**
   * Fallback value when getObject cannot parse text, and the starting value of the step holder.
   */
  public static final Double DEFAULT_VALUE = 0.;

  /**
   * Step for plus, minus and the wheel; setupIncrement overwrites it from the order rules, falling
   * back to 100 when the rules give none.
   */
  public Double m_increment = 0.01;
  public String m_position;
  public String m_marketValue;
  public final DecimalFormat m_format = NumberUtils.getDefaultDecimalFormat();
  /**
   * Size formatter from the order rules, passed on by getDisplayString for non-crypto values that
   * pass the fraction check.
   */
  public String m_displayFormatter;

  /**
   * Reconfigured in place by syncStepCalculationLogic; createWheelAdapterLogicHolder hands out
   * copies, so later changes here do not reach them.
   */
  public final WheelAdapterLogicHolder m_stepCalculationLogicHolder;

  public ImpactOrderParamQty(IOe2OrderEditActionProvider provider,
                             OrderParamUiResParams uiResParams) {
    super(provider, uiResParams);
    // These settings shape numbers that m_format formats: at least one integer digit, at least two
    // fraction digits and no grouping separators; getObject only parses with it.
    m_format.setRoundingMode(RoundingMode.FLOOR);
    m_format.setMinimumIntegerDigits(1);
    m_format.setMinimumFractionDigits(2);
    m_format.setGroupingUsed(false);
    // Starts at DEFAULT_VALUE with a 0.01 step until syncStepCalculationLogic loads real values.
    m_stepCalculationLogicHolder = new ImpactQtyWheelAdapterLogicHolder(DEFAULT_VALUE, 0.01, provider);
  }

  @Override
  public OrderParamItemDescription getFieldDescription() {
    return BaseOrderEntryDataHolder.FIELD_QUANTITY;
  }

  public BaseOrderEntryDataHolder.ControlType getControlType() {
    return BaseOrderEntryDataHolder.ControlType.QUANTITY;
  }

  @Override
  public void orderRules(OrderRulesResponse orderRules) {
    super.orderRules(orderRules);
    // The formatter, the increment and the input type all depend on the rules, so each new rules
    // response recomputes all three.
    m_displayFormatter = orderRules.sizeDisplayFormatter();
    setupIncrement();
    setInputType();
  }

  @Override
  public String getString(OrderParamValueHolder<Double> value) {
    // A null holder or null value is formatted as 0.
    double val = value != null ? S.safeUnbox(value.paramValue(), 0.) : 0.;
    return OrderRulesResponse.formatDoubleForSizeControl(val, oeProvider().secType(), oeProvider().side(), orderRules().fundSellSideFormatter());
  }

  @Override
  public void applyRowLabelInvalidDecoration() {
    super.applyRowLabelInvalidDecoration();
    showInvalidDecorationForFractionalSizeOrCash();
  }

  public final void showInvalidDecorationForFractionalSizeOrCash() {
    final boolean showInvalidDecoration;
    // Outside cash mode, or when cash mode is allowed, the flag comes from the fraction check; in
    // a cash mode that is not allowed it is false.
    if (!oeProvider().isCashQuantityMode() || isCashQuantityModeAllowed()) {
      showInvalidDecoration = isFractionSizeCorrectAndSupported();
    } else {
      showInvalidDecoration = false;
    }
    applyRowLabelInvalidDecoration(showInvalidDecoration);
  }

  public boolean isCashQuantityModeAllowed() {
    final IOe2OrderEditActionProvider provider = oeProvider();
    final AbstractRecord record = provider.getRecordOrSnapshot();
    // With no record or snapshot, a null SecType is passed to the cash-quantity check.
    final SecType secType = record != null ? SecType.get(record.secType()) : null;
    return OrderUtils.isCashQtyAllowed(provider.orderType(), orderRules(), provider.account(), secType);
  }

  /**
   * False for a null holder or when the superclass rejects the value. With rules present, it stays
   * true only if none of the three verifyFractionPrecision calls (by order type, plain, by account
   * and sec type) returns true. Without rules the superclass result stands.
   */
  public final boolean isFractionSizeCorrectAndSupported() {
    final OrderParamValueHolder<Double> i_value = getValue();
    if (i_value == null)
      return false;

    final Double v_qty = i_value.paramValue();
    boolean retVal = super.isValidValue(i_value);
    final OrderRulesResponse orderRules = orderRules();
    if (retVal && orderRules != null) {
      final IOe2OrderEditActionProvider provider = oeProvider();
      final OrderType orderType = provider.orderType();
      final Account account = provider.account();
      retVal = !orderRules.verifyFractionPrecision(orderType, v_qty);
      retVal = retVal && !orderRules.verifyFractionPrecision(v_qty);
      retVal = retVal && !orderRules.verifyFractionPrecision(account, v_qty, provider.secType());
    }
    return retVal;
  }

  public final void setupIncrement() {
    final OrderRulesResponse rules = orderRules();
    final boolean cashQuantityMode = oeProvider().isCashQuantityMode();
    // The cash step is the rules' cash increment for crypto and a fixed 500 for other types. The
    // order rules must already be set, since rules is dereferenced without a check.
    final Integer dollarQuantity = SecType.isCrypto(oeProvider().secType()) ? rules.cashQuantityIncrement() : Integer.valueOf(500);
    Integer increment = !cashQuantityMode ? rules.sizeIncrement() : dollarQuantity;
    // For example, shares mode with no size increment in the rules gives 100, and cash mode for a
    // stock gives 500.
    if (S.isNull(increment)) {
      increment = 100;
    }
    S.log(String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s",
        cashQuantityMode ? "Dollar QTY " : "Shares QTY", increment));
    m_increment = (double)increment;
  }

  public WheelAdapterLogicHolder createWheelAdapterLogicHolder() {
    syncStepCalculationLogic();
    return m_stepCalculationLogicHolder.createCopy();
  }

  public final void syncStepCalculationLogic() {
    // The minimum is the step for crypto, 1000 for non-crypto cash mode and the step otherwise; a
    // stock in cash mode with a step of 500 therefore gets a minimum of 1000.
    final double min = SecType.isCrypto(oeProvider().secType()) ? m_increment : oeProvider().isCashQuantityMode() ? 1000. : m_increment;
    // getValue() and orderRules() must be non-null here.
    m_stepCalculationLogicHolder
        .value(getValue().paramValue())
        .step(m_increment)
        .min(min)
        .allowValueLessThanStep(allowValueLessThanStep())
        .fractionalQty(fractionalQty())
        .multiplier(orderRules().requiredMultiple());
  }

  /**
   * Always true in cash mode. Otherwise it is true when no required multiple exists or the
   * multiple is below the step: a multiple of 1 with a step of 100 gives true, and a multiple of
   * 100 with a step of 100 gives false.
   */
  private boolean allowValueLessThanStep() {
    final boolean cashQuantityMode = oeProvider().isCashQuantityMode();
    if (cashQuantityMode)
      return true;
    Integer mult = orderRules().requiredMultiple();
    double step = m_increment != null ? m_increment : 0.;
    return S.isNull(mult) || (double)mult < step;
  }

  public int fractionalQty() {
    // 0 when the provider lacks fractional support; otherwise the rules' fractional size, or 0
    // when that is null.
    if (!oeProvider().supportsFractionalSize())
      return 0;
    else {
      return S.safeUnbox(orderRules().quantityFractionalSize(), 0);
    }
  }

  @Override
  public void applyIncrement(boolean up) {
    // getValue() must not be null, though a null inner value counts as 0.
    OrderParamValueHolder<Double> i_prevObj = getValue();
    Double v_i_prev = i_prevObj.paramValue();
    v_i_prev = v_i_prev == null ? 0. : v_i_prev;

    Double v_step = m_increment;
    syncStepCalculationLogic();
    // When a finer step applies, the holder is re-seeded at the current value and asked for the
    // step in the chosen direction; otherwise m_increment is used.
    if (m_stepCalculationLogicHolder.isSmallerStepPossible()) {
      m_stepCalculationLogicHolder.value(v_i_prev).step(v_step);
      m_stepCalculationLogicHolder.initSteps();
      v_step = m_stepCalculationLogicHolder.getStep(v_i_prev, up);
    }
    // The current value is first adjusted to the step by roundIfNeeded, and plus or minus then
    // applies to that adjusted value.
    v_i_prev = OrderUtils.roundIfNeeded(v_i_prev, v_step, up);

    double v_i_new;
    if (up) {
      v_i_new = DoubleWheelControllerForDropDown.onPlus(v_i_prev, v_step, false, false);
    } else {
      v_i_new = DoubleWheelControllerForDropDown.onMinus(v_i_prev, v_step, false, true);
    }

    setEditorValue(new OrderParamValueHolder(v_i_new));
    // The new number is read out by accessibility services together with the current label.
    uiHolder().editor().announceForAccessibility(L.getString(R.string.ACCESSIBILITY_VALUE_UPDATED,
            getLabelId(oeProvider().isCashQuantityMode()),
            v_i_new));
  }

  public String getDisplayString(Double value, boolean hasFocus) {
    try {
      // A null value shows as empty text.
      if (value == null) {
        return "";
      } else {
        final IOe2OrderEditActionProvider provider = oeProvider();
        if (SecType.isCrypto(provider.secType())) {
          // The crypto path needs provider.record() to be non-null for the underlying.
          return OrderRulesResponse.getFormattedCryptoQuantityDisplayString(value, hasFocus, provider.secType(), provider.side(),
          OrderRulesResponse.QuantityDisplayMode.QUANTITY, provider.record().underlying(), "");
        } else {
          final OrderRulesResponse orderRules = orderRules();
          // This checks the field's stored value, not the value argument, so the choice of
          // formatter follows the current value.
          if (isFractionSizeCorrectAndSupported()) {
            return OrderRulesResponse.getFormattedQuantityDisplayString(
                    value, hasFocus, m_displayFormatter, provider.secType(),
                    orderRules.tradingCurrency(), provider.isCashQuantityMode(), provider.side(), true, orderRules.fundSellSideFormatter());
          } else {
            return OrderRulesResponse.formatQuantity(value);
          }
        }
      }
    } catch (UnknownFormatConversionException e) {
      // String.format throws this on a bad conversion in a formatter pattern; the raw Double text
      // is shown instead.
      return value.toString();
    }
  }

  @Override
  public void setEditorValue(OrderParamValueHolder<Double> value) {
    super.setEditorValue(value);
    ImpactOrderParamUiHolder uiHolder = uiHolder();
    // Without a UI holder only the superclass update happens. value must be non-null, because its
    // paramValue is read for the display text.
    if (uiHolder != null) {
      final boolean hasFocus = uiHolder.editor().hasFocus();
      uiHolder.updateEditor(getDisplayString(value.paramValue(), hasFocus));
    }
  }

  public boolean isValidValue(OrderParamValueHolder<Double> holder) {
    // A null holder passes null to isValidDouble.
    Double value = holder != null ? holder.paramValue() : null;
    return OrderUtils.isValidDouble(value);
  }

  @Override
  public OrderParamValueHolder getObject(String s) {
    Double value = DEFAULT_VALUE;
    try {
      // Null input becomes an empty string via notNull, so the parse fails and the result is 0.
      s = BaseUIUtil.removeUnicodeFormattingCharacters(BaseUtils.notNull(s).trim());
      // DecimalFormat.parse reads as much of a leading number as it can and throws ParseException
      // only when the text does not start with one.
      value = m_format.parse(StringUtils.removeNonNumericFormatting(s)).doubleValue();
    } catch (NumberFormatException | ParseException e) {
      //ignore
    }
    return new OrderParamValueHolder(value);
  }

  @Override
  public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams uiResParams) {
    return new ImpactQtyUiHolder(Oe2EditorType.QUANTITY, this, uiResParams);
  }

  @Override
  public void update(AbstractOrderData data) {
    final Object quantity = data.getQuantity();
    // A Double quantity is used as is; any other object is parsed from its string form, so the
    // String "25" becomes 25.0.
    setValue(quantity instanceof Double ? new OrderParamValueHolder((Double)quantity) : getObject(BaseUtils.notNull(quantity)));
    // Editing is disabled only when all three hold: the field is in edit mode, the order has a
    // parent id and its status is pre-submitted.
    final boolean isModEnabled = !inEditMode() ||
        data.getParentOrderId() == null ||
        !OrderStatus.isPreSubmitted(data.getOrderStatus() != null ? data.getOrderStatus().toString() : null);
    setEnabled(isModEnabled);

    Boolean isInCash = data.isInCash();
    final IOe2OrderEditActionProvider provider = oeProvider();
    final CryptoDisplayRule cryptoDisplayRule = provider.getCryptoDisplayRule();
    if (cryptoDisplayRule != null) {
      // A crypto display rule, when present, overrides the order data's cash flag.
      isInCash = cryptoDisplayRule.isAmountMode();
    }
    // A null flag leaves the provider's mode alone; otherwise the mode is set and the current
    // value is applied again silently under it.
    if (isInCash != null) {
      provider.setQuantityCashMode(isInCash);
      if (getValue() != null) {
        setValueSilently(getValue());
      }
    }
  }

  public void setLabelText(boolean inDollars) {
    // For funds, buy side always shows the cash label and sell side the shares label, whatever
    // inDollars says.
    final CharSequence label = (SecType.isFund(oeProvider().secType()) ?
            Side.get(oeProvider().side()).isBuySide() ? getCashLabel() : getSharesLabel() :
            getLabelId(inDollars));
    uiHolder().rowLabel().setText(label);
  }

  public boolean displayCashSharesSwitch() {
    final IOe2OrderEditActionProvider provider = oeProvider();
    // Never shown for crypto; otherwise shown when cash mode is already on or allowed.
    return !SecType.isCrypto(provider.secType()) && (provider.isCashQuantityMode() || isCashQuantityModeAllowed());
  }

  public final CharSequence getLabelId(boolean inDollars) {
    final SecType secType = oeProvider().secType();
    // Crypto, options and combos always use the plain quantity label.
    final boolean requiresQuantityLabel = SecType.isCrypto(secType) || SecType.isOption(secType) || SecType.isCombo(secType);
    return requiresQuantityLabel ? L.getString(R.string.QUANTITY) :
            (inDollars ? getCashLabel() : getSharesLabel());
  }

  public final CharSequence getSharesLabel() {
    CharSequence label = L.getString(R.string.QUANTITY);
    // The cast relies on createOrderParamUiHolder producing an ImpactQtyUiHolder.
    final ImpactQtyUiHolder qtyUiHolder = (ImpactQtyUiHolder) uiHolder();
    if (qtyUiHolder.isQuantityModeSwitchAvailable()) {
      final SpannableString accentedLabel = new SpannableString(label);
      // With the mode switch available, the whole label is drawn in the accent colour.
      accentedLabel.setSpan(new ForegroundColorSpan(BaseUIUtil.getAccentTextColor(this.label())), 0, accentedLabel.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      label = accentedLabel;
    }
    return label;
  }

  public final CharSequence getCashLabel() {
    final String currency = orderRules().tradingCurrency();
    // With a currency only the currency text inside the label is accented; without one a generic
    // label is returned.
    if (BaseUtils.isNotNull(currency)) {
      final String labelText = L.getString(R.string.QTY_CURRENCY, currency);
      CharSequence label = labelText;
      final ImpactQtyUiHolder qtyUiHolder = (ImpactQtyUiHolder) uiHolder();
      if (qtyUiHolder.isQuantityModeSwitchAvailable()) {
        int currencyStart = labelText.indexOf(currency);
        final SpannableString accentedLabel = new SpannableString(label);
        accentedLabel.setSpan(new ForegroundColorSpan(BaseUIUtil.getAccentTextColor(this.label())),
                currencyStart, currencyStart + currency.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label = accentedLabel;
      }
      return label;
    } else {
      return L.getString(R.string.QTY_);
    }
  }

  @Override
  public void processLabel() {
    super.processLabel();
    setLabelText(oeProvider().isCashQuantityMode());
  }

  public void changeCashQuantityMode(boolean inCashQuantityMode) {
    // setupIncrement runs before the conversion, so m_increment already holds the step for the new
    // mode when the shares branch reads it.
    setLabelText(inCashQuantityMode);
    setupIncrement();
    uiHolder().changeCashQuantityMode(inCashQuantityMode);
    OrderParamValueHolder<Double> valueHolder = getValue();
    // A null or Double.MAX_VALUE value skips the conversion and the input-type refresh.
    if (!BaseUtils.isNull(valueHolder) && valueHolder.paramValue() != null && valueHolder.paramValue() != Double.MAX_VALUE) {
      double res = valueHolder.paramValue();
      Double price = oeProvider().calculatePriceForAmount();
      // With no price available, 1.0 is used, so the number carries over unchanged apart from
      // rounding.
      if (S.isNull(price)) {
        price = 1.0;
      }
      double qtyValue;
      Double increment;
      // To shares: $1000 at price 30 gives 33.33, floored to 33 without fractional support. To
      // cash: 10 shares at 123.4 give 1234.
      if (!inCashQuantityMode) {
        boolean supportsFractionalSize = supportsFractionalSizeIgnoreCurrentMode();
        qtyValue = res / price;
        if(!supportsFractionalSize){
          qtyValue = Math.floor(qtyValue);
        }
        increment = m_increment;
      } else {
        OrderRulesResponse rules = orderRules();
        qtyValue = res * price;
        Integer int_inc = (rules != null) ? rules.cashQuantityIncrement() : null;
        increment = (int_inc != null) ? (double)int_inc : null;
      }
      // Values above the step are rounded to its nearest multiple, never below one step: 1234 with
      // a cash step of 500 becomes round(2.468) * 500 = 1000.
      if(increment != null && qtyValue > increment) {
        qtyValue = Math.max(Math.round(qtyValue / increment) * increment, increment);
      }
      // The final value is rounded to a whole number, except for a share quantity when fractional
      // size is supported, which is rounded to the rules' fractional size.
      this.setValue(new OrderParamValueHolder(!inCashQuantityMode && supportsFractionalSizeIgnoreCurrentMode()
          ? BigDecimal.valueOf(qtyValue).setScale(orderRules().quantityFractionalSize(), RoundingMode.HALF_DOWN).doubleValue()
          : (double)Math.round(qtyValue)));
      setInputType();
    }
  }

  public void setInputType() {
    EditText editText = (EditText)editor();
    IOe2OrderEditActionProvider provider = oeProvider();
    SecType secType = provider.record() != null
            ? SecType.get(provider.record().secType())
            : SecType.UNKNOWN;
    Double value = getValue() != null
            ? getValue().paramValue()
            : null;
    // The decimal keyboard is used for a fund sell or exchange, when fractional size applies, or
    // when the value already has a fraction; 2.5 keeps it even without fractional support.
    // editor() must be an EditText.
    if (OrderUtils.isFundSellOrExchange(provider.side(), secType) || supportsFractionalSize() || WheelAdapterLogicHolder.hasFractionalPart(value)) {
      editText.setInputType(
              InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  public boolean supportsFractionalSize() {
    // Non-crypto cash mode always returns false even when the rules allow fractions.
    return supportsFractionalSizeIgnoreCurrentMode() && (SecType.isCrypto(oeProvider().secType()) || !oeProvider().isCashQuantityMode());
  }

  /**
   * This skips the mode check, so changeCashQuantityMode can decide rounding for the shares it
   * produces whatever mode the provider reports.
   */
  private boolean supportsFractionalSizeIgnoreCurrentMode() {
    final IOe2OrderEditActionProvider provider = oeProvider();
    return OrderUtils.supportsFractionalSize(orderRules(), provider.account(), provider.orderType(), provider.secType());
  }

  public String verify() {
    final OrderRulesResponse orderRules = orderRules();
    final OrderParamValueHolder<Double> value = getValue();
    // Returns null when either the rules or the value is missing; otherwise the verify result for
    // the value and its current display text.
    if (orderRules != null && value != null) {
      final OrderParamUiHolder qtyHolder = uiHolder();
      final boolean hasFocus = qtyHolder != null && qtyHolder.editor().hasFocus();
      final Double qty = value.paramValue();
      return OrderUtils.verify(qty, getDisplayString(qty, hasFocus),
              oeProvider().account(), oeProvider().orderType(),
           orderRules, oeProvider().isCashQuantityMode(),
           null, oeProvider().secType());
    }
    return null;
  }

  @Override
  public int hiddenFocusRequesterId() {
    return R.id.hidden_focus_requester_qty;
  }

  public String marketValue() {
    return m_marketValue;
  }

  public void marketValue(String marketValue) {
    m_marketValue = marketValue;
  }

  public String position() {
    return m_position;
  }

  public void position(String position) {
    m_position = position;
  }

  /**
   * Keeps the provider so the step table reflects the cash mode at the moment it is built; copies
   * share the same provider.
   */
  public static class ImpactQtyWheelAdapterLogicHolder extends WheelAdapterLogicHolder {

    public final IOe2OrderEditActionProvider m_provider;

    public ImpactQtyWheelAdapterLogicHolder(Double initialValue, double initialStep, IOe2OrderEditActionProvider provider) {
      super(initialValue, initialStep);
      m_provider = provider;
    }

    public ImpactQtyWheelAdapterLogicHolder(ImpactQtyWheelAdapterLogicHolder original) {
      super(original);
      m_provider = original.m_provider;
    }

    @Override
    public List createDefStepsRange(double singleContractPrice) {
      // Non-crypto cash mode uses a fixed table of five value ranges, each paired with a step;
      // everything else uses the superclass table.
      if (m_provider.isCashQuantityMode() && !SecType.isCrypto(m_provider.secType())) {
        List<Pair<Range<Double>, Double>> list = new ArrayList<>();
        list.add(new Pair<>(new Range<>(1., 2.), 9.0));
        list.add(new Pair<>(new Range<>(10., 11.), 10.));
        list.add(new Pair<>(new Range<>(20., 21.), 30.));
        list.add(new Pair<>(new Range<>(50., 51.), 50.));
        list.add(new Pair<>(new Range<>(100., 901.), 100.));
        return list;
      } else {
        return super.createDefStepsRange(singleContractPrice);
      }
    }

    @Override
    public WheelAdapterLogicHolder createCopy() {
      // Copying through this class keeps the cash-mode step table available in the copies.
      return new ImpactQtyWheelAdapterLogicHolder(this);
    }
  }
}
