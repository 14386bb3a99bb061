/*
 * Keeps the rows of a tabular feed and the default ask and bid column colors, fed through
 * AlraFenCommand. requestAlraFenData drops the previous command, sends a new request and stores
 * its request id. onData parses a message carrying that id, and after the first parse it parses
 * every later message whatever its id. parseMessage trims or grows m_rows, caches parsed colors by
 * their hex text, updates rows in place and reports the changed row numbers to the listener, which
 * must be set before data or failures arrive. clear detaches the listener and the request and
 * empties each row's message but keeps the row objects.
 */
package alrafen;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.tags.FixTags;

public class AlraFenDataStorage implements IAlraFenProcessor {
	
	/**
	 * Set after the first parsed message; from then on, messages with any request id are accepted.
	 */
	public boolean m_firstMessageRecieved;
	public String m_toolId, m_requestId;
	public IAlraFenListener m_listener;
	public int m_colBidColor, m_colAskColor;
	
	/**
	 * Indexed by the row number taken from each row's ROW_NO tag.
	 */
	public final List<DataRow> m_rows = new ArrayList<>(21);

	/**
	 * Maps hex color text to its parsed value; column colors are stored with -1 as the first
	 * component and read back from the second.
	 */
	public final Map<String, DataRow.ColorPair> m_colorCache = new HashMap<>();

	public static Control conrol() {
		return Control.instance();
	}

	@Override
	public void onData(AlraFenResponseMessage message) {
		if (m_firstMessageRecieved || BaseUtils.equals(m_requestId, message.requestId())) {
			parseMessage(message);
			m_firstMessageRecieved = true;
		}
	}

	@Override
	public void onFail(String errorMessage) {
		m_listener.onFail(errorMessage);
	}

	public int getRowsCount() {
		return m_rows.size();
	}

	public DataRow getRow(int index) {
		// Returns null for an index past the end instead of throwing; a negative index still
		// throws.
		return m_rows.size() > index ? m_rows.get(index) : null;
	}

	public void requestAlraFenData(String account, Integer conId, String exchange) {
		// Unregisters the previous request before its id is replaced.
		conrol().removeCommand(m_requestId);
		final BaseMessage msg = AlraFenMessage.createRequest(account, conId, exchange);
		AlraFenCommand cmd = new AlraFenCommand(this);
		m_requestId = FixTags.REQUEST_ID.get(msg);
		conrol().sendMessage(msg, cmd);
		// With a null conId the request is still sent, but its command is removed again and the
		// stored id is cleared.
		if (conId == null) {
			conrol().removeCommand(m_requestId);
			m_requestId = null;
			conrol().unsetCommand(new AlraFenCommand(null));
		}
	}

	@SuppressWarnings("unchecked")
	public final void parseMessage(AlraFenResponseMessage message) {
		boolean fullUpdate = false;
		
		final String requestId = message.requestId();
		// Any request id in the message marks the update as full.
		if (requestId != null) {
			fullUpdate = true;
		}
		
		final boolean wasCountParameter;
		boolean forceFullUpdate = false;
		
		final Integer maxRows = message.rowsCount();
		// Only a message carrying MAX_ROWS may add rows; e.g. MAX_ROWS 5 with 8 stored rows
		// removes rows 5 to 7 and forces a full update.
		if (!(wasCountParameter = (maxRows != null))) {
		} else {
			if (maxRows < m_rows.size()) {
				m_rows.subList(maxRows, m_rows.size()).clear();
				forceFullUpdate = true;
			}
		}

		final String columnAskColor = message.columnAskColor();
		if (columnAskColor != null) {
			// Each distinct color text is parsed once and then served from the cache.
			DataRow.ColorPair savedValue = m_colorCache.get(columnAskColor);
			if (savedValue == null) {
				m_colAskColor = DataRow.parseHexColor(columnAskColor);
				m_colorCache.put(columnAskColor, new DataRow.ColorPair(-1, m_colAskColor));
			} else {
				m_colAskColor = savedValue.color2();
			}
		}
		
		final String columnBidColor = message.columnBidColor();
		if (columnBidColor != null) {
			DataRow.ColorPair savedValue = m_colorCache.get(columnBidColor);
			if (savedValue == null) {
				m_colBidColor = DataRow.parseHexColor(columnBidColor);
				m_colorCache.put(columnBidColor, new DataRow.ColorPair(-1, m_colBidColor));
			} else {
				m_colBidColor = savedValue.color2();
			}
		}
		
		final String toolId = message.toolId();
		if (BaseUtils.isNotNull(toolId)) {
			m_toolId = toolId;
		}

		// Splits the message into one sub-message per ROW_NO marker.
		final List<BaseMessage> rowsMessages = FixParsingHelper.splitByMarkerToList(FixTags.ROW_NO.fixId(), message);
		final int rowIds[] = new int[rowsMessages.size()];
		int focus = -1;
		
		for (int i = 0; i < rowsMessages.size(); i++) {
			BaseMessage row = rowsMessages.get(i);
			int rowNo = FixTags.ROW_NO.get(row);
			// When several rows carry focus, the last one wins; -1 means no row has focus.
			if (FixTags.ROW_HAS_FOCUS.get(row) != null && Boolean.TRUE.equals((FixTags.ROW_HAS_FOCUS.get(row)))) {
				focus = rowNo;
			}
			rowIds[i] = rowNo;
			if (wasCountParameter) {
				DataRow dr = null;
				// An existing row is updated in place and a missing one is inserted at its number;
				// e.g. rowNo 3 with 3 stored rows appends, so rowNo must not exceed the current
				// size.
				if (m_rows.size() > rowNo) {
					dr = m_rows.get(rowNo);
				}
				if (dr != null) {
					dr.message(row);
				} else {
					m_rows.add(rowNo, new DataRow(row, m_colorCache));
					forceFullUpdate = true;
				}
			} else {
				// Without a row count the row must already exist, so rowNo must be below the
				// current size.
				m_rows.get(rowNo).message(row);
			}
		}
		
		forceFullUpdate = fullUpdate || forceFullUpdate;
		
		m_listener.rowsChanged(rowIds, wasCountParameter, fullUpdate, focus, forceFullUpdate);
	}
	
	public void clear() {
		m_listener = null;
		m_firstMessageRecieved = false;
		conrol().removeCommand(m_requestId);
		conrol().unsetCommand(new AlraFenCommand(null));
		m_requestId = null;
		// Rows stay in the list with their messages set to null, so getRowsCount is unchanged.
		m_rows.stream().filter(Objects::nonNull).forEach(row -> row.message(null));
	}

	
	public int getDefaultAskColor() {
		return m_colAskColor;
	}
	
	public int getDefaultBidColor() {
		return m_colBidColor;
	}
	

	public void listener(IAlraFenListener listener) {
		m_listener = listener;
	}
	
	public String toolId() {
		return m_toolId;
	}
}
