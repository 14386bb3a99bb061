/*
 * Request message that asks for private-label link info; createRequest gives each new message a
 * request ID.
 */
package privatelabel;

import messages.BaseMessage;

public class PrivateLabelInfoRequestMessage extends BaseMessage {
     public PrivateLabelInfoRequestMessage() {
          super("W");
     }

     public static PrivateLabelInfoRequestMessage createRequest() {
          PrivateLabelInfoRequestMessage message = new PrivateLabelInfoRequestMessage();
          message.addRequestId();
          return message;
     }
}
