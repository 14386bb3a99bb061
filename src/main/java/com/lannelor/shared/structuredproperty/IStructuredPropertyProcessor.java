package com.lannelor.shared.structuredproperty;

/**
 * Implemented by classes to process structured property responses.
 */
public interface IStructuredPropertyProcessor {

	/**
	 * Processes a structured property response.
	 *
	 * @param response      the response to process
	 */
	void onStructuredPropertyReceived(StructuredPropertyResponse response);

	/**
	 * Upon failure
	 * @param errorText	- error message recorded
	 */
	void onFail(String errorText);
}
