/*
 * Maps a CreateOrderRequest onto an outgoing order-submit message, and maps a received message
 * back, one registered field at a time. Each constant pairs a label with a FixTags description and
 * overrides mkTag to read one request value. mkTag returns null when nothing should be sent.
 * Fields are registered into the shared FIELDS list through add. toMessage walks that list in
 * registration order to build tags, and parseMessage walks the same list to pick tags out of a
 * received message's id map. Both directions read FIELDS, so a field must be registered before
 * either method can handle it.
 */
package orders;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.S;

public abstract class OrderSubmitFields {
	/**
	 * Shared, mutable registry read by both toMessage and parseMessage. It is declared ahead of
	 * the field constants, so it already exists while they are constructed during class
	 * initialization. Entries are only appended, so list order is the order in which tags are
	 * written.
	 */
	public static final List FIELDS = new ArrayList();
	public static final OrderSubmitField CONIDEX = new OrderSubmitField("conidex", FixTags.CONIDEX) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.CONIDEX.mkTag(r.conidex()); }
	};
	public static final OrderSubmitField SWAP_CONIDEX = new OrderSubmitField("swap_conidex", FixTags.SWAP_CONIDEX) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.SWAP_CONIDEX.mkTag(r.targetConidEx()); }
	};
	public static final OrderSubmitField SIDE = new OrderSubmitField("side", FixTags.SIDE) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.SIDE.mkTag(r.side()); }
	};
	public static final OrderSubmitField ACCOUNT = new OrderSubmitField("account", FixTags.ACCOUNT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.ACCOUNT.mkTag(r.account()); }
	};
	public static final OrderSubmitField SIZE = new OrderSubmitField("size", FixTags.SIZE) {
		// SIZE and CASH_QUANTITY both read r.size() and are switched by the same useCashQuantity
		// flag, so exactly one of the two yields a tag: with the flag set and a size of 500,
		// CASH_QUANTITY sends 500 and SIZE returns null.
		public FixTag mkTag(CreateOrderRequest r) { return r.useCashQuantity() ? null : FixTags.SIZE.mkTag(r.size()); } // don't send redundant size
	};
	public static final OrderSubmitField CASH_QUANTITY = new OrderSubmitField("cash quantity", FixTags.CASH_QUANTITY) {
		public FixTag mkTag(CreateOrderRequest r) { return r.useCashQuantity() ? FixTags.CASH_QUANTITY.mkTag(r.size()) : null; }
	};
	public static final OrderSubmitField TIF = new OrderSubmitField("tif", FixTags.TIF) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.TIF.mkTag(r.tif()); }
	};
	public static final OrderSubmitField ORDER_TYPE = new OrderSubmitField("type", FixTags.ORDER_TYPE) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.ORDER_TYPE.mkTag(r.orderType()); }
	};
	public static final OrderSubmitField DISPLAY_SIZE = new OrderSubmitField("display size", FixTags.DISPLAY_SIZE) {
		// The display size goes through S.safeDoubleToInt before tagging, so the tag carries an
		// int rather than the request's double.
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.DISPLAY_SIZE.mkTag(S.safeDoubleToInt(r.displaySize())); }
	};
	public static final OrderSubmitField LIMIT_PRICE = new OrderSubmitField("limit price", FixTags.LIMIT_PRICE) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.LIMIT_PRICE.mkTag(r.limitPrice()); }
	};
	public static final OrderSubmitField STOP_PRICE = new OrderSubmitField("stop price", FixTags.STOP_PRICE) {
		public FixTag mkTag(CreateOrderRequest r) {
			// A null stop price, or one that S.isValidValue rejects, becomes a null argument to
			// mkTag, so the validity test is made here rather than by the request.
			return FixTags.STOP_PRICE.mkTag(r.stopPrice() != null && S.isValidValue(r.stopPrice().doubleValue())
					? r.stopPrice() : null); // invalid value means not used - don't send it
		}
	};
	public static final OrderSubmitField OFFSET_AMOUNT = new OrderSubmitField("offset amount", FixTags.OFFSET_AMOUNT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.OFFSET_AMOUNT.mkTag(r.offsetAmount()); }
	};
	public static final OrderSubmitField OFFSET_PCT = new OrderSubmitField("offset percent", FixTags.OFFSET_PCT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.OFFSET_PCT.mkTag(r.offsetPercent()); }
	};
	public static final OrderSubmitField TRAILING_AMOUNT = new OrderSubmitField("trailing amount", FixTags.TRAILING_AMOUNT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.TRAILING_AMOUNT.mkTag(r.trailingAmount()); }
	};
	public static final OrderSubmitField TRAILING_AMOUNT_UNIT = new OrderSubmitField("trailing amount unit", FixTags.TRAILING_AMOUNT_UNIT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.TRAILING_AMOUNT_UNIT.mkTag(r.trailingAmountUnit()); }
	};
	public static final OrderSubmitField START_TIME = new OrderSubmitField("start time", FixTags.START_TIME) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.START_TIME.mkTag(r.startTime()); }
	};
	public static final OrderSubmitField END_TIME = new OrderSubmitField("end time", FixTags.END_TIME) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.END_TIME.mkTag(r.endTime()); }
	};
	public static final OrderSubmitField OUTSIDE_RTH = new OrderSubmitField("outside_rth", FixTags.OUTSIDE_RTH) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.OUTSIDE_RTH.mkTag(r.outsideRTH()); }
	};
	public static final OrderSubmitField OPTION_ACCOUNT = new OrderSubmitField("option_acct", FixTags.OPTION_ACCT) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.OPTION_ACCT.mkTag(r.optionAccount()); }
	};
	public static final OrderSubmitField LOCAL_ORDER_ID = new OrderSubmitField("local order id", FixTags.LOCAL_ORDER_ID) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.LOCAL_ORDER_ID.mkTag(r.localOrderId()); }
	};
	public static final OrderSubmitField PARENT_ORDER_ID = new OrderSubmitField("parent order id", FixTags.PARENT_ORDER_ID) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.PARENT_ORDER_ID.mkTag(r.parentOrderId()); }
	};
	public static final OrderSubmitField TOOL_ID= new OrderSubmitField("tool id", FixTags.TOOL_ID) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.TOOL_ID.mkTag(r.toolId()); }
	};
    public static final OrderSubmitField ORDER_ID = new OrderSubmitField("order id", FixTags.ORDER_ID) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.ORDER_ID.mkTag(r.orderID()); }
	};
	public static final OrderSubmitField MODIFY_CHILDREN = new OrderSubmitField("modify_children", FixTags.MODIFY_CHILDREN) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.MODIFY_CHILDREN.mkTag(r.modifyChildren()); }
	};
	public final static OrderSubmitField ORDER_EXTRA_ATTRIBUTES = new OrderSubmitField("order extra attributes", FixTags.ORDER_EXTRA_ATTRIBUTES) {
        public FixTag mkTag(CreateOrderRequest r) {
            // Bit set of extra attributes, where each condition ORs in its own bit. A
            // close-position midprice order whose limit is Double.MAX_VALUE gives 1 | 2 = 3. A
            // closePosition of null counts as false.
            long att = 0;
            if (r.closePosition() != null && r.closePosition()) {
                att |= 1L; // close position
            }
            if (BaseUtils.equals(r.orderType(), OrderTypeToken.MIDPRICE.key()) && r.limitPrice() != null && r.limitPrice().doubleValue() == Double.MAX_VALUE) {
                att |= 2L; // midprice order with limit price at Double.MAX_VALUE
            }
            // An empty bit set (att of 0) is passed as null, so no attribute value is produced
            // when neither condition holds.
            return FixTags.ORDER_EXTRA_ATTRIBUTES.mkTag(att > 0 ? new Long(att) : null);
        }
    };
    public static final OrderSubmitField LIMIT_PRICE_OFFSET = new OrderSubmitField("limit price offset", FixTags.LIMIT_PRICE_OFFSET) {
        public FixTag mkTag(CreateOrderRequest r) { return FixTags.LIMIT_PRICE_OFFSET.mkTag(r.limitPriceOffset()); }
    };
    public static final OrderSubmitField ALLOCATION_METHOD = new OrderSubmitField("allocation method", FixTags.ALLOCATION_METHOD) {
        public FixTag mkTag(CreateOrderRequest r) { return FixTags.ALLOCATION_METHOD.mkTag(r.allocationMethod()); }
    };
    public static final OrderSubmitField ALLOCATION_PCT_CHANGE = new OrderSubmitField("allocation pct. change", FixTags.ALLOCATION_PERCENTAGE) {
        public FixTag mkTag(CreateOrderRequest r) { return FixTags.ALLOCATION_PERCENTAGE.mkTag(r.allocationPctChange()); }
    };
    public static final OrderSubmitField ORDER_ORIGIN = new OrderSubmitField("order_origin", FixTags.ORDER_ORIGIN) {
        public FixTag mkTag(CreateOrderRequest r) { return FixTags.ORDER_ORIGIN.mkTag(r.orderOrigin()); }
    };
	public static final OrderSubmitField MUNI_COMPLIANCE_STR = new OrderSubmitField("muni_compliance_str", FixTags.MUNI_COMPLIANCE_STR) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.MUNI_COMPLIANCE_STR.mkTag(r.muniComplianceStr()); }
	};
	public static final OrderSubmitField DECISION_MAKER = new OrderSubmitField("decision_maker", FixTags.DECISION_MAKER) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.DECISION_MAKER.mkTag(r.decisionMaker()); }
	};
    public static final OrderSubmitField USE_PRICE_MANAGEMENT_ALGO = new OrderSubmitField("use_price_management_algo", FixTags.USE_PRICE_MANAGEMENT_ALGO) {
        public FixTag mkTag(CreateOrderRequest r) {
            // only sent when the price algo attribute feature is enabled
            return AllowedFeatures.s_enablePriceAlgoAttribute.get() ? FixTags.USE_PRICE_MANAGEMENT_ALGO.mkTag( r.usePriceManagementAlgo()) : null;
        }
    };
    public static final OrderSubmitField FX_QUANTITY = new OrderSubmitField("cash_quantity_value", FixTags.FX_QUANTITY) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.FX_QUANTITY.mkTag(r.cashOrderQuantity()); }
	};
	public static final OrderSubmitField CONVERSION_ORDER = new OrderSubmitField("conversion_order", FixTags.CONVERSION_ORDER) {
		public FixTag mkTag(CreateOrderRequest r) { return FixTags.CONVERSION_ORDER.mkTag(r.belteVia()); }
	};
	public static final OrderSubmitField MANUAL_ORDER_TIME = new OrderSubmitField("manual_order_time", FixTags.MANUAL_ORDER_TIME) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 // A null time is filtered here, and the method returns null itself instead of handing
			 // null to mkTag, so toMessage adds nothing for it.
			 return r.manualOrderTime() == null ? null: FixTags.MANUAL_ORDER_TIME.mkTag(r.manualOrderTime());
		 }
	};
	public static final OrderSubmitField HAS_MANUAL_TIME_UI = new OrderSubmitField("has_manual_time_ui", FixTags.HAS_MANUAL_ORDER_TIME_UI) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 return FixTags.HAS_MANUAL_ORDER_TIME_UI.mkTag(r.hasUiManualTime());
		 }
	};
	public static final OrderSubmitField MANUAL_ORDER_CANCEL_TIME = new OrderSubmitField("manual_order_cancel_time", FixTags.MANUAL_ORDER_CANCEL_TIME) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 return r.manualOrderCancelTime() == null ? null: FixTags.MANUAL_ORDER_CANCEL_TIME.mkTag(r.manualOrderCancelTime());
		 }
	};

	public static final OrderSubmitField ALGO_STRATEGY = new OrderSubmitField("algo_strategy", FixTags.ALGO_STRATEGY) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 // When BaseUtils.isNull holds for the strategy, no tag is made. The params field
			 // below applies the same test to its own value.
			 return BaseUtils.isNull(r.algoStrategy()) ? null: FixTags.ALGO_STRATEGY.mkTag(r.algoStrategy());
		 }
	};
	public static final OrderSubmitField ALGO_STRATEGY_PARAMS = new OrderSubmitField("algo_strategy_params", FixTags.ALGO_STRATEGY_PARAMATERS) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 return BaseUtils.isNull(r.algoStrategyParams()) ? null: FixTags.ALGO_STRATEGY_PARAMATERS.mkTag(r.algoStrategyParams());
		 }
	};

	public static final OrderSubmitField COSTS_STATS = new OrderSubmitField("costs stats", FixTags.EUCOSTS_STATS) {
		 public FixTag mkTag(CreateOrderRequest r) {
			 return FixTags.EUCOSTS_STATS.mkTag( r.costsStats());
		 }
	};

	public static final OrderSubmitField JSON_PAYLOAD = new OrderSubmitField("json_payload", FixTags.JSON_PAYLOAD) {
        public FixTag mkTag(CreateOrderRequest r) {
            // r.orderPayload() is dereferenced directly, so the request must carry a payload
            // object. Only the JSON string it produces is checked, and a value that fails
            // BaseUtils.isNotNull becomes null.
            String json = r.orderPayload().creteResultJson();
			return FixTags.JSON_PAYLOAD.mkTag(!BaseUtils.isNotNull(json) ? null : json);
        }
    };


	/**
	 * Appends to FIELDS with no duplicate check, so a field added twice is written twice by
	 * toMessage and parsed twice by parseMessage.
	 */
	public static void add(OrderSubmitField f) {
		FIELDS.add(f);
	}

	public static void toMessage(CreateOrderRequest r, OrderSubmitMessage msg) {
		// A request that only links children by OCA gets just the IS_IN_OCA_GROUP flag set to
		// true. Every registered field is skipped, including ids and prices.
		if (r.onlyLinkChildrenByOca()) {
			msg.add(FixTags.IS_IN_OCA_GROUP.mkTag(true));
		}
		else {
			int nFields = FIELDS.size();
			for (int i = 0; i < nFields; ++i) {
				OrderSubmitField f = (OrderSubmitField) FIELDS.get(i);
				// Each field decides for itself whether to contribute. A null tag leaves that
				// field out of the message, and the remaining fields are still processed in list
				// order.
				FixTag t = f.mkTag(r);
				if (t != null) 
					msg.add(t);
			}
		}
	}

	/** Adds to the message every registered field that is set in the incoming message.
	 * @param msg
	 */

	public static void parseMessage(MessageProxy msg, OrderSubmitMessage expl) {
		// Received tags are read from the message's id map. Repeated tags such as warnings and
		// texts are gathered separately by the OrderSubmitMessage constructor from split groups.
		MapIntToString map = msg.idMap();
		int nFields = OrderSubmitFields.FIELDS.size();

		for (int i = 0; i < nFields; ++i) {
			OrderSubmitField f = (OrderSubmitField) OrderSubmitFields.FIELDS.get(i);
			FixTags.FixTagDescription d  = f.fixDescription();
			
			// The field's description does the parsing here, not its mkTag, so request-side logic
			// such as the cash-quantity switch or the extra-attribute bits is not applied. A tag
			// is copied only when the description reports it set in the map.
			if ( d.isSet(map)) {
				expl.add(d.mkTag(map));
			}
		}
	}


}
