/*
 * Map that remembers the order in which keys were first added: a Vector records each new key once,
 * and a Hashtable holds the values.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashtable {
	public final Vector m_keysOrdered	= new Vector ();
	public final Hashtable	m_data	= new Hashtable ();

	public synchronized Object put (Object key, Object value) {
		// Putting an existing key again replaces its value but keeps its original position.
		if (m_keysOrdered.indexOf (key) == -1)
			m_keysOrdered.addElement (key);

		return m_data.put (key, value);
	}

	public synchronized Enumeration keys () {
		return m_keysOrdered.elements ();
	}

	public Object get (Object key) {
		return m_data.get (key);
	}
}
