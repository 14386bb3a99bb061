/*
 * Parses one pipe-separated defaults string into a map from condition type code to that type's
 * settings text. It then builds one settings object per alert kind from that map. Each settings
 * object splits its own text into comma-separated KEY=VALUE pairs and fills its fields through a
 * chain of applyDefaultsMap overrides. Keys that are missing or unparsable fall back to the
 * hard-coded defaults each subclass supplies.
 */
package mta;

import alerts.ConditionType;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.Hashtable;

import utils.ArString;
import utils.ArrayList;
import utils.S;
import utils.StringUtils;

public class MtaDefaults {

	public final PositionDefaults m_positionDefaults;
	public final MarginDefaults m_marginDefaults;
	public final DailyPnlDefaults m_dailyPnlDefaults;
	public final MktDefaults m_mktDefaults;
	public final TradeDefaults m_tradeDefaults;

	/**
	 * All five settings objects read the same parsed map, so one condition type code missing from
	 * the string leaves only that object at its built-in defaults.
	 */
	public MtaDefaults( String mtaDefaultsStr ) {
		Hashtable mtaDefaults = parseMtaDefaults( mtaDefaultsStr );
		m_positionDefaults = new PositionDefaults( mtaDefaults );
		m_marginDefaults = new MarginDefaults( mtaDefaults );
		m_dailyPnlDefaults = new DailyPnlDefaults( mtaDefaults );
		m_mktDefaults = new MktDefaults( mtaDefaults );
		m_tradeDefaults = new TradeDefaults( mtaDefaults );
	}

	/**
	 * Expects tokens of the form "code:settings", for example "5:STATE=1,MIN=-3|7:STATE=0" gives
	 * {5="STATE=1,MIN=-3", 7="STATE=0"}. A null or empty input logs an error and returns an empty
	 * map rather than failing.
	 */
	public static Hashtable parseMtaDefaults( String mtaDefaultsStr ) {
		Hashtable result = new Hashtable();

		if( BaseUtils.isNotNull( mtaDefaultsStr ) ) {
			StringTokenizer st = new StringTokenizer( mtaDefaultsStr, "|" );

			while( st.hasMoreTokens() ) {
				String stringName = st.nextToken();
				// Only the first colon splits the token, so any later colons stay inside the
				// settings text.
				int code, separatorIdx = stringName.indexOf( ':' );

				if( separatorIdx != -1 ) {
					// A code that is not an integer throws NumberFormatException here, which is
					// not caught and ends the whole MtaDefaults construction.
					code = Integer.valueOf( stringName.substring( 0, separatorIdx ) ).intValue();
					// Keys are Integer objects so that the lookup by Integer in BaseMtaDefaults
					// matches them. A repeated code replaces the earlier entry.
					result.put( Integer.valueOf( code ), stringName.substring( separatorIdx + 1 ) );
				} else {
					S.err( "invalid mta default: '" + stringName + "' - condition type expected" );
				}
			}
		} else
			S.err( "empty MTA defaults" );

		return result;
	}

	public DailyPnlDefaults dailyPnlDefaults() {
		return m_dailyPnlDefaults;
	}

	public MarginDefaults marginDefaults() {
		return m_marginDefaults;
	}

	public MktDefaults mktDefaults() {
		return m_mktDefaults;
	}

	public PositionDefaults positionDefaults() {
		return m_positionDefaults;
	}

	public TradeDefaults tradeDefaults() {
		return m_tradeDefaults;
	}

	public static interface IMinMaxStep {
		public float max();

		public float min();

		public float step();
	}

	/**
	 * With nothing supplied, the range is -100000 to 100000 in steps of 500, and the initial
	 * window runs from -500 to 500.
	 */
	public static class DailyPnlDefaults extends MinMaxDefMtaDefaults {

		public DailyPnlDefaults( Hashtable defaultsMap ) {
			super( defaultsMap, ConditionType.MTA_DAILY_PNL_NOTIFY );
		}

		@Override
		public float defMax() {
			return 100000;
		}

		@Override
		public float defStep() {
			return 500;
		}

		@Override
		public float detMin() {
			return -100000;
		}

		@Override
		public int getDefFrom() {
			return -100 * 5;
		}

		@Override
		public int getDefTo() {
			return 100 * 5;
		}

	}

	public static class MarginDefaults extends MinMaxMtaDefaults {

		/**
		 * Filled from DEF_VAL, or 10 when that key is absent or not a number.
		 */
		public float m_defVal;

		/**
		 * The range defaults to 1 to 99 in steps of 1. No from/to window applies, because this
		 * class extends MinMaxMtaDefaults directly.
		 */
		public MarginDefaults( Hashtable mtaDefaults ) {
			super( mtaDefaults, ConditionType.CONDITION_MARGIN );
		}

		@Override
		public void applyDefaultsMap( Hashtable defaultsMap ) {
			super.applyDefaultsMap( defaultsMap );

			m_defVal = getFloat( defaultsMap, "DEF_VAL", 10 );
		}

		@Override
		public float defMax() {
			return 99.0f;
		}

		@Override
		public float defStep() {
			return 1;
		}

		public float defVal() {
			return m_defVal;
		}

		@Override
		public float detMin() {
			return 1.0f;
		}
	}

	public static class MktDefaults extends MinMaxDefMtaDefaults {
		/**
		 * CONID_EX and DESCR may repeat, so their values are gathered in the order they appear
		 * instead of overwriting each other in the map. Each list stays null when its key never
		 * occurs. These fields must keep no initializer, because initializers run after the super
		 * constructor has filled them and would wipe the values.
		 */
		public ArrayList m_defConidex;
		public ArrayList m_defDescription;

		public MktDefaults( Hashtable mtaDefaults ) {
			super( mtaDefaults, ConditionType.CONDITION_PERCENT_CHANGE );
		}

		@Override
		public void onDefault( Hashtable resultMap, String key, String value ) {
			if( "CONID_EX".equals( key ) ) {
				if( m_defConidex == null )
					m_defConidex = new ArrayList();
				m_defConidex.add( value );
			} else if( "DESCR".equals( key ) ) {
				if( m_defDescription == null )
					m_defDescription = new ArrayList();
				m_defDescription.add( value );
			} else
				resultMap.put( key, value );
		}

		public ArrayList defConidex() {
			return m_defConidex;
		}

		public ArrayList defDescription() {
			return m_defDescription;
		}

		@Override
		public float defMax() {
			return 5;
		}

		@Override
		public float defStep() {
			return 0.5f;
		}

		@Override
		public float detMin() {
			return -5;
		}

		@Override
		public int getDefFrom() {
			return -2;
		}

		@Override
		public int getDefTo() {
			return 2;
		}

	}

	/**
	 * Same built-in values as MktDefaults: range -5 to 5, step 0.5, window -2 to 2.
	 */
	public static class PositionDefaults extends MinMaxDefMtaDefaults {

		public PositionDefaults( Hashtable mtaDefaults ) {
			super( mtaDefaults, ConditionType.MTA_POSITION_NOTIFY );
		}

		@Override
		public float defMax() {
			return 5;
		}

		@Override
		public float defStep() {
			return 0.5f;
		}

		@Override
		public float detMin() {
			return -5;
		}

		@Override
		public int getDefFrom() {
			return -2;
		}

		@Override
		public int getDefTo() {
			return 2;
		}

	}

	/**
	 * Only reads STATE; min, max and step do not apply to this alert kind.
	 */
	public static class TradeDefaults extends BaseMtaDefaults {

		public TradeDefaults( Hashtable mtaDefaults ) {
			super( mtaDefaults, ConditionType.CONDITION_TRADE );
		}

	}

	/**
	 * The constructor calls the overridable applyDefaultsMap and onDefault, so these run before
	 * any subclass constructor body or field initializer. Overrides may therefore rely only on the
	 * map passed in and on constant-returning methods such as defMax.
	 */
	public static abstract class BaseMtaDefaults {
		public boolean m_state;

		public BaseMtaDefaults( String defaults ) {
			// A null settings string becomes empty, so every field takes its built-in default and
			// STATE reads as off.
			ArString paramsList = StringUtils.stringSplit( BaseUtils.notNull( defaults ), "," );
			Hashtable defaultsMap = parseDefaultsMap( paramsList );

			applyDefaultsMap( defaultsMap );
		}

		public BaseMtaDefaults( Hashtable mtaDefaults, ConditionType conditionType ) {
			// The map lookup returns null when this condition type has no entry, and that null is
			// handled by the String constructor.
			this( (String) mtaDefaults.get( new Integer( conditionType.key() ) ) );
		}

		public void applyDefaultsMap( Hashtable defaultsMap ) {
			String stateValue = (String) defaultsMap.get( "STATE" );

			// Only the exact text "1" turns the state on; "true", "0" or a missing STATE all give
			// false.
			m_state = BaseUtils.isNotNull( stateValue ) ? "1".equals( stateValue ) : false;
		}

		/**
		 * Pairs with a missing key or value, such as "MIN=" or "=5", are logged and skipped. When
		 * a key repeats, the later value overwrites the earlier one unless onDefault collects it.
		 */
		public final Hashtable parseDefaultsMap( ArString paramsList ) {
			Hashtable resultMap = new Hashtable();
			int i, count = paramsList.size();

			for( i = 0; i < count; i++ ) {
				String keyValueStr = paramsList.getString( i );

				if( BaseUtils.isNotNull( keyValueStr ) ) {
					ArString keyValue = StringUtils.stringSplit( keyValueStr, "=" );
					String key = null, value = null;

					if( keyValue.size() > 0 )
						key = keyValue.getString( 0 );

					if( keyValue.size() > 1 )
						value = keyValue.getString( 1 );

					if( BaseUtils.isNull( key ) || BaseUtils.isNull( value ) )
						S.err( "MTA defaults has wrong token [" + keyValueStr + "]" );
					else
						onDefault( resultMap, key, value );
				}
			}

			return resultMap;
		}

		/**
		 * Hook for subclasses that need to keep repeated keys; the default keeps one value per
		 * key.
		 */
		public void onDefault( Hashtable resultMap, String key, String value ) {
			resultMap.put( key, value );
		}

		public boolean state() {
			return m_state;
		}
	}

	/**
	 * Adds an initial from/to window inside the min/max range, read from DEF_MIN and DEF_MAX. For
	 * example, "DEF_MIN=-1" with no DEF_MAX on a position alert gives from=-1 and to=2.
	 */
	public static abstract class MinMaxDefMtaDefaults extends MinMaxMtaDefaults {

		public float m_from, m_to;

		public MinMaxDefMtaDefaults( Hashtable mtaDefaults, ConditionType conditionType ) {
			super( mtaDefaults, conditionType );
		}

		@Override
		public void applyDefaultsMap( Hashtable defaultsMap ) {
			// The super call must come first so that STATE, MIN, MAX and STEP are set before the
			// window values.
			super.applyDefaultsMap( defaultsMap );

			m_from = MinMaxMtaDefaults.getFloat( defaultsMap, "DEF_MIN", getDefFrom() );
			m_to = MinMaxMtaDefaults.getFloat( defaultsMap, "DEF_MAX", getDefTo() );
		}

		public float from() {
			return m_from;
		}

		public abstract int getDefFrom();

		public abstract int getDefTo();

		public float to() {
			return m_to;
		}
	}

	public static abstract class MinMaxMtaDefaults extends BaseMtaDefaults implements IMinMaxStep {
		public float m_min, m_max, m_step;

		public MinMaxMtaDefaults( Hashtable defaultsMap, ConditionType conditionType ) {
			super( defaultsMap, conditionType );
		}

		@Override
		public void applyDefaultsMap( Hashtable defaultsMap ) {
			super.applyDefaultsMap( defaultsMap );

			m_min = getFloat( defaultsMap, "MIN", detMin() );
			m_max = getFloat( defaultsMap, "MAX", defMax() );
			m_step = getFloat( defaultsMap, "STEP", defStep() );
		}

		/**
		 * A missing key makes parseFloat throw on null, and text like "abc" throws
		 * NumberFormatException. Both are caught, so the default is returned. For example,
		 * "MIN=abc" on a market alert yields -5.
		 */
		public static float getFloat( Hashtable defaultsMap, String propertyName, float defaultValue ) {
			float result = defaultValue;
			String propertyValue = (String) defaultsMap.get( propertyName );

			try {
				result = Float.parseFloat( propertyValue );
			} catch( Exception e ) {
			}

			return result;
		}

		public abstract float defMax();

		public abstract float defStep();

		public abstract float detMin();

		@Override
		public float max() {
			return m_max;
		}

		@Override
		public float min() {
			return m_min;
		}

		@Override
		public float step() {
			return m_step;
		}
	}

}
