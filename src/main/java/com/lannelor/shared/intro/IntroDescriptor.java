/*
 * Holds one intro tip's id, state and earliest display time, and round-trips the state and time
 * through a JSON record with the keys ID, ST and DTIME. canBeShown combines these. A DONE intro is
 * never shown; any other intro waits until the stored time has passed and then defers to
 * canBeShownInt, which subclasses may narrow.
 */
package com.lannelor.shared.intro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of an app intro tip.
 */
public abstract class IntroDescriptor {
  /** The unique id of this intro. */
  public final String m_id;

  /** The state of this intro */
  public State m_state = State.STATE_INITIAL;

  /** The display delay of this intro */
  public final long m_displayDelayTime; // not used

  /** The display time of this intro */
  public final long m_displayTime; // not used
  /**
   * Epoch milliseconds before which the intro is held back; 0 means no wait.
   */
  public long m_initialDisplayTime;

  public enum State {
    STATE_INITIAL(0),
    STATE_CAN_BE_SHOWN(1),
    DONE(3);

    private int m_key;

    /**
     * The keys are 0, 1 and 3, so any other key, such as 2, returns null instead of a state.
     */
    public static State getByKey(int key) {
      for (State s : values()) {
        if (s.m_key == key)
          return s;
      }
      return null;
    }

    State(int key) {
      m_key = key;
    }

    public int key() {
      return m_key;
    }
  }

  public IntroDescriptor(String id) {
    this(id, 0, 0);
  }

  public IntroDescriptor(String id, long delay, long time) {
    m_id = id;
    m_displayTime = time;
    m_displayDelayTime = delay;
  }

  public void load(JSONObject record) throws JSONException {
    // getInt and getLong throw JSONException when ST or DTIME is missing. ID is not read here,
    // because IntroStorage matches records to descriptors by id.
    m_state = State.getByKey(record.getInt("ST"));

    m_initialDisplayTime = record.getLong("DTIME");

  }

  public JSONObject encode() throws JSONException {
    JSONObject record = new JSONObject();
    encode(record);
    return record;
  }

  public void encode(JSONObject record) throws JSONException {
    record.put("ID", m_id);
    record.put("ST", m_state.key());
    record.put("DTIME", m_initialDisplayTime);
  }

  public void applyDefaults(boolean initial) {
    // true marks the intro DONE so it stays hidden, and false makes it showable.
    state(initial ? State.DONE : State.STATE_CAN_BE_SHOWN);
  }

  @Override
  public String toString() {
    return "IntroDescriptor{" +
            "id='" + m_id + '\'' +
            ", state=" + m_state +
            ", INITIAL_DISPLAY_TIME_KEY=" + m_initialDisplayTime +
            '}';
  }

  public boolean canBeShown() {
    final boolean finalShowResult;

    if (m_state == IntroDescriptor.State.DONE) {
      finalShowResult = false;
    } else if ((m_initialDisplayTime == 0) || (m_initialDisplayTime <= System.currentTimeMillis())) {
      finalShowResult = canBeShownInt();
    }else {
      finalShowResult = false;
    }
    return finalShowResult;
  }

  public boolean canBeShownInt() {
    return true;
  }

  /** Returns the id */
  public String id() {
    return m_id;
  }

  public final void initialDisplayTime(long time) {
    m_initialDisplayTime = time;
  }

  /** Returns the intro state */
  public IntroDescriptor.State state() {
    return m_state;
  }

  /** Changes intro state */
  public void state(IntroDescriptor.State state) {
    m_state = state;
  }
}
