/*
 * Result callback: onOK receives the message type, error receives the details.
 */
package feature.fyi.lib.communication;

public interface IFYICallbackResponse {

	void onOK(int messageType);

	void error(String details);
}
