/*
 * Holds a phone number with its locale string and a PhoneType. The nested enum maps each of its
 * three constants to one AlvoVik.PhoneType and converts back with get(). It also caches a
 * localized display name that its toString() returns, so printing a PhoneType shows that name
 * rather than the constant.
 */
package com.ib.ibkey.model.enableuser;

import com.ib.factory.IbKeyModuleBridge;

public class PhoneNumber
{
    public String     m_number;
    public String     m_locale;
    public PhoneType  m_phoneType;


    public PhoneNumber( String number, String locale, PhoneType phoneType )
    {
        m_number    = number;
        m_locale    = locale;
        m_phoneType = phoneType;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "PhoneNumber{" );
        sb.append( "number='" ).append( m_number ).append( '\'' );
        sb.append( ", locale='" ).append( m_locale ).append( '\'' );
        // This prints the enum's localized name, not its constant name, because PhoneType
        // overrides toString.
        sb.append( ", phoneType=" ).append( m_phoneType );
        sb.append( '}' );
        return sb.toString();
    }


    public String locale()
    {
        return m_locale;
    }


    public String number()
    {
        return m_number;
    }


    public PhoneType phoneType()
    {
        return m_phoneType;
    }


    /**
     * Each value wraps exactly one AlvoVik.PhoneType; get() maps back by scanning values().
     */
    public enum PhoneType
    {
        MOBILE      ( AlvoVik.PhoneType.MOBILE ),
        WORK        ( AlvoVik.PhoneType.MOBILE_WORK ),
        OTHER       ( AlvoVik.PhoneType.MOBILE_OTHER );

        private final AlvoVik.PhoneType    m_ibKeyPhoneType;

        private final String                m_humanReadableName;


        PhoneType( AlvoVik.PhoneType ibKeyPhoneType )
        {
            m_ibKeyPhoneType    = ibKeyPhoneType;
            // The name is fetched once per constant when the enum class is initialized, so it
            // keeps whatever the factory returned at that moment.
            m_humanReadableName = IbKeyModuleBridge.factoryImpl().getPhoneTypeLocaleString( m_ibKeyPhoneType );
        }


        /**
         * Throws for any AlvoVik.PhoneType with no matching constant, including null.
         */
        public static PhoneType     get( AlvoVik.PhoneType ibKeyPhoneType )
        {
            // Linear scan over the three constants; for example AlvoVik.PhoneType.MOBILE_WORK
            // matches WORK.
            for( PhoneType phoneType : PhoneType.values() )
            {
                // Identity comparison is enough since both sides are enum constants.
                if( phoneType.m_ibKeyPhoneType == ibKeyPhoneType )
                    return phoneType;
            }

            throw new RuntimeException("Unsupported PhoneType: " + ibKeyPhoneType );
        }


        public String               humanReadableName()
        {
            return m_humanReadableName;
        }


        public AlvoVik.PhoneType    ibKeyPhoneType()
        {
            return m_ibKeyPhoneType;
        }


        @Override
        public String toString()
        {
            return m_humanReadableName;
        }
    }
}
