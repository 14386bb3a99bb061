/*
 * Holds string key/value pairs and turns them into a single string and back through an
 * AbstractConfigMap that uses the string parser. The field separator passed to the constructor
 * overrides the map's default, and the no-argument constructor keeps the default. setData()
 * replaces the whole contents, and getData() hands out a separate copy.
 */
package com.lannelor.shared.persistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

public class BaseEncodableStorage implements IEncodable, IDecodable {
  public final AbstractConfigMap m_data;
  public final String m_separator;

  public BaseEncodableStorage(String separator) {
    m_data = new AbstractConfigMap() {
      @Override public String fieldSeparator() {
        // A null separator defers to the map's built-in default, which is what the no-argument
        // constructor relies on.
        return m_separator != null ? m_separator : super.fieldSeparator();
      }

      @Override public IParser getParser() {
        return STRING_PARSER;
      }

    };
    m_separator = separator;
  }

  public BaseEncodableStorage() {
    this(null);
  }

  @Override
  public void decode(String str) {
    m_data.decode(str);
  }

  @Override
  public String encode() {
    return m_data.encode();
  }

  public void setData(Map<String, String> data) {
    // Clearing first means keys missing from the new map do not survive from earlier data.
    m_data.clear();
    m_data.putAll(data);
  }

  @SuppressWarnings( "unchecked" )
  public Map<String, String> getData() {
    // A fresh HashMap is returned, so callers can change it without touching the stored map;
    // iteration order is not kept.
    Map <String, String> map = new HashMap<>();
    for( Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) m_data.entrySet() ) {
      map.put( entry.getKey(), entry.getValue() );
    }
    return map;
  }
}
