/*
 * Keeps intro records as JSON objects in a map keyed by ID, and converts them to and from a string
 * of the form {RECORDS: [...]}. decode fills the map from saved text, then loadIntros pushes each
 * matching record into its descriptor. saveIntros rebuilds the map from the descriptors, then
 * encode serializes it. decode, saveIntros and encode lock the map itself while they work on it.
 */
package com.lannelor.shared.intro;

import com.connection.util.BaseUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import persistent.IDecodable;
import persistent.IEncodable;

import utils.NamedLogger;

/*
{
  RECORDS: [record1, record2, ...]
}
 */
public class IntroStorage implements IDecodable, IEncodable {
  public static final NamedLogger LOG = new NamedLogger("IntroStorage");

  public final Map m_configRecords;

  public IntroStorage() {
    m_configRecords = new ConcurrentHashMap();
  }

  public void decode(String data) {
    synchronized(m_configRecords) {
      // Clearing first means input that BaseUtils.isNull rejects leaves an empty map, not stale
      // records.
      m_configRecords.clear();

      if (BaseUtils.isNull(data)) {
        return;
      }

      JSONObject jData = data(data);
      // data() adds an empty RECORDS array when one is missing, so malformed text yields zero
      // records here.
      JSONArray records = jData.optJSONArray("RECORDS");

      for (int i = 0; i < records.length(); ++i) {

        JSONObject record = null;
        try {
          record = records.getJSONObject(i);
          // A later record with the same ID replaces an earlier one. A bad entry is logged and
          // skipped.
          m_configRecords.put(record.getString("ID"), record);
        } catch (JSONException e) {
          LOG.err("Record decode failed!", e);
        }
      }
    }
  }

  /**
   * Null input gives {RECORDS: []} without logging. Unparsable text, or a RECORDS value that is
   * not an array, is logged and replaced with an empty object or array.
   */
  public final JSONObject data(String data) {
    JSONObject jData;
    boolean nullData = BaseUtils.isNull(data);
    try {
      jData = nullData ? new JSONObject() : new JSONObject(data);
    } catch (JSONException e) {
      if (!nullData) {
        LOG.err("Failed to parse JSON!", e);
      }
      jData = new JSONObject();
    }

    try {
      jData.getJSONArray("RECORDS");
    } catch (JSONException e) {
      if (!nullData) {
        LOG.err("Failed to parse JSON RECORDS!", e);
      }
      JSONArray ar = new JSONArray();
      try {
        jData.put("RECORDS", ar);
      } catch (JSONException e1) {}
    }
    return jData;
  }

  public void saveIntros(List introDescriptors) {
    synchronized(m_configRecords) {
      // Descriptors no longer in the list lose their records, because the map is rebuilt rather
      // than merged.
      m_configRecords.clear();

      for (Iterator iterator = introDescriptors.iterator(); iterator.hasNext(); ) {
        IntroDescriptor descriptor = (IntroDescriptor) iterator.next();
        JSONObject record = null;
        try {
          record = descriptor.encode();
          if (record != null) {
            m_configRecords.put(record.getString("ID"), record);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public String encode() {
    // data(null) supplies a fresh object holding an empty RECORDS array to fill.
    JSONObject jsonData = data(null);

    synchronized (m_configRecords) {

      JSONArray records = jsonData.optJSONArray("RECORDS");

      Collection entries = m_configRecords.values();

      Iterator iterator = entries.iterator();

      while (iterator.hasNext()) {
        JSONObject jObj = (JSONObject)iterator.next();
        // Array order follows the map's iteration order, not the order of the descriptors.
        records.put(jObj);
      }
    }

    return jsonData.toString();
  }

  public void loadIntros(List introDescriptors) {
    for (Iterator iterator = introDescriptors.iterator(); iterator.hasNext(); ) {
      IntroDescriptor descriptor = (IntroDescriptor) iterator.next();
      // Descriptors with no stored record keep their current fields.
      JSONObject record = (JSONObject) m_configRecords.get(descriptor.id());

      if (record != null) {
        try {
          descriptor.load(record);
        } catch (JSONException e) {
          LOG.err("Failed to load descriptor JSON!", e);
        }
      }
    }
  }
}
