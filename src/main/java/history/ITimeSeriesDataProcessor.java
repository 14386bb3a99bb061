/*
 * Receives time series data for a key, or a failure with text.
 */
package history;

import chart.TimeSeriesKey;

public interface ITimeSeriesDataProcessor {

	public void onTimeSeriesDataReceived(TimeSeriesKey key, TimeSeriesData msg);

	public void fail(TimeSeriesKey key, TimeSeriesKey oldKey, String text);

}
