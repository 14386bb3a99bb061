/*
 * Holds the tags copied from a response by AlraFenCommand and reads the row count, ask and bid
 * column colors and tool id from them for AlraFenDataStorage.
 */
package alrafen;

import messages.BaseMessage;
import messages.tags.FixTags;

public class AlraFenResponseMessage extends BaseMessage {
	
	private static final String MSG_TYPE = new String(new byte[] {0x3f});

	public AlraFenResponseMessage() {
		super(MSG_TYPE);
	}
	
	public Integer rowsCount() {
		return FixTags.MAX_ROWS.get(this);
	}
	
	public String columnAskColor() {
		return FixTags.COL_ASK_COLOR.get(this);
	}
	
	public String columnBidColor() {
		return FixTags.COL_BID_COLOR.get(this);
	}
	
	public String toolId() {
		return FixTags.TOOL_ID.get(this);
	}
}
