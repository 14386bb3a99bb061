/*
 * Lists the fields of an alert details reply, parses a message into records holding those fields,
 * and copies them from one message to another. Each constructor call appends the field to the
 * static s_fields, so the constants register in declaration order when the class loads.
 * parseMessage and copyMessage both walk that same list, so a constant added here takes part in
 * both parsing and copying.
 */
package alerts;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.DataField;

public class AlertDetailsField extends DataField {

	/**
	 * Declared ahead of the constants, since static initializers run top to bottom and every
	 * constructor adds to this list.
	 */
	public static final ArrayList s_fields = new ArrayList();

	public static AlertDetailsField ACCOUNT = new AlertDetailsField("account", FixTags.ACCOUNT);
	public static AlertDetailsField ORDER_ID = new AlertDetailsField("order id", FixTags.ORDER_ID);
	public static AlertDetailsField ALERT_NAME = new AlertDetailsField("alert name", FixTags.ALERT_NAME);
	public static AlertDetailsField ALERT_ACTIVE = new AlertDetailsField("activated", FixTags.ALERT_ACTIVE);
	public static AlertDetailsField FG_COLOR = new AlertDetailsField("fg color", FixTags.FG_COLOR);
	public static AlertDetailsField BG_COLOR = new AlertDetailsField("bg color", FixTags.BG_COLOR);
	public static AlertDetailsField ORDER_TIME = new AlertDetailsField("time", FixTags.ORDER_TIME);
	public static AlertDetailsField ALERT_TRIGGERED = new AlertDetailsField("triggered", FixTags.ALERT_TRIGGERED);
	public static AlertDetailsField TIF = new AlertDetailsField("tif", FixTags.TIF);
	public static AlertDetailsField EXPIRE_TIME = new AlertDetailsField("expire time", FixTags.EXPIRE_TIME);
	public static AlertDetailsField ALERT_REPEATABLE = new AlertDetailsField("repeatable", FixTags.ALERT_REPEATABLE);
	public static AlertDetailsField ALERT_OTSIDE_RTH = new AlertDetailsField("otside rth", FixTags.CONDITION_OUTSIDE_RTH);
	/**
	 * ALERT_EMAIL and ALERT_SEND_MESSAGE share the name "send message", but each keeps its own tag
	 * and both stay in the list.
	 */
	public static AlertDetailsField ALERT_EMAIL = new AlertDetailsField("send message", FixTags.ALERT_EMAIL);
	public static AlertDetailsField ALERT_SEND_MESSAGE = new AlertDetailsField("send message", FixTags.ALERT_SEND_MESSAGE);
	public static AlertDetailsField ALERT_MESSAGE = new AlertDetailsField("message", FixTags.ALERT_MESSAGE);

	public static AlertDetailsField ALERT_SHOW_POPUP = new AlertDetailsField("show popup", FixTags.ALERT_SHOW_POPUP);
	public static AlertDetailsField ALERT_PLAY_AUDIO = new AlertDetailsField("play audio", FixTags.ALERT_PLAY_AUDIO);
	public static AlertDetailsField ALERT_STATUS = new AlertDetailsField("alert status", FixTags.ORDER_STATUS);
	public static AlertDetailsField ORDER_NOT_EDITABLE = new AlertDetailsField("not editable", FixTags.ORDER_NOT_EDITABLE);
	public static AlertDetailsField CONDITION_SIZE = new AlertDetailsField("condition size", FixTags.CONDITION_SIZE);

	public static AlertDetailsField ALERT_MTA_DEFAULTS = new AlertDetailsField("mta defaults", FixTags.ALERT_MTA_DEFAULTS);
	public static AlertDetailsField ALERT_MTA_BASE_CYRRENCY = new AlertDetailsField("mta base currency value", FixTags.ALERT_MTA_CURRENCY);
	public static AlertDetailsField ALERT_TOOL_ID = new AlertDetailsField("toll id", FixTags.TOOL_ID);
	public static AlertDetailsField ALERT_MTA_TIMEZONES = new AlertDetailsField("mta timezones", FixTags.TIME_ZONES);

	public static AlertDetailsField ALERT_NOTIFY_TYPE = new AlertDetailsField("notify type", FixTags.ALERT_NOTIFY_DEF_TYPE);
	public static AlertDetailsField ALERT_NOTIFY_DESTINATION = new AlertDetailsField("notify destination", FixTags.ALERT_NOTIFY_DEF_DESTINATION);

	public AlertDetailsField(final String name, final FixTags.FixTagDescription idField) {
		super(name, idField);
		s_fields.add(this);
	}

	public static ArrayList parseMessage(final MessageProxy messageProxy) {
		return FixParsingHelper.parseMessage(messageProxy.message(), s_fields);
	}

	/**
	 * Walks every registered field in order. For each one it looks up the tag by the field's fix
	 * id, reads that tag's value from source and sets it on target. A field is set on target
	 * whether or not source holds a value for it, so target receives one set call per field in
	 * s_fields.
	 */
	public static void copyMessage(final BaseMessage source, final BaseMessage target) {
		for (int i = 0; i < s_fields.size(); i++) {
			final AlertDetailsField field = (AlertDetailsField) s_fields.get(i);
			field.setOn(target, source.get(FixTags.findTag(field.fixId())));
		}
	}
}
