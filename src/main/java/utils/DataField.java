/*
 * Abstract pairing of a display name with a FIX tag description. fixId and fromString delegate to
 * that description, and setOn adds an already built tag to the destination message, which
 * subclasses may override.
 */
package utils;

import messages.BaseMessage;
import messages.tags.FixTag;
import messages.tags.FixTags;

public abstract class DataField {

  public final String m_name;
  public final FixTags.FixTagDescription m_fixField;

  public int fixId() { return m_fixField.fixId(); }

  public DataField(String name, FixTags.FixTagDescription fieldName) {
    m_name = name;
    m_fixField = fieldName;
  }

  public FixTag fromString(String value) { return m_fixField.fromString(value); }

  public void setOn(BaseMessage destination, FixTag value) {
    destination.add(value);
  }
}
