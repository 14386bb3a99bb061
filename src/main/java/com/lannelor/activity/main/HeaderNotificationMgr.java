/*
 * Routes clicks on header icons to the matching menu or screen, and its boolean result tells
 * whether the click was handled. The page menu goes to the activity's own handler, while the
 * bulletin, FYI and push-message sources open screens through the shared notification provider.
 */
package com.lannelor.activity.main;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.interfaces.SharedFactory;

public abstract class HeaderNotificationMgr {

	public static boolean onHeaderControlClick( Activity actv, ClickSource source ) {

		// A missing activity or window returns true without doing anything.
		if( actv == null || actv.getWindow() == null ) {
			return true;
		}
		View vw = actv.getWindow().getDecorView();
		View page_config_btn = vw.findViewById( R.id.vertical_ellipsis_icon_id );
		View fyi_btn = vw.findViewById( R.id.fyi_icon );

		switch( source ) {
			case PageMenu: return onPageConfigMenuClick( actv, page_config_btn );
			case Bulletin: SharedFactory.getNotificationProvider().openBulletinScreen( actv, -1 ); return true;
			case Fyi: SharedFactory.getNotificationProvider().openFyiScreen( actv, true ); return true;
			case TwsPush: SharedFactory.getNotificationProvider().openTwsPushMessages( actv, true ); return true;
			default: return false;
		}
	}

	public static boolean onPageConfigMenuClick( Activity actv, View pageMenuIcon ) {

		// Only BaseActivity subclasses have a page menu handler; any other activity returns false.
		if( actv instanceof BaseActivity ) {
			((BaseActivity) actv).onPageConfigMenuClick( pageMenuIcon );
			return true;
		}

		return false;
	}

	public static enum ClickSource {
		PageMenu, Bulletin, Fyi, TwsPush;
	}
}
