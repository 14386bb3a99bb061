/*
 * Receives a time series replay message, or a failure with details.
 */
package history;

public interface ITimeSeriesProcessor {

	public void onTimeSeriesReceived(TimeSeriesReplayMessage msg);
	
	public void fail(String timeSeriesID, String source, String text, Integer subErrCode);
	
	
}
