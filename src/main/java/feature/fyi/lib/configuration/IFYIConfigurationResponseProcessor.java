package feature.fyi.lib.configuration;

import feature.fyi.lib.communication.IFYICallbackResponse;

import java.util.List;

/**
 * Callback that hands the client the configuration descriptors with a response code.
 */
public interface IFYIConfigurationResponseProcessor extends
		IFYICallbackResponse {

	/**
	 * process the response passing to client
	 * @param responseCode result of operation
	 * @param configuration configuration descriptors
	 */
    public void process(int responseCode,  List<FYIConfiguration> configuration);

}
