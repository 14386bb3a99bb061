/*
 * Reads and rewrites column values that are stored as one string of "columnId/value" entries
 * separated by semicolons.
 */
package ui.table;

import com.connection.util.StringTokenizer;

public abstract class TableUtil {
    /**
     * Returns the text after the first slash of the first entry whose id matches, or null if none
     * matches. For example, "a/1;b/2/3" with "b" gives "2/3". Entries with no slash, or that start
     * with a slash, are skipped because idx must be above 0.
     */
    public static String getColumnStoredValue(String values, String columnId) {
        StringTokenizer st = new StringTokenizer(values, ";");
        
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int idx = s.indexOf("/");
            if ( idx > 0 ) {
                if ( s.substring( 0, idx ).equals( columnId ) ) {
                    return s.substring( idx + 1 );
                }
            }
        }
        
        return null;
    }
    
    /**
     * Puts the new entry first, then appends every original entry whose id differs, so all old
     * entries for the id are dropped. For example, ("a/1;b/2", "b", "9") gives "b/9;a/1", and a
     * null origValue gives just "b/9". Entries with no slash are copied through unchanged.
     */
    public static String replaceColumnStoredValue (String origValue, String columnId, String newValue) {
        StringBuffer buf = new StringBuffer();
        buf.append( columnId );
        buf.append( "/" );
        buf.append( newValue );
        
        if (origValue != null) {
            StringTokenizer st = new StringTokenizer(origValue, ";");
            
            while (st.hasMoreTokens()) {
                boolean wasSaved = false;
                String s = st.nextToken();
                int idx = s.indexOf("/");
                if ( idx > 0 ) {
                    if ( s.substring( 0, idx ).equals( columnId ) ) {
                        wasSaved = true;
                    }
                }
                
                if ( !wasSaved ) {
                    buf.append( ";" );
                    buf.append( s );
                }
            }
        }
        return buf.toString();
    }
}
