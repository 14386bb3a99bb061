/*
 * Base class for outgoing NS messages that holds a message type and a version and writes the
 * common text header. It also works out which maximum NS version to advertise from the build kind,
 * and which features that version turns on.
 */
package com.connection.jauthentication;

import utils.BaseDeviceInfo;

public abstract class NSMsg {
	public final static String DELIM_STR = String.valueOf(';');
	
	// Incoming:
	public final static int NS_ERROR_RESPONSE = 519;
	public final static int NS_REDIRECT = 524;
	public final static int NS_SECURE_CONNECTION_START = 533;
	public final static int NS_SECURE_MESSAGE = 534;
	public final static int NS_SECURE_ERROR = 535;

	
	// Max. Changeable
	public static int CHANGABLE_MAX_VERSION = 49;
	
	public final int m_msgType;
	public final int m_version;

	public NSMsg(int msgType, int version ) {
		m_msgType = msgType;
		m_version = version;
	}

	/**
	 * Builds "#%#%", four "0000" padding characters, then the version and type, each followed by
	 * ';' (for example "#%#%000038;532;"). The padding takes bytes 4 to 7, where fillMsgLength
	 * writes when its flag is set.
	 */
	public String encodeBody() {
		StringBuffer retVal = new StringBuffer();

		// ----- prefix
		// (1) common header prefix
		retVal.append("#%#%");

		// (2) padding
		retVal.append("0000");
		
		// (3) optional version prefix
		if( versionPrefix() != null )
			retVal.append( versionPrefix() );
		
		// (4) version + message type, each followed by ';'
		retVal.append(Integer.toString(m_version));
		retVal.append(DELIM_STR);
		retVal.append(Integer.toString(m_msgType));
		retVal.append(DELIM_STR);

		return retVal.toString();
	}

	public final String versionPrefix() {
		return null;
	}

	public int version() {
		return m_version;
	}
	
    public static int maxNsMsgVersion() {
        // Dev and daily builds use the mutable CHANGABLE_MAX_VERSION, which defaults to 49; every
        // other build gets 49.
        return BaseDeviceInfo.instance().isDailyOrDevBuild() ? CHANGABLE_MAX_VERSION : 49;
    }

    public static int maxNsMsgVersion(boolean allowChangableVersion) {
        // Passing false pins the result to 45 whatever the build.
        return allowChangableVersion ? maxNsMsgVersion() : 45;
    }

    /**
     * For example, an advertised 49 with message version 38 stays 49, while an advertised 38
     * becomes 0.
     */
    public int calcMaxVersion(int advertisedMaxVersion, int msgVersion) {    	
    	// do not advertise a max version equal to the message version
    	return advertisedMaxVersion == msgVersion ? 0 : advertisedMaxVersion;
    }

    public static boolean supportsShortTokenHashes() {
        // In a dev build, setting CHANGABLE_MAX_VERSION below 49 turns this off.
        return maxNsMsgVersion() >= 49;
    }
    
    public static boolean supportsNewFixComp( int maxNsVersion ) {
        return maxNsVersion >= 43;
    }
}
