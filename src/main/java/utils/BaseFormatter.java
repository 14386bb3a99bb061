/*
 * A replaceable shared number formatter. The default ignores the pattern and uses Double.toString
 * and Double.parseDouble, and initInstance swaps in a subclass.
 */
package utils;

import java.text.ParseException;

public class BaseFormatter {

  public static BaseFormatter s_instance = new BaseFormatter();

  public String formatEn(String pattern, double value) {
    return Double.toString(value);
  }

  /**
   * In this default, bad text raises NumberFormatException rather than ParseException.
   */
  public double parseEn(String pattern, String value) throws ParseException {
    return Double.parseDouble(value);
  }

  public static void initInstance(BaseFormatter formatter) {
    s_instance = formatter;
  }

  public static BaseFormatter instance() {
    return s_instance;
  }
}
