/*
 * Holds two values of possibly different types in final fields, with an accessor for each and a
 * toString that prints both.
 */
package utils;

import java.io.Serializable;

public class PairData<T1, T2> implements Serializable{
	public final T1 m_valOne;
	public final T2 m_valTwo;
	public PairData(T1 valOne,T2 valTwo){
		m_valOne = valOne;
		m_valTwo = valTwo;
	}
	@Override
	public String toString() {
		return "PairData [m_valOne=" + m_valOne + ", m_valTwo=" + m_valTwo +
				"]";
	}
	public T1 valOne() {
		return m_valOne;
	}
	public T2 valTwo() {
		return m_valTwo;
	}
}
