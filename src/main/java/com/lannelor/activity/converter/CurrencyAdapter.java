/*
 * Backs a currency picker. setData copies and sorts the balances, records the longest formatted
 * balance and starts a flag download for each currency, and each finished download refreshes the
 * list through the callback registered in the constructor. Row 0 is a disabled header and every
 * other row N shows list entry N-1, so getCount, getItem, getDropDownView and getPositionForItem
 * all shift by one. getView reuses the dropdown row for the collapsed spinner but hides its
 * balance. destroy removes the callback the constructor registered.
 */
package com.lannelor.activity.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.beltevia.FlagImageLoader;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.FormattedTextView;

import beltevia.CurrencyBalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import ixrivik.BaseRemoteFileDownloader;

import utils.NumberUtils;

public class CurrencyAdapter extends BaseAdapter {

  public final LayoutInflater m_layoutInflater;
  /**
   * Raw list of CurrencyBalance in CURRENCY_COMPARATOR order; each setData call replaces it with a
   * new list rather than changing it.
   */
  public ArrayList m_itemList;
  /**
   * Longest balance string by character count, which every row's balance column is widened to fit
   * so the rows line up; it stays null until setData runs.
   */
  public String m_widestFormattedBalance;
  public final int m_itemTopBottomPadding;

  public CurrencyAdapter(Context context) {
    super();

    m_layoutInflater = LayoutInflater.from( context );
    m_itemList = new ArrayList();
    m_itemTopBottomPadding = L.getDimensionPixels( R.dimen.general_small_gap );

    // as images finish downloading, refresh so that we can display them properly
    FlagImageLoader.instance().registerCallback( m_callback );
  }

  /**
   * Fires for any finished download, not only this adapter's flags, and redraws all rows so newly
   * cached bitmaps get shown.
   */
  public final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_callback = ( fileName, filePath ) -> notifyDataSetChanged();

  public void setData( Collection bands ) {
    m_itemList = new ArrayList( bands );

    Collections.sort( m_itemList, CURRENCY_COMPARATOR );

    // find the widest balance so that we can base expanded dropdown width on it
    m_widestFormattedBalance = "";
    for( int i =0; i<m_itemList.size(); i++ ) {
      CurrencyBalance cb = (CurrencyBalance)m_itemList.get( i );
      String formattedBalance = NumberUtils.CASH_BALANCE_FORMATTER.format( cb.balance() );
      // Compares by length, strictly, so on a tie the earlier string is kept; e.g. "1,234.56" (8
      // chars) replaces "99.00" (5 chars).
      String candidate = formattedBalance.length() > m_widestFormattedBalance.length() ? formattedBalance : m_widestFormattedBalance;
      m_widestFormattedBalance = candidate;

      FlagImageLoader.instance().downloadImage( FlagImageLoader.fileName( cb.currencyName() )  );
    }

    notifyDataSetChanged();
  }

  @Override public int getCount() {
    // One extra for the header row, so an empty list still gives a count of 1.
    return m_itemList.size() + 1;
  }

  @Override public Object getItem( int position ) {
    return position > 0 ? m_itemList.get( position - 1 )
                        : null;
  }

  @Override public long getItemId( int position ) {
    return position;
  }

  @Override public boolean isEnabled( int position ) {
    // 0-th row (i.e. original label) is disabled
    return position != 0;
  }

  @Override public View getView( int position, View convertView, ViewGroup parent ) {
    // Builds the collapsed spinner face from the same row as the dropdown, then strips the
    // balance.
    View result = getDropDownView( position, convertView, parent );

    result.findViewById( R.id.balance ).setVisibility( View.GONE );

    final TextView title = (TextView)result.findViewById( R.id.title );

    if( title != null ) {
      // Any single character gives the title a one-line height, and INVISIBLE keeps that space
      // without showing the text.
      title.setText( "A" );
      title.setVisibility( View.INVISIBLE );
    } else {
      // no title view, so pad the root at top and bottom instead
      result.setPadding( result.getPaddingStart(), m_itemTopBottomPadding, result.getPaddingEnd(), m_itemTopBottomPadding );
    }

    return result;
  }

  @Override public View getDropDownView( int position, View convertView, ViewGroup parent ) {

    // The header is inflated fresh each time and never tagged, which is why the reuse check below
    // also needs a tag, so a recycled header is never taken for an item row.
    if( position == 0 ) {
      return m_layoutInflater.inflate( R.layout.currency_adapter_dropdown_header_item, parent, false );
    }

    CurrencyAdapterItemViewHolder holder;

    if( ( convertView == null ) || ( convertView.getTag() == null ) ) {
      // this is the normal case where we inflate a new view for item at this position
      convertView = m_layoutInflater.inflate( R.layout.currency_adapter_dropdown_item, parent, false );
      holder = new CurrencyAdapterItemViewHolder( convertView );
      convertView.setTag( holder );
    } else {
      // in this case we are reusing convert view
      holder = (CurrencyAdapterItemViewHolder)convertView.getTag();
    }

    // Runs on every bind because a recycled view may have been sized for an older, shorter widest
    // balance.
    holder.modifyMinimumWidth( m_widestFormattedBalance );

    holder.bind( (CurrencyBalance)m_itemList.get( position - 1 ) );

    return convertView;
  }

  public int getPositionForItem( CurrencyBalance cb ) {
    // start with 1 since we offset everything to account for non-clickable header
    return m_itemList.indexOf( cb ) + 1;
  }

  /**
   * Orders the base currency first, then currencies with a balance, then those without, each group
   * alphabetical by name; e.g. base CHF, USD and AUD with balances and EUR without sort as CHF,
   * AUD, USD, EUR.
   */
  public static final Comparator<CurrencyBalance> CURRENCY_COMPARATOR  = new Comparator<CurrencyBalance>() {

    @Override
    public int compare( CurrencyBalance b1, CurrencyBalance b2 ) {

      // base currency should always be first
      if( b1.isBase() || b2.isBase() ) {
        return b1.isBase() ? -1 : 1;
      }

      if( b1.hasBalance() && b2.hasBalance() ) {
        // if both elements have balance then sort by currency
        return b1.currencyName().compareTo( b2.currencyName() );
      } else if( b1.hasBalance() ) {
        // if b1 has balance, then it goes first
        return -1;
      } else if( b2.hasBalance() ) {
        // if b2 has balance, then it goes first
        return 1;
      }

      // neither has balance, so just sort by currency
      return b1.currencyName().compareTo( b2.currencyName() );
    }
  };

  /**
   * Pairs with the registration in the constructor; after this, finished downloads no longer
   * refresh this adapter.
   */
  public void destroy() {
    FlagImageLoader.instance().unregisterCallback( m_callback );
  }

  public static class CurrencyAdapterItemViewHolder {
    public ImageView m_flagImage;
    public TextView m_currencyText;
    public FormattedTextView m_balanceText;

    public CurrencyAdapterItemViewHolder( View view ) {
      m_flagImage = view.findViewById( R.id.flag );
      m_currencyText = view.findViewById( R.id.currency_name );
      m_balanceText = view.findViewById( R.id.balance );
    }

    public void bind( CurrencyBalance cb ) {
      if( cb != null ) {
        String name = cb.currencyName();

        // The bitmap is delivered through setImageBitmap, with this ImageView's hash code passed
        // along as well.
        FlagImageLoader.instance().getCachedImage( FlagImageLoader.fileName( name ), m_flagImage.hashCode(), m_flagImage::setImageBitmap );

        m_currencyText.setText( name );
        m_balanceText.setNumber( cb.hasBalance() ? cb.balance(): null );
      } else {
        // Without a balance entry the row is blanked and its flag hidden.
        m_flagImage.setVisibility( View.GONE );
        m_currencyText.setText( "" );
        m_balanceText.setNumber( null );
      }
    }

    public void modifyMinimumWidth( String widestFormattedBalance ) {
      // Measured width of the widest text plus the view's horizontal padding.
      int compareCharWidth = (int)m_balanceText.getPaint().measureText( widestFormattedBalance ) + m_balanceText.getPaddingStart() + m_balanceText.getPaddingEnd();
      int minWidth = m_balanceText.getMinimumWidth();

      // Only ever raises the minimum, so a row keeps the widest width it has seen even after the
      // data changes.
      if( compareCharWidth > minWidth) {
        m_balanceText.setMinimumWidth( compareCharWidth );
      }
    }
  }
}
