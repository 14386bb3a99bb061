/*
 * A filter type whose options come from a pipe-separated list; each entry becomes a CodeText, and
 * the entry flagged true becomes the default index.
 */
package scanner;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterType extends Deliverable {
	
	public List m_options;
	public int m_default;

    public FilterType(String tagCode) { super(tagCode); }

    // entries are "code;text;default" separated by '|'
    public void parseList(String lists) {
        // Each call replaces the option list, but m_default is not reset. It keeps its earlier
        // value (0 on the first parse) when no entry is flagged, and when several entries say true
        // the last one wins.
        m_options = new CopyOnWriteArrayList();
        int index = 0;
        StringTokenizer st = new StringTokenizer(lists, "|");
        while(st.hasMoreTokens()) {
            String next = st.nextToken();
            String code, text;
            int first = next.indexOf(';');
            // An entry with no ';' is all text. For example, "a;Alpha|b;Beta;true|Gamma" gives
            // (a,Alpha), (b,Beta), (Gamma,Gamma) with default 1.
            if(first == -1) {
                code = null;
                text = next;
            } else {
                code = next.substring(0, first);
                first++;
                int second = next.indexOf(';', first);
                if(second != -1) {
                    text = next.substring(first, second);
                    second++;
                    String defaultVal = next.substring(second);
                    if(defaultVal.equalsIgnoreCase("true"))
                        m_default = index;
                } else {
                    text = next.substring(first);
                }
            }
            // An entry without a code uses its text as the code.
            if(BaseUtils.isNull(code)) code = text;
            CodeText opt = new CodeText(code, text);
            m_options.add(opt);
            index++;
        }
    }

    public List options() { return m_options; }

    public int defaultSelection() { return m_default; }

}
