/*
 * Models one row of a contract-type menu as a FIX tag message, either a company header row or a
 * subsection, and reads its common fields from those tags. Rows are recognised as company rows by
 * the presence of a search-key tag, and adjacent rows can be merged by combining their tags.
 */
package contract;

import control.Record;

import java.util.List;

import messages.BaseMessage;
import messages.FixToken;
import messages.tags.FixTags;

public abstract class TypeGroupObject extends BaseMessage
{
	public String companyHeader()
	{
		return FixTags.COMPANY_HEADER.get( this);
	}
	
	public String companyName()
	{
		return FixTags.COMPANY_NAME.get( this);
	}
		
	public String symbol()
	{
		return FixTags.SYMBOL.get( this);
	}

	public String secType()
	{
		return FixTags.SEC_TYPE.get( this);
	}
	
	public int underlyingConid()
	{
		return FixTags.UNDERLYING_CONID.getInt( this);
	}

	/**
	 * When the global simulation flag in Record is set, the fixed string is returned and the tag
	 * is not read.
	 */
	public String extPosHolder() {
		if (Record.s_simulateExtPosHolder) {
			return "PaXoS";
		}
		
		return FixTags.EXTERNAL_POSITION_HOLDER.get( this);
	}
	
	/** whether this is a header of section or contract row */
	public boolean companyRow()
	{
		// Needs both conditions: a row with a search key that also carries a sec type counts as a
		// contract row.
		return FixTags.SEARCH_KEY.get( this) != null && FixTags.SEC_TYPE.get( this) == null;
	}

	public TypeGroupObject()
	{
		super( "");
	}
	
	public void combineWith( TypeGroupObject next)
	{
		// Appends the other row's tags after this row's own, so both sets end up in this message.
		tags().addAll( next.tags() );
	}
	
	/**
	 * Works on raw tokens before a message is built, and only checks for the search-key tag, not
	 * for an absent sec type.
	 */
	public static boolean isCompanyRow( List<FixToken> tokens) {
	    int len = tokens.size();
	    for (int i = 0; i < len; i++) {
            FixToken token = tokens.get( i);
            if (token.tag() == FixTags.SEARCH_KEY.fixId()) {
                return true;
            }
        }

        return false;
    }
	
}
