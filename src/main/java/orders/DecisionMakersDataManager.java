/*
 * Fetches the list of decision makers through a "dm" request and caches it in a shared singleton.
 * The first requestDecisionMakersIfNeeded call sends the request, and callers that arrive before
 * the reply have their callbacks queued. The command's ok or fail handler fills or clears the
 * list, marks the reply received and runs the queued callbacks. resetDecisionMakers returns to the
 * unsent state so the next call requests again.
 */
package orders;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class DecisionMakersDataManager {
  /**
   * Sentinel returned by getByName when nothing matches, so lookups never return null;
   * DecisionMaker.isNull treats it the same as null.
   */
  public static final DecisionMaker NULL = new DecisionMaker("", "");
  public static final DecisionMakersDataManager INSTANCE = new DecisionMakersDataManager();
  /**
   * Copy-on-write, so readers can iterate while a reply handler clears and refills the list.
   */
  public List m_decisionMakers = new CopyOnWriteArrayList();
  public DecisionMaker m_defaultDecisionMaker;

  public final DecisionMakerCommand m_command = new DecisionMakerCommand();
  /**
   * Also serves as the lock that orders the queuing of callbacks against the handlers setting this
   * flag.
   */
  public final AtomicBoolean m_responseReceived = new AtomicBoolean(false);
  public final AtomicBoolean m_requestSent = new AtomicBoolean(false);
  public List m_listeners = new CopyOnWriteArrayList();

  public boolean requestSent() {
    return m_requestSent.get();
  }

  public List decisionMakersCopy() {
    List copy = new ArrayList();
    copy.addAll(m_decisionMakers);
    return copy;
  }

  /**
   * The compare-and-set lets exactly one caller send the request until the next reset. The check
   * and the listener add share a lock with the handlers' flag update. A callback is therefore
   * either queued before the flag turns true and run later by the handler, or sees the flag true
   * and runs here at once, outside the lock. A null callback only triggers the request.
   */
  public void requestDecisionMakersIfNeeded(Runnable onResponse) {
    if (m_requestSent.compareAndSet(false, true)) {
      DecisionMakerMessage message = DecisionMakerMessage.createMessage();
      Control.instance().sendMessage(message, m_command);
    }

    synchronized (m_responseReceived) {
      if (!m_responseReceived.get()) {
        if (onResponse != null) {
          m_listeners.add(onResponse);
        }
        return;
      }
    }
    if (onResponse != null) {
      onResponse.run();
    }
  }

  /**
   * Clears flags and data so the next request call sends again; queued callbacks are kept.
   */
  public void resetDecisionMakers() {
    m_requestSent.set(false);
    m_responseReceived.set(false);
    m_decisionMakers.clear();
    m_defaultDecisionMaker = null;
  }

  /**
   * Matches on either id or display name and returns the first hit in list order. A name that
   * BaseUtils.isNotNull rejects, or no match at all, gives NULL.
   */
  public DecisionMaker getByName(String decisionMaker) {
    if (BaseUtils.isNotNull(decisionMaker)) {
      for (Iterator iterator = m_decisionMakers.iterator(); iterator.hasNext(); ) {
        DecisionMaker dm = (DecisionMaker) iterator.next();
        if (BaseUtils.equals(dm.id(), decisionMaker) || BaseUtils.equals(dm.displayName(), decisionMaker)) {
          return dm;
        }
      }
    }
    return NULL;
  }

  public List decisionMakers() {
    return m_decisionMakers;
  }

  public DecisionMaker defaultDecisionMaker() {
    return m_defaultDecisionMaker;
  }

  /**
   * Stores NULL rather than null when the name is not found, unlike the reply handler, which
   * leaves null when no entry matches the default.
   */
  public void defaultDecisionMaker(String decisionMaker) {
    m_defaultDecisionMaker = getByName(decisionMaker);
  }

  public static class DecisionMaker {
    public String m_id;
    public String m_displayName;

    /**
     * Reads the required "code" and "name" keys; getString throws JSONException when either is
     * missing, and the reply handler catches it.
     */
    public DecisionMaker(JSONObject json) throws JSONException {
      this(json.getString("code"), json.getString("name"));
    }

    public DecisionMaker(String id, String displayName) {
      m_id = BaseUtils.notNull(id);
      m_displayName = BaseUtils.notNull(displayName);
    }

    public static boolean isNull(DecisionMaker dm) {
      return dm == null || dm == NULL;
    }

    /**
     * Two entries are equal only when both id and display name match, and hashCode combines the
     * same two fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DecisionMaker that = (DecisionMaker)o;

      if (!m_id.equals(that.m_id)) return false;
      if (!m_displayName.equals(that.m_displayName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = m_id.hashCode();
      result = 31 * result + m_displayName.hashCode();
      return result;
    }

    public String displayName() {
      return m_displayName;
    }

    public String id() {
      return m_id;
    }
  }

  public static class DecisionMakerMessage extends BaseMessage {
    public static String TYPE = "dm";

    public DecisionMakerMessage() {
      super(TYPE);
    }

    public static DecisionMakerMessage createMessage() {
      DecisionMakerMessage msg = new DecisionMakerMessage();
      msg.addRequestId();
      return msg;
    }
  }

  /**
   * Inner, non-static class, so its handlers write the enclosing manager's fields directly.
   */
  public class DecisionMakerCommand extends BaseOkFailCommand {
    @Override
    public void ok(MessageProxy bean) {
      // Old data is cleared first, so a parse that throws partway leaves only the entries read
      // before the error.
      m_decisionMakers.clear();
      m_defaultDecisionMaker = null;
      MapIntToString groups = FixParsingHelper.splitToGroups(bean.message());
      FixTags.StringTagDescription payload = FixTags.JSON_PAYLOAD;

      String jsonFromStream = payload.fromStream(groups, 0);
      if (jsonFromStream != null) {
        try {
          JSONObject json = new JSONObject(jsonFromStream);
          String defaultDecisionMaker = json.optString("default_decision_maker");
          JSONArray decision_makers = json.optJSONArray("decision_makers");
          if (decision_makers != null) {
            for (int i = 0; i < decision_makers.length(); i++) {
              DecisionMaker dm = new DecisionMaker(decision_makers.getJSONObject(i));
              m_decisionMakers.add(dm);
              // The default is picked by matching ids while the list is built; with duplicate ids
              // the last match wins.
              if (BaseUtils.isNotNull(dm.id()) && BaseUtils.equals(dm.id(), defaultDecisionMaker)) {
                m_defaultDecisionMaker = dm;
              }
            }
          }
        } catch (JSONException e) {
          S.err(e.getMessage(), e);
        } finally {
          // Runs whether parsing succeeded or threw. The flag is set under the lock before
          // iterating, so no callback can be queued after the snapshot and be missed.
          synchronized (m_responseReceived) {
            m_responseReceived.set(true);
          }
          for (Iterator iterator = m_listeners.iterator(); iterator.hasNext(); ) {
            Runnable runnable = (Runnable) iterator.next();
            runnable.run();
          }
          m_listeners.clear();
        }
      }
    }

    @Override
    public void fail(String error) {
      // A failed reply still marks the request as answered and runs the callbacks, which then see
      // an empty list and no default.
      m_decisionMakers.clear();
      m_defaultDecisionMaker = null;
      synchronized (m_responseReceived) {
        m_responseReceived.set(true);
      }
      for (Iterator iterator = m_listeners.iterator(); iterator.hasNext(); ) {
        Runnable runnable = (Runnable) iterator.next();
        runnable.run();
      }
      m_listeners.clear();
      S.err("Decision Makers error response received, error: " + error);
    }
  }
}
