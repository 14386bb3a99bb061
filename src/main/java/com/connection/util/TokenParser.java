package com.connection.util;

public class TokenParser {

    public final char[] m_sep;
    public int m_pos;
    public final String m_txt;

    public TokenParser(String text, String delim )
    {
        // Starting at -1 makes the first search begin at index 0.
        m_pos = -1;
        m_txt=text;
        m_sep = delim.toCharArray();

    }

    public final int nextIndex()
    {
        // check for no more tokens
        if(m_pos==m_txt.length())
            return( -1 );

        // check if delimiter is found
        int best = -1;
        for(int i=0;i<m_sep.length;i++)
        {
            // Every delimiter is tried and the nearest one found wins.
            // With "a;b,c" and ",;", the first token is "a".
            int indx = m_txt.indexOf(m_sep[i], m_pos+1);
            if( -1 != indx && ( -1 == best || indx < best ) ) // nearer delimiter found
                best = indx;
        }
        if( -1 != best )
            return( best );

        // if we reach here there is another token,
        // but we reached to end of the text and
        // there is no delimiter. consume the rest
        // of the string
        return( m_txt.length() );
    }

    public String nextToken()
    {
        // locate the next delimiter; if not found,
        // the next token is the rest of the text
        int old = m_pos+1;
        int next = nextIndex();
        // At the end of text m_pos becomes length, which signals that no tokens remain.
        m_pos = next;

        return(( -1 == next ) ? null : m_txt.substring(old,next) );
    }
}
