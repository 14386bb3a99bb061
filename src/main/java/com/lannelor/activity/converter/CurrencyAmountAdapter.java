/*
 * Supplies the rows of a spinner editor that steps down from a maximum amount in fixed increments.
 * The constructor derives m_maxDelta so that row 0 is the maximum itself and later rows fall on
 * whole multiples of delta; getValue computes each row's amount from this, and getText formats it
 * and colors it when it exceeds the notify amount. getPosition parses typed text, and besides
 * returning a row it stores the selected row, the remainder and whether an extra row is needed,
 * which getValue and getCount read afterwards.
 */
package com.lannelor.activity.converter;

import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.ComparableForegroundColorSpan;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

import utils.NumberUtils;
import utils.S;

public class CurrencyAmountAdapter extends BaseAdapter implements TwsSpinnerEditor.ITwsSpinnerEditorAdapter {

  public final LayoutInflater m_inflater;
  public int m_selectedPosition;
  public int m_notifyColor;
  public double m_maxDelta;
  public final double m_delta, m_min, m_max;
  public final int m_places;
  public static final int TRANSPARENT_COLOR = L.getColor( R.color.transparent_black );
  public static final int SELECTED_COLOR = L.getColor( R.color.semi_transparent_gray );
  public Double m_notifyAmt;

  public final int m_dropDownItemResource;
  public double m_remainder = 0;
  public boolean m_additionalElement = false;
  /**
   * -3 keeps the height from the layout; any other value overrides the height of each newly
   * inflated row.
   */
  public int m_height = -3;
  public final NumberFormat m_formatter;

  public void notifyAmt( Double notifyAmt ) {
    m_notifyAmt = notifyAmt;
    notifyDataSetChanged();
  }

  public CurrencyAmountAdapter( Context context, double delta, Double maxAmt, Double notifyAmt ) {
    m_inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    m_dropDownItemResource = R.layout.currency_amount_adapter_item;
    m_formatter = NumberUtils.CASH_BALANCE_FORMATTER;
    m_delta = delta;
    m_places = 0;
    // With no maximum, a fixed large multiple of delta is used.
    m_max = maxAmt != null ? maxAmt : 2.147483645E09 * delta;
    m_min = 0.0;
    // Pads the max up to the next multiple of delta; e.g. delta 100 and max 1050 give 1050 % 100 =
    // 50, so m_maxDelta is 50 and rows 1, 2, ... show 1000, 900, and so on.
    m_maxDelta = m_delta - round( ( m_max % m_delta ), 0 ); // bound to max
    // A max already on a multiple, e.g. 1000, gives m_maxDelta equal to delta, which would repeat
    // the max at row 1, so it is zeroed.
    if( Math.abs( m_maxDelta ) == m_delta ){
      m_maxDelta = 0;
    }
    m_notifyAmt = notifyAmt;
    m_notifyColor = BaseUIUtil.getColorFromTheme( context, R.attr.common_red_100 );
  }

  @Override public View getView( int position, View convertView, ViewGroup parent ) {

    CurrencyAmountAdapter.CurrencyAmountItemViewHolder holder;

    if( convertView == null ) {
      // this is the normal case where we inflate a new view for item at this position
      convertView = m_inflater.inflate( m_dropDownItemResource, parent, false );
      if ( m_height != -3 ) {
        convertView.getLayoutParams().height = m_height;
      }
      holder = new CurrencyAmountAdapter.CurrencyAmountItemViewHolder( convertView );
      convertView.setTag( holder );
    } else {
      // in this case we are reusing convert view
      holder = (CurrencyAmountAdapter.CurrencyAmountItemViewHolder)convertView.getTag();
    }

    holder.bind( getText( position ), position == m_selectedPosition );

    return convertView;
  }

  public final Double getValue( int position ) {
    double value;
    if ( position == 0 ) {
      value = m_max;
    } else if ( position == m_selectedPosition ) {
      // The selected row carries the typed remainder; with delta 100, max 1050 and 250 typed, row
      // 9 gives 1100 - 900 + 50 = 250.
      value = round( ( m_max + m_maxDelta ) - ( m_delta * position ) + m_remainder, m_places );
    } else if ( position > m_selectedPosition && m_additionalElement ) {
      // Rows after the inserted one step back by one, so in that example row 10 gives 1100 - 900 =
      // 200 instead of 100.
      value = round( ( m_max + m_maxDelta ) - ( m_delta * ( position - 1 ) ), m_places );

    } else {
      value = round( ( m_max + m_maxDelta ) - ( m_delta * position ), m_places );
    }
    // Never below 0.01, even at the end of the list.
    value = Math.max( value, 0.01 );
    return value;
  }

  public class CurrencyAmountItemViewHolder {

    public final TextView m_titleText;
    public final View m_contentView;

    public CurrencyAmountItemViewHolder( View view ) {
      m_contentView = view;
      m_titleText = view.findViewById( R.id.title );
      // hiding balance view in this case because not needed
      view.findViewById( R.id.balance ).setVisibility( View.GONE );
    }

    public void bind( CharSequence text, boolean selected ) {
      m_titleText.setText( text );
      m_contentView.setBackgroundColor( selected ? SELECTED_COLOR : TRANSPARENT_COLOR );
    }
  }

  @Override public int getInputType() {
    return InputType.TYPE_CLASS_NUMBER;
  }

  @Override public int getCount() {
    // e.g. max 1050 and delta 100 give ceil(10.5) = 11 rows, 1050 down to 100.
    int length = (int) Math.ceil( ( m_max - m_min) / m_delta );
    return m_additionalElement ? length + 1 : length;
  }

  @Override public CharSequence getText( int position ) {
    Double value = getValue( position );
    String formatted = m_formatter.format( value );
    // The whole text gets the notify color, not just part of it.
    if( m_notifyAmt != null && value > m_notifyAmt ){
      SpannableString spannableString = new SpannableString( formatted );
      ComparableForegroundColorSpan colorSpan = new ComparableForegroundColorSpan( m_notifyColor );
      spannableString.setSpan( colorSpan, 0, formatted.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
      return spannableString;
    }
    return formatted;
  }

  @Override public Object getItem( int position ) {
    return getValue( position );
  }

  @Override public long getItemId( int position ) {
    return position;
  }

  @Override public int getPosition( CharSequence value ) {
    try{
      // Null or empty text counts as 0.01, and a parsed value is raised to 0.01 too.
      double position = BaseUtils.isNotNull( value ) ? Math.max( m_formatter.parse( value.toString() ).doubleValue(), 0.01 ) : 0.01;
      if ( position > m_max || position < m_min ) {
        return -1;
      }
      // e.g. 250 with delta 100 gives 50; 199.6 gives 99.6, which rounds to 100, equals delta and
      // is reset to 0 below.
      m_remainder = round( ( position % m_delta ) , m_places );
      if ( Math.abs( m_remainder ) == m_delta ) {
        m_remainder = 0;
      }
      // An extra row is needed only when the typed amount falls between two steps.
      m_additionalElement = !(position == m_max || position == m_min || position == 0 ||  m_remainder == 0 );
      if ( !m_additionalElement ) {
        m_remainder = 0;
      }
      // Inverts getValue's formula; for 250 this is ((250 - 50) - 1050 - 50) / -100 = 9.
      m_selectedPosition = position == m_max ? 0 : (int) round( ( ( position - m_remainder ) - m_max - m_maxDelta ) / -m_delta, 0 );
      return m_selectedPosition;
    }catch( ParseException e ){
      S.err( "Value at Double Editor : " + e.getMessage() );
      return -1;
    }
  }

  public final double round( double value,  int places ) {
    if ( places < 0 ) throw new IllegalArgumentException();
    // new BigDecimal(double) takes the exact binary value, which HALF_UP then rounds to the given
    // places; places 0 yields whole numbers.
    BigDecimal bd = new BigDecimal( value );
    bd = bd.setScale( places, RoundingMode.HALF_UP );
    return bd.doubleValue();
  }
}
