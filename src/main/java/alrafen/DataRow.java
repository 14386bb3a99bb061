/*
 * Turns a BaseMessage carrying FIX row tags into display values for one view row: sizes, price,
 * focus, bid and ask order lists with an optional parent order, and three color pairs. updateData
 * reads the tags into a spare DataWrapper and then swaps it with the one the getters read, so each
 * getter sees a fully built snapshot. Color strings are parsed through splitColor and
 * parseHexColor, and the results are kept in a caller-supplied map that updateColor reuses.
 */
package alrafen;

import java.util.Map;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.ArString;
import utils.CoreSettings;
import utils.StringUtils;

/**
 * Represent internal AlraFen view row which may have up to 3 data columns.
 */
public class DataRow
{
	/**
	 * Snapshot returned by the getters; it is only replaced by the swap at the end of updateData.
	 */
	public DataWrapper m_data;
	/**
	 * Scratch wrapper filled by updateData; after the swap it holds the previous snapshot and is
	 * overwritten on the next update.
	 */
	public DataWrapper m_buffer;
	/**
	 * Raw map from color tag string to ColorPair, supplied by the caller so parsed colors can be
	 * reused across calls.
	 */
	public final Map m_colorCache;

	public BaseMessage m_message;

	public DataRow( BaseMessage message, Map colorCache)
	{
		m_message = message;
		m_colorCache = colorCache;
		// Both wrappers must exist before updateData, which writes m_buffer and swaps it with
		// m_data.
		m_data = new DataWrapper();
		m_buffer = new DataWrapper();

		updateData();
	}

	public void message( BaseMessage message)
	{
		m_message = message;
		// Rebuilds the snapshot at once; a null message yields the cleared defaults.
		updateData();
	}
	private static final char PARENT_ROW_INDICATOR = 'P';
	private static final String ORDERS_DELIMETER = ";";
	public final void updateData()
	{
		if( m_message == null)
		{
			// With no message the row resets to defaults: white backgrounds, black price text, no
			// orders and an empty price.
			m_buffer.clear();
		}
		else
		{
			m_buffer.bidSize( FixTags.ROW_BID.get( m_message));
			m_buffer.askSize( FixTags.ROW_ASK.get( m_message));
			m_buffer.price( FixTags.ROW_PRICE.get( m_message));
			// A missing focus tag counts as not focused.
			m_buffer.focus( FixTags.ROW_HAS_FOCUS.get( m_message) == null ? false :
				 FixTags.ROW_HAS_FOCUS.get( m_message).booleanValue());

			int[] colors;

			colors = updateColor( FixTags.ROW_ASK_STATUS_COLOR, 0xFFFFFFFF, 0xFFFFFFFF);
			m_buffer.askColor1( colors[0]);
			m_buffer.askColor2( colors[1]);

			colors = updateColor( FixTags.ROW_BID_STATUS_COLOR, 0xFFFFFFFF, 0xFFFFFFFF);
			m_buffer.bidColor1( colors[0]);
			m_buffer.bidColor2( colors[1]);

			// The price pair is foreground then background, so its default first color is black
			// text.
			colors = updateColor( FixTags.ROW_PRICE_COLOR, 0xFF000000, 0xFFFFFFFF);
			m_buffer.priceFGColor( colors[0]);
			m_buffer.priceBGColor( colors[1]);

			String bidOrders = FixTags.ROW_BID_ORDERS.get( m_message);
			if( bidOrders != null)
			{
				// Splits on semicolons; an entry ending in /P marks the parent order, so
				// "A1;B2/P;C3" gives parent "B2".
				m_buffer.bidOrders( StringUtils.stringSplit( bidOrders, ORDERS_DELIMETER));
				for( int i = 0; i < m_buffer.bidOrders().size(); i++)
				{
					String order = m_buffer.bidOrders().getString( i);
					if( isParentOrder( order))
					{
						m_buffer.bidParent( order.substring( 0, order.length() - 2));
						m_buffer.bidOrders().remove( order);
						m_buffer.bidOrders().add( m_buffer.bidParent());
						// Steps back so slot i is examined again after the removal; the re-added
						// name lacks the /P suffix, so it is not treated as a parent again.
						i--;
					}
				}
			}
			else
			{
				// Without the tag, both the list and the parent are reset to null.
				m_buffer.bidOrders( null);
				m_buffer.bidParent( null);
			}

			String askOrders = FixTags.ROW_ASK_ORDERS.get( m_message);
			if( askOrders != null)
			{
				// Same parent handling as the bid side.
				m_buffer.askOrders( StringUtils.stringSplit( askOrders, ORDERS_DELIMETER));
				for( int i = 0; i < m_buffer.askOrders().size(); i++)
				{
					String order = m_buffer.askOrders().getString( i);
					if( isParentOrder( order))
					{
						m_buffer.askParent( order.substring( 0, order.length() - 2));
						m_buffer.askOrders().remove( order);
						m_buffer.askOrders().add( m_buffer.askParent());
						i--;
					}
				}
			}
			else
			{
				m_buffer.askOrders( null);
				m_buffer.askParent( null);
			}
		}

		// The swap comes last so getters keep seeing the old snapshot until the new one is
		// complete; the old one becomes the next buffer.
		DataWrapper temp = m_data;
		m_data = m_buffer;
		m_buffer = temp;
	}

	/*
	 * Column color sample: 00FFFFFF. Format: FirstColor/SecondColor or just SecondColor.
	 * Missing parts keep the given default colors.
	 */
	public final int[] updateColor( FixTags.StringTagDescription desc, int defaultColor1, int defaultColor2)
	{
		// Starts from the defaults so a missing tag returns them unchanged.
		int[] colors = { defaultColor1, defaultColor2};
		String colorString = desc.get( m_message);

		if( colorString != null)
		{
			// The cache is keyed by the raw tag string, so identical strings are parsed once.
			ColorPair colorPair = (ColorPair)m_colorCache.get( colorString);
			if( colorPair == null)
			{
				String[] twoColors = splitColor( colorString);
				colors[0] = twoColors[0] == null ? defaultColor1 : parseHexColor( twoColors[0]);
				colors[1] = twoColors[1] == null ? defaultColor2 : parseHexColor( twoColors[1]);
				// Stores the resolved pair, including defaults for missing parts.
				m_colorCache.put( colorString, new ColorPair( colors[0], colors[1]));
			}
			else
			{
				// Without a slash the string carries only the second color, so the first falls
				// back to this call's default.
				colors[0] = colorString.indexOf( '/') != -1 ? colorPair.m_color1 : defaultColor1;
				colors[1] = colorPair.color2();
			}
		}

		return colors;
	}

	/**
	 * Parsed color pair cached per color string.
	 */
	public static class ColorPair
	{
		public int m_color1;
		public int m_color2;
		public ColorPair( int color1, int color2)
		{
			m_color1 = color1;
			m_color2 = color2;
		}
		public int color2()
		{
			return m_color2;
		}
	}
	/**
	 * The getters below read only m_data, the last completed snapshot.
	 */
	public int askColor1()
	{
		return m_data.askColor1();
	}

	public int askColor2()
	{
		return m_data.askColor2();
	}

	public int bidColor1()
	{
		return m_data.bidColor1();
	}

	public int bidColor2()
	{
		return m_data.bidColor2();
	}

	public int priceBGColor()
	{
		return m_data.priceBGColor();
	}

	public int priceFGColor()
	{
		return m_data.priceFGColor();
	}
	public String rowAsk()
	{
		return m_data.askSize();
	}
	public String rowBid()
	{
		return m_data.bidSize();
	}
	public String rowPrice()
	{
		return m_data.price();
	}
	public boolean focus()
	{
		return m_data.focus();
	}
	public ArString bidOrders()
	{
		return m_data.bidOrders();
	}

	public ArString askOrders()
	{
		return m_data.askOrders();
	}

	public String bidParent()
	{
		return m_data.bidParent();
	}

	public String askParent()
	{
		return m_data.askParent();
	}
	/**
	 * Mutable holder of one row's display values; DataRow keeps two and swaps them.
	 */
	public static class DataWrapper
	{
		public int bidColor1()
		{
			return m_bidColor1;
		}
		public void bidColor1( int bidColor1)
		{
			m_bidColor1 = bidColor1;
		}
		public int bidColor2()
		{
			return m_bidColor2;
		}
		public void bidColor2( int bidColor2)
		{
			m_bidColor2 = bidColor2;
		}
		public int askColor1()
		{
			return m_askColor1;
		}
		public void askColor1( int askColor1)
		{
			m_askColor1 = askColor1;
		}
		public int askColor2()
		{
			return m_askColor2;
		}
		public void askColor2( int askColor2)
		{
			m_askColor2 = askColor2;
		}
		public String askSize()
		{
			return m_askSize;
		}
		public void askSize( String askSize)
		{
			m_askSize = askSize;
		}
		public String bidSize()
		{
			return m_bidSize;
		}
		public void bidSize( String bidSize)
		{
			m_bidSize = bidSize;
		}
		public int priceBGColor()
		{
			return m_priceBGColor;
		}
		public void priceBGColor( int priceBGColor)
		{
			m_priceBGColor = priceBGColor;
		}
		public int priceFGColor()
		{
			return m_priceFGColor;
		}
		public void priceFGColor( int priceFGColor)
		{
			m_priceFGColor = priceFGColor;
		}
		public String price()
		{
			return m_price;
		}
		public void price( String price)
		{
			m_price = price;
		}
		public void focus( boolean focus)
		{
			m_focus = focus;
		}
		public boolean focus()
		{
			return m_focus;
		}
		public ArString bidOrders()
		{
			return m_bidOrders;
		}
		public void bidOrders( ArString bidOrders)
		{
			m_bidOrders = bidOrders;
		}
		public ArString askOrders()
		{
			return m_askOrders;
		}
		public void askOrders( ArString askOrders)
		{
			m_askOrders = askOrders;
		}
		public String bidParent()
		{
			return m_bidParent;
		}
		public void bidParent( String bidParent)
		{
			m_bidParent = bidParent;
		}

		public String askParent()
		{
			return m_askParent;
		}
		public void askParent( String askParent)
		{
			m_askParent = askParent;
		}
		/**
		 * Restores the field defaults below, except that price becomes an empty string rather than
		 * null.
		 */
		public final void clear()
		{
			m_bidColor1 = 0xFFFFFFFF;
			m_bidColor2 = 0xFFFFFFFF;
			m_askColor1 = 0xFFFFFFFF;
			m_askColor2 = 0xFFFFFFFF;
			m_priceBGColor = 0xFFFFFFFF;
			m_priceFGColor = 0xFF000000;
			m_askOrders = null;
			m_askParent = null;
			m_bidOrders = null;
			m_bidParent = null;
			m_bidSize = null;
			m_askSize = null;
			m_price = "";
			m_focus = false;
		}

		public int m_bidColor1 = 0xFFFFFFFF;
		public int m_bidColor2 = 0xFFFFFFFF;
		public int m_askColor1 = 0xFFFFFFFF;
		public int m_askColor2 = 0xFFFFFFFF;
		public int m_priceBGColor = 0xFFFFFFFF;
		public int m_priceFGColor = 0xFF000000;
		public ArString m_bidOrders;
		public ArString m_askOrders;
		public String m_bidParent;
		public String m_askParent;
		public String m_bidSize;
		public String m_askSize;
		public String m_price;
		public boolean m_focus;
	}

	/**
	 * True when the entry ends with "/P", e.g. "B2/P"; updateData then strips those two
	 * characters.
	 */
	public static boolean isParentOrder( String order)
	{
		return order.endsWith( "/" + PARENT_ROW_INDICATOR);
	}

	/**
	 * Drops an optional leading # and parses base 16 into a signed int, so values above 7FFFFFFF
	 * throw NumberFormatException. In alpha mode the top byte is forced to FF, e.g. "00FF00"
	 * becomes 0xFF00FF00.
	 */
	public static int parseHexColor( String hexColor)
	{
		hexColor = hexColor.startsWith( "#") ? hexColor.substring( 1) : hexColor;
		int colorValue = Integer.parseInt( hexColor, 16);
		return CoreSettings.s_colorAlphaMode ? colorValue | 0xFF000000 : colorValue;
	}

	/**
	 * Splits at the first slash: "A/B" gives [A, B], "B" gives [null, B], "A/" gives [A, null],
	 * and null gives [null, null].
	 */
	public static String[] splitColor( String colorString)
	{
		String[] twoColors = new String[2];
		if( colorString != null)
		{
			int webColorIdx = colorString.indexOf( '/');
			if( webColorIdx == -1)
			{
				twoColors[0] = null;
				twoColors[1] = colorString; //no first color
			}
			else
			{
				twoColors[0] = colorString.substring( 0, webColorIdx);
				if( webColorIdx + 1 < colorString.length())
				{
					twoColors[1] = colorString.substring( webColorIdx + 1);
				}
				else
				{
					twoColors[1] = null;
				}
			}
		}
		return twoColors;
	}
}
