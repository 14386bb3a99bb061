/*
 * Holds the account allocation state parsed from a FIX-style message and answers account lookups
 * for the rest of the client. The MessageProxy constructor splits the message into
 * AllocationDetailsHolder groups, picks a default account and caches the accounts of the first
 * ACCOUNT-type holder. A long-lived instance built with the no-arg constructor then absorbs such
 * parsed holders through updateAllocations and refreshes account config masks through
 * updateAllocationProperties. The static find* and generate* methods work on the instance returned
 * by Control.allocatDataHolder() rather than on this one, so lookups made while a new holder is
 * still being built search the app-wide data. All lists are CopyOnWriteArrayLists, and cleanup may
 * hand its work to the AWorker thread.
 */
package account;

import account.AllocationDetailsHolder.AllocationType;
import account.AllocationDetailsHolder.SearchBy;

import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.app.AWorker;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;
import messages.tags.StringTag;

import utils.S;

public class AllocationDataHolder {

    /**
     * Also used to split account code lists in parseAccounts and, when account-on-demand is
     * enabled, allocation id lists through allocationIdsSeparator.
     */
    public static final String ALLOCATIONS_SEPARATOR = FixUtils.FLD_SEP;

    /**
     * Every allocation group as an AllocationDetailsHolder, in message order; find(type) scans it,
     * and most lookups use only the first holder of type ACCOUNT.
     */
    public final List m_allocations = new CopyOnWriteArrayList();
    /**
     * Allocation types the user may activate; holding AllocationType.ALL lets isAllowedAllocation,
     * createAllocationList and createGlobalAccountsList accept every type.
     */
    public final List m_allowedActiveAllocations = new CopyOnWriteArrayList();
    /**
     * Cached accounts of the first ACCOUNT holder, filled from findAccountAllocation(null) after
     * m_allocations is built; accounts() with no codes returns this list itself, and
     * hasMultipleAllocations and singleAccountSetup count it.
     */
    public final List m_accountAllocationSubList = new CopyOnWriteArrayList();
    /**
     * Resolved by recurringInvestmentsAccounts(List); cleanupInternal clears it only on logout, so
     * it survives a disconnect cleanup.
     */
    public final List m_recurringInvestmentsAccounts = new CopyOnWriteArrayList();

    /**
     * Looked up by code through the app-wide holder; null when the message carries no recurring
     * primary account id or the id is not found.
     */
    public Account m_recurringInvestmentsPrimaryAccount;

    /**
     * Tag 35 value of the source message, compared by updateAllocations to choose how an incoming
     * holder is merged; null for the no-arg instance.
     */
    public final String m_requestType;
    /**
     * Parent allocation id of a sub-account or model reply; updateAllocations attaches the
     * incoming accounts under the account it names.
     */
    public final String m_parentAllocationID;
    /**
     * First usable account of the parsed message; showAccountChooser and the single-account checks
     * read it.
     */
    public Account m_defaultAccount;
    /**
     * Only the no-arg instance owns a manager; message-built holders leave it null, which is why
     * updateAllocations checks it before notifying.
     */
    public final AllocationDataRequestManager m_allocDataReqManager;

    /**
     * LOGOUT always clears and also resets the request manager and recurring accounts; DISCONNECT
     * clears only when account-on-demand is enabled.
     */
    public enum CleanUpCommand {
        CLEAN_ON_LOGOUT,
        CLEAN_ON_DISCONNECT
    }

    /**
     * Builds the empty long-lived holder that later absorbs parsed messages through
     * updateAllocations.
     */
    public AllocationDataHolder() {
        m_requestType = null;
        m_parentAllocationID = null;
        m_allocDataReqManager = new AllocationDataRequestManager();
    }

    /**
     * Parses one allocation message: allowed types, one holder per allocation group, a default
     * account, the cached account list and the recurring primary account, in that order.
     */
    public AllocationDataHolder(MessageProxy proxy) {
        m_allocDataReqManager = null;
        MapIntToString messageMap = proxy.idMap();
        m_requestType = StringTag.fromStream(messageMap, 35);
        m_parentAllocationID = FixTags.PARENT_LEVEL_ALLOCATION_ID.fromStream(messageMap);
        Account tempDefaultAccount = null;

        // Comma-separated type codes; only the first character of each entry is looked up, and an
        // unknown code is logged and dropped. With no list at all, every type is allowed through
        // ALL.
        String allwdAlloc = messageMap.getStr(FixTags.ALLOWED_ALLOCATION_TYPES.fixId());
        if (!BaseUtils.isNull(allwdAlloc)) {
            for (String afixCode : allwdAlloc.split(",")) {
                AllocationType atype = AllocationType.getByShortCode(afixCode.charAt( 0 ));
                if (atype != null) {
                    m_allowedActiveAllocations.add(atype);
                } else {
                    S.err("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + afixCode);
                }
            }
        } else {
            m_allowedActiveAllocations.add(AllocationType.ALL);
        }

        // Splits the raw message at each ALLOCATION_TYPE tag, so each resulting token list
        // describes one allocation group and becomes one AllocationDetailsHolder.
        List allocTokens = FixParsingHelper.splitByMarkersToList(
                new int[]{FixTags.ALLOCATION_TYPE.fixId()}, proxy.message(), false);
        String defaultAcc = FixTags.ACCOUNT.get(messageMap);
        UserAccountTypes userAccountTypes = new UserAccountTypes();
        // User account types are read here only to decide below whether a non-account first entry
        // may become the default.
        userAccountTypes.setUserAccountTypes(FixTags.USER_ACCOUNT_TYPES.get(proxy.idMap()));

        for (List lst : (List<List>) allocTokens) {
            MapIntToString tokenMap = getMessageTokenMap(lst);
            AllocationDetailsHolder details = new AllocationDetailsHolder(tokenMap,defaultAcc);
            // The default is taken from the first holder that has accounts, using its first
            // account. On impact builds for a financial advisor, a first entry that is not a real
            // account is skipped and the default stays null, so a later holder can still supply
            // one.
            if (tempDefaultAccount == null && !S.isNull(details.accounts())) {
                Account defaultAcc2 = (Account) details.accounts().get(0);
                if( AllowedFeatures.impactBuild() && userAccountTypes.isFinancialAdvisor() && !defaultAcc2.isAccount() ) {
                     S.warning( String.format("AllocationDataHolder() ignored default acc %s since NONE-account type.", defaultAcc2 ));
                     tempDefaultAccount = null;
                } else {
                    tempDefaultAccount = defaultAcc2;
                }
            }
            m_allocations.add(details);
        }

        // A message without allocation groups carries a flat account list instead; it is wrapped
        // in a single holder built from the account, pending account and properties fields, and
        // its first account becomes the default if none was found.
        if( allocTokens.isEmpty() ) {
            CopyOnWriteArrayList accounts = parseAccounts(FixTags.ACCOUNT_LIST.get(messageMap), null,
                    defaultAcc, FixTags.ACCOUNT_CODE_LIST.get(messageMap));

            CopyOnWriteArrayList pendingAccounts = parseAccounts(FixTags.PENDING_ACCOUNT_LIST.get(messageMap), null,
                    defaultAcc, null);

            String allocProps = FixTags.ALLOCATION_PROPERTIES.get(messageMap);
            m_allocations.add(new AllocationDetailsHolder(accounts, pendingAccounts, allocProps));
            if (tempDefaultAccount == null && !S.isNull(accounts)) {
                tempDefaultAccount = (Account) accounts.get(0);
            }
        }

        // Must run after m_allocations is filled, since findAccountAllocation reads the first
        // ACCOUNT holder from it.
        m_accountAllocationSubList.addAll(findAccountAllocation(null));
        m_defaultAccount = tempDefaultAccount;

        // The lookup goes through the holder that Control currently exposes, not through this
        // newly built instance, so the id resolves only against accounts already known there; an
        // unresolved id leaves null.
        String recurringPrimaryAccountId = FixTags.RECURRING_IN_PRIMARY_ACC.fromStream(messageMap);
        if(!BaseUtils.isNull(recurringPrimaryAccountId)) {
            m_recurringInvestmentsPrimaryAccount = findAccountByAccountCode(recurringPrimaryAccountId);
        } else {
            m_recurringInvestmentsPrimaryAccount = null;
        }
    }

    /**
     * Rebuilds the recurring list from account codes, but only when accounts() is not empty;
     * otherwise the previous list is kept unchanged. Each code is resolved through the app-wide
     * holder, and a code that matches nothing is logged with an exception for its stack trace and
     * skipped.
     */
    public void recurringInvestmentsAccounts(List recurringAccountIds) {
        if (!accounts().isEmpty()) {
            m_recurringInvestmentsAccounts.clear();
            for (String recurringAccountId : (List<String>) recurringAccountIds) {
                Account acc = findAccountByAccountCode(recurringAccountId);
                if (acc != null) {
                    m_recurringInvestmentsAccounts.add(acc);
                } else {
                    S.err("Can't find account by code", new Exception("Can't find account with code " + recurringAccountId + " accounts: " + accounts()));
                }
            }
        }
    }

    public List accounts() {
        return accounts(null);
    }

    /**
     * With no codes, returns the cached list itself, so callers share it; with codes, returns a
     * filtered view built from the first ACCOUNT holder.
     */
    public List accounts(List allowedAccountCodes) {
        if (S.isNull(allowedAccountCodes)) {
            return m_accountAllocationSubList;
        } else {
            return findAccountAllocation(allowedAccountCodes);
        }
    }

    /**
     * Shared Control singleton that every static lookup here goes through.
     */
    public static Control control() {
        return Control.instance();
    }

    /**
     * Separator for allocation id lists: the FIX field separator when account-on-demand is
     * enabled, otherwise ';'.
     */
    static public String allocationIdsSeparator() {
        return control().allowedFeatures().allowAccountOnDemand() ?
            ALLOCATIONS_SEPARATOR : ";" ;
    }

    /**
     * Decides whether clearing happens at all: on logout always, on disconnect only with
     * account-on-demand enabled, otherwise the data is kept. When an AWorker exists and
     * compareWithCurrent reports false, the clearing is queued as a task on it; otherwise it runs
     * on the calling thread.
     */
    public void cleanup(final CleanUpCommand commandCleanUp) {
        boolean isDirectCleanup =
            commandCleanUp == CleanUpCommand.CLEAN_ON_LOGOUT || control().allowedFeatures().allowAccountOnDemand();

        if( isDirectCleanup ) {
            AWorker thread = AWorker.instance();
            if( thread != null && !thread.compareWithCurrent() ) {
                thread.addTask( () -> {
                    cleanupInternal( commandCleanUp );
                } );
            } else {
                cleanupInternal( commandCleanUp );
            }
        }
    }

    /**
     * Clears allocations, cached accounts, allowed types and both single-account fields; the
     * request manager and recurring list are reset only for logout.
     */
    public final void cleanupInternal(final CleanUpCommand commandCleanUp) {
        m_allocations.clear();
        m_accountAllocationSubList.clear();
        m_allowedActiveAllocations.clear();
        m_defaultAccount = null;
        m_recurringInvestmentsPrimaryAccount = null;

        if (commandCleanUp == CleanUpCommand.CLEAN_ON_LOGOUT) {
            m_allocDataReqManager.cleanup();
            m_recurringInvestmentsAccounts.clear();
        }
        if( S.extLogEnabled() ) {
            S.log("AllocationDataHolder.cleanup");
        }

    }

    /**
     * Collects the filtered accounts of every holder except GROUP ones, in holder order.
     */
    public final List getAllGlobalWithNoGroup(List allowedAccountCodes) {
        List accounts = new ArrayList();
        for( AllocationDetailsHolder ah :  (List<AllocationDetailsHolder>)m_allocations ) {
            if( ah.type() == AllocationType.GROUP ) {
                continue;
            }
            accounts.addAll(ah.filterBy(allowedAccountCodes).accounts());
        }
        return accounts;
    }

    /**
     * Like getAllGlobalWithNoGroup but keeps only ACCOUNT and MODEL holders.
     */
    public final List getAccountsAndModels(List allowedAccountCodes) {
        List accounts = new ArrayList();
        for( AllocationDetailsHolder ah :  (List<AllocationDetailsHolder>)m_allocations ) {
            if( ah.type() == AllocationType.ACCOUNT || ah.type() == AllocationType.MODEL ) {
                accounts.addAll(ah.filterBy(allowedAccountCodes).accounts());
            }
        }
        return accounts;
    }

    /**
     * ALL in the allowed set admits every account, including null; otherwise the account's type
     * must be listed, so a null account or null type is refused.
     */
    public boolean isAllowedAllocation(Account account) {
        AllocationType aType = null;
        if (account != null) {
            aType = account.type();
        }

        return m_allowedActiveAllocations.contains(AllocationType.ALL) ||
                ( aType != null && m_allowedActiveAllocations.contains(aType) );
    }

    /**
     * Starts from a copy of the cached account list and puts the first all-group account found
     * among GROUP holders at index 0; the search stops there, so at most one group is added. The
     * cached accounts are not filtered by the codes, only the group candidates are.
     */
    public final List getAccountsAndAllGroup(List allowedAccountCodes) {
        List allocAccounts = new ArrayList( m_accountAllocationSubList );
        for (AllocationDetailsHolder ah : (List<AllocationDetailsHolder>) find( AllocationType.GROUP)) {
            for( Account acc : (List<Account>) ah.filterBy(allowedAccountCodes).accounts() ) {
                if( acc.isAllGroup() ) {
                    allocAccounts.add(0, acc );
                    return allocAccounts;
                }
            }
        }
        return allocAccounts;
    }


    /**
     * Uses only the first ACCOUNT holder; a second one is logged but ignored. No ACCOUNT holder
     * yields an immutable empty list.
     */
    public final List findAccountAllocation(List allowedAccountCodes) {
        List alc = find(AllocationType.ACCOUNT);
        if (S.isNull(alc)) {
            return Collections.emptyList();
        }
        if (alc.size() > 1) {
            S.err("Control.parseAllocationsList: received more than one Account Allocations list" + alc);
        }
        AllocationDetailsHolder ad = (AllocationDetailsHolder)alc.get(0);

        return ad.filterBy(allowedAccountCodes).accounts();
    }

    /**
     * Applies account config masks from a properties update; ACCOUNT_CONFIGS is a comma-separated
     * mask list. When the ACCOUNT field is present, the first mask goes to the master account and
     * the rest pair in order with the account codes; otherwise masks pair with codes from the
     * first one. Example: masks '5,3,9' with codes X and Y and ACCOUNT present gives master 5, X
     * 3, Y 9.
     */
    public void updateAllocationProperties(MessageProxy proxy) {
        final MapIntToString mapIntToString = proxy.idMap();
        // The TEXT field is stored before any mask is applied.
        saveManualOrderTimeWarning(mapIntToString);

        String accountIds = FixTags.ACCOUNT.get(mapIntToString);
        String accountCodes = FixTags.ACCOUNT_CODE_LIST.get(mapIntToString);
        List idList = null;
        // Codes are split on the FIX field separator; with no codes the list is empty and only the
        // master mask, if any, is applied.
        if( !BaseUtils.isNull(accountCodes) ) {
            idList = new ArrayList(Arrays.asList(accountCodes.split(FixUtils.FLD_SEP)));
        } else {
            idList =  new ArrayList();
        }

        String[] bitMasks = FixTags.ACCOUNT_CONFIGS.get(mapIntToString).split(",");
        if (!BaseUtils.isNull(accountIds)) {
            //Update properties for main master account
            Account account = findMasterAccount();
            if (account != null) {
                updateAccountConfigProperty(account, bitMasks[0]);
            }
            if (bitMasks.length > 1) {
                updateAccountConfigProperty(idList, Arrays.copyOfRange(bitMasks, 1, bitMasks.length));
            }
        } else {
            updateAccountConfigProperty(idList, bitMasks);
        }
    }

    /**
     * Resolves each code in the first ACCOUNT holder; an unknown code is skipped but still uses up
     * its mask position, and a code past the end of the mask array gets an empty mask.
     */
    public final void updateAccountConfigProperty(List accounts, String[] bitMasks) {
        List accountHolders = find(AllocationType.ACCOUNT);
        if (S.isNull(accountHolders)) {
            return;
        }
        AllocationDetailsHolder alocsList = (AllocationDetailsHolder) accountHolders.get(0);

        for (int i = 0; i < accounts.size(); i++) {
            String id = (String) accounts.get(i);
            Account acc = alocsList.findAccount(id);
            if (acc != null) {
                String mask = bitMasks.length > i ? bitMasks[i] : "";
                updateAccountConfigProperty(acc, mask);
            }
        }
    }

    /**
     * Stores the mask parsed as a decimal long; a mask BaseUtils.isNotNull rejects becomes 0, and
     * an account without AllocationProperties is left alone. Long.parseLong throws
     * NumberFormatException on non-numeric text.
     */
    public final void updateAccountConfigProperty(Account acc, String configMask) {
        AllocationProperties allocationProperties = acc.allocationProperties();
        if (allocationProperties != null) {
            allocationProperties.accountConfigsMask(BaseUtils.isNotNull(configMask) ? Long.parseLong(configMask) : 0);
        }
    }

    /**
     * An absent TEXT field leaves the previously stored warning in Control untouched.
     */
    public final void saveManualOrderTimeWarning(MapIntToString mapIntToString) {
        String message = FixTags.TEXT.fromStream(mapIntToString);
        if (BaseUtils.isNotNull(message)) {
            Control.instance().manualOrderTimeWarningMessage(message);
        }
    }

    //Update allocation + ads
    public void updateAllocations(AllocationDataHolder allocations) {
        // With no local allocations yet, the incoming holder's lists and single-account fields are
        // copied in wholesale and the method returns early, so the allowed-type merge at the end
        // runs only for later updates.
        if (S.isNull(m_allocations)) {
            //All data still not set - set allocations + ads + default acc + allowed allocations
            m_allocations.addAll(allocations.m_allocations);
            if (!S.isNull(allocations.m_allowedActiveAllocations)) {
                m_allowedActiveAllocations.addAll(allocations.m_allowedActiveAllocations);
            }
            if (!S.isNull(allocations.m_accountAllocationSubList)) {
                m_accountAllocationSubList.addAll(allocations.m_accountAllocationSubList);
            }
            m_defaultAccount = allocations.m_defaultAccount;
            if( m_allocDataReqManager != null ) {
                m_allocDataReqManager.onAccountDataUpdated(allocations);
            }
            m_recurringInvestmentsPrimaryAccount = allocations.m_recurringInvestmentsPrimaryAccount;
            return;
        } else {
            // Later updates are routed by request type: 'A', group or profile, and top-level model
            // replies are merged by type; sub-account or model replies with a parent id are
            // attached under that parent; anything else is logged and dropped. The default account
            // is not changed on this path.
            if (!allocations.m_allocations.isEmpty()) {
                //We already have allocation - update if request type is "A", "G" or SubAllocations
                String requestType = allocations.requestType();
                String parentAllocID = allocations.parentAllocationID();
                if (S.equalsIgnoreCase(requestType, "A")
                        || AccountOnDemandGroupAndProfile.isGroupOrProfile(requestType)
                        || (AccountOnDemandModelsOrSubAccount.isModelType(requestType) && BaseUtils.isNull(parentAllocID))) {
                    //update global alocation for master account or second level group
                    addNewAllocationTypeOrUpdate(allocations);
                    //No Default acc update
                } else if (AccountOnDemandModelsOrSubAccount.isSubAccountOrModel(requestType)) {
                    //here we should add collected sub-accounts to the parent allocation
                    if( !BaseUtils.isNull( parentAllocID) ) {
                        //Check if it's an account ID:
                        Account parentAccount = findAccountByAllocId( parentAllocID );
                        // The parent is looked up first among top-level accounts and
                        // sub-allocations by id or name, then by matching accountOrAllocId within
                        // the sub-account structure.
                        if( parentAccount == null ) {
                            //Try to search in the existing Sub-Account structure:
                            parentAccount = findInSubAccountStructure( parentAllocID );
                        }
                        if( parentAccount != null ) {
                            //Add to existing sub-account structure:
                            List alocsList = find(AllocationType.ACCOUNT);
                            // Sub-allocations are attached through the first ACCOUNT holder,
                            // whichever holder the parent account was found in; without one the
                            // update is dropped without a log.
                            AllocationDetailsHolder ad = alocsList.size() > 0 ? (AllocationDetailsHolder) alocsList.get(0) : null;
                            if (ad != null) {
                                for (AllocationDetailsHolder incomingAllocationsDetails : (List<AllocationDetailsHolder>) allocations.allocations()) {
                                    ad.addSubAllocations(parentAccount, incomingAllocationsDetails.accounts());
                                }
                            }
                        } else {
                            //We get parent ID that we don't have locally.
                            //This may be only in case some sub-account issues
                            S.err(String.format("AllocationDataHolder.updateAllocations: didn't find locally parent allocation ID=\"%s\", ignoring \"%s\"",
                                parentAllocID, allocations ));
                        }
                    } else {
                        S.err(String.format("AllocationDataHolder.updateAllocations: parent allocation is missing, ignoring update \"%s\"", allocations));
                    }
                } else {
                    //We got unknown update - just dump data
                    S.err(String.format("AllocationDataHolder.updateAllocations: unknown \"%s\" request, ignoring update \"%s\"",
                            requestType, allocations ));
                }
                // When a manager exists, it is notified for every non-empty later update,
                // including ones that were logged and ignored above.
                if( m_allocDataReqManager != null ) {
                    m_allocDataReqManager.onAccountDataUpdated(allocations);
                }
            }
        }
        // append list of allowed active allocation types if present
        List list = allocations.m_allowedActiveAllocations;
        // Allowed types from the update are added without duplicates; existing ones are not
        // removed.
        if (!S.isNull(list)) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                AllocationType type = (AllocationType)it.next();
                if (!m_allowedActiveAllocations.contains(type)) {
                    m_allowedActiveAllocations.add(type);
                }
            }
        }
    }


    /**
     * For each incoming holder, accounts missing from the first local holder of the same type are
     * appended (matched by equals); a type with no local holder gets the incoming holder added as
     * a whole.
     */
    public final void addNewAllocationTypeOrUpdate(AllocationDataHolder allocDetails) {
        for( AllocationDetailsHolder incomindAllocDetail : (List<AllocationDetailsHolder>) allocDetails.m_allocations ) {
            List<AllocationDetailsHolder> allocsList = find(incomindAllocDetail.type());

            if (!S.isNull(allocsList)) {
                AllocationDetailsHolder ad = allocsList.get(0);
                List existingAccounts = ad.accounts();
                for (int i = 0; i < incomindAllocDetail.accounts().size(); i++) {
                    Account allocAcc = (Account) incomindAllocDetail.accounts().get(i);
                    if (!existingAccounts.contains(allocAcc)) {
                        existingAccounts.add(allocAcc);
                    }
                }
            } else {
                //We don't have allocation in main list - add it
                m_allocations.add(incomindAllocDetail);
            }
        }
    }

    /**
     * Searches the sub-allocations of every holder in the app-wide holder for a case-insensitive
     * accountOrAllocId match and returns the first, or null.
     */
    public static Account findInSubAccountStructure( String accIdOrname ) {
        AllocationDataHolder allocDataHolder = control().allocatDataHolder();
        for( AllocationDetailsHolder holder : (List<AllocationDetailsHolder>) allocDataHolder.allocations() ) {
            if(holder.hasSubAllocations()) {
                for (Account subAccount : (List<Account>)holder.getAllSubAllocations()) {
                    if( S.equalsIgnoreCase( subAccount.accountOrAllocId(),accIdOrname )) {
                        return subAccount;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasSubAccounts(final Account acc) {
        return hasSubAllocations(acc, AllocationType.ACCOUNT);
    }

    public List getSubAccounts(final Account account) {
        return getSubAllocations(account, AllocationType.ACCOUNT);
    }

    public boolean hasSubModels(final Account acc) {
        return hasSubAllocations(acc, AllocationType.MODEL);
    }

    public List getSubModels(final Account account) {
        return getSubAllocations(account, AllocationType.MODEL);
    }

    /**
     * True when any holder lists, under acc, a sub-allocation of the given type that is not acc
     * itself; a null account gives false.
     */
    public final boolean hasSubAllocations(final Account acc, AllocationType allocationType) {
        if (acc == null) {
            return false;
        }
        for (AllocationDetailsHolder holder : (List<AllocationDetailsHolder>)m_allocations) {
            List subAllocations = holder.getSubAllocations(allocationType, acc);
            if (S.isNull(subAllocations)) {
                continue;
            }
            for (Account subAllocation : (List<Account>)subAllocations) {
                if (subAllocation.type() == allocationType && !BaseUtils.equals(acc, subAllocation) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gathers from all holders the sub-allocations of the given type under account, excluding
     * account itself; a null account gives an empty mutable list.
     */
    public final List getSubAllocations(final Account account, AllocationType allocatioType) {
        List subAccounts = new ArrayList(1);
        if (account == null) {
            return subAccounts;
        }
        for (AllocationDetailsHolder holder : (List<AllocationDetailsHolder>)m_allocations) {
            List subAllocations = holder.getSubAllocations(allocatioType, account);
            if (S.isNull(subAllocations)) {
                continue;
            }
            for (Account subAllocation : (List<Account>) subAllocations) {
                if (subAllocation.type() == allocatioType && !BaseUtils.equals(account, subAllocation)) {
                    subAccounts.add(subAllocation);
                }
            }
        }
        return subAccounts;
    }



    /**
     * Turns one token group into a tag-to-value map for AllocationDetailsHolder.
     */
    public static MapIntToString getMessageTokenMap(List lst) {
        MapIntToString tokenMap = new MapIntToString();
        for( FixToken token : (List<FixToken>)lst ) {
            tokenMap.put(token.tag(), token.getString());
        }
        return tokenMap;
    }

    /**
     * Splits at the first '/': 'A/B' gives head 'A' and sub 'B', while 'A' alone gives 'A' for
     * both. The account is marked master when its allocation id contains defaultAcc as a
     * substring.
     */
    public static Account parseAccount( String masterSubAcc, String allocationId, String defaultAcc, String code) {
        int index = masterSubAcc.indexOf('/');
        Account nAcc = null;
        String headAcc = index == -1 ? masterSubAcc : masterSubAcc.substring(0,index);
        String subAcc = index != -1 ? masterSubAcc.substring( index + 1 ) : masterSubAcc;

        nAcc = new Account( headAcc, subAcc, allocationId, code );
        if ( BaseUtils.isNotNull(allocationId) &&
                BaseUtils.isNotNull(defaultAcc) && allocationId.contains(defaultAcc) ) {
            nAcc.setMaster( true );
        }
        return nAcc;
    }

    /**
     * Accounts are separated by ';', codes by ALLOCATIONS_SEPARATOR and allocation ids by
     * allocationIdsSeparator(); entries pair by position. If the code count differs from the
     * account count, codes are dropped for all accounts, so 'A;B/C' with the single code 'x' gives
     * two accounts without codes. When BaseUtils.isNull rejects the accounts string, a new empty
     * list is returned.
     */
    public static CopyOnWriteArrayList parseAccounts(String accounts, String allocationIds,
                                                      String defaultAcc, String accountCodes) {
        if( BaseUtils.isNull( accounts) ) {
            return new CopyOnWriteArrayList();
        }
        CopyOnWriteArrayList allocationAccounts = new CopyOnWriteArrayList();

        String [] accountList = accounts.split(";");
        String [] accountCodeList = null;
        if (BaseUtils.isNotNull(accountCodes)) {
            accountCodeList = accountCodes.split(ALLOCATIONS_SEPARATOR); 
        }

        if (accountCodeList != null &&
                accountList.length != accountCodeList.length) {
            S.err( "AllocationDataHolder.parseAccounts: accounts and account codes sizes don't match. Codes for accounts will not set" );
            accountCodeList = null;
        }

        String [] allocationIdList = null;
        if (BaseUtils.isNotNull(allocationIds)) {
            allocationIdList = allocationIds.split(allocationIdsSeparator());
        }

        for( int i = 0; i < accountList.length; i++) {
            String allocId = allocationIdList != null ? allocationIdList[i] : null;
            String code = accountCodeList != null ? accountCodeList[i] : null;
            allocationAccounts.add(parseAccount(accountList[i], allocId, defaultAcc, code));
        }

        return allocationAccounts;
    }

    /**
     * Returns a fresh list of holders with exactly this type, in order; callers treat index 0 as
     * the holder of that type.
     */
    public List find( AllocationType aType ) {
        List allocs = new ArrayList();
        for( AllocationDetailsHolder ah :  (List<AllocationDetailsHolder>)m_allocations ) {
            if( ah.type() == aType ) {
                allocs.add(ah);
            }
        }
        return allocs;
    }

    /**
     * Delegates to the first ACCOUNT holder and returns a copy of its result; with none, logs and
     * returns an empty list.
     */
    public List parseAndUpdatePendingAccounts( String pendAccList ) {
        List alc = find(AllocationType.ACCOUNT);
        List pendingAcc = new ArrayList(1);
        if (!S.isNull(alc)) {
            AllocationDetailsHolder ad = (AllocationDetailsHolder) alc.get(0);
            pendingAcc.addAll(ad.parseAndUpdatePendAccount(pendAccList));
        } else {
            S.err("Control.parseAndUpdatePendingAccounts: no Account type allocations found.");
        }
        return pendingAcc;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder( String.format("Allocation Details %s {",
                !BaseUtils.isNull(m_requestType) ? m_requestType : "")  );
        for( AllocationDetailsHolder ah: (List<AllocationDetailsHolder>)m_allocations ) {
            // The builder always starts with the header text, so this check always passes and each
            // holder begins on its own line.
            if( result.length() > 0 ) {
                result.append("\n");
            }
            result.append(ah);
        }
        if(!S.isNull(m_allowedActiveAllocations)) {
            result.append("\n");
            result.append("Allowed To Activated:");
            result.append(m_allowedActiveAllocations);
        }
        return result + "}";
    }

    /**
     * With codes, every holder is filtered and kept when anything remains, regardless of the
     * allowed types; without codes, a holder is kept when its type or ALL is allowed.
     */
    public List createAllocationList(List allowedAccountCodes) {
        List aList = new ArrayList();
        List<AllocationDetailsHolder> allocations = new ArrayList(m_allocations);
        for( AllocationDetailsHolder ah : allocations ) {
            if(!S.isNull(allowedAccountCodes)) {
                AllocationDetailsHolder filtered_holder = ah.filterBy(allowedAccountCodes);
                if( !S.isNull(filtered_holder.accounts())) {
                    aList.add(filtered_holder);
                }
            } else if( m_allowedActiveAllocations.contains(ah.type()) || m_allowedActiveAllocations.contains( AllocationType.ALL) ) {
                aList.add(ah);
            }
        }
        return aList;
    }

    /**
     * Wraps the currently selected account's sub-accounts and sub-models in one synthetic ACCOUNT
     * holder; returns an empty list when nothing is selected or that holder has no accounts.
     */
    public List createSubAllocSyntheticListForSelectedAccount() {
        List aList = new ArrayList();
        Account sel_acc = Control.instance().account();
        if( sel_acc != null ) {
            List all_accounts = new ArrayList();
            // Both lists are read from the selected Account's own subAccounts and subModels rather
            // than from this holder's sub-allocation lists.
            if( !S.isNull(sel_acc.subAccounts()) ) {
                all_accounts.addAll( sel_acc.subAccounts() );
            }

            List subModels = sel_acc.subModels();
            if( !S.isNull(subModels) ) {
                all_accounts.addAll( subModels );
            }

            AllocationDetailsHolder filtered_holder = AllocationDetailsHolder.createFakeHelperHolder( all_accounts , AllocationType.ACCOUNT );
            if( !S.isNull(filtered_holder.accounts())) {
                aList.add(filtered_holder);
            }
        }

        return aList;
    }

    public static List generateSubAllocationListForSelectedAccount() {
        return generateSubAllocationListForAccount(
                control().account()
        );
    }

    /**
     * Walks the sub-account tree depth first through the app-wide holder: the direct sub-accounts
     * of parentAccount come first, then each one's subtree in turn, then parentAccount's
     * sub-models. Example: parent P with sub-accounts S1 and S2, S1 having sub-account T, and P
     * having model M gives S1, S2, T, M.
     */
    public static List generateSubAllocationListForAccount(final Account parentAccount ) {
        AllocationDataHolder allocatDataHolder = control().allocatDataHolder();

        List aList = new ArrayList();
        List subAccounts = new ArrayList( allocatDataHolder.getSubAccounts( parentAccount ) );
        aList.addAll(subAccounts);

        for( Account subAcc : (List<Account>)subAccounts ) {
            aList.addAll( generateSubAllocationListForAccount( subAcc ));
        }

        List subModels = allocatDataHolder.getSubModels( parentAccount );
        if( !S.isNull(subModels) ) {
            aList.addAll(subModels);
        }

        return aList;
    }

    public List createGlobalAccountsList() {
        return createGlobalAccountsList(Collections.emptyList());
    }

    /**
     * Without FA, only the first ACCOUNT holder's accounts are returned. With FA and no codes,
     * the allowed types decide, and ALL allows every holder.
     */
    public final List createGlobalAccountsList(List allowedAccountCodes) {
        List aList = new ArrayList();
        if( control().allowedFeatures().allowFa() ) {
            // Holders are iterated over a copy; with codes given each holder is filtered first,
            // and a holder left empty adds nothing.
            List<AllocationDetailsHolder> allocations = new ArrayList(m_allocations);
            for( AllocationDetailsHolder ah : allocations ) {
                if(!S.isNull(allowedAccountCodes)) {
                    AllocationDetailsHolder filtered_holder = ah.filterBy(allowedAccountCodes);
                    if( !S.isNull(filtered_holder.accounts())) {
                        aList.addAll(filtered_holder.accounts());
                    }
                } else if( m_allowedActiveAllocations.contains(ah.type()) || m_allowedActiveAllocations.contains( AllocationType.ALL) ) {
                    aList.addAll(ah.accounts());
                }
            }
        } else {
            // The cached list ignores allowedAccountCodes, so callers get all cached accounts on
            // this path.
            aList.addAll(m_accountAllocationSubList);
        }
        return aList;
    }

    /** The first account of the global accounts list, or null when there is none. */
    public Account firstAccount() {
        final List accounts = createGlobalAccountsList();
        return S.isNull(accounts) ? null : (Account) accounts.get(0);
    }

    //Checks if only one account set up
    public boolean singleAccountSetup() {
        // A single setup means at most one cached account and at most one account in the global
        // list; sub-accounts are not counted.
        if( !hasMultipleAllocations() &&
            ( createGlobalAccountsList().size() <= 1 && m_accountAllocationSubList.size() <= 1 ) ){
            return true;
        } else {
            return false;
        }
    }

    public boolean showAccountChooser(ExpandableAllocationDisplayMode view_type) {
        return showAccountChooser( view_type, Collections.emptyList() );
    }

    /**
     * Shows the chooser whenever more than one account exists. With a single account it shows only
     * when the view displays sub-accounts and the default account has sub-accounts or sub-models,
     * and, when codes are given, at least one of those is among the codes.
     */
    public boolean showAccountChooser(ExpandableAllocationDisplayMode view_type,  List allowedAccountCodes ) {
        if(!singleAccountSetup()) {
            return true;
        }
        // We have only one account to display here:
        if(!view_type.displaySubAccounts()) {
            return false;
        }
        // A null default account yields no sub-allocations, so a single setup then ends with
        // false.
        List all_accounts = new ArrayList();
        all_accounts.addAll( getSubAccounts(m_defaultAccount) );
        all_accounts.addAll( getSubModels(m_defaultAccount) );

        if( S.isNull(allowedAccountCodes) && !S.isNull( all_accounts ) ) {
            //display the chooser with default acc in it:
            return true;
        }
        for( Iterator it = all_accounts.iterator(); it.hasNext(); ) {
            Account acc = (Account) it.next();
            if(allowedAccountCodes.contains(acc.accountOrAllocId())) {
                //There are other accounts to display into the chooser:
                return true;
            }
        }
        return false;
    }

    /**
     * True for a single setup whose default account carries the sub-accounts marker while no
     * ACCOUNT sub-allocations are loaded under it; a null default is logged and gives false.
     */
    public boolean singleAccountWithoutSubAccWithSubAllocMarker() {
        if ( !singleAccountSetup() ) {
            return false;
        }
        Account defAcc = m_defaultAccount;
        if(defAcc == null) {
            S.err( "account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null." );
            return false;
        }

        if( S.isNull( getSubAllocations(defAcc, AllocationType.ACCOUNT)) &&
            defAcc.hasSubAccountsMarker() ) {
            return true;
        }
        return false;
    }

    /**
     * True for a single setup whose default account has model sub-allocations loaded; a null
     * default is logged and gives false.
     */
    public boolean singleAccountHasSubModels() {
        if ( !singleAccountSetup() ) { return false; }
        Account defAcc = m_defaultAccount;
        if(defAcc == null) {
            S.err( "account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null." );
            return false;
        }
        return !S.isNull( getSubAllocations(defAcc, AllocationType.MODEL));
    }

    /**
     * Counts accounts in the cached account list, not holders.
     */
    public boolean hasMultipleAllocations() {
        return m_accountAllocationSubList.size() > 1;
    }

    /**
     * With the FA feature on the search is by id, otherwise by name; an unknown value yields a new
     * Account built from it.
     */
    public static Account findAccountByAllocIdOrCreate( String accountOrAllocId ) {
        SearchBy searchBy = control().allowedFeatures().allowFa() ? SearchBy.ID : SearchBy.NAME;
        return findAccountOrCreate(accountOrAllocId, searchBy);
    }

    /**
     * Null input gives null, the SELECT sentinel is matched case-insensitively by allocation id,
     * and a miss creates a detached Account using the value for both constructor arguments; it is
     * not added to any holder.
     */
    public static Account findAccountOrCreate(String a_accountOrAllocId, SearchBy by) {
        if (BaseUtils.isNull(a_accountOrAllocId)) {
            return null;
        }

        final Account SELECT = Account.SELECT;
        if( S.equalsIgnoreCase(SELECT.allocationId(), a_accountOrAllocId ) ){
            return SELECT;
        }

        Account acc = findAccount(a_accountOrAllocId, by);
        return acc == null ? new Account(a_accountOrAllocId, a_accountOrAllocId) : acc;
    }

    public static Account findAccountByAllocId(String accountOrAllocId) {
        SearchBy searchBy = control().allowedFeatures().allowFa() ? SearchBy.ID : SearchBy.NAME;
        return findAccount(accountOrAllocId, searchBy);
    }

    /**
     * Returns the first account any holder of the app-wide holder finds for the code, or null,
     * including when Control has no holder.
     */
    public static Account findAccountByAccountCode(String recurringPrimaryAccountId) {
        AllocationDataHolder allocationDataHolder = control().allocatDataHolder();
        if (allocationDataHolder == null) {
            return null;
        }

        Account foundAccount = null;
        for (AllocationDetailsHolder details : (List<AllocationDetailsHolder>)allocationDataHolder.allocations()) {
            foundAccount = details.findAccount(recurringPrimaryAccountId);
            if(foundAccount != null) {
                break;
            }
        }

        return foundAccount;
    }

    public static Account findAccountByName(String accountOrAllocId) {
        return findAccount(accountOrAllocId, SearchBy.NAME);
    }

    /**
     * First master account in holder order, or null when Control has no holder or no account is
     * marked master.
     */
    public static Account findMasterAccount() {
        AllocationDataHolder allocationDataHolder = control().allocatDataHolder();
        if (allocationDataHolder == null) {
            return null;
        }
        for (AllocationDetailsHolder details : (List<AllocationDetailsHolder>)allocationDataHolder.allocations()) {
            Account masterAccount = details.findMasterAccount();
            if (masterAccount != null) {
                return masterAccount;
            }
        }
        return null;
    }

    /**
     * Checks the SELECT sentinel first, then each holder of the app-wide holder in order: its own
     * accounts, then its sub-allocations, before moving to the next holder.
     */
    public static Account findAccount(String accountOrAllocId, SearchBy by) {
        if (BaseUtils.isNull(accountOrAllocId)) {
            return null;
        }

        final Account SELECT = Account.SELECT;
        if( S.equalsIgnoreCase(SELECT.allocationId(), accountOrAllocId ) ){
            return SELECT;
        }

        AllocationDataHolder allocationDataHolder = control().allocatDataHolder();
        for (AllocationDetailsHolder details : (List<AllocationDetailsHolder>)allocationDataHolder.allocations()) {
            Account account = details.findAccount(accountOrAllocId, by);
            if (account != null) {
                return account;
            }
            if (details.hasSubAllocations()) {
                account = details.findSubAllocation( accountOrAllocId, by );
                if(account != null) {
                    return account;
                }
            }
        }
        return null;
    }

    public static List generateAccountList(long pagesMask) {
        return generateAccountList(pagesMask, null );
    }

    /**
     * Generate list of accounts based on pageMask parameter
     *
     * @param pagesMask - combination of bitwise flags selecting the base account set and the extra items to add
     * @return list of accounts
     */
    public static List generateAccountList(long pagesMask, List allowedAccountCodes) {
    // The base set comes from the first matching bit in the order 2, 4, 8, 0x100, falling back to
    // createGlobalAccountsList; the later bits then remove or add items. Example: mask 0x82 gives
    // accounts(codes) followed by SELECT, while mask 6 uses only bit 2.
    AllocationDataHolder allocatDataHolder = control().allocatDataHolder();
        List aList = new ArrayList();
        if ((pagesMask & 2L) == 2L) {
            aList.addAll(allocatDataHolder.accounts(allowedAccountCodes));
        } else if ((pagesMask & 4L) == 4L) {
            aList.addAll(allocatDataHolder.getAccountsAndAllGroup(allowedAccountCodes));
        } else if ((pagesMask & 8L) == 8L) {
            aList.addAll(allocatDataHolder.getAllGlobalWithNoGroup(allowedAccountCodes));
        } else if ((pagesMask & 0x100L) == 0x100L) {
            aList.addAll(allocatDataHolder.getAccountsAndModels(allowedAccountCodes));
        } else {
            aList.addAll(allocatDataHolder.createGlobalAccountsList(allowedAccountCodes));
        }

        // Order matters: the all-named removal runs before SELECT is appended, and sub-accounts
        // are appended after SELECT.
        if ((pagesMask & 0x10L) == 0x10L) {
            excludeAllNamedGroupIfNeeded(aList);
        }
        if ((pagesMask & 0x80L) == 0x80L) {
            addSelectHintItem(aList);
        }
        if ((pagesMask & 0x40L) == 0x40L) {
            includeSubAccounts(aList, allowedAccountCodes);
        }

        return aList;
    }

    // include sub-accounts into list
    public static void includeSubAccounts(List aList, List allowedAccountCodes) {

        // Only the first ACCOUNT holder's sub-allocations are added; with codes, each is kept only
        // when its accountOrAllocId is among them. Entries already in aList are not checked for
        // duplicates.
        List<AllocationDetailsHolder>  alocsList = control().allocatDataHolder().find(AllocationType.ACCOUNT);
        AllocationDetailsHolder alocs = S.isNull(alocsList) ? null : alocsList.get(0);

        List subaccounts = alocs == null ? null : alocs.getAllSubAllocations();
        if (S.isNull(subaccounts)) {
            return;
        }

        if (S.isNull(allowedAccountCodes)) {
            aList.addAll(subaccounts);
        } else {
            Iterator it = subaccounts.iterator();
            while (it.hasNext()) {
                Account account = (Account) it.next();
                if (allowedAccountCodes.contains(account.accountOrAllocId())) {
                    aList.add(account);
                }
            }
        }
    }

    /**
     * Financial advisors keep the all-named account; for other users only the first one found is
     * removed.
     */
    static public void excludeAllNamedGroupIfNeeded(List aList) {
        if( S.isNull(aList) ) {
            return ;
        }

        if( control().userAccountTypes().isFinancialAdvisor() ) {
            return ;
        }

        Account allNamed = null;
        for (Iterator it = aList.iterator(); it.hasNext(); ) {
            Account acc = (Account) it.next();
            if (acc.isAllNamed()) {
                allNamed = acc;
                break;
            }
        }
        if (allNamed != null) {
            aList.remove(allNamed);
        }
    }

    /**
     * Appends SELECT once, and only to a list S.isNull accepts; the sentinel is returned either
     * way.
     */
    static public Account addSelectHintItem(List aList) {
        if( !S.isNull(aList) ) {
            final Account SELECT = Account.SELECT;
            if( !aList.contains(SELECT) ) {
                aList.add(SELECT);
            }
        }
        return Account.SELECT;
    }

    public AllocationDataRequestManager allocDataReqManager() {
        return m_allocDataReqManager;
    }


    // getters start:
    //------------------------------

    public List allocations() {
        return m_allocations;
    }

    public Account defaultAccount() {
        return m_defaultAccount;
    }

    public String parentAllocationID() {
        return m_parentAllocationID;
    }

    public List recurringInvestmentsAccounts() { return m_recurringInvestmentsAccounts; }
    public Account recurringInvestmentsPrimaryAccount() { return m_recurringInvestmentsPrimaryAccount; }

    public String requestType() {
        return m_requestType;
    }

}
