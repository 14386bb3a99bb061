/*
 * Lets an implementer be handed an AppCompat dialog fragment to show fullscreen.
 */
package com.lannelor.shared.app;

import androidx.appcompat.app.AppCompatDialogFragment;

public interface IFullscreenDialogActivity {
    void showFullscreenDialog(AppCompatDialogFragment fullscreenDialog);
}
