/*
 * Represents an order-submit exchange in both directions. The static factories build an outgoing
 * request by letting a CreateOrderRequest or ConfirmOrderRequest write its own tags. The
 * MessageProxy constructor rebuilds a reply: single-valued tags come through
 * OrderSubmitFields.parseMessage, and repeated tags (warnings, texts, CQE reject reasons and JSON
 * payloads) are split out of the raw message and added one per occurrence. getWarnings later
 * re-pairs those repeated lists by position into OrderWarning objects, so the constructor's
 * insertion order is what ties a warning to its text.
 */
package orders;

import com.connection.util.BaseUtils;

import control.ServerReportablePromptMessagesCache;

import cqe.CQEManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;
import messages.tags.StringTag;

import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDataRecord;
import utils.S;

public class OrderSubmitMessage extends BaseMessage {

    /**
     * Boxed fix ids used as keys into the group map returned by FixParsingHelper.splitToGroups.
     */
    public static final Integer TEXT_ID = new Integer(FixTags.TEXT.fixId());
    public static final Integer WARNING_MESSAGE_ID = new Integer(FixTags.WARNING_MESSAGE.fixId());

    // tags for a newly submitted order
    public String orderStatus() {
        return FixTags.ORDER_STATUS.get(this);
    }

    public Long orderId() {
        return FixTags.ORDER_ID.get(this);
    }

    public Long parentOrderId() {
        String parentIdStr = FixTags.PARENT_ORDER_ID.get(this);
        // The parent id is read as a string tag and converted with BaseDataRecord.stringToLong,
        // whereas orderId reads a Long directly.
        return BaseDataRecord.stringToLong(parentIdStr);
    }

    @Override
    public String obfuscateForLog(String fix) {
        return obfuscateForPiiMsg(fix);
    }

    public OrderSubmitMessage( String key ) {
        super( key);
    }
    
    public OrderSubmitMessage() {
        // Every message built without a key uses "d". Both factory methods and the reply
        // constructor go through here.
        this( "d");
    }
    
    public OrderSubmitMessage(MessageProxy msg) {
        this();
        
        OrderSubmitFields.parseMessage(msg, this);
        
        MapIntToString groups = FixParsingHelper.splitToGroups(msg.message());
        final List warnings = groups.getArr(WARNING_MESSAGE_ID);
        final List messages = groups.getArr(TEXT_ID);
        final List cqeRejectedReasons = groups.getArr(FixTags.CQE_REJECT_REASON.fixId());
        final List cqeAdditionalDatas = CQEManager.cqeAdditionalDataAsList(groups);

        add( FixTags.ORDER_STATUS.mkTag(groups));
        
        if (warnings != null) { // multiple warnings are sent by repeating the tag
            Iterator iterator = warnings.iterator();
            while (iterator.hasNext()) {
                String warning = (String) iterator.next();
                add( FixTags.WARNING_MESSAGE.fromString(warning));
                // Besides being stored on this message, each warning is also handed to
                // ServerReportablePromptMessagesCache.
                ServerReportablePromptMessagesCache.add(warning);
            }
        }

        if (messages != null) { // multiple texts are sent by repeating the tag
            Iterator iterator = messages.iterator();
            while (iterator.hasNext()) {
                String message = (String) iterator.next();
                add( FixTags.TEXT.fromString(message));
            }
        }
        if (cqeRejectedReasons != null) { 
        	for( String rr : (List<String>)cqeRejectedReasons) {
        		add( FixTags.CQE_REJECT_REASON.fromString(rr));
        	}
        }
        if (cqeAdditionalDatas != null) {
        	for( String rr : (List<String>)cqeAdditionalDatas) {
        		add( FixTags.JSON_PAYLOAD.fromString(rr));
        	}
        }
    }


    public static BaseMessage createRequest(CreateOrderRequest request) {
        OrderSubmitMessage msg = new OrderSubmitMessage();
        msg.timeout(30000);
        // Only new order requests receive a request id. createQuestionResponse below builds the
        // same message with the same timeout but without one.
        msg.addRequestId();
        request.toMessage(msg);
        return msg;
    }
    
    public static BaseMessage createQuestionResponse(ConfirmOrderRequest request) {
        OrderSubmitMessage msg = new OrderSubmitMessage();
        msg.timeout(30000);
        request.toMessage(msg);
        return msg;
    }

    public Map getWarnings() {
    	List warnings = getArray(FixTags.WARNING_MESSAGE);
    	List messages = getArray(FixTags.TEXT);

    	List cqeRejectedReasons = this.getArray(FixTags.CQE_REJECT_REASON);
    	List cqeAdditionalDatas = this.getArray(FixTags.JSON_PAYLOAD);
    	
    	Map warningsMap = null;
    	// Both the warning and text lists must be non-empty. Pairs are formed by index up to the
    	// shorter list, so 3 warnings and 2 texts give 2 entries and the third warning is dropped.
    	if (!warnings.isEmpty() && !messages.isEmpty()) {
    		int size = warnings.size();
    		int size2 = messages.size();
    		warningsMap = null;
    		for (int i = 0; i < size && i < size2; ++i) {
    			StringTag warningTag = (StringTag) warnings.get(i);
    			StringTag messageTag = (StringTag) messages.get(i);
    			String warning = (String) warningTag.value();
    			String message = (String) messageTag.value();
    			if (warning != null && message != null) {
    				// The map is created lazily, so the method returns null, not an empty map,
    				// when no pair has both values non-null.
    				if (warningsMap == null)
    					warningsMap = new HashMap();

    				// The reject reason is also taken by index i, and is null past the end of
    				// the list.
    				String cqeRejectReason = i < cqeRejectedReasons.size() ? (String)((StringTag)cqeRejectedReasons.get(i)).value() : null;
    				JSONObject cqeAdditionalData = null; 
    				if (i < cqeAdditionalDatas.size()) {
    					String string = (String)((StringTag)cqeAdditionalDatas.get(i)).value();
    					try {
    						cqeAdditionalData = new JSONObject( string);
    					}
    					catch( JSONException ex) {
    						// A payload that is not valid JSON is logged, and the warning is still
    						// stored with null additional data.
    						S.err("OrderSubmitMessage.getWarnings JSON object was not created from string: " + string);
    					}
    				}
    				// Keyed by the warning string, so a repeated warning replaces the entry stored
    				// for its earlier index.
    				warningsMap.put(warning, new OrderWarning( message, cqeRejectReason, cqeAdditionalData));
    			}
    		}
    	}
    	return warningsMap;
    }

    public static class OrderWarning {
    	public final String m_warningText;
    	public final String m_cqeRejectReason;
        public final JSONObject m_cqeAdditionalData;
        
    	public OrderWarning( String warningText, String rejectReason, JSONObject cqeAdditionalData) {
    		m_warningText = warningText; m_cqeRejectReason = rejectReason; m_cqeAdditionalData = cqeAdditionalData;
    	}

    	/**
    	 * A warning counts as CQE only when its reject reason passes BaseUtils.isNotNull. The
    	 * additional data is not consulted.
    	 */
    	public boolean cqeWarning() {
    		return BaseUtils.isNotNull(m_cqeRejectReason);
    	}

        public JSONObject cqeAdditionalData() {
    		return m_cqeAdditionalData;
    	}

        public String cqeRejectReason() {
    		return m_cqeRejectReason;
    	}
        
    	public String warningText() {
    		return m_warningText;
    	}
    }

    @Override
    public boolean isEncryptRequired() {
        return true;
    }
}
