/*
 * Defines the fields that make up one alert condition and parses a message into a list of records
 * holding them. Each constructor call appends the new field to the shared static s_fields, so the
 * eight constants below register themselves in declaration order when the class loads.
 * parseMessage then hands that list to FixParsingHelper.
 */
package alerts;

import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.DataField;

public class AlertConditionField extends DataField {

	/**
	 * Must stay above the constants: static initializers run in textual order, so if it came later
	 * each constructor would call add on a null list.
	 */
	public static final ArrayList s_fields = new ArrayList();

	public static AlertConditionField TYPE = new AlertConditionField("type", FixTags.CONDITION_TYPE);
	public static AlertConditionField CONIDEX = new AlertConditionField("conid Ex", FixTags.CONIDEX);
	public static AlertConditionField CONTRACT_DESCRIPTION = new AlertConditionField("contract description", FixTags.CONTRACT_DESCRIPTION_1);
	public static AlertConditionField OPERATOR = new AlertConditionField("operator", FixTags.CONDITION_OPERATOR);
	public static AlertConditionField TRIGGER_METHOD = new AlertConditionField("trigger method", FixTags.CONDITION_TRIGGER_METHOD);
	public static AlertConditionField VALUE = new AlertConditionField("value", FixTags.CONDITION_VALUE);
	public static AlertConditionField LOGIC_BIND = new AlertConditionField("logic bind", FixTags.CONDITION_LOGIC_BIND);
	public static AlertConditionField TIME_ZONE = new AlertConditionField("time zone", FixTags.CONDITION_TIME_ZONE);

	/**
	 * Any further instance built at run time is appended too, so the list grows with every
	 * construction.
	 */
	public AlertConditionField(final String name, final FixTags.FixTagDescription idField) {
		super(name, idField);
		s_fields.add(this);
	}

	public static ArrayList parseMessage(final MessageProxy messageProxy) {
		return FixParsingHelper.parseMessage(messageProxy.message(), s_fields);
	}
}
