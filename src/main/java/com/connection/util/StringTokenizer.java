/*
 * Splits a string on a separator string of any length, one token per call. A cursor (m_indx) is
 * shared by nextToken and hasMoreTokens, and both move it. Empty tokens between adjacent
 * separators are skipped unless m_returnEmpty is set.
 */
package com.connection.util;

public class StringTokenizer {


    public final String m_separator;                    //分离符
    public final String m_str;                         //要解析的字符串
    /**
     * Start of the unread text; it moves past each token and its separator.
     */
    public int m_indx;
    public boolean m_returnEmpty;

    public StringTokenizer( String str, String separator )
    {
        this( str, separator, false );
    }

    public StringTokenizer( String str, String separator, boolean returnEmptyString )
    {
        m_str = str; m_separator = separator;
        this.m_returnEmpty = returnEmptyString;
    }

    public String nextToken()
    {

        // With "a,,b" and ",", the second call finds index 2, which equals the cursor, so the
        // empty token is skipped and the call then returns "b".
        int nxtIndx = m_str.indexOf( m_separator, m_indx );

        // base case; no more separators
        if( -1 == nxtIndx )
        {
            if( m_indx < m_str.length() )
            {
                String s = m_str.substring( m_indx );
                // Moves the cursor to the end so the next call returns null.
                m_indx += s.length();
                return( s );
            }

            // nothing left to return
            return null;
        }


        if( !m_returnEmpty && m_indx == nxtIndx )
        {
            // Skips one separator length and recurses, so runs of separators collapse.
            if( m_indx < m_str.length()-1 )
            {
                //skip empty token
                m_indx += m_separator.length();
                return nextToken();
            }
            else
                return null;
        }

        String subs = m_str.substring( m_indx, nxtIndx );
        // Steps over the whole separator, not just one char.
        m_indx = nxtIndx + m_separator.length();
        return( subs);
    }

    public boolean hasMoreTokens()
    {

        // hasMoreTokens advances the cursor past empty tokens, so it is not read-only.
        int nxtIndx = m_str.indexOf( m_separator, m_indx );

        //skip empty tokens
        if ( !m_returnEmpty && nxtIndx == m_indx )
        {
            if( m_indx < m_str.length()-1 )
            {
                m_indx += m_separator.length();
                return hasMoreTokens();
            }
            else
                return false;
        }



        if( -1 == nxtIndx )
            return( ( m_indx < m_str.length() ) );
        return( true );
    }

    public void returnEmpty( boolean returnEmpty )
    {
        this.m_returnEmpty = returnEmpty;
    }

    public boolean returnEmpty()
    {
        return m_returnEmpty;
    }

}
