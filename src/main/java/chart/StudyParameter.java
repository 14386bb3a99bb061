/*
 * Describes one configurable input of a chart study and turns its current string value into an
 * "id=value" config token. Each parameter holds default values keyed by security type, with "*" as
 * the fallback key, and applyDefaults or value(String) must set m_value before getConfig is
 * useful. The subclasses check the value before emitting it: choice parameters against a list
 * chosen per security type, and integer and double parameters against an inclusive [min, max]
 * range. An out-of-list or out-of-range value is replaced by the default for that security type
 * and logged. copy() builds a fresh parameter with the same settings but no current value.
 */
package chart;

import java.util.Map;

import utils.ArString;
import utils.ArrayList;
import utils.BaseFormatter;
import utils.S;

public abstract class StudyParameter {

    /**
     * Choice parameter whose choices come from a map keyed by security type instead of a fixed
     * list; it passes type code 4 and a null fixed list to the parent.
     */
    public static final class ParameterChoiceCustom extends StudyParameter.ParameterChoice {
        public String m_customType;
        /**
         * Maps a security type, or "*" for all others, to its ArString of choices; while it is
         * null every lookup yields an empty list.
         */
        public Map m_customValues;

        public ParameterChoiceCustom(String id, String name, Map defValues, String customType) {
            this(id, name, defValues, customType, null);
        }

        public ParameterChoiceCustom(String id, String name, Map defValues, String customType, Map customValues) {
            super(4, id, name, defValues, (ArString) null);
            m_customType = customType;
            m_customValues = customValues;
        }

        @Override
        public StudyParameter copy() {
            // The copy shares the same default and custom-value maps rather than copying them, and
            // its current value starts unset.
            return new StudyParameter.ParameterChoiceCustom(id(), name(), defValues(), m_customType, m_customValues);
        }

        @Override
        public ArString getChoices(String symbolType) {
            // A missing map or a null symbol type yields an empty list, so getValueIndex returns
            // -1 and getConfig falls back to the default.
            if (m_customValues == null || symbolType == null) {
                return new ArString();
            } else {
                ArString res = (ArString) m_customValues.get(symbolType);
                if (res == null) {
                    // If neither the symbol type nor "*" has an entry, the choice list is empty.
                    res = (ArString) m_customValues.get("*");
                }

                return res != null ? res : new ArString();
            }
        }

        public String customType() {
            return m_customType;
        }

        /**
         * Replaces the whole choice map; later getChoices calls see the new lists.
         */
        public void customValues(Map customValues) {
            m_customValues = customValues;
        }
    }

    public abstract static class ParameterChoice extends StudyParameter {
        public final ArString m_choices;

        public ParameterChoice(int type, String id, String name, Map defValues, ArString choices) {
            super(type, id, name, defValues);
            m_choices = choices;
        }

        /**
         * Scans the choices for the given security type in order and returns the first position
         * whose text equals the current value, or -1 when none does.
         */
        public int getValueIndex(String symbolType) {
            String value = value();
            ArString choices = getChoices(symbolType);
            int size = choices.size();

            for (int i = 0; i < size; ++i) {
                String choice = choices.getString(i);
                if (choice.equals(value)) {
                    return i;
                }
            }

            return -1;
        }

        public abstract ArString getChoices(String symbolType);

        @Override
        public String getConfig(String symbolType) {
            String id = id();
            String value = value();
            ArString choices = getChoices(symbolType);
            if (!choices.contains(value)) {
                String valueDef = getDefValue(symbolType);
                // The key joins id, value, symbol type and default, e.g. "len;9;STK;14", and the
                // warning is logged only the first time each such combination occurs, since
                // s_logKeys is static and shared.
                String logKey = id + ";" + value + ";" + symbolType + ";" + valueDef;
                if (!StudyParameter.s_logKeys.contains(logKey)) {
                    S
                            .log("StudyParameterChoice(" + id + ") value '" + value + "' not supported for secType=" + symbolType + ", defaulting to '" + valueDef, true);
                    StudyParameter.s_logKeys.add(logKey);
                }

                // The default may itself be null when neither the type nor "*" has one, which
                // gives "id=null".
                value = valueDef;
            }

            return id + "=" + value;
        }
    }

    public static final class ParameterDouble extends StudyParameter {
        public final double m_min;
        public final double m_max;
        /**
         * Format pattern handed to BaseFormatter both for parsing the stored value and for
         * re-formatting it.
         */
        public final String m_format;
        /**
         * Stored and exposed through step(); getConfig does not consult it.
         */
        public final double m_step;

        public ParameterDouble(String id, String name, Map defValues, double min, double max, String format, double step) {
            super(3, id, name, defValues);
            m_min = min;
            m_max = max;
            m_format = format;
            m_step = step;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameter.ParameterDouble(id(), name(), defValues(), m_min, m_max, m_format, m_step);
        }

        @Override
        public String getConfig(String symbolType) {
            String id = id();
            String value = value();

            String result;
            try {
                // Bounds are inclusive, so a value equal to m_min or m_max passes; an in-range
                // value is re-formatted by formatEn, so the emitted text can differ from the
                // stored string while the stored value stays unchanged.
                double d = BaseFormatter.instance().parseEn(m_format, value);
                if (d < m_min || m_max < d) {
                    result = getDefValue(symbolType);
                    S.log("StudyParameterDouble(" + id + ") value '" + value + "' is out of range [" + m_min + " ... " + m_max + "], defaulting to '" + result + "'", true);
                } else {
                    result = BaseFormatter.instance().formatEn(m_format, d);
                }
            } catch (Exception e) {
                result = getDefValue(symbolType);
                S.log("StudyParameterDouble(" + id + ") value '" + value + "' has invalid format, defaulting to '" + result + "'", true);
            }

            return id + "=" + result;
        }

        public double max() {
            return m_max;
        }

        public double min() {
            return m_min;
        }

        public double step() {
            return m_step;
        }
    }

    public static final class ParameterInteger extends StudyParameter {
        public final int m_min;
        public final int m_max;

        public ParameterInteger(String id, String name, Map defValues, int min, int max) {
            super(2, id, name, defValues);
            m_min = min;
            m_max = max;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameter.ParameterInteger(id(), name(), defValues(), m_min, m_max);
        }

        @Override
        public String getConfig(String symbolType) {
            String id = id();
            String value = value();

            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, and
            // nothing here catches it, so it reaches the caller.
            int intValue = Integer.parseInt(value);
            // Bounds are inclusive: with min 1 and max 100, 100 passes and 101 is replaced by the
            // default; an accepted value is emitted exactly as stored, so "007" stays "007".
            if (intValue < m_min || m_max < intValue) {
                String valueDef = getDefValue(symbolType);
                S.log("StudyParameterInteger(" + id + ") value '" + value + "' is out of range [" + m_min + " ... " + m_max + "], defaulting to '" + valueDef, true);
                value = valueDef;
            }

            return id + "=" + value;
        }

        public int max() {
            return m_max;
        }

        public int min() {
            return m_min;
        }
    }

    /**
     * Process-wide record of choice-parameter warnings already logged, so each distinct mismatch
     * is reported once.
     */
    public static final ArrayList s_logKeys = new ArrayList();
    /**
     * Current value as a string; null until applyDefaults or value(String) sets it.
     */
    public String m_value;
    /**
     * Kind code fixed by the subclass: the subclasses here pass 2 for integer, 3 for double and 4
     * for custom choice.
     */
    public final int m_type;
    public final String m_id;
    public final String m_name;

    /**
     * Default values keyed by security type, with "*" used when a type has no entry.
     */
    public Map m_defValues;

    public StudyParameter(int type, String id, String name, Map defValues) {
        m_type = type;
        m_id = id;
        m_name = name;
        m_defValues = defValues;
    }

    @Override
    public String toString() {
        return "StudyParameter[type=" + m_type + ", id=" + m_id + "]";
    }

    /**
     * Emits the raw current value without the range or choice checks of getConfig(String).
     */
    public String getConfig() {
        return m_id + "=" + m_value;
    }

    public void applyDefaults(String symbolType) {
        m_value = getDefValue(symbolType);
    }

    /**
     * Looks up the exact security type first, then "*", and returns null when neither is present.
     */
    public String getDefValue(String secType) {
        String value = (String) m_defValues.get(secType);
        if (value == null) {
            value = (String) m_defValues.get("*");
        }

        return value;
    }

    public abstract StudyParameter copy();

    public Map defValues() {
        return m_defValues;
    }

    public abstract String getConfig(String symbolType);

    public String id() {
        return m_id;
    }

    public String name() {
        return m_name;
    }

    public int type() {
        return m_type;
    }

    public String value() {
        return m_value;
    }

    public void value(String value) {
        m_value = value;
    }
}
