/*
 * Builds outgoing "LM" log-report messages: the factory adds a request id, then tags for severity,
 * text, component and JSON payload. Severity, component and payload are written only when
 * non-null, but text is always added.
 */
package notify;

import messages.BaseMessage;
import messages.tags.FixTags;

public class LoggingMessage extends BaseMessage {

   public LoggingMessage() {
      super( "LM" );
   }


   public static LoggingMessage createClientRequest(final String text, final String component, final String addtionalContentInJson, final Severity sev) {
      LoggingMessage msg = new LoggingMessage();
      msg.addRequestId();
      if ( null != sev )
         msg.add( FixTags.LOG_SEVERITY.mkTag( sev.code() ) );
      msg.add( FixTags.TEXT.mkTag( text ) );
      if ( null != component )
         msg.add( FixTags.LOG_COMPONENT.mkTag( component ) );
      if ( null != addtionalContentInJson )
         msg.add( FixTags.JSON_PAYLOAD.mkTag( addtionalContentInJson ) );
      return msg;
   }


   /**
    * Each severity travels as its one-letter code, read through code().
    */
   public enum Severity {
      WARNING( "W" ),
      ERROR( "E" ),
      CRITICAL( "C" ),
      INFO( "I" );
      private Severity( final String code ) { m_code = code; }

      public String code() { return m_code; }

      private final String m_code;
   }

}
