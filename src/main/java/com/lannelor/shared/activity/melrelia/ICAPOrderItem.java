/*
 * Contract for a stored, dialog-backed setting: a storage key, a default value, conversion to and
 * from a stored string, and dialog and visibility control.
 */
package com.lannelor.shared.activity.melrelia;

public interface ICAPOrderItem<T>
{
	public String persistentStorageKey();
	
	public void persistentStorageKey(String persistentStorageKey);
	
	public T defaultValue();
	
	public void defaultValue(T defaultValue);
	
	public String getStringToStore();
	
	public T getObjectFromStoredString(String stringToStore);
	
	public void dismissDialog();
		
	public void setValue(T value);
	
	public void checkVisibility();
}
