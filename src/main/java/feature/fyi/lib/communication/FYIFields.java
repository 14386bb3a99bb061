/*
 * Declares the JSON field descriptors of the notification protocol as shared constants. Each one
 * pairs a short key with a value kind (string, integer, boolean, array or payload) through its
 * JSONBaseField subclass. The file also holds the tool-id and short-code enums used alongside
 * these fields.
 */
package feature.fyi.lib.communication;

import feature.fyi.lib.json.JSONBaseField.JSONArrayField;
import feature.fyi.lib.json.JSONBaseField.JSONBooleanField;
import feature.fyi.lib.json.JSONBaseField.JSONIntegerField;
import feature.fyi.lib.json.JSONBaseField.JSONPayloadField;
import feature.fyi.lib.json.JSONBaseField.JSONStringField;

public abstract class FYIFields {

	/**
	 * The keys are short codes, not the constant names; any JSON read or written by hand must use
	 * these strings, for example "FN" for FYI_TYPE_NAME.
	 */
	public static final JSONStringField FYI_TYPE_NAME = new JSONStringField("FN");
	public static final JSONStringField FYI_TYPE_DESCRIPTION = new JSONStringField("FD");
	public static final JSONStringField FYI_TYPE_CODE = new JSONStringField("FC");
	public static final JSONIntegerField MAX_NUM = new JSONIntegerField("N");
	public static final JSONIntegerField NOTIFICATION_DATE = new JSONIntegerField("D");
	public static final JSONStringField NOTIFICATION_ID = new JSONStringField("ID");
	public static final JSONBooleanField EMAIL_ENABLED = new JSONBooleanField("M");
	public static final JSONBooleanField DISCLMAIMER_READ = new JSONBooleanField("H");
	public static final JSONArrayField ELEMENTS = new JSONArrayField("E");
	public static final JSONStringField MESSAGE_SUMMARY = new JSONStringField("MS");
	public static final JSONStringField MESSAGE_DETAILS = new JSONStringField("MD");
	public static final JSONStringField CONIDS = new JSONStringField("C");
	public static final JSONIntegerField OBJECT_VERSION = new JSONIntegerField("V");
	public static final JSONStringField DEVICE_ID = new JSONStringField("I");
	/**
	 * APP_NAME here and ENABLED below both use the key "A", one as a string field and the other as
	 * a boolean field.
	 */
	public static final JSONStringField APP_NAME = new JSONStringField("A");
	public static final JSONStringField APP_TYPE = new JSONStringField("AP");
	public static final JSONIntegerField BADGE_NUM = new JSONIntegerField("BN");
	public static final JSONStringField PARAMETER_CODE = new JSONStringField("PC");
	public static final JSONStringField PARAMETER_NAME = new JSONStringField("PN");
	public static final JSONStringField PARAMETER_BOUNDS = new JSONStringField("PB");
	public static final JSONBooleanField MORE_FLAG = new JSONBooleanField("MO");
	public static final JSONBooleanField READ_FLAG = new JSONBooleanField("R");
	public static final JSONBooleanField ENABLED = new JSONBooleanField("A");
	public static final JSONBooleanField MTA_FIELD = new JSONBooleanField("MT");
	public static final JSONArrayField TOOL_IDS = new JSONArrayField("TI");
	public static final JSONStringField JSON_TYPE = new JSONStringField("T");
	public static final JSONStringField JSON_SUBTYPE = new JSONStringField("S");
	public static final JSONStringField JSON_ERROR = new JSONStringField("ER");
	public static final JSONBooleanField JSON_OK = new JSONBooleanField("OK");	
	public static final JSONStringField DISCLAIMER_TEXT = new JSONStringField("DT");
	public final static JSONIntegerField TIME_FROM = new JSONIntegerField("TF");
	public final static JSONIntegerField TIME_VALUE = new JSONIntegerField("TT");
	public final static JSONStringField SSO_ACTION = new JSONStringField("SS");
	public final static JSONStringField UNIQUE_DEVICE_ID = new JSONStringField("UI");
	public final static JSONStringField HTML_DETAILS = new JSONStringField("HD");
	public final static JSONBooleanField  HAS_EXTENDED_HTML = new JSONBooleanField("HT");
	public final static JSONArrayField INCLUDE_ONLY = new JSONArrayField("IO");
	public final static JSONStringField DEVICE_NAME = new JSONStringField("NM");
	public final static JSONBooleanField RECONNECTING_FLAG = new JSONBooleanField("RC");
	public final static JSONStringField SESSION_ID = new JSONStringField("SID");

	/**
	 * PAYLOAD is the only JSONPayloadField, and its key "P" is not used by any other constant
	 * here.
	 */
	public static final JSONPayloadField PAYLOAD = new JSONPayloadField("P");	

	/**
	 * Tool identifiers. Their text form is the lower-case constant name, and parsing maps anything
	 * unrecognised to INVALID.
	 */
	public enum ToolId{

	OET, DS, REP, ORT, PBI, REBAL, MTA, RSK, PRL, STL, BBTV, BBTV_ASIA, FYIFAQ, IBOTTICKET, INVALID;

	/**
	 * Lower-cases the name, so BBTV_ASIA prints as "bbtv_asia"; fromString reverses this.
	 */
	@Override
	public String toString(){
		return name().toLowerCase();
	}

	// unknown tool ids map to INVALID
	public static ToolId fromString(String toolId) {
		// Upper-casing makes parsing case-insensitive, so "Rebal" and "REBAL" both give REBAL.
		// Only IllegalArgumentException is caught, so a null toolId throws NullPointerException
		// from toUpperCase.
		try {
			return ToolId.valueOf(toolId.toUpperCase());
		} catch (IllegalArgumentException iae) {
			return ToolId.INVALID;
		}
	}

	}

	public enum ShortCode {
		NS;
	}
}
