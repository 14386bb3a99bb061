/*
 * Launches the bot activity, whose class comes from the shared class provider. It opens either for
 * one record, with an origin tag and an optional order, or in FYI mode. Launch failures are
 * logged, with the origin when known, rather than thrown.
 */
package com.lannelor.shared.activity.ibbot;

import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.interfaces.SharedFactory;

import control.Record;

import utils.S;

public abstract class IBBotHelper {
	public static void openIBotActivity( Context context, String origin, Record rec, OrderDataParcelable order ) {
		try {
			Intent intent = new Intent( context, SharedFactory.getClassProvider().getIBBotActivity() );
			intent.putExtra( "bot_origin", origin);
			// A null rec throws here and lands in the catch below, so no activity is started.
			intent.putExtra( "bot_conidex", rec.conidExch());
			if( order != null)
				intent.putExtra( "com.lannelor.bot.order.data", order);
			
			context.startActivity( intent );
		}
		catch( Exception e ) {
			S.log( origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
		}
	}

	public static void openIBotInFYIMode( Context context) {
		try {
			Intent intent = new Intent( context, SharedFactory.getClassProvider().getIBBotActivity());
			intent.putExtra( "fyi_bot_start", true);
			
			context.startActivity( intent );
		}
		catch( Exception e) {
			S.log( "openIBotInFYIMode: couldn't open IBBotActivity " + e.getMessage(), true);
		}
	}
}
