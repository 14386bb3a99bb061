/*
 * Holds a three-state flag: TRUE or FALSE overrides a real boolean, and null means no simulation,
 * so the caller's current value passes through. The value is filled lazily: the first call to
 * simulated or getAndInit asks initValue once. Most subclasses override initValue to pick a
 * default from the build kind, using BaseDeviceInfo and AllowedFeatures. toggle cycles through the
 * three states and reverse flips a set value; each change is logged through a named logger.
 */
package utils;

import control.AllowedFeatures;

public class SimulationValueHolder {

	public static boolean MORE_LOGS = true;

	public final NamedLogger m_log;

	public volatile Boolean m_value;

	public final String m_name;

	/**
	 * Set before initValue runs, so a null result is not requested again on later calls.
	 */
	public boolean m_initDone;
	
	public SimulationValueHolder(String name)
	{
		m_name = name;
		m_log = new NamedLogger("Simulation "+m_name+":");
	}
	
	public SimulationValueHolder(String name, Boolean initValue)
	{
		m_name = name;
		m_log = new NamedLogger("Simulation "+m_name+":");

		// A non-null initial value means initValue is never called, because initIfNeeded only runs
		// it while m_value is null.
		m_value = initValue;
	}

	public boolean simulated(boolean currentVal)
	{
		initIfNeeded();

		// Null falls through to currentVal; for example, m_value FALSE with currentVal true
		// returns false.
		return (m_value != null)? m_value.booleanValue(): currentVal;
	}

	public boolean getAndInit()
	{
		initIfNeeded();
		
		return get();
	}

	public void initIfNeeded() {
		if (null == m_value && !m_initDone) {
			m_initDone = true;
			m_value = initValue();
			m_log.log("initial " + onOffString(), MORE_LOGS);
		}
	}

	public boolean get() {
		// Unlike simulated, this treats no simulation as false and has no fallback value.
		return (m_value == null)? false/*simulated*/: m_value.booleanValue();
	}

	public Boolean toggle()
	{
		// Cycle: null becomes TRUE, TRUE becomes FALSE, FALSE becomes null; the new state is
		// returned.
		m_value = (m_value == null)? Boolean.TRUE: (m_value.booleanValue()? Boolean.FALSE: null/*simulated*/);
		m_log.log(onOffString(), MORE_LOGS);
		return m_value;
	}

	public Boolean reverse()
	{
		// Swaps TRUE and FALSE but leaves null as it is, so reverse never turns simulation on.
		m_value = (m_value == null)? null/*simulated*/: Boolean.valueOf(!m_value.booleanValue());
		m_log.log(onOffString(), MORE_LOGS);
		return m_value;
	}
	
	public final String onOffString()
	{
		return (m_value == null)? "NO SIMULATION": m_value.booleanValue()? "ON": "OFF";
	}

	public String toString()
	{
		return m_name+" "+onOffString();
	}

	// initial values
	public static boolean dailyOrDevOrBeta()
	{
		// Gives the same result as dailyOrDev.
		return dailyOrDev();
	}

	public static boolean dailyOrDev()
	{
		// A missing device info instance counts as not a daily or dev build.
		BaseDeviceInfo deviceInfo = BaseDeviceInfo.instance();
		return deviceInfo != null && deviceInfo.isDailyOrDevBuild();
	}

	public static boolean isDev()
	{
		BaseDeviceInfo deviceInfo = BaseDeviceInfo.instance();
		//stricter check than isDailyOrDevBuild()
		return deviceInfo != null && deviceInfo.isDevelopmentVersion();
	}

	/**
	 * Called only while m_value is null, so the base class returns null and no simulation stays in
	 * effect.
	 */
	public Boolean initValue()
	{
		return m_value;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class aTWS_SimulationValueHolder extends SimulationValueHolder
	{
		public aTWS_SimulationValueHolder(String name)
		{
			super(name);
		}

		/**
		 * Impact builds always get false, whatever the stored or passed value; the base call still
		 * runs first and triggers lazy init.
		 */
		public boolean simulated(boolean currentVal)
		{
			// never simulated for impact builds
			return super.simulated(currentVal) && !AllowedFeatures.impactBuild();
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class ImpactAndGT_SimulationValueHolder extends SimulationValueHolder
	{

		public ImpactAndGT_SimulationValueHolder(String name) {
			// Impact builds start with no simulation; all others start fixed at FALSE, so
			// initValue is not consulted for them.
			super(name, AllowedFeatures.impactBuild()? null: Boolean.FALSE);
		}
	}

	public static class SimulationLongValueHolder extends SimulationValueHolder
	{
		/**
		 * This long field hides the inherited Boolean m_value: methods of this class read the
		 * long, while inherited methods still use the Boolean.
		 */
		public long m_value;

		public SimulationLongValueHolder(String name, Boolean initVal, long value)
		{
			super(name, initVal);

			m_value = value;
		}

		public String toString()
		{
			return super.toString()+";value="+m_value;
		}


		/** @noinspection RedundantCast*/
		public long longValue()
		{
			return (long)m_value;
		}


		public void longValue(long value)
		{
			m_value = value;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class DailyDev_ON_RestOrig extends SimulationValueHolder
	{
		public DailyDev_ON_RestOrig(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for Daily/Dev builds use value, else NO simulation/orig
			return dailyOrDev()? Boolean.TRUE: null;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class Impact_DailyDev_ON_RestOrig extends DailyDev_ON_RestOrig
	{
		public Impact_DailyDev_ON_RestOrig(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for impact non global trader builds value by Daily/Dev, else OFF
			return AllowedFeatures.impactNonGlobalTrader()? super.initValue(): Boolean.FALSE;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class ImpactAndGT_OR_aTWS_DailyDev_ON_RestOFF extends DailyDev_ON_RestOFF
	{
		public ImpactAndGT_OR_aTWS_DailyDev_ON_RestOFF(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// ON for impact builds, else value by Daily/Dev
			boolean impact = AllowedFeatures.impactBuild();
			
			// The parent autoboxes dailyOrDev and never returns null, so the default passed to
			// safeUnbox is unused. For example, a non-impact dev build gives true, and any impact
			// build gives true.
			return S.safeUnbox(super.initValue(), impact) || impact;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class aTWS_DailyDev_ON_RestOFF extends DailyDev_ON_RestOFF
	{
		public aTWS_DailyDev_ON_RestOFF(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for ATWS only value by Daily/Dev, else OFF by default
			boolean aTws = !AllowedFeatures.impactBuild();

			// For example, a dev build outside impact gives true, and any impact build gives
			// false.
			return (S.safeUnbox(super.initValue(), aTws) && aTws);
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class DailyDev_ON_RestOFF extends SimulationValueHolder
	{
		public DailyDev_ON_RestOFF(String name)
		{
			super(name);
		}

		/**
		 * Autoboxes dailyOrDev, so this never yields null and the flag always starts as an
		 * override, either TRUE or FALSE.
		 */
		public Boolean initValue()
		{
			// for Daily/Dev builds use value, else OFF by default
			return dailyOrDev();
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class Impact_DailyDev_ON_RestOFF extends DailyDev_ON_RestOFF
	{
		public Impact_DailyDev_ON_RestOFF(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for impact non global trader builds value by Daily/Dev, else OFF by default
			boolean impact = AllowedFeatures.impactNonGlobalTrader();
			
			// True only when the build is both impact non-global-trader and daily or dev.
			return (S.safeUnbox(super.initValue(), impact) && impact);
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class OFF_ByDefault extends SimulationValueHolder
	{
		public OFF_ByDefault(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for ALL builds OFF by default
			return Boolean.FALSE;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class Dev_ON_RestOFF extends SimulationValueHolder
	{
		public Dev_ON_RestOFF(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// ON for development builds, else OFF by default
			return Boolean.valueOf(isDev());
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static class Orig_ByDefault extends SimulationValueHolder
	{
		public Orig_ByDefault(String name)
		{
			super(name);
		}

		public Boolean initValue()
		{
			// for ALL builds NO simulation/orig by default
			return null;
		}

	}
}
