/*
 * Defines a fixed catalogue of order-type tokens, each holding a kind, a display name, a short
 * name, a lookup key and a supported flag. Lookups by key or short name scan the ALL array in
 * order and return the NULL token rather than null when nothing matches, and isNull treats both
 * null and any token with NULL's key as absent. Price and quantity-estimate capabilities are
 * membership tests in static lists, while populateIbalgoSynheticTokens builds extra tokens at run
 * time that sit outside the catalogue.
 */
package orders;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lang.CL;

public class OrderTypeToken {
	/**
	 * Arguments are display name, short name and key: LIMIT shows as "LMT" and is looked up by
	 * "LIMIT"; tokens built this way are supported and of kind OrderType.
	 */
	public static final OrderTypeToken LIMIT = new OrderTypeToken(CL.get(CL.LIMIT), "LMT", "LIMIT");
	public static final OrderTypeToken MARKET = new OrderTypeToken(CL.get(CL.MARKET), "MKT", "MARKET");
	public static final OrderTypeToken RELATIVE = new OrderTypeToken(CL.get(CL.RELATIVE), "REL", "RELATIVE");
	public static final OrderTypeToken STOP = new OrderTypeToken(CL.get(CL.STOP), "STP", "STOP");
	public static final OrderTypeToken STOP_LIMIT = new OrderTypeToken(CL.get(CL.STOP_LIMIT), "STP LMT", "STOP_LIMIT");
	public static final OrderTypeToken TRAILING_STOP = new OrderTypeToken(CL.get(CL.TRAIL), "TRAIL", "TRAILING_STOP");
	public static final OrderTypeToken TRAILING_STOP_LIMIT = new OrderTypeToken(CL.get(CL.TRAIL_LIMIT), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");
	public static final OrderTypeToken MIDPRICE = new OrderTypeToken(CL.get(CL.MIDPRICE), "MIDPRICE", "MIDPRICE");
	/**
	 * The display-name/key/boolean constructor passes no short name, so the short name falls back
	 * to the key, "PEGMKT" here, and the token is marked unsupported.
	 */
	public static final OrderTypeToken PEGMKT = new OrderTypeToken("PegMkt", "PEGMKT", false);
	public static final OrderTypeToken PEGMID = new OrderTypeToken("PegMidpoint", "PEGMID", false);
	public static final OrderTypeToken VWAP = new OrderTypeToken("Vwap", "VWAP", false);
	public static final OrderTypeToken QUOTE = new OrderTypeToken("Quote", "QUOTE", false);
	public static final OrderTypeToken MARKETONCLOSE = new OrderTypeToken(CL.get(CL.MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
	public static final OrderTypeToken LIMITONCLOSE = new OrderTypeToken(CL.get(CL.LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
	public static final OrderTypeToken FIX_PEG = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
    public static final OrderTypeToken RELATIVE_TO_STOCK = new OrderTypeToken("RelativeToStock", "RELATIVE_TO_STOCK", false);
    public static final OrderTypeToken MARKET_TO_LIMIT = new OrderTypeToken("Market To Limit", "MARKET_TO_LIMIT", false);
    public static final OrderTypeToken BOX_TOP = new OrderTypeToken("BoxTop", "BOX_TOP", false);
    public static final OrderTypeToken MKT_PROTECT = new OrderTypeToken(CL.get(CL.MARKET_PROTECT), "MKT PRT", "MKT_PROTECT");
    public static final OrderTypeToken STP_PRT = new OrderTypeToken(CL.get(CL.STOP_PROTECTION), "STP PRT", "STPPRT");
    public static final OrderTypeToken ALERT = new OrderTypeToken("Alert", "ALERT", false);

	/**
	 * The kind/display/key constructor also leaves the short name to the key, so
	 * getByShortName("MIT") finds MIT; these tokens are supported.
	 */
	public static final OrderTypeToken MIT = new OrderTypeToken(TokenType.OrderType, CL.get(CL.MARKET_IF_TOUCHED), "MIT");
	public static final OrderTypeToken LIT = new OrderTypeToken(TokenType.OrderType, CL.get(CL.LIMIT_IF_TOUCHED), "LIT");
	public static final OrderTypeToken VOLATILITY = new OrderTypeToken("Volatility", "VOLATILITY", false);
	public static final OrderTypeToken AUTO = new OrderTypeToken("Auto", "AUTO", false);
	public static final OrderTypeToken TRAILING_MIT = new OrderTypeToken("Trailing MIT", "TRAILING_MIT", false);
	public static final OrderTypeToken TRAILING_LIT = new OrderTypeToken("Trailing LIT", "TRAILING_LIT", false);
	//Fake
	public static final OrderTypeToken IBOT = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");
	/**
	 * FakeType tokens are listed in ALL too, so getByKey and getByShortName can return them like
	 * real order types.
	 */
	public static final OrderTypeToken EDIT_PRESET = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
	public static final OrderTypeToken FAKE_BASIC_ALGO_SWITCH = new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");


    /**
     * Sentinel that both lookups return on a miss; it is left out of ALL, so a lookup reaches it
     * only through the fallback.
     */
    public static final OrderTypeToken NULL = new OrderTypeToken("", "", true);

    /**
     * List membership goes through equals, so a token matches only with the same key and the same
     * runtime class; algo tokens override this method to return true.
     */
    public boolean supportsLimitPrice() {
        return SUPPORTS_LIMIT_PRICE.contains(this);
    }

    public boolean supportsStopPrice() {
        return SUPPORTS_STOP_PRICE.contains(this);
    }

	public enum TokenType {
		OrderType, FakeType, IbAlgo;

		public boolean isIbAlgo() {
			return this == IbAlgo;
		}
	}

	public final TokenType m_type;
	public final String m_displayName;
	public final String m_displayShortName;
	public final String m_key;
	public final boolean m_supported;

	/**
	 * Declared after every token constant because static fields initialise top to bottom; placed
	 * earlier, the array would hold nulls. Scan order decides which entry wins when keys or short
	 * names repeat.
	 */
	public static final OrderTypeToken[] ALL = new OrderTypeToken[]{LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT, TRAILING_STOP,
			MIDPRICE, PEGMKT, PEGMID, VWAP, QUOTE, MARKETONCLOSE, LIMITONCLOSE, TRAILING_STOP_LIMIT,
			FIX_PEG, RELATIVE_TO_STOCK, MARKET_TO_LIMIT, BOX_TOP, MKT_PROTECT, ALERT,
			MIT, LIT, VOLATILITY, AUTO, TRAILING_MIT, TRAILING_LIT,
			STP_PRT,
			//Fake
			IBOT, EDIT_PRESET, FAKE_BASIC_ALGO_SWITCH
	};

	/**
	 * Raw lists, also declared after the constants for the same reason; contains relies on equals.
	 */
	public static final List SHOW_QTY_ESTIMATE = new ArrayList(Arrays.asList(LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIT, TRAILING_STOP_LIMIT, TRAILING_MIT));
	public static final List SUPPORTS_LIMIT_PRICE = new ArrayList(Arrays.asList(LIMIT, LIMITONCLOSE, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE, LIT, TRAILING_LIT));
    public static final List SUPPORTS_STOP_PRICE = new ArrayList(Arrays.asList(STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT, STP_PRT));


	public OrderTypeToken(TokenType type, String displayName, String key) {
		this(type, displayName, null, key, true);
	}

	public OrderTypeToken(String displayName, String displayShortName, String key) {
		this(TokenType.OrderType, displayName, displayShortName, key, true);
	}

	public OrderTypeToken(String displayName, String key, boolean supported) {
		this(TokenType.OrderType, displayName, null, key, supported);
	}

	public OrderTypeToken(TokenType type, String displayName, String displayShortName, String key, boolean supported) {
		m_type = type;
		m_displayName = displayName;
		// When BaseUtils.isNotNull rejects the short name, the key is used instead: VWAP, built
		// without a short name, gets "VWAP".
		m_displayShortName = !BaseUtils.isNotNull(displayShortName) ? key : displayShortName;
		m_key = key;
		m_supported = supported;
	}

	/**
	 * A null key, or one matching no entry in ALL, gives NULL; run-time algo tokens are never
	 * found here because they are not in ALL.
	 */
	public static OrderTypeToken getByKey(String key) {
		if (key != null) {
            for (OrderTypeToken item : ALL) {
                if (item.key().equals(key))
                    return item;
            }
        }

		return NULL;
	}

	/**
	 * @param shortName - string for search
	 * @return OrderTypeToken or Null instance with empty fields
	 */
	public static OrderTypeToken getByShortName(final String shortName) {
		// Matches the stored short name, including the key fallback: "STP LMT" gives STOP_LIMIT
		// and "TRAIL" gives TRAILING_STOP.
		if (BaseUtils.isNotNull(shortName))
			for (OrderTypeToken item : ALL) {
				if (item.displayShortName().equals(shortName))
					return item;
			}
		return NULL;
	}

	@Override
	public String toString() {
		return "OrderTypeToken[" + m_key + "]";
	}

	/**
	 * Comparing keys lets a separate instance with NULL's key count as absent, not only the NULL
	 * constant itself.
	 */
	public static boolean isNull(OrderTypeToken token) {
		return token == null || BaseUtils.equals(token.key(), NULL.key());
	}

	/**
	 * Null and NULL tokens give false before the list is consulted.
	 */
	public static boolean showQtyEstimate(OrderTypeToken type) {
		if (isNull(type))
			return false;
		return SHOW_QTY_ESTIMATE.contains(type);
	}

	/** Make artificial tokens for ibAlgo types */
	public static Collection populateIbalgoSynheticTokens(Collection algos) {
		// Each element must be an AlgoConfigResponse.Algo or the cast throws. Each becomes an
		// IbAlgo token with the algo name as display and short name and the algo id as key; the
		// returned collection holds the OrderType objects built from those tokens, not the tokens.
		Collection tokens = new ArrayList();
		for (Iterator i = algos.iterator(); i.hasNext(); ) {
			AlgoConfigResponse.Algo algo = (AlgoConfigResponse.Algo) i.next();
			String ibAlgoId = algo.id();
			OrderTypeToken synheticToken = new OrderTypeToken(TokenType.IbAlgo, algo.name(), algo.name(), ibAlgoId, true) {
				/**
				 * User may input limit price for IbAlgo
				 */
				@Override
				public boolean supportsLimitPrice() {
					return true;
				}
			};

			OrderType orderType = OrderType.createOrderType(synheticToken);

			tokens.add(orderType);
		}
		return tokens;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Requiring the same runtime class means an anonymous algo token never equals a catalogue
		// token, even with an equal key.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final OrderTypeToken token = (OrderTypeToken) o;

		return BaseUtils.equals(m_key, token.key());

	}

	/**
	 * Identity checks: only the catalogue constants themselves qualify, not other instances with
	 * the same key.
	 */
	public static boolean isMarketBarrierOrder(OrderTypeToken token) {
		return token == OrderTypeToken.STOP || token == OrderTypeToken.MIT || token == OrderTypeToken.STP_PRT;
	}

	public static boolean isTrailingVariant(OrderTypeToken token) {
		return token == OrderTypeToken.TRAILING_STOP || token == OrderTypeToken.TRAILING_STOP_LIMIT ||
				token == OrderTypeToken.TRAILING_MIT || token == OrderTypeToken.TRAILING_LIT;
	}

    public static boolean pegToOtherContract(OrderTypeToken token) {
        return token == OrderTypeToken.RELATIVE_TO_STOCK;
    }

    public String displayName() {
        return m_displayName;
    }

    public String displayShortName() {
        return m_displayShortName;
    }

    public String key() {
        return m_key;
    }

    public boolean supported() {
        return m_supported;
    }

    public TokenType type() {
        return m_type;
    }
}
