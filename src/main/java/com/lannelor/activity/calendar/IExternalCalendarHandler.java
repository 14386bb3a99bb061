/*
 * Receives addEvent calendar exports from CalendarFragmentSubscription; eventTime arrives in
 * milliseconds.
 */
package com.lannelor.activity.calendar;

public interface IExternalCalendarHandler {
    void exportToCalendar(String title, String description, long eventTime);
}
