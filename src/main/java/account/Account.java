/*
 * Models one account or allocation entry, known by an account string and an optional allocation
 * ID, whose properties, master flag, pending flag and type are set after construction. Capability
 * checks delegate to AllocationProperties and return false when no properties are attached, though
 * feature switches in AllowedFeatures can override some of them. Static helpers decide which
 * account governs manual order time and cancel time, falling back to the master account from
 * AllocationDataHolder. Sub-account and sub-model queries go through the data holder reached via
 * Control.instance(). When that holder is absent they return false or an empty list.
 */
package account;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.Collections;
import java.util.List;

import lang.CL;

import utils.S;

public class Account
{
    /**
     * Hint entry offered when no account is chosen: the localized prompt in upper case, wrapped in
     * angle brackets unless impactBuild is on, with Integer.MAX_VALUE as its allocation ID.
     * isSelectHint matches it through equals, so the account string and this allocation ID must
     * both match.
     */
    public static final Account SELECT = AllowedFeatures.impactBuild() ? new Account(CL.get(CL.SELECT_ACCOUNT).toUpperCase(), String.valueOf(Integer.MAX_VALUE)) : new Account('<' + CL.get(CL.SELECT_ACCOUNT).toUpperCase() + '>', String.valueOf(Integer.MAX_VALUE));
    public final String m_account;
    public final String m_accountCode;
    public final String m_name;
    public final String m_allocationId;
    /**
     * While this is null, every property-based check returns false, except isOatsReportable and
     * supportsVirtFXPortfolio, which feature switches can still make true.
     */
    public AllocationProperties m_allocationProperties;
    public boolean m_master;
    public boolean m_pending;
    /**
     * Defaults to UNKNOWN, so isAccount, isGroupOrModel and isAllGroup stay false until type(...)
     * assigns a real type.
     */
    public AllocationDetailsHolder.AllocationType m_type = AllocationDetailsHolder.AllocationType.UNKNOWN;

    public Account(String account, String name, String allocationId, String accountCode)
    {
        m_account = account;
        m_name = name;
        m_allocationId = allocationId;
        // A missing code, as BaseUtils.isNull judges it, falls back to the account string, so
        // accountOrAccountCode normally returns m_accountCode.
        if (BaseUtils.isNull(accountCode))
        {
            m_accountCode = account;
        }
        else
        {
            m_accountCode = accountCode;
        }
    }

    public String accountOrAllocId()
    {
        return !BaseUtils.isNull(m_allocationId) ? m_allocationId : m_account;
    }

    public String accountOrAccountCode()
    {
        return !BaseUtils.isNull(m_accountCode) ? m_accountCode : m_account;
    }

    public Account(String account, String allocationId)
    {
        // The account string doubles as the name and the account code, so getName returns just the
        // account string for such entries.
        this(account, account, allocationId, null);
    }

    public boolean isAll()
    {
        // isAllGroup itself requires the ALL name, so this is true whenever the name is ALL in any
        // letter case, whatever the type.
        return isAllGroup() || isAllNamed();
    }

    public boolean isAllGroup()
    {
        return m_type == AllocationDetailsHolder.AllocationType.GROUP && isAllNamed();
    }

    public boolean isAllNamed()
    {
        return isAllNamed(m_name);
    }

    public static boolean isAllNamed(String name)
    {
        return S.equalsIgnoreCase(name, "ALL");
    }

    public boolean isAccount()
    {
        return m_type == AllocationDetailsHolder.AllocationType.ACCOUNT;
    }

    public boolean isGroupOrModel()
    {
        return m_type == AllocationDetailsHolder.AllocationType.GROUP || m_type == AllocationDetailsHolder.AllocationType.MODEL;
    }

    public boolean hasManualOrderTimeProperties()
    {
        return m_allocationProperties != null && (m_allocationProperties.isOatsReportable() || m_allocationProperties.isPropAccount());
    }

    public boolean isOatsReportable()
    {
        AllocationProperties props = m_allocationProperties;
        // The expression reads as (properties say OATS reportable) OR the enforce switch, so
        // turning the switch on makes every account reportable, even one without properties.
        return props != null && props.isOatsReportable() || AllowedFeatures.s_enforceOATSAccounts.get();
    }

    public boolean isPropAccount()
    {
        return m_allocationProperties != null && m_allocationProperties.isPropAccount();
    }

    public boolean supportsFractionalSize()
    {
        return m_allocationProperties != null && m_allocationProperties.supportsFractionalSize();
    }

    public boolean supportsCashSize()
    {
        return m_allocationProperties != null && m_allocationProperties.supportsCashSize();
    }

    public boolean supportsCarbonOffsets()
    {
        return m_allocationProperties != null && m_allocationProperties.supportsCarbonOffsets();
    }

    public boolean supportsVirtFXPortfolio()
    {
        // With the respect-portfolio feature off, every account qualifies; only when it is on do
        // the attached properties decide.
        return (!AllowedFeatures.respectAccountFXPortfolio() || (m_allocationProperties != null && m_allocationProperties.supportsVirtFXPortfolio()));
    }

    public boolean supportsManualOrderTime()
    {
        // For example, an account that is OATS reportable but also proprietary returns false.
        return isOatsReportable() && !isPropAccount();
    }

    public static boolean isNullOrHint(Account a)
    {
        return (a == null || Account.isSelectHint(a));
    }

    public static boolean isSelectHint(Account account)
    {
        return account != null && BaseUtils.equals(account, SELECT);
    }

    public static boolean isAccountAllocation(Account account)
    {
        return account != null && account.isAccount();
    }

    public static boolean isAllGroup(Account account)
    {
        return account != null && account.isAllGroup();
    }

    /** True when this account is still one of the given accounts. */
    public boolean isThinOk(List accounts)
    {
        // Matching uses equals, so an entry with the same account string counts, provided any
        // allocation ID on that entry also matches.
        return accounts.contains(this);
    }

    public String displayName()
    {
        return isAllGroup() ? CL.get(CL.ALL_ACCOUNTS) : name();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Account account = (Account) o;
        // An allocation ID on this side must equal the other's; when this side has none, only the
        // account strings are compared.
        if (m_allocationId != null && !BaseUtils.equals(m_allocationId, account.m_allocationId)) return false;
        return BaseUtils.equals(m_account, account.m_account);
    }

    @Override
    public int hashCode()
    {
        // Only the account string is hashed, so objects that equals treats as equal, which always
        // share m_account, get the same hash.
        return m_account.hashCode();
    }

    @Override
    public String toString()
    {
        return "Account[" + getName() + (m_pending ? ", PENDING" : "") + (m_allocationId != null ? ", alloc ID=" + m_allocationId : "") + "," + m_type.shortCode() + " , account Code=" + m_accountCode + ']';
    }

    public String getName()
    {
        // For example, account "U1" with name "Main" gives "U1/Main", while equal account and name
        // give just the name.
        return m_account.equals(m_name) ? m_name : m_account + '/' + m_name;
    }

    public boolean hasSubAccountsMarker()
    {
        return m_allocationProperties != null && m_allocationProperties.hasChildSubAccounts();
    }

    public boolean hasSubAccountsOrSubAccountsMarker()
    {
        // Requires the on-demand account feature; when it is off, the result is false even if
        // sub-accounts exist.
        return Control.instance().allowedFeatures().allowAccountOnDemand() && (hasSubAccounts() || hasSubAccountsMarker());
    }

    public boolean hasSubAccounts()
    {
        AllocationDataHolder dataHolder = Control.instance().allocatDataHolder();
        return dataHolder != null && dataHolder.hasSubAccounts(this);
    }

    public List subAccounts()
    {
        AllocationDataHolder dataHolder = Control.instance().allocatDataHolder();
        return dataHolder != null ? dataHolder.getSubAccounts(this) : Collections.<Account>emptyList();
    }

    public boolean hasSubModels()
    {
        AllocationDataHolder dataHolder = Control.instance().allocatDataHolder();
        return dataHolder != null && dataHolder.hasSubModels(this);
    }

    public List subModels()
    {
        AllocationDataHolder dataHolder = Control.instance().allocatDataHolder();
        return dataHolder != null ? dataHolder.getSubModels(this) : Collections.<Account>emptyList();
    }

    public static boolean isManualOrderTimeRequired(Account a)
    {
        Account account = getManualOrderTimeAccount(a);
        return account != null && account.supportsManualOrderTime();
    }

    public static boolean isManualOrderTimeRequired(String accountCode)
    {
        Account account = getManualOrderTimeAccount(accountCode);
        return account != null && account.supportsManualOrderTime();
    }

    public static Account getManualOrderTimeAccount(String accountCode)
    {
        // The code is looked up first; when nothing matches, the master account is used and the
        // substitution is logged. The result then passes through the Account overload below.
        Account account = AllocationDataHolder.findAccountByAccountCode(accountCode);
        if (account == null)
        {
            account = AllocationDataHolder.findMasterAccount();
            if (account != null)
            {
                S.log(String.format("Account.getManualOrderTimeAccount: didn't find %s ,using master  %s", accountCode, account));
            }
            else
            {
                S.log(String.format("Account.getManualOrderTimeAccount: didn't find %s", accountCode));
            }
        }
        return getManualOrderTimeAccount(account);
    }

    public static Account getManualOrderTimeAccount(Account a)
    {
        if (a == null) return null;
        // Plain accounts, the select hint, entries with OATS or proprietary properties, and the
        // master are kept as they are. Anything else, such as a group without properties, is
        // replaced by the master when one exists, otherwise kept.
        if (a.isAccount() || Account.isSelectHint(a) || a.hasManualOrderTimeProperties() || a.isMaster()) return a;
        Account master = AllocationDataHolder.findMasterAccount();
        return master != null ? master : a;
    }

    public static boolean isManualOrderCancelTimeRequired(String allocationId)
    {
        Account account = getManualOrderCancelTimeAccount(allocationId);
        return account != null && account.supportsManualOrderTime();
    }

    public static boolean isManualOrderCancelTimeRequired(Account a)
    {
        Account account = getManualOrderCancelTimeAccount(a);
        return account != null && account.supportsManualOrderTime();
    }

    public static Account getManualOrderCancelTimeAccount(String allocationId)
    {
        // With no allocation ID, Control's current account is used. Otherwise the ID is resolved
        // and the Account overload is applied.
        return BaseUtils.isNull(allocationId) ? Control.instance().account() : getManualOrderCancelTimeAccount(AllocationDataHolder.findAccountByAllocId(allocationId));
    }

    public static Account getManualOrderCancelTimeAccount(Account a)
    {
        if (a != null && a.isMaster()) return a;
        // A null entry, or a group or model with no OATS or proprietary properties, is replaced by
        // the master, which may itself be null. Plain accounts and UNKNOWN types are returned
        // unchanged.
        if (a == null || (a.isGroupOrModel() && !a.hasManualOrderTimeProperties()))
        {
            a = AllocationDataHolder.findMasterAccount();
        }
        return a;
    }

    public String account()
    {
        return m_account;
    }

    public String accountCode()
    {
        return m_accountCode;
    }

    public String allocationId()
    {
        return m_allocationId;
    }

    public AllocationProperties allocationProperties()
    {
        return m_allocationProperties;
    }

    public boolean isMaster()
    {
        return m_master;
    }

    public boolean isPending()
    {
        return m_pending;
    }

    public String name()
    {
        return m_name;
    }

    public void setAllocationProperties(AllocationProperties allocationProperties)
    {
        m_allocationProperties = allocationProperties;
    }

    public void setMaster(boolean master)
    {
        m_master = master;
    }

    public void setPending(boolean pending)
    {
        m_pending = pending;
    }

    public AllocationDetailsHolder.AllocationType type()
    {
        return m_type;
    }

    public void type(AllocationDetailsHolder.AllocationType type)
    {
        m_type = type;
    }
}
