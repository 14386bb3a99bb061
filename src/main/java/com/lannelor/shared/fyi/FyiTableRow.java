/*
 * Represents one FYI notification record as a table row, or, with no record, a placeholder row
 * shown with the LOAD_MORE text. The record constructor works out the display date, the display
 * time and whether the record was published today; accessors pass through to the record and return
 * null or false for a placeholder. Expanding the row sets it OPENED and, on the first expansion of
 * an unread record whose disclaimer was read, marks it read locally and through FYIManager.
 * Collapsing resets the row to PLAIN.
 */
package com.lannelor.shared.fyi;

import amc.table.BaseTableRow;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.intro.FYIIntro;
import com.lannelor.shared.intro.IFYIIntroInflater;

import feature.fyi.lib.model.FYINotification;

import fyi.FYIManager;
import fyi.FyiDataRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FyiTableRow extends BaseTableRow
{
   /**
    * PLAIN is the default for a collapsed row; OPENED and CLOSED are set by expansion and by
    * switchRowState.
    */
   public enum FyiRowState
   {
      PLAIN, OPENED, CLOSED;

      public boolean isClosed()
      {
         return this == CLOSED;
      }

      public boolean isOpened()
      {
         return this == OPENED;
      }

      public boolean isPlain()
      {
         return this == PLAIN;
      }
   }

   /**
    * Shared by all rows; every record constructor resets this Calendar's time zone and time.
    */
   public static final Calendar CALENDAR = Calendar.getInstance();
   public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm");
   public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd");

   public final FyiDataRecord m_fyiDataRecord;

   public final String m_publishDate, m_publishTime;
   public final boolean m_isToday;

   public boolean m_configurable;
   public int m_fakeTextId;
   public FyiRowState m_rowState;
   public boolean m_showDisclaimer;

   /**
    * Placeholder row with no record, flagged auxiliary and treated as today.
    */
   public FyiTableRow()
   {
      m_configurable = false;
      m_fakeTextId = R.string.LOAD_MORE;
      m_rowState = FyiRowState.PLAIN;
      m_showDisclaimer = false;

      m_fyiDataRecord = null;
      m_publishDate = null;
      m_publishTime = null;
      m_isToday = true;
      auxiliary(true);
   }

   /**
    * m_configurable is first cleared and then set from the argument once the date fields are
    * computed.
    */
   public FyiTableRow(FyiDataRecord fyiDataRecord, boolean configurable)
   {
      m_configurable = false;
      m_fakeTextId = R.string.LOAD_MORE;
      m_rowState = FyiRowState.PLAIN;
      m_showDisclaimer = false;

      m_fyiDataRecord = fyiDataRecord;
      Date date = fyiDataRecord.date();
      Calendar c = CALENDAR;
      c.setTimeZone(TimeZone.getDefault());
      c.setTime(new Date());
      final int nowYear = c.get(Calendar.YEAR);
      final int nowMonth = c.get(Calendar.MONTH) + 1;
      final int nowDay = c.get(Calendar.DAY_OF_MONTH);
      c.setTime(date);
      final int publishYear = c.get(Calendar.YEAR);
      final int publishDay = c.get(Calendar.DAY_OF_MONTH);
      final int publishMonth = c.get(Calendar.MONTH) + 1;
      // Today means the same year, month and day in the default time zone; a record from 23:50 on
      // the previous day is not today.
      m_isToday = (nowYear == publishYear && nowMonth == publishMonth && nowDay == publishDay);
      // Formats the date as month abbreviation and two-digit day, and the time as 24-hour HH:mm,
      // for example 14:30.
      m_publishDate = DATE_FORMATTER.format(date);
      m_publishTime = TIME_FORMATTER.format(date);
      m_configurable = configurable;
   }

   public Date publishDate()
   {
      return m_fyiDataRecord != null ? m_fyiDataRecord.date() : null;
   }

   public String summary()
   {
      return m_fyiDataRecord != null ? m_fyiDataRecord.summary() : null;
   }

   public String expandDetails()
   {
      return m_fyiDataRecord != null ? m_fyiDataRecord.expandDetails() : null;
   }

   @Override
   public String expanderSubscriptionKeyString()
   {
      // The row's expander key is the record's summary text, so rows with equal summaries share a
      // key.
      return m_fyiDataRecord != null ? m_fyiDataRecord.summary() : null;
   }

   public String id()
   {
      return m_fyiDataRecord != null ? m_fyiDataRecord.id() : null;
   }

   public boolean canDisable()
   {
      return m_fyiDataRecord != null ? m_fyiDataRecord.canDisable() : false;
   }

   public boolean subscribed()
   {
      return m_fyiDataRecord != null && m_fyiDataRecord.subscribed();
   }

   public boolean update(FYINotification notification, boolean subscribed)
   {
      return m_fyiDataRecord != null && m_fyiDataRecord.update(notification, subscribed);
   }

   public void switchRowState()
   {
      // PLAIN or OPENED becomes CLOSED, and CLOSED becomes OPENED.
      m_rowState = m_rowState.isPlain() || m_rowState.isOpened() ? FyiRowState.CLOSED : FyiRowState.OPENED;
   }

   /**
    * Returns the intro inflater when the record's notification is an intro, otherwise null.
    */
   public IFYIIntroInflater extraInflater()
   {
      FYINotification notification = m_fyiDataRecord != null ? m_fyiDataRecord.notification() : null;

      if (notification instanceof FYIIntro)
         return ((FYIIntro) notification).inflater();

      return null;
   }

   @Override
   public void expanded(boolean expanded)
   {
      if (m_fyiDataRecord == null)
      {
         // Placeholder rows only take the base expand behaviour, with no state or read handling.
         super.expanded(expanded);
         return;
      }
      // client expand/collapse
      final boolean wasExpanded = expanded();
      super.expanded(expanded);
      if (expanded)
      {
         // Comparing with the earlier expanded state stops repeated expand calls from repeating
         // the read marking.
         if (wasExpanded != expanded)
         {
            m_rowState = FyiRowState.OPENED;

            if (!m_fyiDataRecord.read())
            {
               // do not mark as read records which can be 'un-subscribable' without disclaimer screen proceed
               if (m_fyiDataRecord.disclaimerRead())
               {
                  // The record is marked read locally first; if the client has no FYI manager, the
                  // server is not told.
                  m_fyiDataRecord.markAsRead();

                  FYIManager fyiManager = SharedFactory.getClient().fyiManager();
                  if (fyiManager != null)
                  {
                     fyiManager.markNotificationRead(m_fyiDataRecord.id());
                  }
               }
            }
         }
      }
      else
      {
         m_rowState = FyiRowState.PLAIN;
      }
   }

   public boolean configurable()
   {
      return m_configurable;
   }

   public FyiDataRecord dataRecord()
   {
      return m_fyiDataRecord;
   }

   public String displayPublishDate()
   {
      return m_publishDate;
   }

   public String displayPublishTime()
   {
      return m_publishTime;
   }

   public boolean isToday()
   {
      return m_isToday;
   }

   public FyiRowState rowState()
   {
      return m_rowState;
   }

   public void showDisclaimer(boolean showDisclaimer)
   {
      m_showDisclaimer = showDisclaimer;
   }

   public boolean showDisclaimer()
   {
      return m_showDisclaimer;
   }

}
