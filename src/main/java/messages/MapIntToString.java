/*
 * Concrete int-keyed map that is filled from a message string through FixUtils.parseData, with
 * putFixValue storing one field.
 */
package messages;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

public class MapIntToString extends AbstractMapIntToString implements FixUtils.IFixMap
{

    public static MapIntToString parse(String msg) {
        MapIntToString map = new MapIntToString();
        // Input that BaseUtils.isNotNull rejects yields an empty map instead of a parse.
        if (BaseUtils.isNotNull(msg)) map.parseData (msg);

        return map;
    }

    public void parseData (String allRequest)
    {
        FixUtils.parseData(allRequest, this);
    }

    public void putFixValue(int fixId, String val)
    {
        // Tags listed by couldHaveMultipleValues collect every value in a list; any other tag is
        // overwritten, so two values for it keep only the last.
        if (BaseMessage.couldHaveMultipleValues(fixId))
        {
            List howManyTagValues  = (List) get(fixId);
            if (howManyTagValues == null)
            {
                howManyTagValues = new ArrayList();
                put(fixId, howManyTagValues);
            }
            howManyTagValues.add(val);
        }
        else
            put(fixId, val);
    }
}
