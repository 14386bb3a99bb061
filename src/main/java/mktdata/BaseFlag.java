/*
 * Pairs a numeric flag value with a name; subclasses fix the value's type, and toString prints
 * class, name and value.
 */
package mktdata;

public abstract class BaseFlag {

   public final String m_name;
   public final Number m_flag;

   public BaseFlag( Number val, String name ) {
      m_flag = val;
      m_name = name;
   }

   @Override
   public String toString() {
      return String.format( "%s, [%s]: %s", getClass().getName(), m_name, m_flag);
   }

   public Number flag() {
      return m_flag;
   }
}
