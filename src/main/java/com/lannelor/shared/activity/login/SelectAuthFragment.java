/*
 * Bottom-sheet fragment that shows the tokens packed by createBundle in a RecyclerView backed by
 * SecondFactorAdapter. Taps are forwarded to OnSelectAuthFragmentListener together with the
 * fragment. The fragment is not cancelable, so it closes only when code dismisses it, and
 * onDismiss then notifies the listener. Both callbacks are skipped while no listener is set.
 */
package com.lannelor.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.ib.auth.AuthToken;

import java.util.ArrayList;

public class SelectAuthFragment extends TwsBottomSheetDialogFragment
{
    private SecondFactorAdapter             m_secondFactorAdapter;
    /**
     * May stay null. Every use is null-checked, so a listener set later only receives events from
     * then on.
     */
    private OnSelectAuthFragmentListener    m_listener;

    public interface OnSelectAuthFragmentListener
    {
        void onAuthTokenSelected( SelectAuthFragment fg, AuthToken authToken);
        void onDismissed();
    }
    
    /**
     * The key must match the one read in onCreateViewGuarded. SelectAuthDialog reads its list
     * under the same key.
     */
    public static Bundle createBundle( ArrayList<AuthToken> authTokens)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable( "com.lannelor.auth.second_factor.list", authTokens);
        return bundle;
    }
    
    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) 
    {
        super.onCreate( savedInstanceState);
        // With cancelable set to false, the back key and taps outside the sheet don't close it.
        // The user has to pick a token, or code has to dismiss it.
        setCancelable( false);
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View v = inflater.inflate( R.layout.select_auth_dialog, container, false);
        
        final RecyclerView secondFactorRecyclerView = v.findViewById( R.id.secondFactorRecyclerView);
        // Arguments must have been set, for example from createBundle. A missing list reaches the
        // adapter as null and shows no rows.
        @SuppressWarnings( "unchecked" )
        ArrayList<AuthToken> tokens = (ArrayList<AuthToken>) 
            getArguments().getSerializable( "com.lannelor.auth.second_factor.list");
        m_secondFactorAdapter = new SecondFactorAdapter( tokens, getContext());
        secondFactorRecyclerView.setAdapter( m_secondFactorAdapter);
        
        m_secondFactorAdapter.setOnItemClickListener( new SelectableAdapter.OnItemClickListener()
        {            
            @Override
            public void onItemClick( SelectableAdapter adapter, Object item, View view)
            {
                // A tap does not dismiss the fragment. The listener gets the fragment itself, so
                // it can dismiss it or leave it open.
                if( m_listener != null)
                    m_listener.onAuthTokenSelected( SelectAuthFragment.this, (AuthToken) item);
            }
        });
        
        return v;
    }

    @Override
    public void onDismiss( @NonNull DialogInterface dialog) 
    {
        // Runs on every dismissal, including one the listener itself triggers after a selection.
        super.onDismiss( dialog);
        if( m_listener != null)
            m_listener.onDismissed();
    }
    
    public void setOnIbKeySelectAuthFragmentListener( OnSelectAuthFragmentListener listener)
    {
        m_listener = listener;
    }
}
