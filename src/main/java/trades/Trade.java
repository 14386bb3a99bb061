/*
 * Holds one trade record as a message whose values are stored as FIX tags, and each accessor reads
 * its tag from this object through a FixTags descriptor. A Trade is filled by adding tags, as
 * TradeFields does, and is read afterwards. Boolean tags are unboxed with false as the fallback
 * when absent. Two accessors return fixed simulated values when static Record switches are set.
 * The JSON payload tag is parsed on first use and cached, and equality and hashing use only the
 * execution id.
 */
package trades;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Record;
import control.SharedAbstractRecordData;

import java.util.Objects;

import messages.BaseMessage;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class Trade extends BaseMessage {
  /**
   * Cache for the parsed JSON payload. It stays null until cqeAdditionalData succeeds, so a
   * missing or malformed payload is looked up and parsed again on every call.
   */
  public JSONObject m_cqeAdditionalData;

  public String executionId() {
    return FixTags.EXECUTION_ID.get(this);
  }

  public String symbol() {
    return FixTags.SYMBOL.get(this);
  }

  public Character side() {
    return FixTags.SIDE.get(this);
  }

  public String formattedSide() {
    return FixTags.FULL_ACTION_NAME.get(this);
  }

  public String investTradeName() {
    return FixTags.INVEST_TRADE_NAME.get(this);
  }

  public String tradeTime() {
    return FixTags.TRADE_TIME.get(this);
  }

  public String size() {
    // Unlike most accessors this reads through getStr, so the size comes back as text.
    return FixTags.SIZE.getStr(this);
  }

  public String formattedSize() {
    return FixTags.FORMATTED_SIZE.get(this);
  }

  public String price() {
    return FixTags.PRICE.get(this);
  }

  public Double realizedPnl() {
    return FixTags.REAL_PNL.get(this);
  }

  public String currency() {
    return FixTags.CURRENCY.get(this);
  }

  public String exchange() {
    return FixTags.EXCHANGE.get(this);
  }

  public Double comission() {
    return FixTags.COMMISSION.get(this);
  }

  public Double netAmount() {
    return FixTags.NET_AMOUNT.get(this);
  }

  public Double vatAmount() {
    return FixTags.VAT_REPORTED_AMOUNT.get(this);
  }

  public Double totalToPay() {
    return FixTags.TOTAL_TO_PAY.get(this);
  }

  public Double transactionFees() {
    return FixTags.TRANSACTION_FEES.get(this);
  }

  public String account() {
    return FixTags.ACCOUNT.get(this);
  }

  public String accountAllocationId() {
    return FixTags.ACCOUNT_ALLOCATION_ID.get(this);
  }

  public String companyName() {
    return FixTags.COMPANY_NAME.get(this);
  }

  public String contractDescription1() {
    return FixTags.CONTRACT_DESCRIPTION_1.get(this);
  }

  public String contractDescription2() {
    return FixTags.CONTRACT_DESCRIPTION_2.get(this);
  }

  public String secType() {
    return FixTags.SEC_TYPE.get(this);
  }

  public String listingExchange() {
    return FixTags.LISTING_EXCHANGE.get(this);
  }

  public String exchExecId() {
    return FixTags.EXCH_EXEC_ID.get(this);
  }

  public String exchOrderId() {
    return FixTags.EXCH_ORDER_ID.get(this);
  }

  public String orderId() {
    return FixTags.CCP_ORDER_ID.get(this);
  }

  public String conidex() {
    return FixTags.CONIDEX.get(this);
  }

  public String position() {
    return FixTags.POSITION.get(this);
  }

  public Boolean zeroCommission() {
    return FixTags.ZERO_COMMISSION.get(this);
  }

  public boolean taxEligible() {
    return S.safeUnbox(FixTags.TAX_ELIGIBLE.get(this), false);
  }

  public boolean liquidationTrade() {
    final Boolean is = FixTags.IS_LIQUIDATION_TRADE.get(this);
    return S.safeUnbox(is, false);
  }

  public String impactPrimaryTradeDescription() {
    return FixTags.IMPACT_TRADE_PRIMARY_DESCRIPTION.get(this);
  }

  public String impactSecondaryTradeDescription() {
    return FixTags.IMPACT_TRADE_SECONDARY_DESCRIPTION.get(this);
  }

  public String extPosHolder() {
    // When the static Record.s_simulateExtPosHolder switch is set, a fixed simulated holder name
    // replaces the tag value for every trade.
    return Record.s_simulateExtPosHolder ? "PaXoS" : FixTags.EXTERNAL_POSITION_HOLDER.get(this);
  }

  public String directedExchange() {
    return FixTags.DIRECTED_EXCHANGE.get(this);
  }

  public String contractClarificationType() {
    // The same kind of switch, s_simulateContractClarificationType, replaces the tag value with a
    // fixed simulated type.
    return Record.s_simulateContractClarificationType ? "CRYPTO_PAXOS" : FixTags.CONTRACT_CLARIFICATION_TYPE.get(this);
  }

  public boolean isRecurringInvestment() {
    return S.safeUnbox(FixTags.IS_RECURRING_INV.get(this), false);
  }

  public Long clientOrderId() {
    return FixTags.ORDER_ID.get(this);
  }

  public boolean allowDuplicateOpposite() {
    return S.safeUnbox(FixTags.ALLOW_DUPLICATE_OPPOSITE.get(this), false);
  }

  public boolean exitStrategyAvailabilityTool() {
    return S.safeUnbox(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.get(this), false);
  }

  public boolean canClosePosition() {
    return S.safeUnbox(FixTags.CAN_CLOSE_POSITION.get(this), false);
  }

  public String orderDescriptionWithContract() {
    return FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.get(this);
  }

  public String orderDescriptionWithoutContract() {
    return FixTags.ORDER_DESCRIPTION_WITHOUT_CONTRACT.get(this);
  }

  public boolean isPendingFund() {
    return S.safeUnbox(FixTags.PENDING_FUND.get(this), false);
  }

  public Trade() {
    // Created with no tags, so callers must add tags before the accessors return anything but null
    // or false.
    super("?");
  }

  public boolean isZeroCommission() {
    final Boolean zeroCommission = zeroCommission();
    // An explicit zero-commission tag wins whether it is true or false, and the exchange is
    // checked only when that tag is absent.
    if (zeroCommission != null) return zeroCommission;
    final String conidex = conidex();
    // The exchange parsed from the conidex takes priority over the exchange tag. For example, with
    // no flag tag and a conidex whose exchange part is ZERO, the result is true even if the
    // exchange tag holds another value.
    final String exchange = conidex != null ? ConidEx.parseExchange(conidex) : exchange();
    return "ZERO".equals(exchange);
  }

  public JSONObject cqeAdditionalData() {
    if (m_cqeAdditionalData == null) {
      final String strData = FixTags.CQE_JSON_PAYLOAD.get(this);
      if (BaseUtils.isNotNull(strData)) {
        try {
          m_cqeAdditionalData = new JSONObject(strData);
        } catch (JSONException e) {
          // A malformed payload is logged and swallowed, which leaves the cache null, so the
          // method returns null.
          S.err("Trade.cqeAdditionalData JSON object was not created from string: " + strData);
        }
      }
    }
    return m_cqeAdditionalData;
  }

  public String getExchangeOrListingExchange() {
    // A directed exchange, when set, is returned as is. Otherwise the exchange (taken from the
    // conidex if there is one, else from the exchange tag) and the listing exchange are passed to
    // the shared helper, which picks between them.
    return BaseUtils.isNull(directedExchange())
      ? SharedAbstractRecordData.getExchangeOrListingExchange(conidex() != null ? ConidEx.parseExchange(conidex()) : exchange(),
      listingExchange())
      : directedExchange();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Requires an exact class match, so a Trade never equals an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;
    Trade trade = (Trade) o;
    return BaseUtils.equals(executionId(), trade.executionId());
  }

  @Override public int hashCode() {
    final String executionId = executionId();
    // Every trade without an execution id hashes to 0.
    return BaseUtils.isNotNull(executionId) ? Objects.hash(executionId) : 0;
  }
}
