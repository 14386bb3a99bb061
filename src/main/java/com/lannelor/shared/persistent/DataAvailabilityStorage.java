/*
 * Holds an ordered list of DataAvailabilityPersistentItem rules, encoded as one string with a
 * doubled field separator between items. decode replaces the list. addItem appends without
 * checking for duplicates, and findItem returns the first rule whose security type and exchange
 * both match, so earlier items shadow later ones.
 */
package com.lannelor.shared.persistent;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.Collection;
import java.util.Vector;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

import utils.StringUtils;

public class DataAvailabilityStorage implements IEncodable, IDecodable {
    public final Vector m_items = new Vector();
    public static final String ITEMSEPARATOR = StringUtils.concatAll(AbstractConfigMap.FIELD_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR);

    @Override
    public void decode(String encoded) {
        m_items.removeAllElements();
        StringTokenizer tokenizer = new StringTokenizer(encoded, ITEMSEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            DataAvailabilityPersistentItem itm = new DataAvailabilityPersistentItem(tokenizer.nextToken());
            m_items.addElement(itm);
        }
    }

    @Override
    public String encode() {
        // Separators go only between items, so there is no trailing separator; items A and B
        // encode as A, separator, B. An empty list encodes to null, not "".
        String result = null;
        for (int i = 0; i < m_items.size(); i++) {
            if (result == null) {
                result = ((DataAvailabilityPersistentItem)m_items.elementAt(i)).encode();
            } else {
                result = StringUtils.concatAll(result, ITEMSEPARATOR, ((DataAvailabilityPersistentItem)m_items.elementAt(i)).encode());
            }
        }
        return result;
    }

    public void addItem(DataAvailabilityPersistentItem item) {
        m_items.addElement(item);
    }

    public DataAvailabilityPersistentItem findItem(String secType, String exchange) {
        for (int i = 0; i < m_items.size(); i++) {
            DataAvailabilityPersistentItem item = (DataAvailabilityPersistentItem)m_items.elementAt(i);
            // Both fields must match exactly; ALLOW_ALL's empty strings act as no wildcard here.
            if (BaseUtils.equals(item.secType(), secType) && BaseUtils.equals(item.exchange(), exchange)) {
                return item;
            }
        }
        return null;
    }

    public Collection items() {
        // Returns the live Vector, so changes made by callers change this storage.
        return m_items;
    }
}
