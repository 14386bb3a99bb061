package feature.fyi.lib.configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Property type identified by code; equality and hash use the code only, and the name is ignored.
 */
public class FYIPropertyType {
    
    /**
     * singleton instances keyed by code...
     */
    public static final Map<String, FYIPropertyType> SINGLETON = Collections.synchronizedMap(new HashMap<String, FYIPropertyType>());

    /**
     * code version of a singleton instance...
     * 
     * @param code
     * @return the instance, or null if not present...
     */
    public static FYIPropertyType getPropertyTypeInstance(String code) {
        return SINGLETON.get(code);
    }

    /**
     * get singleton instance, even in an MT environment, ensuring only one
     * entry is created...
     * 
     * @param code
     * @param name
     * @return the singleton instance...
     */
    public static FYIPropertyType getOrCreatePropertyTypeInstance(String code,
            String name) {
        // Double-checked lookup: the second get inside the lock makes sure two threads cannot both
        // insert the same code.
        FYIPropertyType type = SINGLETON.get(code);
        if (null == type) {
            synchronized (SINGLETON) {
                type = SINGLETON.get(code);
                if (null == type) {
                    // For an existing code the name argument is ignored and the first name stays.
                    type = new FYIPropertyType(code, name);
                    SINGLETON.put(code, type);
                }
            }
        }
        return type;
    }

    public final int m_hashCode;
    public final String m_code;

    public final String m_name;

    /**
     * constructor, usually called through the singleton accessors
     * 
     * @param code cannot be null
     * @param name initial string for FYIPropertyType
     */
    public FYIPropertyType(String code, String name) {
        m_code = code;
        m_name = name;
        // A null code throws here.
        m_hashCode = code.hashCode();
    }

    /**
     * implies code equality
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FYIPropertyType other = (FYIPropertyType) obj;
        return m_code != null ? m_code.equals(other.m_code)
                : other.m_code == null;
    }

    /**
     * the code
     */
    public String code() {
        return m_code;
    }

    /**
     * hash of the code
     */
    @Override
    public int hashCode() {
        return m_hashCode;
    }

    /**
     * name given at creation time
     */
    public String name() {
        return m_name;
    }

    @Override
    public String toString() {
        return "FYIPropertyType [code=" + m_code + ", name=" + m_name + "]";
    }
}
