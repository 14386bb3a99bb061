/*
 * Wraps one Android SharedPreferences file with typed getters that fall back to a default and
 * typed setters that commit each write synchronously and then tell the registered IConfigListener
 * objects. Listeners live in a copy-on-write list, so a listener may add or remove listeners while
 * a notification loop runs without disturbing that loop. Each listener decides through
 * invokeInUiThread whether its callback runs directly on the caller's thread or is handed to
 * CoreSettings.invokeInUiThread. Updates are announced after the commit, removals before the key
 * is deleted, and copyFrom writes entries from another wrapper without notifying anyone.
 */
package com.lannelor.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.connection.util.BaseUtils;

import control.IConfigListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CoreSettings;
import utils.S;

public class PreferencesWrapper
{
    public final SharedPreferences             m_prefs;
    public final Context                       m_context;
    /**
     * Holds IConfigListener objects; the copy-on-write list gives each notify loop a fixed
     * snapshot of the listeners present when it started.
     */
    public final List                          m_configListeners = new CopyOnWriteArrayList();

    public PreferencesWrapper(String prefsName, Context c)
    {
        m_context = c;
        // A null name selects the app's default preferences file; otherwise the named file is
        // opened with mode MODE_APPEND.
        m_prefs = (prefsName == null) ? PreferenceManager.getDefaultSharedPreferences(c) : c.getSharedPreferences(prefsName, Context.MODE_APPEND);
    }
    
    public PreferencesWrapper(Context c)
    {
        this(null, c);
    }
    
    public List allKeys()
    {
        // Returns a new list of the keys, or an empty list when BaseUtils.isNull rejects the
        // getAll() result; changes to the returned list never reach the preferences.
        return !BaseUtils.isNull(m_prefs.getAll()) ? new ArrayList(m_prefs.getAll().keySet()) : new ArrayList();
    }
    
    public Map allValues()
    {
        // Returns the map from getAll() itself rather than a copy, so callers must not modify it,
        // as the SharedPreferences contract requires.
        return !BaseUtils.isNull(m_prefs.getAll()) ? m_prefs.getAll() : new HashMap();
    }
    
    public String getStr(String key)
    {
        // A missing key yields null.
        return m_prefs.getString(key, null);
    }
    
    public String getStr(String key, String defaultStr)
    {
        return m_prefs.getString(key, defaultStr);
    }
    
    public boolean getBool(String key)
    {
        // A missing key reads as false; getLong and getInt below likewise read a missing key as 0.
        return getBool(key, false); 
    }
    
    public boolean containsKey(String key)
    {
        return m_prefs.contains(key);
    }
    
    public boolean getBool(String key, boolean defaultBool)
    {
        return m_prefs.getBoolean(key, defaultBool);
    }

    public long getLong(String key)
    {
        return getLong(key, 0); 
    }
    
    public long getLong(String key, long defaultLong)
    {
        return m_prefs.getLong(key, defaultLong);
    }
    
    public int getInt(String key)
    {
        return getInt(key, 0); 
    }

    public int getInt(String key, int defaultInt)
    {
        return m_prefs.getInt(key, defaultInt);
    }

    public float getFloat(String key, float f)
    {
        return m_prefs.getFloat(key, f);
    }

    public boolean isEmpty()
    {
        // True when the file holds no keys at all.
        return m_prefs.getAll().isEmpty();
    }

    public boolean hasValue(String key)
    {
        return m_prefs.contains(key);
    }

    public final SharedPreferences.Editor getEditor()
    {
        // Each call returns a fresh editor whose changes stay pending until commit() or apply() is
        // called on it.
        return m_prefs.edit();
    }


    public void put(String key, String value)
    {
        // commit() writes to disk before listeners run, so a listener that reads the key sees the
        // new value. A null value makes putString drop the key, and listeners then get afterUpdate
        // with null rather than beforeRemove.
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
        notifyUpdate(key, value);
    }

    public void remove(String key)
    {

        // Listeners are told first, so those that run directly still find the old value stored.
        notifyRemove(key);
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        editor.commit();
    }

    public void put(String key, boolean value)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.commit();
        // The primitive is boxed, so listeners receive a Boolean; the long, int and float
        // overloads below pass Long, Integer and Float the same way.
        notifyUpdate(key, value);
    }
    
    public void put(String key, long value)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.commit();
        notifyUpdate(key, value);
    }

    public void put(String key, int value)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
        notifyUpdate(key, value);
    }

    public void put(String key, float value)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(key, value);
        editor.commit();
        notifyUpdate(key, value);
    }

    /**
     * Copy shared prefs from other one 
     * @param source - source of preference 
     * @param filterKey - only key from that set could be copied, or all if set is null
     */
    public void copyFrom(PreferencesWrapper source, Set filterKey)
    {
        SharedPreferences.Editor editor = m_prefs.edit();
        
        // Reads the source entries once; the loop writes them through this wrapper's own editor.
        Map sourceMap = source.m_prefs.getAll();
        for (Iterator it = sourceMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry next = (Map.Entry)it.next();
            String key = (String) next.getKey();
            // A null filter copies every source key; otherwise keys absent from the set are
            // skipped.
            if (filterKey == null || filterKey.contains(key))
            {
	            Object value = next.getValue();
	            // Only the five scalar types the editor accepts are copied; values of any other
	            // type, such as string sets, are reported and not written.
	            if (value instanceof Boolean)
	            {
	                editor.putBoolean(key, (Boolean)value);
	            }
	            else
	            if (value instanceof Float)
	            {
	                editor.putFloat(key, (Float)value);
	            }
	            else
	            if (value instanceof Integer)
	            {
	                editor.putInt(key, (Integer)value);
	            }
	            else
	            if (value instanceof Long)
	            {
	                editor.putLong(key, (Long)value);
	            }
	            else
	            if (value instanceof String)
	            {
	                editor.putString(key, (String)value);
	            }
	            else
	            {
	                S.err(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, value));
	            }
	
	            // commit() runs once for each key that passes the filter, so every copied key is
	            // persisted separately, and no listener hears about these writes.
	            editor.commit();
            }            
        }
    }   

    public void addListener(IConfigListener listener)
    {
        // Duplicates are kept out by the equals check, so the same listener is never called twice
        // for one event.
        if (!m_configListeners.contains(listener))
        {
            m_configListeners.add(listener);
        }
    }
        
    public void removeListener(IConfigListener listener)
    {
        m_configListeners.remove(listener);
    }

    public final void notifyUpdate(final String key, final Object value)
    {
        // For a put, each listener receives the key and the boxed value just committed.
        for (Iterator it = m_configListeners.iterator(); it.hasNext(); )
        {
            final IConfigListener next = (IConfigListener)it.next();
            //notify for all!
            if (next.invokeInUiThread())
            {
                // A UI-thread listener gets a Runnable that captures key and value, since the
                // callback may run at another time on another thread.
                CoreSettings.invokeInUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        next.afterUpdate(key, value);
                    }
                });
            }
            else
            {
                next.afterUpdate(key, value);
            }
        }
    }
    
    public final void notifyRemove(final String key)
    {
        // Mirrors notifyUpdate, calling beforeRemove with the key that is about to be deleted.
        for (Iterator it = m_configListeners.iterator(); it.hasNext(); )
        {
            final IConfigListener next = (IConfigListener)it.next();
            //notify for all!
            if (next.invokeInUiThread())
            {
                CoreSettings.invokeInUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        next.beforeRemove(key);
                    }
                });
            }
            else
            {
                next.beforeRemove(key);
            }
        }
    }
    
}
