/*
 * Draws the description text of a quote row in a table column. Auxiliary rows get an invisible
 * single-line description; other rows use the row's quote description, fall back to the company
 * name when the config enables it, and hide the view when no text remains. The text is shown with
 * HTML tags removed and coloured by security type, taken from the quote item or else the record,
 * with gray used when none is found.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.DescriptionColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import control.AbstractRecord;

import utils.HtmlToText;

public class QuotesDescriptionColumn extends DescriptionColumn {
   public final int m_defColor = L.getColor( R.color.GRAY);

   @Override
   public ViewHolder createViewHolder( View view) {
      return new RecordContractDetailsColumn.ContractDetailsViewHolder( view) {
         @Override
         public void update( BaseTableRow viewModel) {
            if( viewModel.auxiliary() ) {
               // INVISIBLE keeps the view's space in the layout, so auxiliary rows keep the same
               // height as a one-line description.
               description().setVisibility( View.INVISIBLE);
               description().setMaxLines( 1);
            } else
               super.update( viewModel);
         }

         @Override
         public void updateDescription( BaseQuotesTableRow quotesRow) {
            final TextView descView = description();
            String descText = quotesRow.getDescriptionForQuotes();

            final QuotePersistentItem quoteItem = quotesRow.quoteItem();
            // Company name is used only when there is no description, the setting is on and a
            // quote item exists.
            if( BaseUtils.isNull( descText) && Config.INSTANCE.showCompanyName() && quoteItem != null)
               descText = quoteItem.companyName();

            if( BaseUtils.isNull( descText))
               description().setVisibility( View.GONE);
            else {
               descView.setVisibility( View.VISIBLE);
               descView.setTextDirection( View.TEXT_DIRECTION_LTR);
               descView.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_START);
               descView.setText( HtmlToText.removeTags( descText));
               String secType = quoteItem != null ? quoteItem.secType() : null;
               // The quote item's security type is preferred; the record's is used when the item
               // is missing or its type is empty.
               if( BaseUtils.isNull( secType) ){
                  final AbstractRecord record = quotesRow.record();
                  if( record != null) secType = record.secType();
               }
               final int color = secType != null ? getDescColor( secType) : m_defColor;
               descView.setTextColor( color);
            }
         }
      };
   }
}
