/*
 * Keeps an account table model subscribed while its screen is active, and builds the tree of
 * sub-accounts and sub-models for the selected account on demand. onSubscribe starts the model
 * data, listens for account selection and requests sub-allocations for the current account. Each
 * selection cancels the old requests and, unless the account is a model, starts one sub-account
 * and one sub-model request. A sub-account listener that runs starts requests for each child, so
 * the two listener maps hold every pending request, and once both are empty the fragment's
 * sub-allocation chooser is refreshed. A column title is also remembered per data type.
 */
package com.lannelor.activity.account;

import account.Account;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;
import account.IAccountListener;

import amc.datamodel.account.AccountDataType;

import android.app.Activity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.account.AccountTableModel;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ArrayList;
import utils.ICriteria;
import utils.S;

public class AccountSubscription extends BaseSubscription
{
  public AccountTableModel m_model;
  public AccountDataType m_accountDataType;
  public HashMap m_modeCache = new HashMap();
  public final Map m_subAccountListenerMap = new HashMap();
  public final Map m_subModelListenerMap = new HashMap();

  /**
   * Creating an instance is enough to start it: the constructor registers it in its map, which
   * marks the request as pending, and sends the request.
   */
  public abstract class SubAllocationListener implements Runnable
  {
    public final Account m_account;

    public SubAllocationListener(Account account)
    {
      m_account = account;
      map().put(account, this);
      requestSubAllocations();
    }

    public abstract Map map();

    public abstract AllocationDataRequestManager.RequestType requestType();

    public abstract void createChildListeners();

    /**
     * Children are registered before this entry is removed, so the empty-map check only passes
     * when no request anywhere in the tree is still pending.
     */
    public void run()
    {
      createChildListeners();
      map().remove(m_account);
      unSubscribe();
      if (m_subAccountListenerMap.isEmpty() && m_subModelListenerMap.isEmpty())
        updateSecondaryAccountChooser();
    }

    public void requestSubAllocations()
    {
      // With a null account it logs and sends no request.
      if (m_account == null)
      {
        S.err(".AccountSubscription.requestSubAllocations failed since Account is null.");
        return;
      }

      // The same object is later handed to unSubscribe to cancel the request.
      control().allocatDataHolder().allocDataReqManager().request(requestType(), m_account, this,
          new AllocationDataRequestManager.IRequestCallBack()
          {
            public void onRequestDone(boolean success)
            {
              // On failure the entry is dropped so it stops blocking the empty-map check, and the
              // chooser refreshes if this was the last pending request.
              if (!success)
              {
                map().remove(m_account);
                if (m_subAccountListenerMap.isEmpty() && m_subModelListenerMap.isEmpty())
                  updateSecondaryAccountChooser();
              }
            }
          });
    }

    public final void unSubscribe()
    {
      control().allocatDataHolder().allocDataReqManager().unSubscribe(this);
    }

    public String toString()
    {
      return "AccountSubscription.requestSubAllocations-" + m_account;
    }
  }

  public class SubAccountListener extends SubAllocationListener
  {
    public SubAccountListener(Account account)
    {
      super(account);
    }

    public Map map()
    {
      return m_subAccountListenerMap;
    }

    /**
     * Starts a sub-model and a sub-account request for each child that has none pending; the
     * containsKey checks stop an account that appears twice from being requested twice.
     */
    public void createChildListeners()
    {
      List<Account> subAccounts = control().allocatDataHolder().getSubAccounts(m_account);
      for (Account acct : subAccounts)
      {
        if (!m_subModelListenerMap.containsKey(acct))
          new SubModelListener(acct);
        if (!m_subAccountListenerMap.containsKey(acct))
          new SubAccountListener(acct);
      }
    }

    public AllocationDataRequestManager.RequestType requestType()
    {
      return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
    }
  }

  public class SubModelListener extends SubAllocationListener
  {
    public SubModelListener(Account account)
    {
      super(account);
    }

    public Map map()
    {
      return m_subModelListenerMap;
    }

    public AllocationDataRequestManager.RequestType requestType()
    {
      return AllocationDataRequestManager.RequestType.SUB_MODELS;
    }

    /**
     * A sub-model request adds no further requests.
     */
    public void createChildListeners()
    {
    }
  }

  public AccountSubscription(SubscriptionKey key, AccountTableModel model)
  {
    super(key);
    m_model = model;
    SubscriptionMgr.setSubscription(this);
  }

  private static Control control()
  {
    return Control.instance();
  }

  /**
   * Does nothing for null or when on-demand accounts are not allowed. Otherwise every pending
   * request is dropped first, so the maps only track the new account; a MODEL account starts none
   * and leaves both maps empty.
   */
  public void requestSubAllocations(Account account)
  {
    if (account == null || !control().allowedFeatures().allowAccountOnDemand())
      return;
    destroySubAllocationsListeners();
    if (!account.type().equals((Object) AllocationDetailsHolder.AllocationType.MODEL))
    {
      new SubAccountListener(account);
      new SubModelListener(account);
    }
  }

  /**
   * Unsubscribes every pending listener before the maps are cleared. With the feature off, nothing
   * is cancelled or cleared.
   */
  public final void destroySubAllocationsListeners()
  {
    if (control().allowedFeatures().allowAccountOnDemand())
    {
      for (Object o : m_subAccountListenerMap.values())
        ((SubAllocationListener) o).unSubscribe();
      for (Object o2 : m_subModelListenerMap.values())
        ((SubAllocationListener) o2).unSubscribe();
      m_subAccountListenerMap.clear();
      m_subModelListenerMap.clear();
    }
  }

  /**
   * Selecting the current sub-allocation again does nothing. The resubscribe only happens when one
   * was already chosen, so the first choice stores the account without restarting the data.
   */
  public final IAccountListener m_subAllocationListener = new IAccountListener()
  {
    public void accountSelected(Account account)
    {
      Account prevSelectedAcnt = control().subAllocation();
      if (BaseUtils.equals(account, prevSelectedAcnt))
        return;
      control().subAllocation(account);
      if (prevSelectedAcnt != null)
        resubscribe();
    }
  };

  public final IAccountListener m_accountListener = new IAccountListener()
  {
    public void accountSelected(Account account)
    {
      requestSubAllocations(account);
      // Refreshes the chooser at once; for a MODEL account no request is pending, so nothing else
      // would trigger it.
      updateSecondaryAccountChooser();
    }
  };

  @Override
  public void bind(Activity activity)
  {
    // Both activity overloads forward to the BaseActivity versions, which are empty; the real
    // binding is done per fragment.
    bind((BaseActivity) activity);
  }

  @Override
  public void unbind(Activity activity)
  {
    unbind((BaseActivity) activity);
  }

  public void bind(IBaseFragment fragment)
  {
    AccountFragment acFrag = (AccountFragment) fragment;
    acFrag.bindTable();
    // Passes the current sub-allocation so the fragment can show it as already selected.
    acFrag.addSubAllocationListener(m_subAllocationListener, control().subAllocation());
  }

  public void unbind(IBaseFragment fragment)
  {
    AccountFragment acFrag = (AccountFragment) fragment;
    acFrag.unbindTable();
  }

  public void bind(BaseActivity baseActivity)
  {
  }

  public void unbind(BaseActivity baseActivity)
  {
  }

  @Override
  public void onSubscribe()
  {
    // Records the data type before subscribing so that switchTo can skip a switch to the same
    // type.
    m_accountDataType = model().currentAccountDataType();
    model().subscribeData();
    Control control = control();
    control.addAccountListener(m_accountListener);
    // The listener only hears later selections, so the current account is requested here.
    requestSubAllocations(control.account());
  }

  @Override
  public void onUnsubscribe()
  {
    model().unsubscribeData();
    control().removeAccountListener(m_accountListener);
    destroySubAllocationsListeners();
  }

  /**
   * Compares by reference and resubscribes only on a change.
   */
  public void switchTo(AccountDataType accountDataType)
  {
    if (accountDataType != m_accountDataType)
    {
      m_accountDataType = accountDataType;
      model().subscribeForAccountData(accountDataType);
    }
  }

  public AccountTableModel model()
  {
    return m_model;
  }

  public String getSavedTitle(AccountDataType adt)
  {
    Object o = m_modeCache.get(adt);
    return (String) o;
  }

  /**
   * Finds the saved title among the model's column names. A missing title, null columns or any
   * index at or below zero all give 0, so the first column is the fallback; a title at index 2
   * gives 2.
   */
  public int getSavedMode(AccountDataType adt)
  {
    final String title = getSavedTitle(adt);
    ArrayList modes = m_model.columnNames();

    int mode;
    if (modes == null || title == null)
      mode = 0;
    else
      mode = modes.indexOf(new ICriteria()
      {
        public boolean accept(Object pattern)
        {
          return title.equals(pattern);
        }
      });
    if (mode <= 0)
      mode = 0;
    return mode;
  }

  public void setSavedTitle(String title)
  {
    // Keyed by the model's current type, not a passed-in value.
    m_modeCache.put(model().currentType(), title);
  }

  public final void updateSecondaryAccountChooser()
  {
    // With no fragment attached, nothing is refreshed.
    IBaseFragment frag = fragment();
    if (frag != null)
      ((AccountFragment) frag).updateSubAllocationChooser();
  }
}
