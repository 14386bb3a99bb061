package utils;

import java.io.Serializable;

/**
 * An immutable pair of values. Serializable only works if both values are serializable too.
 */
public class PairData implements Serializable{
	public final Object m_valOne, m_valTwo;
	public PairData(Object valOne,Object valTwo){
		m_valOne = valOne;
		m_valTwo = valTwo;
	}
	@Override
	public String toString() {
		return "PairData [m_valOne=" + m_valOne + ", m_valTwo=" + m_valTwo +
				"]";
	}
	public Object valOne() {
		return m_valOne;
	}
	public Object valTwo() {
		return m_valTwo;
	}
}
