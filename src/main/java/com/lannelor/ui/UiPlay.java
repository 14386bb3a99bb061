/*
 * Singleton that offers scenario playback through a selection dialog and tracks a running flag.
 */
package com.lannelor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

public class UiPlay {
    /**
     * Created lazily with no locking.
     */
    public static UiPlay s_instance;
    public boolean m_running;
    public static final String[] SUPPORTED_SCENARIOS = {
            "Portfolio",
            "Quotes"
    };

    public static boolean running() {
        return UiPlay.getInstance().m_running;
    }

    public static UiPlay getInstance() {
        if (s_instance == null) {
            s_instance = new UiPlay();
        }
        return s_instance;
    }

    public void play(int type, final Activity activity) {
        S.err("UiPlay disabled during nav menu ");
    }

    public static void stop() {
        getInstance().m_running = false;
    }


    public static void play(final Activity activity) {
        // With two scenarios listed, the dialog branch is always taken.
        if(SUPPORTED_SCENARIOS.length == 1)
            UiPlay.getInstance().play(0, activity);
        else {
            BaseUIUtil.createDialogBuilder(activity)
                    .setTitle("Select scenario to play")
                    .setItems(SUPPORTED_SCENARIOS, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The selected row index becomes the scenario type, so 0 is Portfolio
                            // and 1 is Quotes.
                            Toast.makeText(activity, "UiPlay started. type=" + item, Toast.LENGTH_SHORT).show();
                            UiPlay.getInstance().play(item, activity);
                        }
                    })
                    .create()
                    .show();
        }
    }
}
