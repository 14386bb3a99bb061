package feature.fyi.lib.model;

import feature.fyi.lib.configuration.FYIPropertyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Partial implementation for the FYI Type IDS. 
 */
public class FYIType extends FYIPropertyType
{
    /**
     * Null value
     */
    public static final FYIType NULL = new FYIType("", "", "");
    /**
     * Map with one instance of each FYI Type created
     */
    public static final Map SINGLETON = Collections.synchronizedMap(new HashMap());
    
    /**
     * Gets the created instance for the type, null when it wasn't  previously created
     * 
     * @param code
     * @return
     */
    public static FYIType getFYTypeInstance(final String code)
    {
        return (FYIType) SINGLETON.get(code);
    }
    
    /**
     * Gets the created instance for the type or it's created otherwise.
     * 
     * @param code
     * @param name
     * @param description
     * @return
     */
    public static FYIType getOrCreateFYITypeInstance(final String code, final String name, final String description)
    {
        FYIType ret = (FYIType) SINGLETON.get(code);
        if (ret == null)
        {
            synchronized (SINGLETON)
            {
                ret = (FYIType) SINGLETON.get(code);
                if (ret == null)
                {
                    ret = new FYIType(code, name, description);
                    SINGLETON.put(code,ret);
                }
            }
        }
        return ret;
    }
    
    /**
     * Description
     */
    public final String m_description;
    
    /**
     * Constructor
     * 
     * @param code
     * @param name
     * @param description
     */
    public FYIType(final String code, final String name, final String description)
    {
        super(code, name);
        m_description = description;
    }
    
    /**
     * Returns a descriptive text.
     * @return
     */
    public String description()
    {
        return m_description;   
    }    
}
