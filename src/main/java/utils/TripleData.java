/*
 * An abstract PairData with a third value. valThree() returns that value, and toString lists all
 * three fields.
 */
package utils;

public abstract class TripleData extends PairData {
    public final Object m_valThree;

    public TripleData(Object valueOne, Object valueTwo, Object valueThree) {
        super(valueOne, valueTwo);
        m_valThree = valueThree;
    }

    @Override
    public String toString() {
        return "TripleData [m_valOne=" + m_valOne + ", m_valTwo=" + m_valTwo +
                ", m_valThree=" + m_valThree + "]";
    }

    public Object valThree() {
        return m_valThree;
    }

}
