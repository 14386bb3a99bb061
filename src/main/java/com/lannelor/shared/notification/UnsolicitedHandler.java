/*
 * Handles unsolicited key/value messages. For the key SPRDIDS, the value is a comma-separated list
 * of ids, and each id is saved as a server-suppressed message. Other keys are ignored.
 */
package com.lannelor.shared.notification;

import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import notify.IUnsolicitedListener;
import notify.UnsolicitedMessage;

import utils.S;

public class UnsolicitedHandler implements IUnsolicitedListener {


	@Override
	public void unsolicitedNotify(UnsolicitedMessage aMessage) {
		if(aMessage.key().equals("SPRDIDS")){
			// For example, the value "12,34" gives the ids "12" and "34", each stored with an
			// empty value. Parts are not trimmed, so in "12, 34" the second id keeps its leading
			// space.
			String[] keys = aMessage.value().split(",");
			for(String key : keys){
				// Storage is looked up for each id. If it is null, that id is skipped silently.
				IUserPersistentStorage ups = UserPersistentStorage.instance();
				if(ups != null){
					ups.serverSuppressedMessages().put(key, "");
					// Saving happens after every put, so a list of three ids writes storage three
					// times.
					ups.saveServerSuppressedMessages();
					S.log("suppressed message for id=" + key, true);
				}
			}
		}
	}

}
