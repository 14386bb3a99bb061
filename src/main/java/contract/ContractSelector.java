/*
 * Base class for an interactive contract-selection flow, with abstract callbacks for the UI side.
 * query sends a symbol search through Control and reports back through typeGroupLoaded or
 * contractQueryFailed. The subclass then calls sectionSelected, which fills default exchange and
 * month values and routes on to selectContract, to an immediate finalContractSelected for EC, or
 * to requestContractDetails. The mass-contract and strike requests narrow the choice.
 * contractSelected then requests details, which end in finalContractSelected or
 * quickAddToWatchlist. All steps share state through the public m_ fields, and cloneSelector
 * copies that state to another selector.
 */
package contract;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.S;
import utils.StringUtils;

public abstract class ContractSelector {

	/**
	 * Selection state built up step by step. sectionSelected resets exchange, month, strike and
	 * right, and later requests read these fields rather than taking parameters.
	 */
	public Section m_section;
    public TypeGroupSubsection m_group;
    public String m_exchange;
    public String m_month;
    public String m_strike;
    public int m_conId;
    public String m_right;
    public ComboLegSecType m_comboLegSecType;
    public String m_conidEx;

	/**
	 * Cached result of needsUserChoice, set only by checkNeedUserChoice. Changing exchange, month
	 * or strike leaves it stale until checkNeedUserChoice is called again, and
	 * requestMassContracts reads the cached value.
	 */
	public boolean m_needUserChoice;
    public SecType m_secType;
    public ContractDetails m_contractDetails;
    /**
     * A non-null description turns off needMassContracts and becomes the conid source in
     * getConidEx(String).
     */
    public ContractDescription m_contractDescription;
    public boolean m_sectionForWebApp;

	
	/**
	 * query calls this with 1 and requestContractDetails calls it with 4, each before sending its
	 * request.
	 */
	public abstract void loading(int i);
	public abstract void typeGroupLoaded(String text, TypeMenuMessage type);
	public abstract void finalContractSelected();
	public abstract void selectContract(QuickAddToWatchlist quickAdd);
	public abstract void selectStrike(String exchange, String month, utils.ArrayList days, utils.ArrayList strikes);
	public abstract void strikesQueryFailed(String reason);
	public abstract void contractQueryFailed(String text, String reason);
	public abstract void contractDetailsFailed(String reason);
	public abstract void contractsLoaded(MassContractIdentifier mass, SimpleContractReply contracts);
	public abstract void massContractFailed(String reason);
	public abstract void quickAddToWatchlist(ContractDetails contractDetails, QuickAddToWatchlist quickAdd);
    public abstract boolean needsBondsParameters();

	
	/**
	 * Copies every instance field by plain assignment, so the destination shares the same Section,
	 * details and description objects instead of getting duplicates.
	 */
	public void cloneSelector(ContractSelector destination) {
		destination.m_section = m_section;
		destination.m_group = m_group;
		destination.m_exchange = m_exchange;
		destination.m_month = m_month;
		destination.m_contractDescription = m_contractDescription;
		destination.m_right = m_right;
		destination.m_strike = m_strike;
		destination.m_contractDetails = m_contractDetails;
		destination.m_needUserChoice = m_needUserChoice;
		destination.m_conId = m_conId;
		destination.m_secType = m_secType;
		destination.m_comboLegSecType = m_comboLegSecType;
		destination.m_conidEx = m_conidEx;
		destination.m_sectionForWebApp = m_sectionForWebApp;
	}


	/**
	 * NONE sends a details reply to finalContractSelected and stores it in m_contractDetails. ADD
	 * and REMOVE hand it to quickAddToWatchlist instead.
	 */
	public enum QuickAddToWatchlist {
		ADD,
		REMOVE,
		NONE
	}
	
    /**
     * Returns whatever Control.requestSymbol returns. The anonymous processor captures text, so
     * both the success callback and the failure callback report the original search string.
     */
    public String query(final String text, ContractMessage.SearchBy searchBy, String locations, ContractMessage.SearchType type, String issueType, String bondsIssuer) {
        loading(1);
        IContractProcessor processor = new IContractProcessor() {
            public void fail(String reason) {
            	S.err(StringUtils.concatAll("ContractCommand.fail for text '", text, "', reason=", reason));
                contractQueryFailed(text, reason);
            }
            public void onTypeMenu(TypeMenuMessage type) {
                if (S.extLogEnabled()) {
                	S.log(StringUtils.concatAll("ContractCommand.OK message=", type));
                }
                typeGroupLoaded(text, type);
            }
            
        };

        return Control.instance().requestSymbol(text, searchBy, locations, processor, type, issueType, bondsIssuer);
    }

    public void sectionSelected(TypeGroupSubsection group, TypeGroupSection section, QuickAddToWatchlist quickAdd) {
        sectionSelected(group, section, false, quickAdd);
    }

    /**
     * When secTypeRequested is true, only the state fields are filled and no follow-up request or
     * callback is made.
     */
    public void sectionSelected(TypeGroupSubsection group, TypeGroupSection section, boolean secTypeRequested, QuickAddToWatchlist quickAdd) {
        m_section = new Section(section);
        m_group = group;
        // automatic choice
        SimpleContractReply.Selection exchanges = m_section.exchanges();
        // Exchange default. A single exchange is taken as is. With several, the impact build
        // prefers the group's exchange if it is listed and otherwise takes the first one; other
        // builds leave null. Example: exchanges [EX1, EX2] with group exchange EX2 give EX2 in the
        // impact build and null elsewhere.
        if ((exchanges.selectionRange().size() == 1)) {
            m_exchange = (String) exchanges.selectionRange().get(0);
        } else if ((exchanges.selectionRange().size() > 0)) {
        	if (AllowedFeatures.impactBuild()) {
        		m_exchange = exchanges.selectionRange().contains(m_group.exchange()) ? group().exchange() : (String) exchanges.selectionRange().get(0);
        	} else {
        		m_exchange = null;
        	}
        } else {
            m_exchange = null;
        }
        // The impact build takes the first month whenever any month exists; other builds take a
        // month only when exactly one exists. With two months outside the impact build, m_month
        // stays null and needMonth returns true.
        m_month = (   (m_section.months().size() > 0) && AllowedFeatures.impactBuild() ) || m_section.months().size() == 1 ? (String) m_section.months().get(0) : null;
        m_strike = null;
        m_right = null;

        m_secType = SecType.get(m_section.secType()); 
        m_conId = m_section.conId();
        m_conidEx = m_section.conidEx();
        m_comboLegSecType = ComboLegSecType.get(m_section.comboLegSecType());

        // Must run after exchange, month, strike and sec type are set, because needsUserChoice
        // reads all of them. The routing below depends on its result.
        checkNeedUserChoice();
        m_sectionForWebApp = m_section.sectionForWebApp();
        
        if (!secTypeRequested) {
            if (m_needUserChoice || needMassContracts()) {
            	if (AllowedFeatures.impactBuild()) {
            		S.err("Not supported contract received for impact search: " + m_section);
            	} else {
            		selectContract(quickAdd);
            	}
            } else if (m_secType.equals(SecType.EC)) {
                ContractDetails cd = new ContractDetails();
                cd.secType(SecType.EC.key());
                m_contractDetails = cd;
                finalContractSelected();
            } else {
                requestContractDetails(quickAdd);
            }
        }
    }
    
    public void checkNeedUserChoice() {
        m_needUserChoice = needsUserChoice();
    }

	
    /**
     * True only when no month has been picked and the section actually offers months. An empty
     * list, including one replaced for the "*" marker, never asks.
     */
    public boolean needMonth() {
        return ((m_month == null) && (!m_section.months().isEmpty()));
    }

    public boolean needExchanges() {
        return ((m_exchange == null) && (!m_section.exchanges().selectionRange().isEmpty()));
    }

    /**
     * A known conidEx means no choice is needed, whatever the exchange, month, strike or bond
     * parameters say.
     */
    public boolean needsUserChoice() { return BaseUtils.isNull(m_conidEx) &&  ( needExchanges() || needMonth() || needStrikes() || needsBondsParameters()); }
    
    /**
     * Mass contracts are needed only while neither a conidEx nor a chosen description exists, and
     * the sec type is in SEC_TYPES_NEED_MASS_CONTRACTS or is a CFD or cash contract lacking both
     * conid and conidEx.
     */
    public boolean needMassContracts() {
        return BaseUtils.isNull(m_conidEx) && (m_contractDescription == null) && (SEC_TYPES_NEED_MASS_CONTRACTS.contains(m_secType) || isCfdMassContract() || isCashMassContract());
    }
	
    public boolean needStrikes() {
        return (m_strike == null) && SEC_TYPES_NEED_STRIKE.contains(m_secType);
    }


    /**
     * A stored m_conidEx wins outright. Otherwise the exchange comes from m_exchange, falling back
     * to the description's listing exchange when m_exchange is null.
     */
    public String getConidEx() {
        String exchange = m_exchange;
        if (BaseUtils.isNull(exchange)) {
            ContractDescription cd = contractDescription();
            if (cd != null) {
                exchange = cd.listingExchange();
            }
        }
        if (BaseUtils.isNotNull(m_conidEx)) {
            return m_conidEx;
        }
        
        
        return getConidEx(exchange);
    }
    
    /**
     * Leaves m_right and m_needUserChoice untouched, so checkNeedUserChoice has to run again once
     * new values are set.
     */
    public void clearUserChoiceParams() {
    	m_month = null;
    	m_exchange = null;
    	m_strike = null;
    	m_secType = null;
    }

    /**
     * The conid comes from m_conId if that is set, otherwise from the group's underlying conid
     * when there is no description, otherwise from the description. The result is the conid, then
     * ":CF:" plus contFutProps when present, then "@" plus the exchange. Example: conid 123, props
     * P and exchange EX1 give "123:CF:P@EX1".
     */
    public final String getConidEx(String exchange) {
        int conId;
        if (!BaseUtils.isNull(m_conId)) {
            conId = m_conId;   
        } else if (m_contractDescription == null) {
            conId = m_group.underlyingConid();
        } else {
            conId = m_contractDescription.conid();
        }
        String bondFutProperties = (m_contractDescription != null) ? m_contractDescription.contFutProps() : null;
        StringBuilder c = new StringBuilder();
        if (!BaseUtils.isNull(conId)) {
            c.append(conId);
        }
        if (BaseUtils.isNotNull(bondFutProperties)) {
            c.append(":CF:").append(bondFutProperties);
        }
        if (BaseUtils.isNotNull(exchange)) {
            c.append('@').append(exchange);
        }
        return c.toString();
    }
    
	

    /**
     * Uses the exchange argument rather than m_exchange. The callback passes that exchange and
     * month back to selectStrike unchanged.
     */
    public void requestStrikes(final String exchange, final String month) {
        String conidEx = getConidEx(exchange);
        IStrikesProcessor strikesCommand = new IStrikesProcessor() {
            public void fail(String reason) {
            	S.err(StringUtils.concatAll("StrikesCommand.fail reason=", reason));
                strikesQueryFailed(reason);
            }
            public void onSrikes(utils.ArrayList days, utils.ArrayList strikes) {
                selectStrike(exchange, month, days, strikes);
            }
        };
        Control.instance().requestStrikes(conidEx, m_secType, month, strikesCommand);
    }

    /**
     * The request goes through the Record for the current conidex. On a NONE request, success
     * stores the details and finalizes; on a watchlist request the details go to
     * quickAddToWatchlist without being stored.
     */
    public void requestContractDetails(final QuickAddToWatchlist quickAddToWatchlist) {
        loading(4);
        String conidEx = getConidEx();
        Record record = Control.instance().getRecord(conidEx);
        IContractDetailsProcessor cmd = quickAddToWatchlist == QuickAddToWatchlist.NONE ? 
        		new IContractDetailsProcessor() {
					public void onTypeMenu(ContractDetails contractDetails) {
						m_contractDetails = contractDetails;
						finalContractSelected();
					}
					public void fail(String reason) {
						contractDetailsFailed(reason);
					}
				} :
            new IContractDetailsProcessor() {
                public void onTypeMenu(ContractDetails contractDetails) {
                	quickAddToWatchlist(contractDetails, quickAddToWatchlist);
                }
                public void fail(String reason) {
                    contractDetailsFailed(reason);
                }
            };
        
        // Cash contracts use the forced details request; every other sec type uses the normal one.
        if (SecType.CASH.equals(secType())) {
        	record.requestContractDetailsForced(cmd, null);
        } else {
        	record.requestContractDetails(cmd, null);
        }
    }

	
    public Section section() {
        return m_section;
    }

    public TypeGroupSubsection group() {
        return m_group;
    }

    public String exchange() {
        return m_exchange;
    }

    public void exchange(String exchange) {
        m_exchange = exchange;
    }

    public String month() {
        return m_month;
    }

    public void month(String month) {
        m_month = month;
    }

    public String strike() {
        return m_strike;
    }

    public void strike(String strike) {
        m_strike = strike;
    }

    public String right() {
        return m_right;
    }

    public void right(String right) {
        m_right = right;
    }

    public SecType secType() {
        return m_secType;
    }

    public ContractDetails contractDetails() {
        return m_contractDetails;
    }

    public ContractDescription contractDescription() {
        return m_contractDescription;
    }

    public void contractDescription(ContractDescription contractDescription) {
        m_contractDescription = contractDescription;
    }

    public ComboLegSecType comboLegSecType() {
        return m_comboLegSecType;
    }

    public String conidEx() {
        return m_conidEx;
    }

    public boolean sectionForWebApp() {
        return m_sectionForWebApp;
    }
    
	/**
	 * Before sending, the identifier's conidex is built from the identifier's own exchange, and
	 * its sec type is overwritten with m_secType.
	 */
	public void requestMassContracts(final MassContractIdentifier mass) {
	    mass.conidex(getConidEx(mass.exchange()));
		mass.secType(m_secType);
	    Control.instance().requestMassContracts(mass,  new IMassContractProcessor() {
	        public void onContracts(SimpleContractReply contracts) {
	            if (S.extLogEnabled()) {
	            	S.log(StringUtils.concatAll("MassContracts OK: ", contracts));
	            }
	            final int contractsNum = contracts.getContractsNum();
	            // A lone result is selected automatically only when no user choice is pending.
	            // Otherwise, even for a single contract, the whole reply goes to contractsLoaded.
	            if (!m_needUserChoice && contractsNum == 1) {
	                ContractDescription contractDescription = contracts.firstContract();
					contractSelected(contractDescription);
	            } 
	            else {
	                contractsLoaded(mass, contracts);
	            }
	        }
	        public void fail(String reason) {
	            if (S.extLogEnabled()) {
	            	S.log(StringUtils.concatAll("MassContracts FAIL: ", reason));
	            }
	            massContractFailed(reason);
	        }
	    });
	}

	/**
	 * A null description clears the stored one and requests nothing. A non-null one triggers a
	 * NONE details request that ends in finalContractSelected.
	 */
	public void contractSelected(ContractDescription contractDescription) {
		m_contractDescription = contractDescription;
	    if (m_contractDescription != null) {
	        requestContractDetails(QuickAddToWatchlist.NONE);
	    }
	}


	/**
	 * Snapshot of one TypeGroupSection as seen by the selector. Only m_sectionForWebApp and the
	 * wizard flag can be changed after construction.
	 */
	public static class Section {
    	public final String m_secType;
    	public final SimpleContractReply.Selection m_exchanges;
    	public final utils.ArrayList m_months;

    	public final boolean m_hasNoExchangeMarker;
    	public final int m_conId;
    	public final String m_conidEx;
    	public final String m_comboLegSecType;
    	public boolean m_sectionForWebApp;
    	public final boolean m_restrictedSecurity;
    	public final String m_tradingPermissionSso;
    	public boolean m_isOptionChainMarkedAsWizard;

    	
    	public boolean isOptionChainMarkedAsWizard() {
            return m_isOptionChainMarkedAsWizard;
        }
        
        public Section(TypeGroupSection response) {
            m_exchanges = response.exchangesList();
            utils.ArrayList months = response.monthsList();
            // A months list that is exactly ["*"] is treated as a marker and replaced with an
            // empty list. No month is then defaulted and needMonth stays false. A list such as
            // ["*", "M1"] is kept unchanged.
            m_hasNoExchangeMarker = !S.isNull(months) && (months.size() == 1) && BaseUtils.equals(months.get(0), "*");
            m_months = m_hasNoExchangeMarker ? new utils.ArrayList() : months;
            m_secType = response.secType();
            m_comboLegSecType = response.comboLegSecType();
            m_conId = response.conId();
            m_conidEx = response.conidEx();
            m_sectionForWebApp = response.sectionForWebApp();
            m_restrictedSecurity = response.restrictedSecurity();
            m_tradingPermissionSso = response.tradingPermissionSso();
            m_isOptionChainMarkedAsWizard = response.isOptionChainMarkedAsWizard();
        }

    	public boolean restrictedSecurity() { return m_restrictedSecurity; }
    	public String tradingPermissionSso() { return m_tradingPermissionSso; }
    	public String secType() { return m_secType; }
    	public String comboLegSecType() { return m_comboLegSecType; }
    	public SimpleContractReply.Selection exchanges() { return m_exchanges; }
    	public utils.ArrayList months() { return m_months; }
		public boolean sectionForWebApp() { return m_sectionForWebApp; }
    	public boolean hasNoExchangeMarker() { return m_hasNoExchangeMarker; }
    	public int conId() { return m_conId; }
    	public String conidEx() { return m_conidEx; }

    }


	
	/**
	 * CFD and cash contracts need mass contracts only when neither a conid nor a conidEx is known.
	 */
	public final boolean isCfdMassContract() {
	    return SecType.CFD.equals(m_secType) && BaseUtils.isNull(m_conId) && BaseUtils.isNull(m_conidEx); 
	}
	
	public final boolean isCashMassContract() {
	    return SecType.CASH.equals(m_secType) && BaseUtils.isNull(m_conId) && BaseUtils.isNull(m_conidEx);
	}	

	/**
	 * Both lists hold SecType constants and are checked with contains. BOND needs mass contracts
	 * but no strike, while OPT, FOP and WAR are in both lists.
	 */
	public static final List SEC_TYPES_NEED_MASS_CONTRACTS;
	public static final List SEC_TYPES_NEED_STRIKE;

	public boolean isBondsType() { return BaseUtils.equals(SecType.BOND, m_secType); }
	
	static {
		SEC_TYPES_NEED_MASS_CONTRACTS = new ArrayList(Arrays.asList(SecType.FUT, SecType.OPT, SecType.FOP, SecType.WAR, SecType.BAG, SecType.BOND));	
		SEC_TYPES_NEED_STRIKE = new ArrayList(Arrays.asList(SecType.OPT, SecType.FOP, SecType.WAR));
	}
}
