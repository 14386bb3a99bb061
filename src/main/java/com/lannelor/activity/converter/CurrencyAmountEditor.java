/*
 * A spinner editor whose popup holds a balance row beside the amount list; setBalanceFromCurrency
 * shows that row only for a currency with a balance, and tapping it enters the balance as the
 * amount and closes the popup.
 */
package com.lannelor.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.component.FormattedTextView;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;

import beltevia.CurrencyBalance;

public class CurrencyAmountEditor extends TwsSpinnerEditor {
  public final View m_balanceHolder;
  public final FormattedTextView m_balance;

  public CurrencyAmountEditor( Context context, AttributeSet attrs ) {
    this( context, attrs, R.attr.spinnerStyle );
  }

  public CurrencyAmountEditor( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr, R.layout.currencyamounteditor_popup, R.id.listView );
    m_balanceHolder = popupWindow().getContentView().findViewById( R.id.balance_holder );
    m_balance = popupWindow().getContentView().findViewById( R.id.balance );
  }

  public void setBalanceFromCurrency( CurrencyBalance currencyBalance ) {

    if( currencyBalance != null && currencyBalance.hasBalance() ){
      m_balanceHolder.setVisibility( View.VISIBLE );
      // "%s" takes the formatted number, followed by the currency name.
      m_balance.setWrappedNumber( currencyBalance.balance(), "%s " + currencyBalance.currencyName()  );

      m_balanceHolder.setOnClickListener( new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
          // Math.abs means a negative balance still enters a positive amount.
          setSelection( Double.toString( Math.abs( currencyBalance.balance() ) ) );
          popupWindow().dismiss();
        }
      } );
    }else{
      m_balanceHolder.setVisibility( View.GONE );
    }
  }

}
