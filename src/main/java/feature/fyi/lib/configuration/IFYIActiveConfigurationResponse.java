package feature.fyi.lib.configuration;

import feature.fyi.lib.communication.IFYICallbackResponse;

import java.util.List;

/**
 * specific callback for active configuration
 */
public interface IFYIActiveConfigurationResponse extends IFYICallbackResponse
{
	/**
	 * client sends the messages/fyis loaded up...
	 * @param activeTotal is the total active FYIs
	 * @param configuration are the configurations for active FYIs
	 */
	void process(int activeTotal, List<FYIConfiguration> configuration);

}
