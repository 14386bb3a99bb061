/*
 * Shows a list of AuthToken entries in a RecyclerView through SelectableAdapter, inflating one
 * item layout per row and filling its label with the token's displayName. A null list is replaced
 * by an empty one, so the item count is zero instead of throwing. getPosition maps a token back to
 * its row for callers that need to select a row by value.
 */
package com.lannelor.shared.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.SelectableAdapter;
import com.ib.auth.AuthToken;

import java.util.ArrayList;

public class SecondFactorAdapter extends SelectableAdapter<AuthToken, SecondFactorAdapter.ViewHolder>
{
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes later show up here
     * once the RecyclerView is told to refresh.
     */
    public final ArrayList<AuthToken> m_authTokens;
    public final LayoutInflater       m_inflater;
    public final int                  m_itemResource;

    public static class ViewHolder extends SelectableAdapter.ViewHolder
    {
        public final TextView  m_label;
        public final ImageView m_icon;

        public ViewHolder( View v, SelectableAdapter adapter)
        {
            super( v, adapter);
            m_label = v.findViewById(R.id.labelTextView);
            m_icon = null;
        }
    }
    
    public SecondFactorAdapter(ArrayList authTokens, Context context)
    {
        this( authTokens, context, R.layout.second_factor_recycler_view_item);
    }

    public SecondFactorAdapter(ArrayList authTokens, Context context, int itemResource)
    {
        super( 0, 0);
        // A null list becomes an empty list, so getItemCount returns 0 and getData is never asked
        // for a row.
        m_authTokens = authTokens != null ? authTokens : new ArrayList( 0 );
        m_inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        m_itemResource = itemResource;
    }

    @Override
    public AuthToken getData( int pos)
    {
        return m_authTokens.get( pos );
    }

    /**
     * Linear search using equals, so for duplicate tokens the first match wins, and a token that
     * isn't in the list gives -1.
     */
    public int getPosition( AuthToken authToken)
    {
        for (int i = 0; i < m_authTokens.size(); ++i)
            if (m_authTokens.get( i ).equals( authToken) )
                return i;

        return -1;
    }

    @Override
    public SecondFactorAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType)
    {
        View v = m_inflater.inflate( m_itemResource, parent, false);
        return new ViewHolder( v, this);
    }

    @Override
    public int getItemCount()
    {
        return m_authTokens.size();
    }

    @Override
    public void onBindViewHolder( SecondFactorAdapter.ViewHolder holder, int position)
    {
        // The base class binds the row first, and then the label text is set for the token at this
        // position.
        super.onBindViewHolder( holder, position);
        holder.m_label.setText( m_authTokens.get( position).displayName() );
    }
}
