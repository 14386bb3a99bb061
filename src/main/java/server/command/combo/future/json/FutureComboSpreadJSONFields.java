/*
 * Declares the JSON keys, and the value kind read for each, in a futures combo spread reply, with
 * one constant for each key at each nesting level. The array constants mark where child objects
 * begin, and the message classes compare against these exact instances.
 */
package server.command.combo.future.json;

import feature.fyi.lib.json.JSONBaseField;

public abstract class FutureComboSpreadJSONFields {
    public static final JSONBaseField.JSONArrayField EXPIRIES = new JSONBaseField.JSONArrayField("expiries");
    /**
     * FRONT_EXPIRY and BACK_EXPIRY share the key "expiry" and differ only in the level they are
     * read at, so each is kept as its own constant.
     */
    public static final JSONBaseField.JSONLongField FRONT_EXPIRY = new JSONBaseField.JSONLongField("expiry");
    public static final JSONBaseField.JSONArrayField BACK = new JSONBaseField.JSONArrayField("back");
    public static final JSONBaseField.JSONLongField BACK_EXPIRY = new JSONBaseField.JSONLongField("expiry");
    public static final JSONBaseField.JSONArrayField CONTRACTS = new JSONBaseField.JSONArrayField("contracts");
    public static final JSONBaseField.JSONStringField DESCRIPTION = new JSONBaseField.JSONStringField("desc");
    public static final JSONBaseField.JSONStringField CONID = new JSONBaseField.JSONStringField("conid");
    /**
     * The only boolean value; the remaining leaf values are read as strings or longs.
     */
    public static final JSONBaseField.JSONBooleanField REGULAR = new JSONBaseField.JSONBooleanField("regular");
    public static final JSONBaseField.JSONStringField RDESC = new JSONBaseField.JSONStringField("rdesc");
    public static final JSONBaseField.JSONStringField LDESC = new JSONBaseField.JSONStringField("ldesc");
    public static final JSONBaseField.JSONStringField STRATEGY = new JSONBaseField.JSONStringField("strategy");
}
