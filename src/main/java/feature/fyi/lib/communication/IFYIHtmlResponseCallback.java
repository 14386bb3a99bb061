/*
 * Extends the success and error callback with delivery of an HtmlMsgResp.
 */
package feature.fyi.lib.communication;

import feature.fyi.lib.model.HtmlMsgResp;

public interface IFYIHtmlResponseCallback extends IFYICallbackResponse {
	void process(HtmlMsgResp iomMsgResp);	
}
