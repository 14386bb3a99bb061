/*
 * Holds one FIX tag and its value, built either from the two parts or by parsing "tag=value" text.
 */
package com.connection.fix;

import com.connection.util.BaseLog;
import com.connection.util.StringTokenizer;

public class FixPair {
  public final String m_tag;
  public String m_val;

  public int intVal() {
    return Integer.parseInt(m_val);
  }


  public FixPair(String fixTag, String val) {
    m_tag = fixTag;
    m_val = val;
  }


  public FixPair(String pair) {
    StringTokenizer t = new StringTokenizer(pair, "=");
    m_tag = t.nextToken();
    if (t.hasMoreTokens())
      m_val = pair.substring(pair.indexOf(m_tag) + m_tag.length() + 1);
    else
      BaseLog.err("Error: tag " + m_tag + " has no value");
  }


  public String toString() {
    return m_tag + '=' + m_val;
  }


  public String tag() {
    return m_tag;
  }


  public String val() {
    return m_val;
  }

}
