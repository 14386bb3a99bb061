/*
 * Pairs a display name with a FIX tag description, and registers itself in OrderStatusFields on
 * construction so that parseMessage will look for its tag; fixId and fromString delegate to that
 * description.
 */
package orders;

import messages.tags.FixTag;
import messages.tags.FixTags;

public class OrderStatusField {

    public final String m_name;
    public final FixTags.FixTagDescription m_fixField;

    public OrderStatusField(String name, FixTags.FixTagDescription fixTag) {
        m_name = name;
        m_fixField = fixTag;

        // register me
        OrderStatusFields.add(this);
    }

    public int fixId() {
        return m_fixField.fixId();
    }

    public FixTag fromString(String string) {
        return m_fixField.fromString(string);
    }

}
