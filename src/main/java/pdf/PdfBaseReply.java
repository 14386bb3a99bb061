/*
 * Base for PDF replies that reads the symbol and regular-expiry tags from a received tag map once,
 * when built, into final fields.
 */
package pdf;

import messages.MapIntToString;
import messages.tags.FixTags;

public class PdfBaseReply {
    public final String m_expiry;
    public final String m_symbol;
    
    public PdfBaseReply(MapIntToString map) {
        super();
        m_symbol = FixTags.SYMBOL.fromStream(map);
        m_expiry = FixTags.REGULAR_EXPIRY.fromStream(map);
    }

    public String expiry() {
        return m_expiry;
    }

    public String symbol() {
        return m_symbol;
    }
    
}
