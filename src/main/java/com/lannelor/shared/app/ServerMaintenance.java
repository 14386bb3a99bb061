/*
 * Reports whether the current UTC day is Saturday or Sunday, with a static flag that inverts the
 * answer for every caller.
 */
package com.lannelor.shared.app;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class ServerMaintenance 
{
	public static boolean m_negate;
	
    public static Calendar m_calendar;
    public static Calendar getCalendar() 
    {
        // Created once and reused; each check resets its time to now.
        if (m_calendar == null)
            m_calendar = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
        return m_calendar;
    }

    public static boolean isServerMaintenance() 
    {
        Calendar gc = getCalendar();
        gc.setTimeInMillis (System.currentTimeMillis());
        int dayOfWeek = gc.get (Calendar.DAY_OF_WEEK);
        
        // Example: with m_negate set, a Saturday yields false and a Wednesday yields true.
        return m_negate ^ (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
    }
    
    public static boolean toggleNegateMaintenance()
    {
    	return (m_negate = !m_negate);
    }

}
