package AlvoVik;

import java.util.ArrayList;

/**
 * When phoneReport completes successfully, this callback is fired to the accessor.
 */
public interface PhoneReportCallback extends IBaseCallback{
	/**
	 * dcList and merchants are raw ArrayLists, so their element types are not checked.
	 */
	public void success(boolean success, ArrayList dcList, ArrayList merchants, boolean bankingAvailable, boolean ddIsAvailable, DirectDebitsAccount[] ddAccounts, boolean csIsAvailable, CheckScanAccount[] csAccounts);
}
