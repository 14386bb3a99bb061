/*
 * Holds telemetry for one order ticket. Security type, new-ticket, close-position and side are
 * fixed at construction, while simple mode and condition JSON are set later. It also keeps an
 * ordered list of touched input fields. Each Field records an id, a touch time string, the input
 * methods that touched it, and the last one. Fields are equal by id alone, so containsField and
 * getField can find a stored entry using a throwaway Field built from the id.
 */
package control;

import contract.SecType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

public class OrderEntryTelemetryDataHolder {
  public final static class Field {
    public final String m_id;
    /**
     * LinkedHashSet keeps first-touch order and drops repeats, e.g. Keyboard, Spinner, Keyboard
     * leaves [Keyboard, Spinner].
     */
    public final LinkedHashSet<String> m_touchedBy = new LinkedHashSet<>();

    public String m_t;
    public String m_touchedLast;

    /**
     * A new field has an empty time, an empty touchedBy set and Default as its last toucher.
     */
    public Field(final String fieldId) {
      m_id = fieldId;
      m_t = "";
      m_touchedLast = "Default";
    }

    /**
     * Only the id takes part in equals and hashCode, so list lookups ignore the touch data.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final Field field = (Field)o;
      return m_id.equals(field.m_id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(m_id);
    }

    public final String getId() {
      return m_id;
    }

    public final String getT() {
      return m_t;
    }

    public final LinkedHashSet<String> getTouchedBy() {
      return m_touchedBy;
    }

    public final String getTouchedLast() {
      return m_touchedLast;
    }

    public final void setT(final String t) {
      m_t = t;
    }

    public final void setTouchedLast(final String touchedLast) {
      m_touchedLast = touchedLast;
    }
  }

  public final SecType m_secType;
  public final boolean m_closePos;
  public final boolean m_newTicket;
  public final char m_side;
  public boolean m_simple;
  public String m_conditionListJsonString;
  public final ArrayList<Field> m_fields = new ArrayList<>();

  public OrderEntryTelemetryDataHolder(final SecType secType, final boolean newTicket, final boolean closePos, final char side) {
    m_secType = secType;
    m_newTicket = newTicket;
    m_closePos = closePos;
    m_side = side;
  }

  public boolean containsField(final String fieldId) {
    return m_fields.contains(new Field(fieldId));
  }

  /**
   * The id must be present, as checked with containsField. Otherwise indexOf returns -1 and get
   * throws IndexOutOfBoundsException.
   */
  public Field getField(final String fieldId) {
    return m_fields.get(m_fields.indexOf(new Field(fieldId)));
  }

  public final boolean getClosePos() {
    return m_closePos;
  }

  public String getConditionListJsonString() {
    return m_conditionListJsonString;
  }

  /**
   * Returns the live list itself. Nothing here stops two Fields with the same id from being added
   * through it.
   */
  public final ArrayList<Field> getFields() {
    return m_fields;
  }

  public final boolean getNewTicket() {
    return m_newTicket;
  }

  public final SecType getSecType() {
    return m_secType;
  }

  public final char getSide() {
    return m_side;
  }

  public boolean getSimple() {
    return m_simple;
  }

  public void setConditionListJsonString(final String conditionListJsonString) {
    m_conditionListJsonString = conditionListJsonString;
  }

  public void setSimple(final boolean simple) {
    m_simple = simple;
  }
}
