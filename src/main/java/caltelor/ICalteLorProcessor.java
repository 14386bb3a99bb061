package caltelor;

import java.util.List;

/**
 * Receives either the expiry list or an error string for a future-spread request.
 */
public interface ICalteLorProcessor {
	void fail(String err);

	void onCalteLor( List<String> expiries);
}
