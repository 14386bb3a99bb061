/*
 * Shared logic for the trading-assistant alert screen. The host forwards its lifecycle, key and
 * result events here. The constructor looks up the provider's views and hides the soft keyboard
 * whenever the scroll view is touched. onResumeGuarded fills the adapter from the subscription's
 * working AlertInfo, and onSaveInstanceStateGuarded writes the adapter state back. onBackPressed
 * copies the view into that AlertInfo and compares it with lastInfo. It then saves with a
 * completion Runnable, shows the missing e-mail dialog, or closes through the subclass's
 * processingDoneCanClose.
 */
package com.lannelor.shared.activity.mta;

import alerts.AlertInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.FeatureIntro;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;

import utils.S;

public abstract class MtaActLogic 
{
    public final IMtaProvider m_provider;
    public final IMtaSubscription m_subscription;
    public final MtaAdapter m_adapter;
    public final View m_hiddenFocusRequestor;
    public final InputMethodManager m_inputManager;
    public final ScrollView m_scroll;

    /**
     * The completion Runnable handed to saveAlert. onKeyDown clears it, so that onBackPressed
     * builds the default one that calls processingDoneCanClose.
     */
    public Runnable m_onDone;

    /**
     * Records whether the most recent onBackPressed call came from the back key.
     */
    public boolean m_allowToFinish;

    public MtaActLogic(IMtaProvider provider, IMtaSubscription subscription)
    {
        m_provider = provider;
        m_subscription = subscription;
        m_adapter = new MtaAdapter(m_provider);

        // Views are looked up in the constructor, so the provider's content view must already be
        // set. Otherwise m_scroll is null and setting its touch listener throws.
        m_hiddenFocusRequestor = m_provider.findViewById(R.id.hidden_focus_requester);

        m_inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        m_scroll = (ScrollView) m_provider.findViewById(R.id.scroll);
        m_scroll.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // after the keyboard is hidden.
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    m_inputManager.hideSoftInputFromWindow(m_scroll.getApplicationWindowToken(),
                            0);
                    
                return false;
            }
        });
    }

    public void onResumeGuarded()
    {
        // Moving focus to the hidden view keeps any edit field from taking focus and opening the
        // keyboard on resume.
        m_hiddenFocusRequestor.requestFocus();

        if(!FeatureIntro.MTA.isShown())
            FeatureIntro.MTA.markShown();
        
        // The fields are filled from the alert data first, and the adapter's saved state is
        // applied after that.
        updateFromAlertInfo(m_subscription.getOrCreateSavedInfo());

        m_adapter.restore(m_subscription);
    }

    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        m_adapter.save(m_subscription);

        // A null AlertInfo means the alert hasn't loaded yet. Only the adapter state is saved
        // then, and the view data isn't copied.
        AlertInfo info = m_subscription.getOrCreateSavedInfo();
        if(info != null)
        {
            AlertInfo alerInfo =  info;
            m_adapter.scrapeDataFromView(alerInfo,
                    true);
        }
        else
        {
            S.warning("onSaveInstanceStateGuarded MTA alert not yet loaded");
        }
    }

    public void onDestroyGuarded()
    {
        m_adapter.destroy();
    }

    public void updateFromAlertInfo(AlertInfo alertinfo)
    {
        m_adapter.updateFromAlertInfo(alertinfo);
    }

    public void addContract()
    {
        // The chosen contract comes back through onActivityResult under
        // SEARCH_CONTRACT_REQUEST_CODE.
        final Intent i = QueryContractStarter.addQuoteIntent(getActivity(), 
                true,
                new String[] { SecType.BAG.key()},
                null);
        getActivity().startActivityForResult(i,
                ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);        
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes, cancelled results or a null Intent are ignored. An Intent without
        // extras is ignored too, because contractSelected stays null.
        if(requestCode==ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE &&
           resultCode==Activity.RESULT_OK &&
           data!=null)
        {
          ContractSelectedParcelable contractSelected = null;
          if(data.getExtras()!=null)
          {
              contractSelected =  ContractSelectedParcelable.getFromIntent(data);
          }
          if(contractSelected!=null)
          {
              m_subscription.selectedContract(contractSelected);
              m_adapter.contractAdded();
              // This check runs after the contract is stored and the adapter is told about it, so
              // a futures contract also opens the rollover dialog.
              checkFutRol(contractSelected);
          }
        }
    }

    public final void checkFutRol(ContractSelectedParcelable contractSelected)
    {
       final SecType secType = SecType.get(contractSelected.quoteItem().secType());
       if(SecType.FUT.equals(secType))
       {
           m_subscription.showFutRolDlg();
       }   
    }

    /**
     * Only ids 72 and 108 are built here, and every other id gives null.
     */
    public Dialog onCreateDialog(int id, final Activity activity)
    {
        switch(id)
        {
        case 72: // future rollover dialog
            return m_subscription.futureRolloverDialog();
        case 108: // missing e-mail dialog
            return BaseUIUtil.createMessageDialog(
                    activity,
                    L.getString(Control.instance().allowedFeatures().allowFyi() ? R.string.PLEASE_ENTER_EMAIL_TO_RECEIVE_TRADE_NOTIFICATIONS : R.string.PLEASE_ENTER_EMAIL_TO_RECEIVE_NOTIFICATIONS), 
                    () -> activity.removeDialog(108)
            );
        default:
            return null;
        }        
    }

    /**
     * Only the back key is consumed. m_onDone is cleared so that a needed save finishes through
     * the default runnable. Any other key returns false and is left to the activity.
     */
    public boolean onKeyDown(int keyCode)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            m_allowToFinish = true;
            m_onDone = null;
            onBackPressed(true, null);
            return true;
        }

        return false;
    }

    /**
     * True means nothing is pending. False means a save was started or the e-mail dialog was
     * shown. For example, a back-key call with unchanged data calls processingDoneCanClose and
     * returns true. A call with fromBackPressed false and changed, valid data saves with the
     * caller's onDone and returns false.
     */
    public boolean onBackPressed(boolean fromBackPressed, Runnable onDone)
    {
        m_allowToFinish = fromBackPressed;
        m_onDone = onDone;

        AlertInfo alertinfo = m_subscription.getOrCreateSavedInfo();

        // With no AlertInfo loaded there is nothing to compare or save, so only a back-key call
        // closes the screen.
        if(alertinfo == null)
        {
            if(fromBackPressed)
            {
                processingDoneCanClose();
            }
            return true;
        }

        // The view is copied into the AlertInfo before the comparison, so edits the user made
        // count as changes.
        m_adapter.scrapeDataFromView(alertinfo,
                                        false);

        final AlertInfo lastAlert = m_subscription.lastInfo();
        if(!AlertsUtility.mtaAlertsEquals(lastAlert, alertinfo))
        {
            if(isValidDeliveryMethod(alertinfo))
            {
                if(m_onDone == null) // otherwise we have already a non null one
                   m_onDone =  new Runnable()
                   {
                    @Override
                    public void run() 
                    {
                     processingDoneCanClose();    
                    }
                    
                  };
                m_subscription.saveAlert(
                        false, 
                        m_onDone);
            }
            else
            {
                // Nothing is saved and false is returned, so the screen stays open until the
                // e-mail is fixed.
                m_provider.getActivity().showDialog(108);
            }
            return false;
        }

        if(fromBackPressed)
        {
            processingDoneCanClose();            
        }

        return true;
    }

    /**
     * Called directly when no save is needed, or from m_onDone once saveAlert runs it.
     */
    public abstract void processingDoneCanClose();

    public final Activity getActivity()
    {
        return m_provider.getActivity();
    }

    /**
     * Rules are applied in order. With no section on, the result is valid. With FYI allowed and no
     * trade condition, it is valid. A non-null e-mail must pass isEmailValid. Otherwise the result
     * depends on default delivery. For example, sections on, FYI off and an e-mail that fails
     * validation gives false, which leads to dialog 108.
     */
    public final boolean isValidDeliveryMethod(AlertInfo alertInfo)
    {
        if(!m_adapter.anySectionOn())
            return true;

        final String email = alertInfo.email();

        if(Control.instance().allowedFeatures().allowFyi() && !alertInfo.hasTradeCondition())
            return true;

        return BaseUtils.isNotNull(email)?
                    AlertsUtility.isEmailValid(email) : 
                    alertInfo.isDefaultDeliveryAvailable();
    }

    public void alertSubmited()
    {
        // Refreshes the fields from the working AlertInfo after a submission.
        m_adapter.updateFromAlertInfo(m_subscription.getOrCreateSavedInfo());
    }

    public void onPause()
    {
        m_adapter.saveNotChecked();
    }
}
