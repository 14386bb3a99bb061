package feature.fyi.lib.model;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.FYIS;
import feature.fyi.lib.ILogHandler;

import java.util.Comparator;
import java.util.Date;

/**
 * Class that encapsulates the fields of each notification message
 * received from the server.
 */
public class FYINotification implements Cloneable
{
    /**
     * A comparator used to compare notifications by date in descendant order.
     */
    public static final Comparator ORDER_BY_DATE_DESC = CompareByDate.orderDesc();
    
    /**
     * A comparator used to compare notifications by date in ascending order.
     */
    public static final Comparator ORDER_BY_DATE_ASC = CompareByDate.orderAsc();
    
    /**
     * Notification id
     */
    public String m_id;
    /**
     * Delegate type, with the raw string and operates as a lazy with
     * the common ones.
     */
    public FYITypeDelegate m_typeDelegate;
    /**
     * Notification date
     */
    public Date m_date;
    /**
     * Notification summary
     */
    public String m_summary;
    /**
     * Notification description, it can be null if not needed
     */
    public String m_description;
    /**
     * Flag indicating if the message has been read
     */
    public boolean m_read;
    /**
     * Originator device id
     */
    public String m_deviceId;
    /**
     * Extended HTML flag
     */
    public boolean m_extendedHTML;
    /**
     * Version in the list model
     */
    public int m_version;
    
    /**
     * Constructor
     * 
     * @param version
     * @param type
     * @param id
     * @param date
     * @param summary
     * @param description
     * @param read
     * @param deviceId
     * @param extendedHTML
     */
    public FYINotification(
            final int version, 
            final FYITypeDelegate type, 
            final String id, 
            final Date date, 
            final String summary,
            final String description,
            final boolean read,
            final String deviceId,
            final boolean extendedHTML)
    {
        m_version = version;
        m_id = id;
        m_typeDelegate = type;
        m_date = date;
        m_summary = summary;
        m_description = description;
        m_read = read;
        m_deviceId = deviceId;
        m_extendedHTML = extendedHTML;
    }
    
    @Override
    public FYINotification clone()
    {
        return new FYINotification(m_version, m_typeDelegate, m_id, m_date, m_summary, m_description, m_read, m_deviceId, m_extendedHTML);
    }
    
    /**
     * Updates the data of the notication with the new sent to be updated.
     * 
     * @param updated updated notication
     * @return true when there have been a change 
     */
    public boolean update(final FYINotification updated)
    {
        // all the attributes cannot be set as null
        // only the rewritable, that is no id or type
        boolean updatedRet = false;
        if (updated != null)
        {
            if (!FYIS.isNull(updated.id()) && m_id.equals(updated.id()))
            {
                Date date = updated.date();
                if (date != null && FYIS.isValidPositiveInteger((int) (date.getTime() / 1000L)))
                {
                    if (!date.equals(m_date))
                    {
                        m_date = updated.date();
                        updatedRet = true;
                    }
                }
                if (!FYIS.isNull(updated.summary()) && !updated.summary().equals(m_summary))
                {
                    m_summary = updated.summary();
                    updatedRet = true;
                }
                if (!FYIS.isNull(updated.description()) && !updated.description().equals(m_description))
                {
                    m_description = updated.description();
                    updatedRet = true;
                }
                if (updated.read() != m_read)
                {
                    m_read = updated.read();
                    updatedRet = true;
                }
            }
        }
        
        return updatedRet;
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean ret = false;
        if (obj != null && obj.getClass() == getClass())
        {
            FYINotification other = (FYINotification) obj;
            if (other.id() != null && other.id().equals(m_id))
            {
                ret = true;
            }
        }
        return ret;
    }
    
    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }
    
    /**
     * To string following this pattern:
     * <code>
     *   [id=~, type=~, date=~, read=~, summary=[~], description=[~] ]
     * </code>
     */
    @Override
    public String toString()
    {
        return "FYINotification [id=" + m_id + ", type=" + m_typeDelegate + ", date=" + m_date + ", read=" + m_read + ", summary=[" + 
                m_summary + "], description=[" + m_description + "] ]";
    }
    
    /**
     * Returns the extended HTML flag.
     * 
     * @return the extended HTML flag
     */
    public boolean extendedHTML()
    {
        return m_extendedHTML;
    }
    
    /**
     * @return the id
     */
    public String id()
    {
        return m_id;
    }

    /**
     * Retrieves the object fyi-type by demand.
     * 
     * @return
     */
    public FYIType type()
    {
        return m_typeDelegate.type();
    }

    /**
     * @return the date
     */
    public Date date()
    {
        return m_date;
    }

    /**
     * @return the summary
     */
    public String summary()
    {
        return m_summary;
    }

    /**
     * @return the description
     */
    public String description()
    {
        return m_description;
    }
    
    /**
     * @return the read flag
     */
    public boolean read()
    {
        return m_read;
    }
    
    /**
     * Sets the read flag of the notification
     */
    public void markRead(boolean read)
    {
        m_read = read;
    }
    
    /**
     * Returns the notification version
     * 
     * @return
     */
    public int version()
    {
        return m_version;
    }
    
     /**
     * Returns the logger.
     * 
     * @return logger
     */
    public static ILogHandler logger()
    {
        return FYIFacade.instance().logger();
    }
    
    /**
     * Base class to compare by date for different sorting modes.
     */
    public static final class CompareByDate implements Comparator<FYINotification>
    {
        public static final CompareByDate orderAsc()
        {
            return new CompareByDate(Order.ASC);
        }
        
        public static final CompareByDate orderDesc()
        {
            return new CompareByDate(Order.DESC);
        }
        
        public final Order m_order;
        
        public CompareByDate(final Order order)
        {
            m_order = order;
        }
        
        @Override
        public int compare(final FYINotification lt, final FYINotification rt)
        {
            final long ltDate = lt.date().getTime();
            final long rtDate = rt.date().getTime();
            int ret = 0;
            // check the ids before anything
            if (lt.id().equals(rt.id()))
            {
                ret = 0;
            }
            else
            {
                // not equal ids
                // compare timestamps
                if (ltDate == rtDate)
                {
                    ret = compareStrings(lt.summary(), rt.summary());
                    if (ret == 0)
                    {
                        ret = compareStrings(lt.description(), rt.description());
                    }
                    if (ret == 0)
                    {
                        ret = compareStrings(lt.type().code(), rt.type().code());
                    }
                    if (ret == 0)
                    {
                        logger().warning("fyi notification: notifications are still equal? lt = " + lt + ", rt = "+ rt);
                    }
                }
                else
                {
                    // id is different so we use the timestamp for that
                    // we use a different comparision depending on the sorting mode
                    ret = (ltDate > rtDate ? m_order.greaterThan() : m_order.lessThan());
                }
            }
            return ret;
        }
        
        public final int compareStrings(final String lt, final String rt)
        {
            int cmp = FYIS.compare(lt, rt);
            if (m_order == Order.ASC)
            {
                cmp *= -1;
            }
            return cmp;
        }
        
        public static enum Order
        {
            ASC(1, -1), DESC(-1, 1);
            
            private int m_greaterThan;
            private int m_lessThan;
            
            private Order(int greaterThan, int lessThan)
            {
                m_greaterThan = greaterThan;
                m_lessThan = lessThan;
            }

            
            /**
             * @return the greaterThan
             */
            public int greaterThan()
            {
                return m_greaterThan;
            }
            
            /**
             * @return the lessThan
             */
            public int lessThan()
            {
                return m_lessThan;
            }
            
        }
    }
}
