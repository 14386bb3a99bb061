/*
 * Builds and parses FIX-style tag=value messages whose fields are separated by SOH. A subclass
 * supplies the body through encodeBody and reacts to bad field values through notifyFixError.
 * encodeMessage writes the header with a placeholder length, then the type, the body and an
 * optional encryption flag, patches the length, and appends the tag 10 checksum. Values with
 * characters at 0x80 or above, or disallowed control characters, get each run of them replaced by
 * one '?', unless the buffer starts with the DC1 indicator. Static helpers split a message into
 * tag callbacks and extract binary data carried by tags 95 and 96.
 */
package com.connection.fix;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public abstract class FixUtils {
  public static final char FIELDSEPARATOR_CHAR = (char) 1;
  public static final char[] FIELD_SEPARATOR_CHARS = new char[] {FIELDSEPARATOR_CHAR};
  public static final String FIELDSEPARATOR = new String(FIELD_SEPARATOR_CHARS); 

  public static final Character ALLOW_UNICODE_INDICATOR = (char)17; // DC1
  
  public static final String FLD_SEP = new String(new char[] {(char)30});
  public static final String GRP_SEP = new String(new char[] {(char)29});

  /**
   * Only the characters here that are at or below 0x1f affect isInvalidChar. Tab and ESC pass,
   * while SOH and 'é' are invalid; DEL at 0x7f is accepted.
   */
  public static final String ALLOWED_CONTROL_SYMBOLS = "\t\b\n\r\f'\"\\" + GRP_SEP + FLD_SEP + (char)0x1b;
  public static final List SERVICE_FIXTAGS = Arrays.asList(new Integer[] {8, 9, 10, 52});
  
  public static boolean isServiceFixTag(Integer fixTag) {
    return SERVICE_FIXTAGS.contains(fixTag);
  }

  
  public static class NoneUnicodeSymbolException extends IllegalArgumentException {
    public final int m_noneUnicodeSymPos;

    public NoneUnicodeSymbolException(int noneUnicodeSymPos) {
      m_noneUnicodeSymPos = noneUnicodeSymPos;
    }

    public int noneUnicodeSymPos() {
      return m_noneUnicodeSymPos;
    }
  }

  public static boolean isInvalidChar(char c) {
    return c >= 0x80 || (c <= 0x1f && ALLOWED_CONTROL_SYMBOLS.indexOf(c) == -1);
  }

  /**
   * Returns the string unchanged, or logs and throws with the index of the first invalid
   * character.
   */
  public static String checkUnicodeSafety(int fixTag, String s) {
    final int i = indexOfUnicode(s);
    
    if (i >= 0) {
      BaseLog.warning("Fix Message contains Unicode/control chars. Field=" + fixTag + " Value=[" + s + "]@" + i );
      throw new NoneUnicodeSymbolException(i);
    }
    return s;
  }

  public static int indexOfUnicode(String s) {
    final int start = 0;
    final int end = s.length();
    for (int i = start ; i < end; i++) {
      if (isInvalidChar(s.charAt(i))) {
        return i;
      }
    }
    return -1;
  }


  public static String normalizeString(String s) {
    if (BaseUtils.isNull(s))
      return "";

    final int pos = indexOfUnicode(s);
    // The string is rebuilt only when an invalid character exists, starting from that position.
    if (pos >= 0)
      s = normalizeInt(s, pos).toString();

    return s;
  }


  public static String normalizeString(String s, int truncateLength) {
    if (BaseUtils.isNull(s) || truncateLength == 0)
      return normalizeString(s);

    
    final StringBuffer resultBuff;
    
    final int pos = indexOfUnicode(s);
    if (pos >= 0)
      resultBuff = normalizeInt(s, pos);
    else
      resultBuff = new StringBuffer(s);
    
    // A positive length keeps leading characters and a negative one keeps trailing ones: "abcdef"
    // with 2 gives "ab", and with -2 deletes 0..4, giving "ef". Zero means no truncation.
    if (resultBuff.length() > Math.abs(truncateLength))
      if (truncateLength > 0)
        resultBuff.setLength(truncateLength);
      else
        resultBuff.delete(0, resultBuff.length() + truncateLength);
     
    return resultBuff.toString();
  }


  public static StringBuffer normalizeInt(String s, int pos) {
    final StringBuffer resB = new StringBuffer(s.substring(0, pos));
    boolean inUnicodeSeq = false;
    // Characters before pos are copied unchanged, and each run of invalid characters collapses
    // into one '?'. For example, "a" then 'é', 'è', "b", SOH, "c" becomes "a?b?c".
    for (int i = pos, end = s.length(); i < end; i++) {
      final char c = s.charAt(i);
      if (isInvalidChar(c)) {
        if (!inUnicodeSeq)
          resB.append('?');
        inUnicodeSeq = true;
      }
      else {
        inUnicodeSeq = false;
        resB.append(c);
      }
    }

    return resB;
  }


  public void addFieldWithoutEmptyCheck(StringBuffer message, int fixTag, String val) {
    if (val == null)
      val = "";

    // A DC1 as the first character of the buffer turns off the character check for every field
    // later added to it.
    final boolean allowUnicode = message.length() > 0 && ALLOW_UNICODE_INDICATOR == message.charAt(0);
    
    message.append(fixTag).append('=');
    
    if (!allowUnicode) {
      try {
        val = checkUnicodeSafety(fixTag, val);
      }
      catch (final NoneUnicodeSymbolException e) {
        BaseLog.warning("Fix Message contains Unicode/control chars. Field=" + fixTag + " Value=[" + val + "]@" + e.noneUnicodeSymPos() );
        notifyFixError();
        // Instead of being rejected, the bad value is repaired from the reported position, after
        // the subclass is notified.
        val = normalizeInt(val, e.noneUnicodeSymPos()).toString();
      }
    }
    message.append(val).append(FIELDSEPARATOR);
  }


  public void addField(StringBuffer message, int fixTag, String val) {
    // Empty values, as judged by BaseUtils.isNull, add nothing. addFieldWithoutEmptyCheck writes
    // "tag=" even for null.
    if (BaseUtils.isNull(val))
      return;

    addFieldWithoutEmptyCheck(message, fixTag, val);
  }


  public abstract void encodeBody(StringBuffer message);


  public String encodeMessage(String messageType) {
    StringBuffer message = new StringBuffer();
    addField(message, 8, "FIX.4.1");
    // "8=FIX.4.1" plus its separator takes 10 characters, so "9=" sits at 10-11 and the
    // placeholder at 12-15. The delete and insert below replace exactly that span.
    addField(message, 9, "0000");
    addField(message, 35, messageType);
    encodeBody(message);
    includeEncryptionFlagIfNeeded(message);
    // 17 = length of the BeginString and BodyLength fields
    final int bodyLength = message.length() - 17;
    message.delete(12, 16);
    message.insert(12, BaseUtils.leftFilled(bodyLength, 4));

    // The checksum is taken over the final header and body, after the length is patched and before
    // tag 10 is appended.
    encodeTrailer(message, message.toString());

    return message.toString();
  }

  public void includeEncryptionFlagIfNeeded(StringBuffer message) {
  }

  public final void encodeTrailer(StringBuffer buff, String message) {
    int check = 0;
    for (int i = 0, len = message.length();  i < len; i++)
      check += message.charAt(i);

    // Char codes are summed and reduced modulo 256; a sum of 1234 gives 210, written with
    // BaseUtils.leftFilled to width 3.
    check %= 256;

    addField(buff, 10, BaseUtils.leftFilled(check, 3));
  }
  
  public static interface IFixMap {
    void putFixValue(int tag, String value);
    
  }

  public static void parseData(String data, FixUtils.IFixMap fixMap) {
    final StringTokenizer t = new StringTokenizer(data, FIELDSEPARATOR);
    int dlen = 0;

    while (t.hasMoreTokens()) {
      final String s = t.nextToken();
      final int ind = s.indexOf('=');
      // Tokens without '=' or starting with '=' are skipped, and a non-numeric tag makes parseInt
      // throw.
      if (ind > 0) {
        final int tag = Integer.parseInt(s.substring(0, ind));
        final String tval = s.substring(ind + 1);
        int len = tval.getBytes().length;
        // After a 95 length field, the next value may itself contain separators. Following tokens
        // are consumed until their byte counts add up to the declared length, so pieces of the
        // data are not parsed as fields.
        while (dlen != 0 && len != dlen && t.hasMoreTokens()) {
          len += t.nextToken().getBytes().length;
        }

        // Only the field right after 95 gets this treatment, because every other tag resets dlen
        // to zero.
        if (tag == 95)
          dlen = Integer.parseInt(tval);
        else
          dlen = 0;

        // The 95 length reaches the map, but the raw 96 data is not passed on.
        if (tag != 96) {
          fixMap.putFixValue(tag, new String(tval));
        }
      }
    }
  }

  public static byte[] stringToBinary(String str) {
    // ISO-8859-1 maps each char 0-255 to one byte, so data round-trips with bytesToString.
    return str != null ? str.getBytes(StandardCharsets.ISO_8859_1) : null;
  }

  public static String bytesToString(byte[] decodedContent, int offset, int length) {
    return new String(decodedContent, offset, length, StandardCharsets.ISO_8859_1);
  }

  public static byte[] extractCompressedBody(String data) throws ParseException {
    int startOfDataLen = data != null ? data.indexOf("95=") : -1;
    if (startOfDataLen == -1) {
      throw new ParseException("Tag 95 not found", 0);
    }

    int endOfDataLen = data.indexOf(FixUtils.FIELDSEPARATOR_CHAR, startOfDataLen);
    if (endOfDataLen == -1) {
      throw new ParseException("Field separator not found", -1);
    }
    
    startOfDataLen += 3;
    String strDataLength = data.substring(startOfDataLen, endOfDataLen);
    
    int dataLength;
    try {
      dataLength = Integer.parseInt(strDataLength);
    }
    catch (NumberFormatException e) {
      throw new ParseException("Invalid data length: " + strDataLength, startOfDataLen);
    }
    
    if (dataLength <= 0)
      throw new ParseException("Invalid data length: " + dataLength, startOfDataLen);

    ++endOfDataLen;
    int startOfDataField = data.indexOf("96=", endOfDataLen);
    // Tag 96 must begin immediately after the separator that ends the 95 field.
    if (startOfDataField != endOfDataLen) {
      throw new ParseException("Tag 96 not found", endOfDataLen);
    }
    startOfDataField += 3;
    
    // For "95=3", SOH, "96=abc", SOH: the length is 3, the data starts at 8 and ends at 11, where
    // a separator is required. The result is the bytes of "abc".
    int endOfDataField = startOfDataField + dataLength;
    // A separator must follow the data field, so an equal end is not enough data.
    if (endOfDataField >= data.length()) {
      throw new ParseException("Not enough data", startOfDataField);
    }
      
    if (data.charAt(endOfDataField) != FIELDSEPARATOR_CHAR)
      throw new ParseException("Invalid data length", -1);
      
    return stringToBinary(data.substring(startOfDataField, endOfDataField));
  }

  /**
   * Called whenever addFieldWithoutEmptyCheck has to replace invalid characters in a value.
   */
  public abstract void notifyFixError();
}
