/*
 * Tracks lifecycle flags for a Fragment by reusing the activity state mask. It adds an attached
 * bit and rejects the activity-only finishing and init checks by throwing.
 */
package com.lannelor.shared.activity.base;

import androidx.fragment.app.Fragment;

import utils.S;

public class FragmentStateMask extends ActivityStateMask {
	
	public static long ATTACHED = 0x40;
	
	public boolean attached() { return isStateSet(ATTACHED); }
	
	public Fragment m_fragment;
	
	public FragmentStateMask(Fragment fragment) {
		// No activity is passed to the parent; the fragment is kept in m_fragment instead.
		super(null);
		m_fragment = fragment;
	}
	
	@Override public void logState(String state) {
		S.log("FragmentStateMask. New state for " + m_fragment + " is:" + state + ". States: " + toString());
	}

	// Finished state is not applicable to Fragment
	public boolean isFinishing()  {
		throw new IllegalArgumentException("Finished state is not applicable to Fragment");
	}
	
	public void onAttach() {
		setState(ATTACHED);
		logState("Attached");
	}

	public void onDetach() {
		// The bit is cleared and logged before m_fragment is nulled, so the detach log still names
		// the fragment.
		unsetAndReturn(ATTACHED);
		logState("Detached");
		m_fragment = null;
	}
	
	public void finishing() {
		throw new IllegalArgumentException("Finished state is not applicable to Fragment");
	}
	
	public boolean isValidStateForInit() {
		throw new IllegalArgumentException("Check is not applicable to Fragment");
	}
	
	/**
	 * Lists each set flag followed by a space, giving an empty string when no flag is set.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (attached())	buf.append("attached ");
		if (created()) buf.append("created ");
		if (paused()) buf.append("paused ");
		if (visible()) buf.append("visible ");
		if (saveInstanceState()) buf.append("save instance ");
		if (destroyed()) buf.append("destroyed ");
		return buf.toString();
	}
}
