/*
 * Shows a list of CardItem rows, each with its masked number, a disabled label and a card image
 * supplied by a BitmapFragment. Holders remember the disabled state they last drew and redraw the
 * label and image only when that state or the adapter's bitmap provider changes. setCards and
 * setBitmapFragment both refresh every row through notifyDataSetChanged.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.shared.ui.MultiViewTypeAdapter;
import com.lannelor.shared.ui.SelectableAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Adapter displaying multiple printed card numbers with their infos.
 */
public class IbKeyCardAdapter extends MultiViewTypeAdapter {
    /**
     * A ViewHolder that displays a debit card info.
     */
    public static class ViewHolder extends MultiViewTypeAdapter.ViewHolder {
        public final TextView m_prnTV;
        public final ImageView m_cardIV;
        public final View m_disabledTV;
        /**
         * The provider this holder last drew its image from; it is compared with the adapter's
         * current provider on each bind.
         */
        public BitmapFragment m_bitmapFragment;

        /**
         * The disabled state last drawn, or null when nothing has been drawn yet or the provider
         * has changed; null forces a redraw on the next bind.
         */
        public Boolean m_disabled;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            this(inflater.inflate(R.layout.ibkey_cards_recycler_view_item, parent, false), adapter, bitmapFragment);
        }

        public ViewHolder(View itemView, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            // The card image view is passed to the base as the shared element, and m_cardIV below
            // is that same view cast to ImageView.
            super(itemView, itemView.findViewById(R.id.cardImageView), adapter);

            m_prnTV = itemView.findViewById(R.id.prnTextView);
            m_cardIV = (ImageView) m_sharedElement;
            m_disabledTV = itemView.findViewById(R.id.disabledTextView);

            m_bitmapFragment = bitmapFragment;
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((CardItem) data);
        }

        public void onBindViewHolder(CardItem data) {
            // When setBitmapFragment has swapped the adapter's provider, the holder adopts the new
            // one and clears m_disabled, so the image is reloaded even if the card's state is
            // unchanged.
            if (m_adapter instanceof IbKeyCardAdapter && ((IbKeyCardAdapter) m_adapter).m_bitmapFragment != m_bitmapFragment) {
                m_bitmapFragment = ((IbKeyCardAdapter) m_adapter).m_bitmapFragment;
                m_disabled = null;
            }
            m_prnTV.setText(data.getMaskedPrn());

            //Initiate the disabled printed number text-view's visibility
            if (m_disabled == null || m_disabled != data.getDisabled()) {
                m_disabled = data.getDisabled();
                m_disabledTV.setVisibility(data.getDisabled() ? View.VISIBLE : View.GONE);

                // With no provider, the label is still updated but the image is left as it was.
                if (m_bitmapFragment != null) {
                    m_cardIV.setImageBitmap(data.getDisabled() ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
                }
            }
        }
    }

    // The Inflater to create views
    public final LayoutInflater m_inflater;

    //The list containing the items to display
    public List m_items;//<CardItem>
    //Provides the card bitmaps
    public BitmapFragment m_bitmapFragment;

    public IbKeyCardAdapter(Context context, BitmapFragment bitmapFragment) {
        // Starts with an empty immutable list; setCards replaces the list rather than adding to
        // it.
        this(context, Collections.emptyList(), bitmapFragment);
    }

    public IbKeyCardAdapter(Context context, List items, BitmapFragment bitmapFragment) {
        super(0, 0);
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_items = items;

        m_bitmapFragment = bitmapFragment;
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public CardItem getData(int index){
        return (CardItem) m_items.get(index);
    }

    @Override
    public int getPosition(Object o){
        return getPosition((CardItem) o);
    }

    public int getPosition(CardItem selectedCard){
        // Returns -1 for null and also when the card is not in the list, as indexOf does; the
        // match relies on CardItem's equals.
        return selectedCard != null ? m_items.indexOf(selectedCard) : -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(m_inflater, parent, this, m_bitmapFragment);
    }

    public void setCards(List cards) {
        // The given list is stored by reference, and every row is rebound.
        m_items = cards;
        notifyDataSetChanged();
    }

    /**
     * All rows are refreshed, and a holder reloads its image when its disabled state or its
     * bitmap provider changes.
     */
    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        notifyDataSetChanged();
    }
}
