/*
 * Holds one study value and an optional error text; StudyLineData uses Long.MAX_VALUE as the empty
 * marker, and deepCopy copies both fields.
 */
package history;

import utils.IDeepCopy;

public class StudyPoint implements IDeepCopy {
	public final long m_value;
	public String m_err;

	public StudyPoint(long value, String err) {
		m_value = value;
		m_err = err;
	}
	
	@Override
	public StudyPoint deepCopy() {
		return new StudyPoint(m_value, m_err);
	}

	@Override
	public String toString() {
		return "StudyPoint [v=" + m_value + ", err=" + m_err + "]";
	}

	public long value() {
		return m_value;
	}
}
