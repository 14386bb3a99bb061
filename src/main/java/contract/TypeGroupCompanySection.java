/*
 * Builds one company section of a type-group search result from a list of FIX tokens. Each token
 * becomes a tag. The security-type filter is decoded into SecType objects instead of being stored
 * as a tag, and every other tag is added to the object. When a BOND_ISSUER token is present, the
 * same token list also yields a bond subsection.
 */
package contract;

import java.util.List;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.tags.FixTag;
import messages.tags.FixTags;
import messages.tags.StringTag;

public class TypeGroupCompanySection extends TypeGroupObject {
    public List m_supportedSecTypes;
    public TypeGroupSubsection m_bondSubSection;

    public String searchKey() {
        return FixTags.SEARCH_KEY.get(this);
    }

    public TypeGroupSubsection bondSubSection() {
        return m_bondSubSection;
    }

    public List supportedSecTypes() {
        return m_supportedSecTypes;
    }

    /**
     * m_supportedSecTypes stays null when no SEC_TYPE_FILTER token appears, and a later filter
     * token replaces an earlier one. The filter tag is cast to StringTag, and every token's tag
     * must be known to FixTags.findTag, because its result is used directly.
     */
    public static TypeGroupCompanySection createFromStream(List fixTokens) {
        TypeGroupCompanySection object = new TypeGroupCompanySection();
        for(int i = 0, size = fixTokens.size(); i < size; ++i) {
            FixToken token = (FixToken)fixTokens.get(i);
            FixTags.FixTagDescription tagDsc = FixTags.findTag(token.tag());
            FixTag tag = tagDsc.fromString(token.getString());
            if(tagDsc == FixTags.SEC_TYPE_FILTER) {
                object.m_supportedSecTypes = SecType.decodeToList((String)((StringTag)tag).value());
            } else {
                object.add(tag);
            }
        }
        if(FixParsingHelper.contains(fixTokens, FixTags.BOND_ISSUER)) {
            object.m_bondSubSection = TypeGroupSubsection.createBondsSectionForCompanySearch(fixTokens);
        }
        return object;
    }

}
