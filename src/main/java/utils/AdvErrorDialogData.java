/*
 * Holds an error message, optional details text (null from the one-argument constructor) and
 * whether the details start expanded; errorMsgExpanded is its only setter.
 */
package utils;

public class AdvErrorDialogData {

	public AdvErrorDialogData(String msg) {
		this(msg,null, false);
	}
	public AdvErrorDialogData(String msg, String detailsMsg) {
		this(msg,detailsMsg, false);
	}
	public AdvErrorDialogData(String msg, String detailsMsg, boolean expanded) {
		m_msg = msg;
		m_details = detailsMsg;
		m_expanded = expanded;
	}
	public String details() {
		return m_details;
	}

	public void errorMsgExpanded(boolean expanded) {
		m_expanded = expanded;
	}
	public boolean expanded() {
		return m_expanded;
	}
	public String msg() {
		return m_msg;
	}
	public String m_msg, m_details;
	public boolean m_expanded;
}
