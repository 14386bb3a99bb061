package feature.fyi.lib.model;

/**
 * Delegate type, with the raw string and operates as a lazy with
 * the common ones.
 */
public class FYITypeDelegate
{
    /**
     * The type of the notification. Doing a trick for notification which still
     * are of unknown type we have the type not only as the reference but as
     * well the raw type that can be used.
     */
    public final String m_code;
    public FYIType m_type;
    
    /**
     * Constructor
     * 
     * @param type
     */
    public FYITypeDelegate(final FYIType type)
    {
        m_type = (type == null ? FYIType.NULL : type);
        m_code = (m_type.code() == null ? "" : m_type.code());
    }
    
    /**
     * Constructor, an unresolved type
     * 
     * @param code
     */
    public FYITypeDelegate(final String code)
    {
        m_code = (code == null ? "" : code);
    }
    
    @Override
    public String toString()
    {
        return (m_type != null ? m_type.toString() : m_code);
    }
    
    /**
     * Retrieves the object fyi-type by demand.
     * 
     * @return
     */
    public FYIType type()
    {
        if (m_type == null)
        {
            synchronized (m_code)
            {
                if (m_type == null)
                {
                    m_type = FYIType.getFYTypeInstance(m_code);
                }
            }
        }
        return m_type;
    }
}
