/*
 * Holds one chart study's identity, its enabled flag and an ordered list of StudyParameter
 * objects, and serialises them into a pipe-separated config string prefixed by the study id.
 * Parameter values are set through applyDefaults for a security type or through applyUserConfig
 * from an id-to-value map; idConfig and getConfig then join each parameter's token. copy() clones
 * every parameter so the new settings can be edited independently.
 */
package chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StudySettings {

    public boolean m_enabled;
    /**
     * The order of this list fixes the order of tokens in every config string; params() exposes
     * this same list, so changes made through it affect these settings.
     */
    public final List m_params = new ArrayList();
    public final String m_id;
    public final String m_name;
    public final String m_description;
    public final String m_shortDescription;
    public final int m_worstLineAttribute;
    public final StudyGroup m_studyGroup;
    public final String m_serviceIds;

    public StudySettings(String id, String name, String description, String shortDescription, int worstLineAttribute, StudyGroup studyGroup, String serviceIds) {
        m_id = id;
        m_name = name;
        m_description = description;
        m_shortDescription = shortDescription;
        m_worstLineAttribute = worstLineAttribute;
        m_studyGroup = studyGroup;
        m_serviceIds = serviceIds;
    }

    public StudySettings(String id, String name, String description, String shortDescription, StudyParameter[] params, int worstLineAttribute, StudyGroup studyGroup, String serviceIds) {
        // The array is wrapped in a list and then copied into m_params, so later changes to the
        // array are not seen here.
        this(id, name, description, shortDescription, new ArrayList(Arrays.asList(params)), worstLineAttribute, studyGroup, serviceIds);
    }

    public StudySettings(String id, String name, String description, String shortDescription, List params, int worstLineAttribute, StudyGroup studyGroup, String serviceIds) {
        this(id, name, description, shortDescription, worstLineAttribute, studyGroup, serviceIds);
        m_params.addAll(params);
    }

    @Override
    public String toString() {
        return "StudySettings[id=" + m_id + ", name=" + m_name + ", enabled=" + m_enabled + "]";
    }

    /**
     * With parameter tokens "p=14" and "q=2" this gives "RSI|p=14|q=2"; with no parameters the
     * suffix is just "|" and is dropped, giving "RSI". It uses the unchecked getConfig(), so
     * stored values are emitted as they are.
     */
    public String idConfig() {
        String suffix = "|" + getConfig();
        if (suffix.length() == 1) {
            suffix = "";
        }

        return m_id + suffix;
    }

    /**
     * Unlike idConfig(), the separator is kept even when there are no parameters, giving e.g.
     * "RSI|"; each parameter checks its value for the security type.
     */
    public String idConfig(String securityType) {
        return m_id + "|" + getConfig(securityType);
    }

    /**
     * Pipes go only between tokens, never at the start or end.
     */
    public String getConfig(String securityType) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < m_params.size(); ++i) {
            if (i > 0) {
                buffer.append("|");
            }

            StudyParameter param = (StudyParameter) m_params.get(i);
            buffer.append(param.getConfig(securityType));
        }

        return buffer.toString();
    }

    public String getConfig() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < m_params.size(); ++i) {
            if (i > 0) {
                buffer.append("|");
            }

            StudyParameter param = (StudyParameter) m_params.get(i);
            buffer.append(param.getConfig());
        }

        return buffer.toString();
    }

    /**
     * Each parameter is copied through its own copy(), so the new settings hold distinct parameter
     * objects; the enabled flag is not carried over and starts false, and parameter values are as
     * each copy() leaves them.
     */
    public StudySettings copy() {
        int size = m_params.size();
        StudyParameter[] params = new StudyParameter[size];

        for (int i = 0; i < size; ++i) {
            params[i] = ((StudyParameter) m_params.get(i)).copy();
        }

        return new StudySettings(m_id, m_name, m_description, m_shortDescription, params, m_worstLineAttribute, m_studyGroup, m_serviceIds);
    }

    /**
     * Joins current values with "; ", e.g. "14; close"; a null value appears as "null".
     */
    public String paramString() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = m_params.iterator();

        while (iterator.hasNext()) {
            StudyParameter param = (StudyParameter) iterator.next();
            if (builder.length() != 0) {
                builder.append("; ");
            }

            builder.append(param.value());
        }

        return builder.toString();
    }

    public void addParameter(StudyParameter param) {
        m_params.add(param);
    }

    public void applyDefaults(String secType) {
        Iterator iterator = m_params.iterator();

        while (iterator.hasNext()) {
            StudyParameter param = (StudyParameter) iterator.next();
            param.applyDefaults(secType);
        }

    }

    /**
     * A parameter whose id is missing from the map is reset to its "STK" default rather than kept,
     * so a partial map resets every unlisted parameter.
     */
    public void applyUserConfig(Map userConfig) {
        Iterator iterator = m_params.iterator();

        while (iterator.hasNext()) {
            StudyParameter param = (StudyParameter) iterator.next();
            String value = (String) userConfig.get(param.id());
            if (value != null) {
                param.value(value);
            } else {
                param.applyDefaults("STK");
            }
        }

    }

    public String description() {
        return m_description;
    }

    public void enabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean enabled() {
        return m_enabled;
    }

    public String id() {
        return m_id;
    }

    public String name() {
        return m_name;
    }

    public List params() {
        return m_params;
    }

    public String serviceIds() {
        return m_serviceIds;
    }

    public int worstLineAttribute() {
        return m_worstLineAttribute;
    }
}
