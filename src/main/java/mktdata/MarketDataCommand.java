/*
 * Handles replies to market data requests on behalf of one processor. A reply with a text tag goes
 * to fail. A reply with a server id becomes a MarketDataMessage, filled with parsed tags only when
 * the processor's request type is 1 or 2, and is then passed to onMarketData. Any other reply is
 * only logged as a warning.
 */
package mktdata;

import command.ICommand;
import command.IContinuousCommand;
import command.INotTrackableCommand;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;

public class MarketDataCommand implements ICommand, IContinuousCommand, INotTrackableCommand {

   public final IMarketDataProcessor m_processor;

   public MarketDataCommand( IMarketDataProcessor processor) {
      m_processor = processor;
   }

   /** @see command.ICommand#process(messages.MessageProxy) */
   @Override public void process( MessageProxy msg) {
      MapIntToString tags = msg.idMap();
      // Text is checked first, so a reply carrying both text and a server id is treated as an
      // error.
      if( FixTags.TEXT.isSet( tags))
         m_processor.fail( FixTags.TEXT.get( tags) ); // error message received
      else if( FixTags.SERVER_ID.isSet( tags) ) {
         MarketDataMessage mdm = new MarketDataMessage();
         final int mdtype = m_processor.dataRequestType();
         boolean quotes;
         switch( mdtype) {
            case 1 :
            case 2 :
               quotes = true;
               break;
            default:
               quotes = false;
         }
         if( quotes)
            handleQuotes( mdm, msg);
         // For request types other than 1 or 2 the processor still receives the message, but with
         // no parsed tags.
         m_processor.onMarketData( mdm); //  succeeded
      } else {
         S.warning( "can't recognize response [" + msg + "]" );
      }
   }

   public static void handleQuotes( MarketDataMessage mdm, MessageProxy msg) {
      // Splits the raw message into token lists, starting a new list at each server id tag.
      ArrayList groups = FixParsingHelper.splitByMarkersToList(new int[]{FixTags.SERVER_ID.fixId()}, msg.message(), false);
      for (int i = 0, size = groups.size(); i < size; i ++) {
      	ArrayList list = (ArrayList) groups.get( i);
      	for (int j = 0, tokenCount = list.size(); j < tokenCount; j++) {
         	FixToken token = (FixToken) list.get(j);
         	FixTags.FixTagDescription ftd = FixTags.findOrCreateDynamic(token.tag());
         	// Unrecognized tags are logged and skipped so the remaining tokens of the group are
         	// still parsed.
         	if(ftd == null) {
         		S.err("mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + token);
         		continue;
         	}
         	mdm.add(ftd.fromString(token.getString()));
      	}
      }
   }

   @Override public String toString() {
      StringBuilder sb = new StringBuilder( "MarketDataCommand[" );
      sb.append( hashCode() ).append( ", m_processor=" ).append( m_processor );
      return sb.append( ']').toString();
   }

}
