/*
 * Pairs the row indexes of changed positions with the position copies taken for those rows when
 * the update is built. A later replacement of a UPosition's copy therefore does not alter this
 * update's array. The second constructor merges two index arrays before taking the copies.
 */
package zalbevio;

import java.util.List;

import portfolio.Position;

public class ZalbeVioUpdate {
    public final int[] m_indexes;
    public final Position[] m_positionsCopy;
    
    public int size() {
        // Only the first constructor can leave the indexes null; that counts as an empty update.
        return m_indexes == null ? 0 : m_indexes.length;
    }
    
    public int index(int i) {
        return m_indexes[i];
    }
    
    public Position positionCopy(int i) {
        return m_positionsCopy[i];
    }

    public ZalbeVioUpdate(int[] i, Position[] positionsCopy) {
        m_indexes = i;
        m_positionsCopy = positionsCopy;
    }

    public ZalbeVioUpdate(int[] indexes0, int[] indexes1, ZalbeVio zalbevio) {
        // Example: [2,5] and [7] give [2,5,7]. If one side is null, the other array is used as is,
        // without copying.
        if (indexes0 == null && indexes1 == null) {
            m_indexes = new int[0];
        } else if (indexes0 == null ) {
            m_indexes = indexes1;
        } else if (indexes1 == null) {
            m_indexes = indexes0;
        } else {
            m_indexes = new int[indexes0.length + indexes1.length];
            for (int j = 0; j < indexes0.length; j++) {
                m_indexes[j] = indexes0[j];
            }
            for (int i = 0; i < indexes1.length; i++) {
                m_indexes[indexes0.length+i] = indexes1[i];
            }
        }
        m_positionsCopy = retrievePositionsCopy(zalbevio, m_indexes);
    }
    
    public final Position[] retrievePositionsCopy(ZalbeVio zalbevio, int[] indexes) {
        List p = zalbevio.positions();
        Position[] positionsCopy = new Position[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            // Each index must be a valid position in zalbevio.positions(), and that element must
            // be a UPosition.
            positionsCopy[i] = ((UPosition)p.get(indexes[i])).positionCopy();
        }
        return positionsCopy;
    }
    
    public int[] indexes() {
        return m_indexes;
    }

}
