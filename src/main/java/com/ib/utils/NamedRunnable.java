/*
 * Abstract Runnable that stores a name for its toString to report with a fixed prefix.
 */
package com.ib.utils;

public abstract class NamedRunnable implements Runnable {
	public String m_name;

	public NamedRunnable(String name) {
		m_name = name;
	}

	public String toString() {
		return "NamedRunnable: " + m_name;
	}

}
