package utils;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import messages.tags.FixTags;

import mktdata.MktDataField;
import mktdata.UDataFlagMask;

public abstract class S extends BaseUtils {
	public static boolean s_printLinebreakInsteadOfFixSeparator = false;
	public static boolean s_userFriendlyFixLog = false;

	
	public static final Pattern s_percentPattern = Pattern.compile("%(?![0-9a-fA-F]{2})");
	public static final Pattern s_plusPattern = Pattern.compile("\\+");

	public static void log(String text, boolean extendedDescription)	{
		final ILog log = Log.commonLogInstance();
		if (log != null) log.log(text, extendedDescription);
	}
	public static void log(String text)	{
		final ILog log = Log.commonLogInstance();
		if (log != null) log.log(text);
	}
	public static boolean extLogEnabled()	{
		final ILog log = Log.commonLogInstance();
		return (log != null && log.extLogEnabled());
	}
	public static void debug(String text)	{
		final ILog log = Log.commonLogInstance();
		if (log != null) log.debug(text);
	}
	public static boolean debugEnabled()	{
		final ILog log = Log.commonLogInstance();
		return (log != null && log.extLogEnabled());
	}
	public static void warning(String text) {
		final ILog log = Log.commonLogInstance();
		if (log != null) log.warning(text);
	}
	public static void err(String s, Throwable e) {
		final ILog log = Log.commonLogInstance();
		if (log != null) log.err(s, e);
	}
	public static void err(String text) {
		final ILog log = Log.commonLogInstance();
		if (log != null) log.err(text);
	}
	public static void err(Exception e) {
		final ILog log = Log.commonLogInstance();
		if (log != null) log.err(e);
	}
	public static boolean equalsIgnoreCase(String text1, String text2) {
		return BaseUtils.isNull(text1) ? BaseUtils.isNull(text2) : text1.equalsIgnoreCase(text2);
	}

	public static boolean isNull(Double d) {
		return (d == null) || isNull(d.doubleValue());
	}

	public static boolean isNull(double d) {
		return (isZero(d) || d == Double.MAX_VALUE);
	}

	public static boolean isValidValue(double d) {
		return !(d == Double.MAX_VALUE || Double.isNaN(d) || Double.isInfinite(d));
	}

	public static boolean isValidValue2(double d) {
		return !(d == Double.MIN_VALUE) && isValidValue(d);
	}
	
	public static boolean isNull(Integer i) {
		return (i == null) || BaseUtils.isNull(i.intValue());
	}

	public static String toSeparated(List objectList, String separator) {
		StringBuffer retval = new StringBuffer();

		if (objectList != null) {
			for (int count = 0, total = objectList.size(); count < total; count++) {
				if (retval.length() > 0 ) retval.append(separator);

				retval.append(objectList.get(count));
			}
		}
		return retval.toString();
	}

	public static String capitalize(String text) {
		if (isNull(text)) return "";

		final char char0 = text.charAt(0);
		return (Character.isUpperCase(char0)) ? text : Character.toUpperCase(char0) + text.substring(1);
	}
	/** @noinspection BooleanParameter*/
	public static boolean safeUnbox(Boolean val, boolean defVal)
	{
		return (val != null)? val.booleanValue(): defVal;
	}

	public static boolean safeUnbox(AtomicBoolean val)
	{
		return (val != null)? val.get(): false;
	}

	public static int safeUnbox(Integer val, int defVal)
	{
		return (val != null)? val.intValue(): defVal;
	}

	public static long safeUnbox(Long val, long defVal)
	{
		return (val != null)? val.longValue(): defVal;
	}

	public static double safeUnbox(Double val, double defVal)
	{
		return (val != null)? val.doubleValue(): defVal;
	}

	public static Double safeIntToDouble(Integer val)
	{
		return (val != null)? Double.valueOf(val.intValue()): null;
	}

	public static Integer safeDoubleToInt(Double val)
	{
		if (val == null)
		{
			return null;
		} else if (val.doubleValue() != Math.floor(val.doubleValue()) || val.isInfinite()) {
			err("Cannot safely convert double to integer without precision loss, d=" + val);
		}

		return Integer.valueOf(val.intValue());
	}
	public static boolean parseBoolean(String value) {
		return "1".equals(value) || Boolean.parseBoolean(value);
	}
	
	public static String replaceFixIdWithName(String buffer) {
		WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.instance();
		List/*<String[]>*/ rows = new java.util.ArrayList();
		int maxTagLen = 0, maxTagNameLen = 0;
		String[] elements = buffer.split("\u0001");
		for (int i = 0; i < elements.length; i++) {
			String element = elements[i];
			String[] keyVal = element.split("=", 2);
			if (keyVal.length > 1) {
				String key = keyVal[0],
				val = keyVal[1];
				try {
					int tagId = Integer.parseInt(key);
					FixTags.FixTagDescription tag = FixTags.findTag(tagId);
					if (tag != null) {
						String tagName = tag.tag();
						maxTagLen = Math.max(maxTagLen, key.length());
						maxTagNameLen = Math.max(maxTagNameLen, tagName.length());
						if (tag.equals(FixTags.DATA_FLAGS_EXTENDED))
							val += " " + decodeMarketDataFlags(val);
						rows.add(new String[] {key, tagName, val});
					} else if (descriptor != null) {
						rows.add(new String[] {key, BaseUtils.notNull(descriptor.findFieldId(tagId)), val});
					}
				} catch (NumberFormatException e) {
					err("Incoming message is malformed. Cannot convert it to user-friendly format for logging.");
					return "";
				}
			} else if (element.contains("=")) {
				rows.add(new String[] {keyVal[0], "", "null"}); //msgs with empty tag data
			} else {
				rows.add(new String[] {element});
			}
		}
		return buildMessage(maxTagLen, maxTagNameLen, rows);
	}

	public static String decodeMarketDataFlags(String s64bitString) {
		StringBuffer bits = new StringBuffer();
		WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.instance();
		final List udMasks = UDataFlagMask.getBitsFromMask(UDataFlagMask.fromBase64Stream(s64bitString));
		for (Iterator iter = udMasks.iterator(); iter.hasNext();) {
			Integer flag = (Integer) iter.next();
			String udFieldName = MktDataField.resolveFieldNameByValue(flag);
			if (isNull(udFieldName) && descriptor != null)
				udFieldName = descriptor.findFieldIdByMask(flag);
			bits.append("[")
				.append(flag)
				.append("=")
				.append((udFieldName == null)? "UNKNOWN": udFieldName)
				.append("] ");
		}
		return (udMasks.size() > 0)? bits.toString(): "no bits set";
	}
	
	public static String buildMessage(int lenTag, int lenTagName, List/*<String[]>*/ rows) {
		StringBuilder out = new StringBuilder((s_printLinebreakInsteadOfFixSeparator)? "\n": "");
		String delimName;//whether put any delims for tag names
		String tagName, tagData;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			final String[] row = (String[]) iterator.next();
			if (row.length == 3) {
				tagName = (s_printLinebreakInsteadOfFixSeparator)? prependSpaces(row[0], lenTag): row[0];
				String tagNameSep = (s_printLinebreakInsteadOfFixSeparator)?  prependSpaces(row[1], lenTagName): row[1];
				tagData = row[2];
				delimName = (s_printLinebreakInsteadOfFixSeparator)? " ": (BaseUtils.isNotNull(row[1]))? "|": "";
				out.append((s_printLinebreakInsteadOfFixSeparator)? tagNameSep: tagName);
				out.append(delimName);
				out.append((s_printLinebreakInsteadOfFixSeparator)? tagName: tagNameSep);
				out.append((s_printLinebreakInsteadOfFixSeparator)? " = ": "=");
				out.append(tagData);
				out.append((s_printLinebreakInsteadOfFixSeparator)? "\n": "\u0001");
			} else {
				out.append(row[0]);
			}
		}
		return out.toString();
	}

	public static String prependSpaces(String name, int newLen) {
		StringBuilder sb = new StringBuilder();
		for (int i=name.length(); i < newLen; sb.append(" "), i++);
		sb.append(name);
		return sb.toString();
	}
	
	public static boolean isDouble(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {}
		return false;
	}

	public static boolean isNull(Collection c) {
		return (c == null || c.isEmpty());
	}

	public static boolean isNotNull(Collection c) {
		return !BaseUtils.isNull(c);
	}

	public static String safeDecodeURL(String s, ILog log) {
		if (isNull(s))
			return "";
		
		try {
			// this matches all % characters that aren't start of a %hh character code
			// and replace them by %25 (encoded %)
			String escaped = s_percentPattern.matcher(s).replaceAll("%25");
			
			// this matches all + character and replaces them by %2B (encoded +)
			escaped = s_plusPattern.matcher(escaped).replaceAll("%2B");

			return URLDecoder.decode(escaped, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (log != null)
				log.err("Cannot decode URL: " + s);
			return "";
		}
	}

	public static boolean isNull(long l)
	{
		return (l == 0 || l == Long.MAX_VALUE);
	}



	public static boolean isZero(double d) {
		return d == 0d || d == 0.0 || d == -0.0;
	}


	public static CharSequence notNull(CharSequence o) {
		return (o == null) ? "" : o;
	}

}
