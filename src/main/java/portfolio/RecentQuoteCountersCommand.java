/*
 * Continuous command that receives counter updates and passes each parsed batch to an
 * IRecentQuoteCountersProcessor. ok() parses the message into a CounterValuesHolder and forwards
 * it. fail() forwards the error and ends the command. The message is split into name/value
 * attribute groups, and each known one-letter name fills one holder field.
 */
package portfolio;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.ISingleTypeCommand;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class RecentQuoteCountersCommand extends BaseOkFailCommand implements IContinuousCommand.IFinalableContinuousCommand, ISingleTypeCommand {

	/**
	 * Counter snapshot built fresh for each message; counters missing from a message stay null,
	 * and earlyExercise stays false.
	 */
	public static class CounterValuesHolder {
		public String m_orders;
		public String m_trades;
		public String m_itm;
		public String m_openPosCount;
		public String m_openOptionPosCount;
		public String m_alertsCount;
		public boolean m_earlyExercise = false;

		public CounterValuesHolder() {
	  }

		public CounterValuesHolder(final String orders, final String trades, final String itm, final String openPosCount,
				final boolean earlyExercise, final String openOptionPosCount, final String alertsCount) {
			m_orders = orders;
			m_trades = trades;
			m_itm = itm;
			m_openPosCount = openPosCount;
			m_earlyExercise = earlyExercise;
			m_openOptionPosCount = openOptionPosCount;
			m_alertsCount = alertsCount;
		}

		public String alertsCount() {
			return m_alertsCount;
		}
		public boolean earlyExercise() {
			return m_earlyExercise;
		}
		public String itm() {
			return m_itm;
		}
		public String openOptionPosCount() {
			return m_openOptionPosCount;
		}
		public String openPosCount() {
			return m_openPosCount;
		}
		public String orders() {
			return m_orders;
		}
		
		public String trades() {
			return m_trades;
		}
	}
	/**
	 * Each occurrence of the attribute-name tag starts a new group, so every name is paired with
	 * the value that follows it.
	 */
	public static final int[] SPLIT_KEYS = { FixTags.GENERIC_ATTRIBUTE_NAME.fixId()};
	
	public final IRecentQuoteCountersProcessor m_processor;
	/**
	 * Set by fail(); once true, finished() reports the command as done.
	 */
	public boolean m_failed = false;

	public RecentQuoteCountersCommand(final IRecentQuoteCountersProcessor processor) {
		m_processor = processor;
	}

	/**
	 * Every successful message produces a new holder, even when the processor is null and nothing
	 * is delivered.
	 */
	@Override
	public void ok(final MessageProxy messageProxy) {
		final CounterValuesHolder counterValuesHolder = parseMessage(messageProxy);
		if (m_processor != null) {
			m_processor.onCounterValues(counterValuesHolder);
		}
	}

	@Override
	public void fail(final String msg) {
		if (m_processor != null) {
			m_processor.fail(msg);
		}
		m_failed = true;
	}
	
	/**
	 * Unknown names are skipped, and a name repeated later overwrites the earlier value. Each
	 * group must carry a name, because a switch on a null string throws NullPointerException.
	 */
	public final CounterValuesHolder parseMessage(final MessageProxy messageProxy) {
		final CounterValuesHolder counterValuesHolder = new CounterValuesHolder();
		
		Iterable<MapIntToString> attributes = (Iterable<MapIntToString>) FixParsingHelper.splitByMarkersMap(SPLIT_KEYS, messageProxy.message());
		for (final MapIntToString attr : attributes) {
			final String name = FixTags.GENERIC_ATTRIBUTE_NAME.fromStream(attr);
			final String value = FixTags.GENERIC_ATTRIBUTE_VALUE.fromStream(attr);

			switch (name) {
			case "o" :
				counterValuesHolder.m_orders = value;
				break;
			case "t" :
				counterValuesHolder.m_trades = value;
				break;
			case "m" :
				counterValuesHolder.m_itm = value;
				break;
			case "p" :
				counterValuesHolder.m_openPosCount = value;
				break;
			case "e" :
				// The early-exercise value must be an integer string: "0" gives false and "1" or
				// "2" gives true. Non-numeric text throws NumberFormatException.
				counterValuesHolder.m_earlyExercise = Integer.parseInt(value) != 0 ? true : false;
				break;
			case "i" :
				counterValuesHolder.m_openOptionPosCount = value;
				break;
			case "a" :
				counterValuesHolder.m_alertsCount = value;
				break;				
			}
		}
		
		return counterValuesHolder;
	}

	/**
	 * Without a processor there is nobody to notify, so the command is treated as finished
	 * immediately.
	 */
	@Override
	public boolean finished() {
		return m_failed || m_processor == null;
	}

	@Override
	public String typeId() {
		return "RECENT_QUOTES_COUNTERS";
	}
}
