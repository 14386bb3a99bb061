/*
 * Receives the bulletin the handler picks while navigating or updating.
 */
package com.lannelor.shared.bulletin;

import notify.NotifyBulletinMessage;

public interface IBulletinDetailsViewer {
	/**
	 * Bulletin may be null when the handler list is empty.
	 */
	void updateFromBulletinHandler( NotifyBulletinMessage bulletin);
	void onScreen( boolean on);
}//IBulletinDetailsViewer
