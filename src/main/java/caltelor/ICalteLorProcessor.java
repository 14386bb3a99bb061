/*
 * Receives either the front-month expiries or an error from CalteLorCommand.
 */
package caltelor;

import java.util.List;

import server.command.combo.future.json.model.FrontMonth;

public interface ICalteLorProcessor {
	void fail(String err);

	void onCalteLor( List<FrontMonth> expiries);
}
