/*
 * Builds outgoing market data request messages. createClientRequest picks type "I" for additive
 * requests and "i" otherwise, adds a request id and the account tag, and overrides addExtra to
 * append every MarketRequest in the list. The snapshot variant is always additive and, when
 * subscribing, also adds sub-type "P" and the session id.
 */
package mktdata;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

/**
* Request = "i"
*/
public class MarketDataMessage extends BaseMessage {

   public MarketDataMessage() {
      this( "i");
   }

   public MarketDataMessage( String msgType) {
      super( msgType);
   }

   public static MarketDataMessage createAdditiveClientRequest( String account,
         List rq) {
      return createClientRequest( account, rq, true);
   }

   public static MarketDataMessage createClientRequest( String account, List rq) {
      return createClientRequest( account, rq, false);
   }
   
   public static MarketDataMessage createSnapshotClientRequest( String account, List rq, boolean subscribe, String sessionId) {
	  MarketDataMessage msg = createClientRequest(account, rq, true);
	  if (subscribe) {
		  msg.add(FixTags.SUBMSG_TYPE.mkTag("P"));
		  msg.add(FixTags.CCP_SESSION_ID.mkTag(sessionId));
	  }
	  
      return msg;
   }

   public static MarketDataMessage createClientRequest( String account, List rq, boolean additive) {
      final String msgType = additive? "I" : "i";
      // The list is read only when addExtra runs, so its contents at that moment are what get
      // written.
      MarketDataMessage msg = new MarketDataMessage( msgType) {
         @Override public void addExtra( StringBuffer sb) {
            MarketRequest.saveToStream( rq, sb);
         }
      };
      msg.addRequestId();
      msg.add( FixTags.ACCOUNT.mkTag( account));
      return msg;
   }
}
