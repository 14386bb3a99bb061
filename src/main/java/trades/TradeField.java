/*
 * Maps each trade field to a numeric flag and to the FIX tag that carries its value. Parsers look
 * fields up by tag id to find the descriptor that decodes a value, and the details parser walks
 * through every constant to read each field from a reply.
 */
package trades;

import messages.tags.FixTags;

public enum TradeField {
  /**
   * The first argument is the flag, not the FIX id. Flags do not follow declaration order: ordinal
   * and flag match up to NET_AMOUNT (12), but CURRENCY has ordinal 13 and flag 41, so ordinal() is
   * not the flag.
   */
  EXECUTION_ID       (0,   FixTags.EXECUTION_ID),
  SYMBOL             (1,   FixTags.SYMBOL),
  SIDE               (2,   FixTags.SIDE),
  DESCRIPTION        (3,   FixTags.ORDER_DESCRIPTION),
  TRADE_TIME         (4,   FixTags.TRADE_TIME),
  SIZE               (5,   FixTags.SIZE),
  LAST               (6,   FixTags.PRICE),
  REAL_PNL           (7,   FixTags.REAL_PNL),
  ORDER_REF          (8,   FixTags.ORDER_REF),
  SUBMITTER          (9,   FixTags.SUBMITTER),
  EXCHANGE           (10,  FixTags.EXCHANGE),
  COMMISSION         (11,  FixTags.COMMISSION),
  NET_AMOUNT         (12,  FixTags.NET_AMOUNT),
  CURRENCY           (41,  FixTags.CURRENCY),
  ACCOUNT            (13,  FixTags.ACCOUNT),
  ACCOUNT_ALLOC_ID   (35,  FixTags.ACCOUNT_ALLOCATION_ID),

  COMPANY_NAME       (14,  FixTags.COMPANY_NAME),
  CONTRACT_DESCRIPTION_1 (15, FixTags.CONTRACT_DESCRIPTION_1),
  CONTRACT_DESCRIPTION_2 (16, FixTags.CONTRACT_DESCRIPTION_2),
  SEC_TYPE           (17,  FixTags.SEC_TYPE),
  LISTING_EXCHANGE   (18,  FixTags.LISTING_EXCHANGE),
  AVAILABLE_CHART_PERIODS (19,  FixTags.AVAILABLE_CHART_PERIODS),
  EXCH_EXEC_ID       (20,  FixTags.EXCH_EXEC_ID),
  EXCH_ORDER_ID      (21,  FixTags.EXCH_ORDER_ID),
  ORDER_ID           (22,  FixTags.CCP_ORDER_ID),
  CONID_EX           (23,  FixTags.CONIDEX),
  POSITION           (24,  FixTags.POSITION),

  FORMATTED_SIZE     (28, FixTags.FORMATTED_SIZE),
  INVEST_TRADE_NAME  (29, FixTags.INVEST_TRADE_NAME),
  FULL_ACTION_NAME   (30, FixTags.FULL_ACTION_NAME),
  TAX_ELIGIBLE       (34, FixTags.TAX_ELIGIBLE),
  EXTERNAL_POSITION_HOLDER (39, FixTags.EXTERNAL_POSITION_HOLDER),
  CONTRACT_CLARIFICATION_TYPE (40, FixTags.CONTRACT_CLARIFICATION_TYPE),

  IS_RECURRING_INV   (44, FixTags.IS_RECURRING_INV),
  LIQ_REFERENCE_ID   (45, FixTags.LIQ_REFERENCE_ID),
  CLIENT_ORDER_ID    (46, FixTags.ORDER_ID),
  ALLOWED_DUPLICATE_OPPOSITE (47, FixTags.ALLOW_DUPLICATE_OPPOSITE),
  EXIT_STRATEGY_AVAILABILITY_TOOL (48, FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY),
  CAN_CLOSE_POSITION (49, FixTags.CAN_CLOSE_POSITION),
  ORDER_DESCRIPTION_WITH_CONTRACT (50, FixTags.ORDER_DESCRIPTION_WITH_CONTRACT),
  ORDER_DESCRIPTION_WITHOUT_CONTRACT (63, FixTags.ORDER_DESCRIPTION_WITHOUT_CONTRACT),

  IMPACT_DESCRIPTION (38, FixTags.IMPACT_TRADE_PRIMARY_DESCRIPTION),
  VAT_REPORTED_AMOUNT(57, FixTags.VAT_REPORTED_AMOUNT),
  TOTAL_TO_PAY       (58, FixTags.TOTAL_TO_PAY),
  TRANSACTION_FEES   (59, FixTags.TRANSACTION_FEES),
  PENDING_FUND       (64, FixTags.PENDING_FUND);

  private final long m_flag;
  private final FixTags.FixTagDescription m_description;

  /**
   * Linear search over all constants. It returns null for an unknown id and also for a null id,
   * because equals(null) is false, and TradeFields then falls back to a dynamic descriptor.
   */
  public static TradeField getByTagId(Integer id) {
    for (TradeField field : TradeField.values())
      if (field.fixId().equals(id))
        return field;
    return null;
  }

  /**
   * A new Integer is made on every call, so ids must be compared with equals, as getByTagId does,
   * and not with ==.
   */
  public Integer fixId() { return new Integer(m_description.fixId()); }

  private TradeField(long flag, FixTags.FixTagDescription description) {
    m_flag = flag;
    m_description = description;
  }

  public FixTags.FixTagDescription description() { return m_description; }

  public long flag() { return m_flag; }
}
