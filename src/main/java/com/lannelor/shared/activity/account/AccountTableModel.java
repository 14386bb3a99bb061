/*
 * Table model for account data. Most methods delegate to an AccountDataLogic that holds the column
 * names, warnings, current column and data type. The rows cache starts with the BALANCES type.
 * subscribeData clears the logic's cache and then subscribes for the current type, while
 * unsubscribeData unsubscribes the base model first and then the logic. The model returns itself
 * as tableModel and the base rows holder as holder.
 */
package com.lannelor.shared.activity.account;

import amc.datamodel.account.AccountDataLogic;
import amc.datamodel.account.AccountDataType;
import amc.datamodel.account.IAccountTableModel;
import amc.table.AbstractRowsHolder;
import amc.table.BaseRowTableModel;

import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

import java.util.List;

import utils.ArString;

public class AccountTableModel extends BaseTableModel implements IAccountTableModel
{

    public ArString columnNames()
	{
		return m_dataModel.columnNames();
	}
	
	public List accountDataWarnings()
	{
		return m_dataModel.accountDataWarnings();
	}
	
	public String accountDataSuffix()
	{
		return m_dataModel.accountDataSuffix();
	}

	public void currentColumn(int column)
	{
		m_dataModel.currentColumn(column);
	}

    public AccountDataType currentType()
    {
        return m_dataModel.currentAccountDataType();
    }

	public int currentColumn()
	{
		return m_dataModel.currentColumn();
	}

	public void addAccountDataTypeListener(AccountDataLogic.IAccountDataTypeChangeListener listener)
	{
		m_dataModel.addAccountDataTypeListener(listener);
	}

	public void removeAccountDataTypeListener(AccountDataLogic.IAccountDataTypeChangeListener listener)
	{
		m_dataModel.removeAccountDataTypeListener(listener);
	}

	public AccountTableModel(BaseTableModelAdapter clientModel)
	{
		super (clientModel, new AccountDataLogic.AccountRowsCache(AccountDataType.BALANCES));
	}

    @Override
    public AbstractRowsHolder holder()
    {
        return super.rowsHolder();
    }

    /**
     * The cache is cleared before resubscribing, so data for the current type starts from an empty
     * cache.
     */
    @Override
    public void subscribeData()
    {
        m_dataModel.clearCache();
        subscribeForAccountData(currentAccountDataType());
    }

    @Override
    public void unsubscribeData()
    {
        super.unsubscribeData();
        m_dataModel.unsubscribeData();
    }

    /**
     * Instance initializers run after the superclass constructor returns, so this field is null
     * during super(...). Any override that uses it must not be reached from that constructor.
     */
    public final AccountDataLogic m_dataModel = new AccountDataLogic(this, true);

    public void subscribeForAccountData(AccountDataType newType)
    {
        m_dataModel.subscribeForAccountData(newType);
    }

    public AccountDataType currentAccountDataType()
    {
        return m_dataModel.currentAccountDataType();
    }

    @Override
    public String loggerName()
    {
        return "AccountTableModel";
    }

    /**
     * Returns this instance, which serves as both the account model and the row table model.
     */
    @Override
    public BaseRowTableModel tableModel()
    {
        return this;
    }

    @Override
    public void showAccountRequestFailed(String report)
    {
    }
}
