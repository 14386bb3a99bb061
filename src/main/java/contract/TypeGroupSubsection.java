/*
 * Parses a subsection of a type-group menu into its own tags plus a list of TypeGroupSection
 * children, then flags each child as restricted from the subsection's restriction tags.
 * createFromStream walks the tokens and starts a new child whenever the creator accepts a tag.
 * setSubsections then matches each child's sec type against the restriction list and copies the
 * permission entry at the same position. The static inject helpers post-process a section list
 * into a new list, adding options-wizard or web-app spread sections next to the option sections
 * they copy.
 */
package contract;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import messages.BaseMessage;
import messages.FixToken;
import messages.tags.FixTags;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;

public class TypeGroupSubsection extends TypeGroupObject
{
	/**
	 * Filled only through setSubsections, which flags each child before adding it.
	 */
	public final List m_subsections  = new ArrayList();
	
	public String exchange()
	{
		return FixTags.CONTRACT_DESCRIPTION_2.get( this);
	}
	
	public boolean containsStkSubSection() {
	    return containSection( SecType.STK);
	}
	
	public boolean containsIndexSubSection() {
        return containSection( SecType.IND);
    }
	
	public boolean containsCashSubSection() {
        return containSection( SecType.CASH);
    }

	public String tradingPermissionGeneralSso() {
	    return FixTags.TRADING_PERMISSION_GENERAL_SSO.get( this);
	}
	
	public String[] tradingPermissionPerSecTypeSso() {
	    String permissions = FixTags.TRADING_PERMISSION_SEC_TYPE_SSO.get( this);
	    // The -1 limit keeps trailing empty entries, so positions stay aligned with the
	    // restriction list used in setSubsections.
	    return permissions == null ? null : permissions.split( FixUtils.FLD_SEP, -1);
	}
	
	public final boolean containSection( SecType secType) {
	    return !S.isNull(  m_subsections) && ArrayUtils.indexOf( m_subsections, new SecTypeSearchCriteria( secType) ) >= 0;
	}
	
	public List restrictedSecurities() {
	    String secTypesStr = FixTags.TRADING_RESTRICTIONS.get( this);
	    // Comma-separated sec type keys; null when the tag is absent, which the callers treat as
	    // no restrictions.
	    return secTypesStr == null ? null : Arrays.asList( secTypesStr.split( ",", -1) );
	}
	
	/**
	 * The loop stops at the first unrestricted section, so the count equals the size only when
	 * every section is restricted; an empty list gives 0 == 0 and returns true.
	 */
	public boolean allSubsectionRestricted() {
	    int restrictedCount = 0;

	    for (Iterator it = sections().iterator(); it.hasNext() && ((TypeGroupSection)it.next()).restrictedSecurity();) {
	        restrictedCount++;
	    }
	    
	    return restrictedCount == sections().size();
	}

    /**
     * Returns false without looking at the sections when no restriction tag is present.
     */
    public boolean hasRestrictedSection() {
        if (S.isNull( restrictedSecurities() )) {
            return false;
        }
        
        for (Iterator it = sections().iterator(); it.hasNext();) {
            TypeGroupSection sec = (TypeGroupSection) it.next();
            if (sec.restrictedSecurity()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Filters a copy, so the stored list is never changed. Restricted sections are dropped only
     * when includeRestricted is false and a restriction tag exists.
     */
    public List allowedSections( Boolean includeRestricted) {
        if (includeRestricted ) {
            return sections();
        }
        
	    if (S.isNull( restrictedSecurities() )) {
            return sections();
        }

        List list = new ArrayList( sections() );
        for (Iterator it = list.iterator(); it.hasNext();) {
            TypeGroupSection sec = (TypeGroupSection) it.next();
            if (sec.restrictedSecurity()) {
                it.remove();
            }
        }

        return list;
	}
	
	/**
	 * A section's sec type is looked up in the restriction list first; combo sections that do not
	 * match fall back to their leg type key. For restrictions "A,B", a section of sec type B gets
	 * index 1, is flagged restricted and receives the permission entry at index 1. Because this
	 * reads this object's tags, those tags must already be present before it runs.
	 */
	public final void setSubsections( List  subsections) {
	    List restrictedSecurities = restrictedSecurities();
	    String[] securityTypeSso = tradingPermissionPerSecTypeSso();
	    
	    for (Iterator it = subsections.iterator(); it.hasNext();) {
	        TypeGroupSection tgs = (TypeGroupSection) it.next();
	        
	        int restrictedIndex = -1;
	        if (restrictedSecurities != null) {
	            restrictedIndex = restrictedSecurities.indexOf( tgs.secType() );
	            if (restrictedIndex == -1 && SecType.get(  tgs.secType()).isCombo()) {
	                restrictedIndex = restrictedSecurities.indexOf( ComboLegSecType.get(  tgs.comboLegSecType()).key()  );
	            }
	        }
	        tgs.restrictedSecurity( restrictedIndex != -1);
	        
	        // set trading permission in the section
	        if (securityTypeSso != null && restrictedIndex != -1) {
	            tgs.tradingPermissionSso( securityTypeSso[ restrictedIndex] );
            }
        }
	    
	    // Appends rather than replaces, which lets combineWith add the next row's sections to the
	    // existing ones.
	    m_subsections.addAll( subsections);
	}
	
	public List sections()
	{
		return m_subsections;
	}
	
	/**
	 * Tags are merged first so setSubsections sees the combined restriction and permission tags
	 * when flagging the new sections.
	 */
	public void combineWith( TypeGroupSubsection next) {
		super.combineWith( next);
		setSubsections( next.sections());
	}
	
	public static TypeGroupSubsection createFromStream( List tokens) {
	    return createFromStream( tokens, REGULAR_TYPE_GROUP_CREATOR);
	}
	
	/**
	 * Tokens before the first accepted tag belong to the subsection itself; each accepted tag
	 * opens a new section and that tag, with all tags after it, goes into that section. Unknown
	 * tags are logged and dropped.
	 */
	public static TypeGroupSubsection createFromStream( List tokens, ISectionCreator creator) {
	    TypeGroupSubsection self = new TypeGroupSubsection();
	    
	    // split tokens into sections started by tags the creator accepts
	    int len = tokens.size();
	    List subsections = new ArrayList();
	    TypeGroupSection currentSection = null;
	    for (int i = 0; i < len; i++) {
            FixToken token = (FixToken) tokens.get( i);
            int tag = token.tag();
            FixTags.FixTagDescription desc = FixTags.findTag( tag);
            if (desc != null) {
                if (creator.accept( desc) ) {
                    currentSection = creator.createSubSection();
                    subsections.add( currentSection);
                }
                
                BaseMessage dstMessage = currentSection == null ? self : (BaseMessage) currentSection;
                dstMessage.add( desc.fromString( token.getString()					));
            } else {
                S.warning( "skipped unknown tag " + tag + '=' + token.getString());
            }
	    }
	    self.setSubsections( subsections);
	    
	    return self;
	}
	
	public static TypeGroupSubsection createBondsSectionForCompanySearch( List tokens) {
	    return createFromStream( tokens, BONDS_IN_COMPANY_SEARCH_CREATOR);
	}
    
    /**
     * Returns the input unchanged unless the web-app combo feature is allowed and legacy option
     * chains are shown. Option and futures-option sections are located in subsections, and when
     * both exist each web-app name gets a suffix that distinguishes the two. The web-app copy is
     * inserted right after the matching section of the copied list.
     */
    public static List injectWebAppComboItemsIfNeeded( List menuMessage, List subsections) {
        if (!Control.instance().allowedFeatures().allowWebAppComboUI() 
                || !Config.INSTANCE.showLegacyOptionChains()) {
            return menuMessage;
        }

        List result = new ArrayList( menuMessage);

        ComboSectionCriteria optCriteria = new ComboSectionCriteria( ComboLegSecType.OPT);
        ComboSectionCriteria fopCriteria = new ComboSectionCriteria( ComboLegSecType.FOP);
        int legacyOptSectionIndex = ArrayUtils.indexOf( subsections, optCriteria);
        int legacyFOPSectionIndex = ArrayUtils.indexOf( subsections, fopCriteria);
        
        String webAppSectionName = L.getString( R.string.SPREAD_TEMPLATE);
        if (legacyOptSectionIndex != -1) {
            String optSectionName = webAppSectionName;
            if (legacyFOPSectionIndex != -1) {
                optSectionName = String.format( "%s - %s", webAppSectionName,
                        L.getString( R.string.OPTIONS));
            }
            
            int opIndex = ArrayUtils.indexOf( result, optCriteria);
            if (opIndex >= 0) {
                createWebAppSection( result, opIndex, optSectionName, "SPREAD_TEMPLATE_OPT");
            }
        }
        int fopIndex = ArrayUtils.indexOf( subsections, fopCriteria);
        if (fopIndex != -1) {
            if (legacyOptSectionIndex != -1) {
                webAppSectionName = String.format( "%s - %s", webAppSectionName, 
                        L.getString( R.string.FUTURES_OPTIONS));
            }
            
            // Looked up again in result because the option insertion above may have shifted
            // positions.
            fopIndex = ArrayUtils.indexOf( result, fopCriteria);
            if (fopIndex >= 0) {
                createWebAppSection( result, fopIndex, webAppSectionName, "SPREAD_TEMPLATE_FOP");
            }
        }

        return result;
    }
    
    /**
     * An options section is a BAG section with no leg type or an OPT leg. Depending on mode, it is
     * kept, kept with one wizard added after the first such section, or replaced so that only a
     * single wizard remains in place of all of them.
     */
    public static List injectWizardIfNeeded( List menuMessage, OptionsWizardMode mode) {
        List result = new ArrayList();
        boolean wizardAdded = false;
        for (Iterator iter = menuMessage.iterator(); iter.hasNext();) {
            TypeGroupSection sec = (TypeGroupSection) iter.next();
            if (BaseUtils.equals( sec.secType(), SecType.BAG.toString() ) 
                    && (sec.comboLegSecType() == null || BaseUtils.equals( ComboLegSecType.OPT, ComboLegSecType.get( sec.comboLegSecType()) ) ) ) {
                switch (mode) {
                    case DO_NOT_ADD:
                        result.add( sec);
                        break;

                    case ADD_WITH_OPTION_CHAIN:
                        result.add( sec);
                        if (!wizardAdded) {
                            result.add( createWizardFromSection( sec) );
                            wizardAdded = true;
                        }
                        break;

                    case REPLACE_OPTION_CHAIN:
                        if (!wizardAdded) {
                            result.add( createWizardFromSection( sec) );
                            wizardAdded = true;
                        }// else skip options sections
                        break;
                }
            } else {
                result.add( sec);
            }
        }
        return result;
    }

    /**
     * The copy shares the source's tags and restriction flag, so it shows the same data under the
     * wizard label.
     */
    public static TypeGroupSection createWizardFromSection( TypeGroupSection sec) {
        TypeGroupSection wizard = new TypeGroupSection();
        wizard.tags().addAll( sec.tags());
        wizard.isOptionChainMarkedAsWizard(true);
        wizard.restrictedSecurity(sec.restrictedSecurity());
        return wizard;
    }

    /**
     * Copies the restriction flag and tags from the section at index and tags the copy with the
     * given automation ID.
     */
    public static void createWebAppSection(List result, int index, String webAppSectionName, String automationID) {
        TypeGroupSection referenceTagsSection = (TypeGroupSection) result.get(index);
        
        TypeGroupSection webAppCombo = new TypeGroupSection();
        webAppCombo.restrictedSecurity(referenceTagsSection.restrictedSecurity());
        webAppCombo.tags().addAll( referenceTagsSection.tags());
        webAppCombo.sectionForWebApp(true, webAppSectionName);
        webAppCombo.automationID( automationID);
        
        result.add( index + 1, webAppCombo);
    }

    /**
     * Starts a new section at each SEC_TYPE tag.
     */
    public static final ISectionCreator REGULAR_TYPE_GROUP_CREATOR = new ISectionCreator() {
        @Override
        public boolean accept( Object o) {
            return accept( (FixTags.FixTagDescription) o);
        }

        public boolean accept( FixTags.FixTagDescription desc)
        {
            return desc == FixTags.SEC_TYPE;
        }

        @Override
        public TypeGroupSection createSubSection() {
            return new TypeGroupSection();
        }
    };
    
    /**
     * Starts sections at SEC_TYPE_FILTER instead, and those sections report that tag as their sec
     * type.
     */
    public static final ISectionCreator BONDS_IN_COMPANY_SEARCH_CREATOR = new ISectionCreator() {
        @Override
        public boolean accept( Object o) {
            return accept( (FixTags.FixTagDescription) o);
        }

        public boolean accept( FixTags.FixTagDescription desc)
        {
            return desc == FixTags.SEC_TYPE_FILTER;
        }

        @Override
        public TypeGroupSection createSubSection() {
            return new TypeGroupSection() {
                @Override
                public String secType() {
                    return FixTags.SEC_TYPE_FILTER.get( this);
                }
            };
        }
    };
    
    public static final class ComboSectionCriteria implements ICriteria {
        public final ComboLegSecType m_legType;

        public ComboSectionCriteria( ComboLegSecType opt) {
            m_legType = opt;
        }

        /**
         * Web-app copies are rejected, so a list that already holds injected sections still
         * resolves to the legacy section.
         */
        @Override
        public boolean accept( Object o) {
            boolean res = false;
            if (o instanceof TypeGroupSection) {
                TypeGroupSection sec = (TypeGroupSection) o;
                ComboLegSecType legType = ComboLegSecType.get( sec.comboLegSecType());
                SecType secType = SecType.get( sec.secType());
                boolean restricted = sec.sectionForWebApp();
                res = BaseUtils.equals( SecType.BAG, secType)
                        && BaseUtils.equals( m_legType, legType)
                        && !restricted;
            }
            return res;
        }
    }
    
    public interface ISectionCreator extends ICriteria {
        TypeGroupSection createSubSection();
    }
    
    /**
     * Matches sections whose parsed sec type equals the one given; anything that is not a section
     * never matches.
     */
    public static class SecTypeSearchCriteria implements ICriteria {
        public final SecType m_secType;

        public SecTypeSearchCriteria( SecType secType) {
            m_secType = secType;
        }

        @Override
        public boolean accept( Object o) {
            return o instanceof TypeGroupSection 
                    && BaseUtils.equals( m_secType, SecType.get( ( (TypeGroupSection) o).secType()));
        };
    }
}
