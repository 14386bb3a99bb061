/*
 * Tracks an Activity's lifecycle as flags in a synchronized bitmask. Each lifecycle callback sets
 * or clears bits and logs the resulting set, and each query method tests a single bit. The flags
 * are independent, so several can hold at once, for example created and paused.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;

import com.connection.util.SynchronizedBitmask;

import utils.S;

public class ActivityStateMask extends  SynchronizedBitmask{

	
	public ActivityStateMask(Activity activity){
		m_activity = activity;
	}
	
	
	
	public Activity m_activity;

	public void onCreate(){
		setState(CREATED);
		logState("Create");
	}

	public boolean created(){
		return isStateSet(CREATED);
	}

	public void onResume(){
		// Resuming clears the saved-instance and paused flags, so saveInstanceState() and paused()
		// describe only the current cycle.
		unsetAndReturn(SAVE_INSTANCE);
		unsetAndReturn(PAUSED);
		setState(VISIBLE);
		logState("Resume Visible");
	}

	public boolean paused() {
		return isStateSet(PAUSED);
	}

	/**
	 * Keeps DESTROYED set but clears CREATED and VISIBLE, logs, and then drops the Activity
	 * reference, so later logState calls print null.
	 */
	public void onDestroy(){
		setState(DESTROYED);
		unsetAndReturn(VISIBLE);
		unsetAndReturn(CREATED);
		logState("Destroy");
		m_activity = null;
	}

	public boolean destroyed(){
		return isStateSet(DESTROYED);
	}

	public void onSaveInstanceState(){
		setState(SAVE_INSTANCE);
		logState("SaveInstanceState");
	}

	public boolean saveInstanceState() {
		return isStateSet(SAVE_INSTANCE);
	}

	public void onPause(){
		setState(PAUSED);
		unsetAndReturn(VISIBLE);
		logState("Pause Invisible");
	}

	public boolean visible(){
		return isStateSet(VISIBLE);
	}


	/**
	 * No method here clears FINISHING or DESTROYED, so once either is set, isValidStateForInit
	 * stays false even after another onCreate.
	 */
	public void finishing() {
		setState(FINISHING);
	}


	public boolean isFinishing() {
		return isStateSet(FINISHING);
	}



	public void logState(String prefix) {
		// The state text comes from toString, which appends each set flag in a fixed order, each
		// followed by a space.
		S.log("ActivityStateMask. New state for "+m_activity+" is:"+prefix + ". States: " + toString());
	}





	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if(created()){
			builder.append("created ");
		}
		if(paused()){
			builder.append("paused ");
		}
		if(visible()){
			builder.append("visible ");
		}
		if(isFinishing()){
			builder.append("finishing ");
		}
		if(saveInstanceState()){
			builder.append("save instance ");
		}
		if(destroyed()){
			builder.append("destroyed ");
		}
		return builder.toString();
	}



	/**
	 * Each flag is a distinct power of two (1 through 32), so each occupies its own bit and they
	 * never overlap.
	 */
	private static final long CREATED = 8;
	private static final long VISIBLE = 32;
	private static final long PAUSED = 2;
	private static final long SAVE_INSTANCE = 1;
	private static final long FINISHING = 16;
	private static final long DESTROYED = 4;



	/**
	 * True only after onCreate, before onDestroy, and while finishing() has not been called. For
	 * example, onCreate followed by finishing() gives false.
	 */
	public boolean isValidStateForInit() {
		return created() && !destroyed() && !isFinishing();
	}

	
}
