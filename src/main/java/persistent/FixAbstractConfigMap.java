/*
 * Abstract map with FixUtils separator constants; FIELD_SEPARATOR hides the parent's static field
 * but does not change fieldSeparator().
 */
package persistent;

import com.connection.fix.FixUtils;

public abstract class FixAbstractConfigMap extends AbstractConfigMap {
    public static final String FIELD_SEPARATOR = FixUtils.FLD_SEP;
    public static final String RECORDS_SEPARATOR = FixUtils.GRP_SEP;

}
