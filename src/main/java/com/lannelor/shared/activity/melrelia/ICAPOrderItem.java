package com.lannelor.shared.activity.melrelia;

/**
 * A stored order setting: its key, default, string form for storage and how it is parsed back.
 */
public interface ICAPOrderItem
{
	public String persistentStorageKey();
	
	public void persistentStorageKey(String persistentStorageKey);
	
	public Object defaultValue();
	
	public void defaultValue(Object defaultValue);
	
	public String getStringToStore();
	
	/**
	 * Reverses getStringToStore.
	 */
	public Object getObjectFromStoredString(String stringToStore);
	
	public void dismissDialog();
		
	public void setValue(Object value);
	
	public void checkVisibility();
}
