/*
 * Models one section of a type-group menu, such as a stock or combo section, whose data comes from
 * FIX tags while display and permission flags live in plain fields. TypeGroupSubsection sets the
 * restriction and trading-permission fields after parsing, and it also creates wizard and web-app
 * copies of a section through the setters here. The display name depends on those flags, so they
 * must be set before getSectionDisplayName is called.
 */
package contract;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.Iterator;
import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;
import utils.StringUtils;

public class TypeGroupSection extends BaseMessage {
    /**
     * Set on wizard copies; when true it overrides every other display name for combo sections.
     */
    public boolean m_isOptionChainMarkedAsWizard = false;
    public String m_automationID;
    public boolean m_restrictedSecurity;
    public boolean m_sectionForWebApp;
    public String m_sectionForWebAppDisplayName;

    public TypeGroupSection() {
        super( "");
    }

    public String secType() {
        return FixTags.SEC_TYPE.get( this);
    }

    public String comboLegSecType() {
        return FixTags.COMBO_LEG_SECTYPE.get( this);
    }

    public String months() {
        return FixTags.MONTHS.get( this);
    }

    public String exchange() {
        return FixTags.EXCHANGE.get( this);
    }

    public int conId() {
        return  FixTags.CONID.getInt( this);
    }

    public String conidEx() {
        return FixTags.CONIDEX.get( this);
    }
    
    public String directedExchange() {
        return FixTags.DIRECTED_EXCHANGE.get( this);
    }
    
    /**
     * Returns an empty list when the months tag is absent; otherwise the tag value is split on
     * ';'.
     */
    public ArrayList monthsList() {
        String months = months();
        return BaseUtils.isNotNull( months) ? StringUtils.stringSplit( months, ";") : new ArrayList();
    }

    /**
     * Picks a parser by format: an absent tag gives an empty selection, a value containing the
     * field separator or ";true" goes through SimpleContractReply.parseStringValues, and anything
     * else is a plain ';'-separated list.
     */
    public SimpleContractReply.Selection exchangesList() {
        String exchange = exchange();
        if (!BaseUtils.isNotNull( exchange)) {
            return new SimpleContractReply.Selection( new java.util.ArrayList( 0) );
        }

        if (exchange.contains( FixUtils.FLD_SEP) || exchange.contains( ";true") ) {
            return SimpleContractReply.parseStringValues( exchange);
        }
        return new SimpleContractReply.Selection( StringUtils.stringSplit( exchange, ";") );
    }
    
    /**
     * Entries are separated by the field separator and each entry splits on the group separator
     * into value and display text. An entry with only a value uses it as its display text too;
     * entries that yield no values are logged and skipped. An absent tag gives an empty list.
     */
    public List issuerList() {
        List list = new java.util.ArrayList();
        String s = FixTags.BOND_ISSUER.get( this);
        if (BaseUtils.isNotNull( s) ){
            List t = StringUtils.split( s, FixUtils.FLD_SEP);
            for (Iterator it = t.iterator(); it.hasNext();) {
                String entry = (String) it.next();
                List values = StringUtils.split( entry, FixUtils.GRP_SEP);
                if (!S.isNull( values) ) {
                    String val = (String) values.get( 0);
                    String disp = values.size() > 1 ? (String) values.get( 1) : val;
                    list.add( new BondFilteringCommand.DisplayValueWrapper( val, disp) );
                } else {
                    S.err( String.format( "contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\""
                            , values, s) );
                }
            }
        }
        return list;
    }

    /**
     * For combo sections the name is chosen in rising precedence: the leg type's display name, its
     * web name when legacy option chains are hidden and a web name exists, the web-app name when
     * this is a web-app section, and the wizard label when marked as a wizard. Non-combo sections
     * use the sec type's display name.
     */
    public String getSectionDisplayName() {
        SecType sec = SecType.get( secType());
        if (sec.isCombo()) {
            ComboLegSecType legSecType = ComboLegSecType.get( comboLegSecType());
            String text = !Config.INSTANCE.showLegacyOptionChains() && legSecType.webDisplayName() != null
                    ? legSecType.webDisplayName() : legSecType.displayName();
            
            if (sectionForWebApp()) {
                text = sectionForWebAppDisplayName();
            }
            
            if (m_isOptionChainMarkedAsWizard) {
                text = L.getString( R.string.OPTION_WIZARD);
            }
            
            return text; 
        } else {
            return sec.displayName();
        }
    }
    
    public String automationID() {
        return m_automationID;
    }
    
    public void automationID(String automationID) {
        m_automationID = automationID;
    }
    
    public void isOptionChainMarkedAsWizard(boolean value) {
        m_isOptionChainMarkedAsWizard = value;
    }
    
    public boolean isOptionChainMarkedAsWizard() {
        return m_isOptionChainMarkedAsWizard;
    }
    
    public void restrictedSecurity(boolean value) {
        m_restrictedSecurity = value;
    }
    
    public boolean restrictedSecurity() {
        return m_restrictedSecurity;
    }
    
    /**
     * The name set here replaces the combo display name only while the flag is true.
     */
    public void sectionForWebApp(boolean value, String webAppDisplayName) {
        m_sectionForWebApp = value;
        m_sectionForWebAppDisplayName = webAppDisplayName;
    }
    
    public boolean sectionForWebApp() {
        return m_sectionForWebApp;
    }
    
    public String sectionForWebAppDisplayName() {
        return m_sectionForWebAppDisplayName;
    }
    
    public String m_tradingPermissionSso;
    
    public String tradingPermissionSso() {
        return m_tradingPermissionSso;
    }

    public void tradingPermissionSso(String tradingPermissionSso) {
        m_tradingPermissionSso = tradingPermissionSso;
    }
}
