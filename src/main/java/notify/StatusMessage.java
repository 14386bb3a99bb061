/*
 * Carries client capability settings in both directions as a "u" message with sub-type "S". One
 * constructor parses an incoming semicolon-separated tag=value list into a ClientSettings. The
 * static helpers turn a ClientSettings into the same format, wrap it in a request with a request
 * id and send it with a completion command.
 */
package notify;

import com.connection.fix.FixPair;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import control.Control;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArString;
import utils.S;
import utils.StringUtils;

public class StatusMessage extends BaseMessage {

   public StatusMessage() {
      super( "u" );
   }

   public StatusMessage(final MessageProxy msg) {
      this();
      final MapIntToString map = msg.idMap();
      final String value = FixTags.CHANGEABLE_CAPABILITY.fromStream( map);
      if (BaseUtils.isNotNull(value)) {
         // For example, "10=Y;20=N" splits into "10=Y" and "20=N", and each is then split on "="
         // and stored as tag 10 with value Y and tag 20 with value N; a pair without both parts,
         // such as "30", is logged and skipped.
         ArString arr = StringUtils.stringSplit(value, ";");

         for (int i = 0; i < arr.size(); i++) {
            String pair = arr.getString(i);
            if (BaseUtils.isNotNull(pair)) {
               ArString pairArr = StringUtils.stringSplit(pair, "=");
               String tag = pairArr.size() > 0 ? pairArr.getString(0) : null;
               String code = pairArr.size() > 1 ? pairArr.getString(1) : null;
               if (BaseUtils.isNotNull(tag) && BaseUtils.isNotNull(code)) {
                  m_status.set(tag, code);
               } else {
                  S.err("Capability wrong format(key=value):" + pair);
               }
            }
         }
      } else {
         S.err("CHANGEABLE_CAPABILITY field is empty:" + msg.message());
      }
   }


   /**
    * Override in subclasses to add additional info.
    */
   @Override
   public void addExtra(final StringBuffer buf) {
      FixTags.SUBMSG_TYPE.toStream( buf, "S");
   }


   public static StatusMessage createChangeCapabilityRequest(final ClientSettings status) {
      final StatusMessage msg = new StatusMessage() {
         @Override
         public void addExtra(final StringBuffer buf) {
            // Calling super first keeps SUBMSG_TYPE ahead of the capability list in the buffer.
            super.addExtra(buf);
            FixTags.CHANGEABLE_CAPABILITY.toStream( buf, capabilitiesToStream(status));
         }
      };
      msg.addRequestId();
      return msg;
   }

   public static String capabilitiesToStream(final ClientSettings capabilities) {
      if (capabilities == null) {
         S.err("Empty capabilities change-request");
         return "";
      }

      FixPair[] values = capabilities.getSettings();
      if (values == null || values.length == 0) {
         S.err("Empty capabilities change-request");
         return "";
      }

      // This builds the format the parsing constructor reads; for example, pairs (10,Y) and (20,N)
      // become "10=Y;20=N", with the separator placed before every pair but the first.
      StringBuilder sb = new StringBuilder();
      for (FixPair value : values) {
         if (sb.length() > 0) {
            sb.append(";");
         }
         sb.append(value.tag()).append("=").append(value.val());
      }

      return sb.toString();
   }



   public static void createAndSendStatusMessage(final ClientSettings status, final BaseOkFailCommand cmd) {
      final StatusMessage msg = createChangeCapabilityRequest(status);
      Control.instance().sendMessage(msg, cmd);
   }


   public ClientSettings status() { return m_status; }

   /**
    * status() hands out this same instance, so callers can change it in place.
    */
   public final ClientSettings m_status = new ClientSettings();
}
