package com.connection.util;

/**
 * Performance measuring class.
 * <b>NOTE: by default the instance is created with 'active' == <code>true</code></b>
 * <br>
 * Usage:
 * <br>
 * <ol>
 * 	<li>Call log() to get a string representing the state of the instance.</li>
 * 	<li>Call enter() before starting the operation to be measured, and call exit()
 * 		after it's finished.</li>
 *	<li>exit() method returns the processing time in nanoseconds</li>
 *	<li>call reset() in order to zero the internal counter and timer</li>
 * </ol>
 *
 */
public class StatDataNano
{
	public final String m_logPrefix;
	public boolean m_active;

	//
	public long m_timeNano;
	public int m_counter;

	//
	public long m_enterTimeNano;

	/** Resets the measuring counter and turns off/on all 'active' methods */
	public void active( boolean active)
	{
		reset();
		m_active = active;
	}

	/** Construct a new instance which is initially 'active' in terms of {@link #enter()}/{@link #exit()} */
	public StatDataNano()
	{
		this( "", true);
	}

	/**
	 * Construct a new instance
	 * @param logPrefix string to be prepended to every {@link #log()} string.
	 * @param initialActive initial value for the 'active' flag, describing the operational mode
	 * of these kind of instances.
	 */
	public StatDataNano( String logPrefix, boolean initialActive)
	{
		m_logPrefix = logPrefix;
		m_active = initialActive;
	}

	/** Stats method - called right before the function/operation that is to be measured */
	public void enter()
	{
		if( !m_active) return;
		m_enterTimeNano = System.nanoTime();
	}

	/** Stats method - called right after the function/operation that is to be measured
	 * @return the processing time taken in nanoseconds.
	 */
	public long exit()
	{
		if( !m_active) return 0;
		final long aStartNano = System.nanoTime();

		long loNano = aStartNano - m_enterTimeNano;
		m_counter++;
		m_timeNano += loNano;

		return loNano;
	}

	/** Stats method - to log the state of the instance. See {@link #m_logPrefix} */
	public String log()
	{
		return m_logPrefix + "[calls=" + m_counter + "; millis=" + (m_timeNano / 1E6) + "; avg=" + ((m_timeNano / Math.max(1, m_counter)) / 1E6) + "]";
	}

	/** Stats method - resets the instance */
	public void reset()
	{
		m_timeNano = 0;
		m_counter = 0;
	}
}
