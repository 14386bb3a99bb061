package com.lannelor.shared.ui.component;

/**
 * Implemented by views that cache measurements.
 */
public interface IMeasureCacheInvalidate {
	
	/** Invalidates cached measurements. */
	void invalidateMeasureCache();
	
}
