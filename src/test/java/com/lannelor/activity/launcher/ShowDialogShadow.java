package com.lannelor.activity.launcher;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's side of Activity.showDialog, as a device runs it (registered in robolectric.properties): Robolectric's
 * ShadowActivity creates the dialog with onCreateDialog(id), which the app's screens don't override; they override
 * onCreateDialog(id, args). This creates it with onCreateDialog(id, args) and prepares it with onPrepareDialog(id,
 * dialog, args) on each show; dismissDialog, removeDialog and getDialogById keep working on ShadowActivity's dialogs.
 */
@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = reflector(DialogCallbacks.class, realActivity).onCreateDialog(id, args);
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		reflector(DialogCallbacks.class, realActivity).onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}

	/** The activity's own dialog callbacks, as it overrides them */
	@ForType(Activity.class)
	interface DialogCallbacks {
		Dialog onCreateDialog(int id, Bundle args);

		void onPrepareDialog(int id, Dialog dialog, Bundle args);
	}
}
