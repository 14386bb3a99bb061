package com.lannelor.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Hands an event to the device calendar app, which lets the user confirm and save it.
 */
public class AndroidCalendarHelper {

    /**
     * @param time event start in milliseconds since the epoch
     */
    public static void exportToCalendar(String title, String description, long time, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time);
        activity.startActivity(intent);
    }
}
