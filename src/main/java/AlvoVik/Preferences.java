/*
 * Forwards every string and integer preference read, write and removal to the IPlatformAccessor
 * set by initialize or directly on the public field. It keeps no values of its own, so any call
 * made before an accessor is set throws NullPointerException.
 */
package AlvoVik;

/**
 * Generic wrapper around preferences. The values are fetched and stored through the accessor.
 */
public final class Preferences {

	public IPlatformAccessor theAccessor;

    public String fetchStringValue(String key){
    	return theAccessor.fetchPrefStringValue(key);
    }

    public Integer fetchIntValue(String key){
    	return theAccessor.fetchPrefIntValue(key);
    }
    
    public boolean removeValue(String key){
    	return theAccessor.removePrefValue(key);
    }

    public void storeStringValue(String key, String val){
        theAccessor.storePrefStringValue(key, val);
    }

    public void storeIntValue(String key, int val){
        theAccessor.storePrefIntValue(key, val);
    }

	public void initialize(IPlatformAccessor theAccessor) {
		this.theAccessor = theAccessor;
	}
}
