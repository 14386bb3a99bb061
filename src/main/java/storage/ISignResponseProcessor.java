/*
 * Callback for a bulk sign reply: a parsed SignResponse list, or error text.
 */
package storage;

import utils.ArrayList;

public interface ISignResponseProcessor {
	void onResponse(ArrayList responses);
	void fail(String error);
}
