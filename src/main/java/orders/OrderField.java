/*
 * Order data field that registers itself with OrderFields when constructed.
 */
package orders;

import messages.tags.FixTags;

import utils.DataField;

public class OrderField extends DataField
{
    public OrderField(String name, FixTags.FixTagDescription src)
    {
        super(name, src);
        OrderFields.add(this);
    }
}
