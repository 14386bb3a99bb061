/*
 * Describes one instrument's market data subscription and writes it as tag fields into a string
 * buffer. saveToStream writes each request of a list in order through saveOneToStream. Server id
 * and partition flags are always written, the other fields only when set. Position context is
 * written only when the control's allowed features permit it and the value is present.
 */
package mktdata;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

import messages.tags.FixTags;

import utils.S;

public class MarketRequest {

	public enum Type { REGULAR, LEG_DETAILS }
	
   public final String m_serverId;
   public final String m_conidEx;
   public final UDataFlagMask m_dataFlags;
   public final Integer m_expiryType;
   public final String m_partitionFlags;
   /**
    * Both flags default to false and are set after construction; false values are never written.
    */
   public boolean m_noAccountChange = false;
   public boolean m_isSortingSnapshot = false;
   public String m_parentComboConidEx;
   public String m_positionContext;

   public MarketRequest( String serverId, String conid, UDataFlagMask mask, Integer expType, String partitionFlags, String positionContext) {
      m_serverId = serverId;
      m_conidEx = conid;
      m_dataFlags = mask;
      m_expiryType = expType;
      m_partitionFlags = partitionFlags;
      m_positionContext = positionContext;
   }

   /**
    * Every element must be a MarketRequest; a null element throws NullPointerException, which is
    * logged and rethrown, so later requests in the list are not written.
    */
   public static void saveToStream( final List rq, StringBuffer strbuf) {
   	int len = rq.size();
       for( int i = 0; i < len; i++ ) {
       	try {
       		((MarketRequest) rq.get(i)).saveOneToStream( strbuf );
		} catch (NullPointerException e) {
			S.err(e);
			throw e;
		}
       }
   }

   public final void saveOneToStream( StringBuffer sb) {
      if( m_conidEx != null )
         FixTags.CONIDEX.toStream( sb, m_conidEx );
      FixTags.SERVER_ID.toStream( sb, m_serverId);
      // Data flags are written, Base64 encoded, only when sendable accepts the mask.
      if( UDataFlagMask.sendable( m_dataFlags) )
         FixTags.DATA_FLAGS_EXTENDED.toStream( sb, UDataFlagMask.toBase64Stream( m_dataFlags));
      FixTags.PARTITION_FLAGS.toStream( sb, m_partitionFlags);
      if( m_expiryType != null)
         FixTags.EXPIRY_TYPE.toStream( sb, m_expiryType);
      
      if (m_parentComboConidEx != null) {
    	  FixTags.PARENT_COMBO_CONIDEX.toStream( sb, m_parentComboConidEx);
      }
      
      if (m_noAccountChange) {
    	  FixTags.NO_ACCOUNT_CHANGE.toStream(sb, m_noAccountChange);
      }
      // Features are checked first, so a set context is dropped when the feature is not allowed.
      if (Control.instance().allowedFeatures().allowPositionContext()) {
    	  if (BaseUtils.isNotNull(m_positionContext)) {
    		  FixTags.POSITION_CONTEXT.toStream(sb, m_positionContext);
    	  }
      }
      
      // A sorting snapshot adds the snapshot subscription tag with value "D".
      if (m_isSortingSnapshot)
    	  FixTags.SNAPSHOT_SUBSCRIPTION.toStream( sb, "D");
   }

	public void isSortingSnapshot(boolean value) {
		m_isSortingSnapshot = value;
	}
	
	public void parentComboConidEx(String parentComboConidEx) {
		m_parentComboConidEx = parentComboConidEx;
	}
}
