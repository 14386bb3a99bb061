/*
 * Builds a RecyclerView list of currency balances, leaving out the base currency and zero
 * balances, in two sections. Row 0 is always a header with a select-all toggle, and the supported
 * balances follow it. A second header and the unsupported rows come after them only when
 * unsupported balances exist. getItemCount, getData, getPosition and getItemViewType all map
 * adapter positions onto the two lists using this layout, and setCurrencyBalances rebuilds both
 * lists. Selection comes from the MultiViewTypeAdapter base, and select-all targets the supported
 * list. A flag-image callback is registered in the constructor and is removed only by destroy.
 */
package com.lannelor.activity.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.lannelor.handydsa.R;
import com.lannelor.shared.beltevia.FlagImageLoader;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.MultiViewTypeAdapter;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;

import control.AllowedFeatures;

import beltevia.AvailableCurrenciesDataManager;
import beltevia.CurrencyBalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixrivik.BaseRemoteFileDownloader;

import utils.NumberUtils;

/**
 * Adapter for Close currencies RecyclerView list
 */
public class CloseCurrenciesAdapter extends MultiViewTypeAdapter
{
    //region Supported Currencies
    public static class SupportedViewHolder extends UnsupportedViewHolder
    {
        /**
         * Supported rows reuse every binding of the unsupported row (flag, names and balance) and
         * add this checkbox.
         */
        public CheckBox m_checkBox = itemView.findViewById( R.id.checkbox );

        public SupportedViewHolder( ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, @LayoutRes int layoutResId )
        {
            super( parent, inflater, adapter, layoutResId);
        }

        @Override
        public void onBindViewHolder( Object o )
        {
            onBindViewHolder( (CurrencyBalance) o );
        }

        @Override
        public void onBindViewHolder( CurrencyBalance currencyBalance )
        {
            super.onBindViewHolder( currencyBalance );
            // The checkbox follows the item view's activation, so a recycled holder shows this
            // row's selection instead of the previous row's.
            m_checkBox.setChecked( itemView.isActivated() );
        }

        @Override
        public void setActivated( boolean activated )
        {
            super.setActivated( activated );
            // Keeps the checkbox in step when activation changes without a rebind.
            m_checkBox.setChecked( activated );
        }
    }
    //endregion


    //region Header - used for Supported and Unsupported currencies
    public static class HeaderViewHolder extends ViewHolder
    {
        public TextView m_title = itemView.findViewById( R.id.title );
        public TextView m_text = itemView.findViewById( R.id.text );
        public TextView m_selectAllBtn;
        public CloseCurrenciesAdapter m_adapter;

        public HeaderViewHolder( ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter )
        {
            // The layout depends on the impact build, and the select-all button is looked up
            // afterwards with a null check because a layout may not contain it.
            super( inflater.inflate(
                    AllowedFeatures.impactBuild() ? R.layout.impact_close_currency_info_row : R.layout.close_currency_info_row,
                    parent,
                    false),
                    adapter);
            m_adapter = adapter;
            m_selectAllBtn = (TextView)itemView.findViewById( R.id.select_all_btn );
            if (m_selectAllBtn != null)
                m_selectAllBtn.setOnClickListener( view ->
                    {
                        // Toggles first and relabels second, because the label reads allSelected()
                        // after the change.
                        m_adapter.switchSelectAll();
                        updateSelectAllButton();
                    }
                );
        }

        @Override
        public void onBindViewHolder( Object o )
        {
            onBindViewHolder( (CurrencyBalance) o );
        }

        public void onBindViewHolder( CurrencyBalance currencyBalance )
        {
            if ( AllowedFeatures.impactBuild())
            {
                m_title.setText( L.getString( R.string.IMPACT_SELECT_CURRENCIES, AvailableCurrenciesDataManager.INSTANCE.baseCurrency() ) );
            }
            else
            {
                m_title.setText( R.string.SELECT_CURRENCIES );
            }
            m_text.setVisibility( View.GONE );
            if (m_selectAllBtn != null)
            {
                // Hidden when there are no supported balances to select.
                m_selectAllBtn.setVisibility( m_adapter.m_supportedCurrencies.isEmpty() ? View.GONE : View.VISIBLE);
                updateSelectAllButton();
            }
        }

        public void updateSelectAllButton()
        {
            // The label offers deselect only when the current selection contains every supported
            // balance.
            m_selectAllBtn.setText( m_adapter.allSelected() ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL );
        }
    }
    //endregion


    //region Unsupported Currencies

    public static class UnsupportedHeaderViewHolder extends HeaderViewHolder
    {
        public UnsupportedHeaderViewHolder( ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter )
        {
            super( parent, inflater, adapter );
            // The unsupported header never shows select-all, and this line relies on its layout
            // containing select_all_btn.
            m_selectAllBtn.setVisibility( View.GONE );
        }

        @Override
        public void onBindViewHolder( Object o )
        {
            onBindViewHolder( (CurrencyBalance) o );
        }

        /**
         * Does not call the parent bind, so the title and explanatory text are set here alone.
         */
        @Override
        public void onBindViewHolder( CurrencyBalance currencyBalance )
        {
            m_title.setText( R.string.UNSUPPORTED_CURRENCIES );
            m_text.setVisibility( View.VISIBLE );

            if (AllowedFeatures.impactBuild())
            {
                // In the impact build the text view is cast to LinkTextView, so that layout's text
                // element must be one.
                LinkTextView linkText = (LinkTextView) m_text;
                linkText.setText(
                        BaseUIUtil.convertToStyledText(
                                L.getString(
                                        R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, AvailableCurrenciesDataManager.INSTANCE.baseCurrency() ) ),
                                TextView.BufferType.SPANNABLE );
                linkText.stripUnderLines();
                // Tapping the link opens the supported-pairs FAQ.
                linkText.linkClickCallback( () -> FAQUtils.openFaq( "fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS ), true );
            }
            else
            {
                m_text.setText( L.getString(
                        R.string.UNSUPPORTED_CURRENCIES_INFO, AvailableCurrenciesDataManager.INSTANCE.baseCurrency() ) );
            }
        }
    }

    public static class UnsupportedViewHolder extends ViewHolder
    {
        public ImageView m_flag = itemView.findViewById( R.id.flag );
        public TextView m_currencyName = itemView.findViewById( R.id.currency_name );
        public TextView m_currencyLongName = itemView.findViewById( R.id.currency_full_name );
        public TextView m_balance = itemView.findViewById( R.id.balance );

        public UnsupportedViewHolder( ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, @LayoutRes int layoutResId )
        {
            super( inflater.inflate(layoutResId, parent, false), adapter );
        }

        @Override
        public void onBindViewHolder( Object o )
        {
            onBindViewHolder( (CurrencyBalance) o );
        }

        public void onBindViewHolder( CurrencyBalance currencyBalance )
        {
            // The flag comes from the image cache. When a download completes, m_callback refreshes
            // the whole list, which rebinds this row.
            FlagImageLoader.instance().getCachedImage( FlagImageLoader.fileName( currencyBalance.currencyName() ), m_flag.hashCode(), m_flag::setImageBitmap );
            m_currencyName.setText( currencyBalance.currencyName() );
            // The long-name view is optional and is absent from some row layouts.
            if(null != m_currencyLongName)
            {
                m_currencyLongName.setText( currencyBalance.currencyLongName() );
            }
            m_balance.setText( NumberUtils.CASH_BALANCE_FORMATTER.format( currencyBalance.balance() ) );
        }
    }

    /**
     * Raw list that holds only unsupported CurrencyBalance items, filled by setCurrencyBalances.
     */
    public ArrayList m_unSupportedCurrencies;
    //endregion

    public final LayoutInflater m_inflater;
    /**
     * Raw list of supported CurrencyBalance items, sorted by their natural order.
     */
    public ArrayList m_supportedCurrencies;

    /**
     * Any finished flag download rebinds every row.
     */
    public final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_callback = (fileName, localPath) -> notifyDataSetChanged();

    public CloseCurrenciesAdapter( Context context )
    {
        super( 0, Integer.MAX_VALUE);
        m_inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        m_supportedCurrencies = new ArrayList();
        m_unSupportedCurrencies = new ArrayList();
        // Paired with destroy(), which unregisters this callback.
        FlagImageLoader.instance().registerCallback( m_callback );
    }

    @Override
    public int getItemCount()
    {
        // Adds one top header, plus a second header only when there are unsupported items. With 3
        // supported and 0 unsupported the count is 4, and with 3 supported and 2 unsupported it is
        // 3 + 2 + 2 = 7.
        return m_supportedCurrencies.size() + m_unSupportedCurrencies.size() + (m_unSupportedCurrencies.isEmpty() ? 1 : 2);
    }

    @Override
    public CurrencyBalance getData( int pos )
    {
        // Traced with 3 supported balances: position 0 gives null (the header), and positions 1 to
        // 3 give supported indexes 0 to 2. Position 4 becomes 3, then 0, then -1, which gives null
        // (the second header). Position 5 gives unsupported index 0.
        pos--;
        if (pos < 0)
            return null;
        if (pos < m_supportedCurrencies.size())
            return (CurrencyBalance) m_supportedCurrencies.get( pos );
        pos -= m_supportedCurrencies.size();
        pos --;
        if (pos < 0)
            return null;
        if (pos < m_unSupportedCurrencies.size())
            return (CurrencyBalance) m_unSupportedCurrencies.get( pos );
        return null;
    }

    /**
     * Inverse of getData, matching by equals. Supported index i maps to i + 1 and unsupported
     * index j maps to supported size + 2 + j, so with 3 supported, unsupported index 0 is at 5.
     * With duplicates the first match wins, and an unknown balance gives -1.
     */
    public int getPosition( CurrencyBalance balance )
    {
        int pos = m_supportedCurrencies.indexOf( balance );
        if (pos > -1)
            return pos + 1;
        pos = m_unSupportedCurrencies.indexOf( balance );
        if( pos > -1 )
            return m_supportedCurrencies.size() + 2 + pos;
        return -1;
    }

    @Override
    public int getPosition(Object o)
    {
        return getPosition( (CurrencyBalance) o );
    }

    /**
     * Type 0 is the top header and 1 is the row that getData returns null for, which is the second
     * header. Types 2 and 3 are chosen by the same isNonSupported flag that setCurrencyBalances
     * uses to split the lists.
     */
    @Override
    public int getItemViewType( int position )
    {
        if (position == 0)
            return 0;
        CurrencyBalance b = getData( position );
        if (b == null)
            return 1;
        if (!b.isNonSupported())
            return 2;
        return 3;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        switch (viewType )
        {
            case 0 : return new HeaderViewHolder( parent, m_inflater, this);
            case 1 : return new UnsupportedHeaderViewHolder( parent, m_inflater, this);
            case 2 : return new SupportedViewHolder( parent, m_inflater, this,
                    AllowedFeatures.impactBuild() ? R.layout.impact_close_currency_supported_row : R.layout.close_currency_supported_row);
            case 3 : return new UnsupportedViewHolder( parent, m_inflater, this,
                    AllowedFeatures.impactBuild() ? R.layout.impact_close_currency_unsupported_row : R.layout.close_currency_unsupported_row);
        }
        // Reached only for a type that getItemViewType never returns.
        throw new IllegalArgumentException("CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType );
    }

    public void setCurrencyBalances( List currencyBalances )
    {
        // Both lists are cleared first, so each call replaces the content rather than appending to
        // it.
        m_supportedCurrencies.clear();
        m_unSupportedCurrencies.clear();

        for (CurrencyBalance b : (List<CurrencyBalance>) currencyBalances )
        {
            // Base-currency balances and those without a balance are not listed.
            if (b.isBase() || !b.hasBalance())
                continue;
            if (b.isNonSupported())
                m_unSupportedCurrencies.add( b );
            else
                m_supportedCurrencies.add( b );
        }
        Collections.sort( m_supportedCurrencies );
        Collections.sort( m_unSupportedCurrencies );

        // Flag downloads are requested for every input balance, including the ones skipped above.
        for( CurrencyBalance b : (List<CurrencyBalance>) currencyBalances )
            FlagImageLoader.instance().downloadImage( FlagImageLoader.fileName( b.currencyName() ) );

        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no selection. Otherwise it returns a copy with null entries and
     * non-supported balances removed.
     */
    public List getSelectedCurrencies()
    {
        if (null == getSelectionData() )
            return null;
        ArrayList res = new ArrayList( getSelectionData() );
        // Iterates backwards so that a removal does not shift indexes that are still to be
        // visited.
        for (int i = res.size() - 1; i >= 0; i--)
        {
            CurrencyBalance b = (CurrencyBalance) res.get( i );
            if (b == null || b.isNonSupported() )
                res.remove( i );
        }
        return res;
    }

    /**
     * Clears the selection when everything supported is selected. Otherwise it resets the
     * selection and then assigns the supported list.
     */
    public void switchSelectAll()
    {
        if (allSelected() )
            setSelectionData( null );
        else
        {
            setSelectionData( null );
            setSelectionData( m_supportedCurrencies );
        }
    }

    public boolean allSelected()
    {
        // With no supported balances and a non-null selection this returns true, because
        // containsAll of an empty list holds.
        return getSelectionData() != null && getSelectionData().containsAll( m_supportedCurrencies );
    }

    public void destroy()
    {
        FlagImageLoader.instance().unregisterCallback( m_callback );
    }

    public void refreshHeader()
    {
        // Rebinds only row 0, so the top header re-reads allSelected() for its button label.
        notifyItemChanged( 0 );
    }
}
