package com.ib.utils;

/**
 * This class is used for information about "how long" a block of code execute. It also counts the number of executions.
 * <br>
 * Not thread-safe
 *
 */
public class StatDataNano {
	public final String m_logPrefix;
	public long m_enterTimeNano;
	public long m_timeNano;
	public int m_counter;

	public boolean m_active;
	
	public StatDataNano(String logPrefix, boolean allwaysActive) {
		m_logPrefix = logPrefix;
		m_active = allwaysActive;
	}

	public StatDataNano() {
		this("", true);
	}
	
	/** start measure */
	public void enter() {
		// When inactive, nothing is measured and exit returns 0 without counting the call.
		if (!m_active) return;
		m_enterTimeNano = System.nanoTime();
	}
	
	/** stop measure */
	public long exit() {
		if (!m_active) return 0;
		// Assumes enter was called first; otherwise the interval runs from the earlier enter or
		// from 0.
		long res = System.nanoTime() - m_enterTimeNano;
		m_counter++;
		m_timeNano += res;
		return res;
	}
	
	/** time format is ms */
	public String log() {
		// Math.max avoids dividing by zero before any call; the avg expression uses integer
		// division before converting, so 3,500,000 ns over 2 calls gives 1.75.
		return	m_logPrefix + "[calls=" + m_counter + "; millis=" + m_timeNano/1e6 + "; avg=" + m_timeNano/Math.max(1, m_counter)/1e6 + "]";
	}
	

}
