/*
 * Adds view handling to the shared impact-table logic: the table is hidden when cleared and shown
 * when a preview response arrives, warnings are rebuilt as one inflated row each, and amounts are
 * formatted without fraction digits. expanded reports whether the table is shown.
 */
package com.lannelor.activity.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import orders.preview.OrderPreviewMessage;

import utils.NumberUtils;

public class CurrencyImpactTableAdapter extends BaseCurrencyImpactTableAdapter {

  public final View m_tableView;
  // takes focus away from the editor
  public final View m_focusTaker;
  public final LinearLayout m_warningsContainer;

  public CurrencyImpactTableAdapter( View tableView ) {
    super( tableView );

    m_tableView = tableView;
    m_focusTaker = tableView.findViewById( R.id.focus_taker );
    m_warningsContainer = tableView.findViewById( R.id.warnings_container );
  }

  @Override public void clearTable() {
    super.clearTable();

    m_tableView.setVisibility( View.GONE );
  }

  @Override public void updateWarnings( List warnings ) {

    // Old rows go first so repeated previews don't stack warnings; an empty list leaves the
    // container empty.
    m_warningsContainer.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from( m_warningsContainer.getContext() );
    for( Iterator it = warnings.iterator(); it.hasNext(); ) {
      OrderPreviewMessage.Warning warning = (OrderPreviewMessage.Warning)it.next();

      // With a null parent, layout attributes on the row's root that need a parent are not
      // applied.
      View warningView = inflater.inflate( R.layout.converter_impact_table_warning, null );
      TextView text = warningView.findViewById( R.id.text );
      text.setText( warning.message() );
      m_warningsContainer.addView( warningView );
    }
  }

  @Override
  public void makeTableVisible( OrderPreviewMessage.OrderPreviewMessageResponse response ){
    // Shown whatever the response contains.
    m_tableView.setVisibility( View.VISIBLE );
  }

  @Override public void requestFocus() {
    m_focusTaker.requestFocus();
  }

  @Override public NumberFormat createNumberFormat() {
    NumberFormat numberFormat = NumberUtils.getDefaultDecimalFormat();
    // Whole numbers only, e.g. 1234.6 is shown rounded to 1235.
    numberFormat.setMaximumFractionDigits( 0 );
    return numberFormat;
  }

  public boolean expanded(){
    return  m_tableView.getVisibility() == View.VISIBLE;
  }
}
