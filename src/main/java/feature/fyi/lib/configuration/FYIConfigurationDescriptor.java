package feature.fyi.lib.configuration;

import feature.fyi.lib.model.FYIType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-type map from FYIPropertyType to FYIPropertyBounds, kept in insertion order.
 */
public class FYIConfigurationDescriptor implements Cloneable {

    public final FYIType m_type;
    public final Map<FYIPropertyType, FYIPropertyBounds> m_propertyBounds = new LinkedHashMap<FYIPropertyType, FYIPropertyBounds>();

    /**
     * create new configuration for a particular type of FYI...
     * @param type cannot be null...
     */
    public FYIConfigurationDescriptor(FYIType type) {
        m_type = type;
    }

    /**
     * add the given bounds to the set of bounds for this type...
     * @param propertyBounds
     */
    public void addAll(final Map propertyBounds) {
        // Entries with the same key replace existing ones; a null map throws.
        m_propertyBounds.putAll(propertyBounds);
    }

    @Override
    public String toString() {
        return "FYIConfigurationDescriptor [type=" + m_type.code()
                + ", propertyBounds(k,v)=" + m_propertyBounds + "]";
    }

    /**
     * deep copy of the property bounds
     */
    public FYIConfigurationDescriptor clone() {
        FYIConfigurationDescriptor configuration = new FYIConfigurationDescriptor(
                m_type);
        Map clone = new LinkedHashMap();
        for (Iterator i = m_propertyBounds.keySet().iterator(); i.hasNext();) {
            FYIPropertyType key = (FYIPropertyType) i.next();
            FYIPropertyBounds bound = m_propertyBounds
                    .get(key);
            // A null bound here would throw.
            clone.put(key, bound.clone());
        }
        configuration.addAll(clone);
        return configuration;
    }

    /**
     * parameter bounds for this configuration
     */
    public Map<FYIPropertyType, FYIPropertyBounds> propertyBounds() {
        // The live map is returned, so callers' puts change this descriptor.
        return m_propertyBounds;
    }

    /**
     * the type of configuration id, i.e. NULL etc
     */
    public FYIType type() {
        return m_type;
    }

}
