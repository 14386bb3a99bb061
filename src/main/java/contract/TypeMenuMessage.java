/*
 * Builds the contract-type menu from a FIX message by splitting it at company header and company
 * name markers into token groups. Company rows become TypeGroupCompanySection entries, and other
 * groups become subsections. A subsection that has no sections yet is held and merged with the
 * groups after it until sections appear. The REQUIRED_DERIVATIVE_SEC_TYPES tag of the message is
 * copied onto the result.
 */
package contract;

import java.util.ArrayList;
import java.util.List;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

public class TypeMenuMessage extends BaseMessage
{
	final public ArrayList     m_groups                       = new ArrayList();

	public ArrayList groups()
	{
		return m_groups;
	}
	
	public TypeMenuMessage()
	{
		this( null);
	}

    public TypeMenuMessage( Integer unusedToPreventCyclicStatic) {
        super( "");
    }
    

    static public TypeMenuMessage createFromStream( final MessageProxy proxy) {
        TypeMenuMessage result = new TypeMenuMessage();

        List all = FixParsingHelper.splitByMarkersToList( 
                new int[]{
                        FixTags.COMPANY_HEADER.fixId(),
                        FixTags.COMPANY_NAME.fixId(),
                }, 
                proxy.message(), false);
 
        TypeGroupSubsection previous = null;
        int len = all.size();
        for ( int i = 0; i < len; i++) {
            List group = (List) all.get( i);
            
            if (TypeGroupObject.isCompanyRow( group)) {
                TypeGroupCompanySection tgcs = TypeGroupCompanySection.createFromStream( group);
                result.m_groups.add( tgcs);
            } else {
                TypeGroupSubsection tgs = TypeGroupSubsection.createFromStream( group);
                // A pending subsection absorbs each following non-company group until it has
                // sections; one that never gets sections is not added.
                if (previous == null) {
                    previous = tgs;
                } else {
                    previous.combineWith( tgs);
                }
                if (!previous.sections().isEmpty()) {
                    result.m_groups.add( previous);
                    previous = null;
                }
            }
        }
        
        FixTags.StringTagDescription helper = FixTags.REQUIRED_DERIVATIVE_SEC_TYPES;
        // Read straight from the proxy rather than from the split groups.
        result.add( helper.mkTag( proxy.tagValue( helper.fixId())));
        
        return result;
    }

}
