/*
 * Callback pair fired around a section's expand or collapse, given the wrapper id, the wrapper and
 * the target state.
 */
package com.lannelor.activity.contractdetails2;

public interface ICdSectionEventsListener
{
	void onStateChangeStarted( String wrapperId, BaseCdSectionWrapper wrapper, boolean expand );

	void onStateChangeFinished( String wrapperId, BaseCdSectionWrapper wrapper, boolean expand );
}
