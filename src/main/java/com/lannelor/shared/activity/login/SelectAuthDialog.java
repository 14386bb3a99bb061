/*
 * Bottom sheet that lists the second-factor tokens passed in its Bundle and reports the user's
 * choice through ISelectAuthDialogCallback. When the client allows it, the AuthToken.NONE sentinel
 * is appended as a read-only login entry. A tap on it calls onReadOnlyLogin, and a tap on any
 * other row calls authTokenSelected; both then dismiss the sheet. Cancelling calls onCancel. The
 * nested adapter draws the sentinel with a localized read-only label and a lock icon instead of a
 * token name.
 */
package com.lannelor.shared.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.TwsBottomSheetDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ib.auth.AuthToken;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class SelectAuthDialog extends TwsBottomSheetDialog
{
    /**
     * The dialog reads context() before anything else, to build itself. Each tap calls exactly one
     * of authTokenSelected or onReadOnlyLogin, and onCancel fires only on cancellation.
     */
    public interface ISelectAuthDialogCallback
    {
        Context  context();
        void     authTokenSelected(  AuthToken authToken);
        void     onCancel();
        void     onReadOnlyLogin();
    }

    public final ISelectAuthDialogCallback   m_callBack;
    public final AuthTokensAdapter           m_adapter;

    public SelectAuthDialog(
        ISelectAuthDialogCallback   callBack,
        Bundle                      params)
    {
        super( callBack.context() );
        m_callBack = callBack;

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the sheet's container doesn't exist until
        // setContentView runs below.
        @SuppressLint( "InflateParams" )
        final View view=  inflater.inflate( R.layout.auth_2nd_factor_popup_content, null);

        TextView title = view.findViewById( R.id.title);
        title.setText( R.string.TWO_FACTOR_AUTHENTICATION);

        TextView subtitle = view.findViewById( R.id.subtitle);
        subtitle.setText( R.string.SELECT_SECOND_FACTOR_DEVICE_OR_SKIP);
        
        // The Bundle must hold a List under this key. A null list would make the ArrayList copy
        // below throw NullPointerException.
        @SuppressWarnings( "unchecked" )
        final List<AuthToken> authTokens =
            (List<AuthToken>) params.getSerializable( "com.lannelor.auth.second_factor.list");

        S.log( "SelectAuthDialog openeing with:" + authTokens);

        // Copying the list lets the sentinel be appended without changing the list stored in the
        // Bundle.
        List<AuthToken> entries = new ArrayList<>( authTokens);
        
        // The sentinel is added last, so the read-only option always sits at the bottom of the
        // list.
        if( SharedFactory.getClient().allowB2FRO())
            entries.add( AuthToken.NONE);

        m_adapter = new AuthTokensAdapter( inflater, entries);
        ListView authTokensLv = view.findViewById( R.id.select_2nd_auth_list); 
        authTokensLv.setAdapter( m_adapter);
        authTokensLv.setOnItemClickListener(
            (parent, view1, position, id) ->
        {
            final AuthToken authToken = m_adapter.getItem( position);
            // Equality with AuthToken.NONE decides which branch runs. The matching callback runs
            // before dismiss.
            if( BaseUtils.equals( authToken, AuthToken.NONE))
            {
                m_callBack.onReadOnlyLogin();
                dismiss();
            }
            else
            {
                m_callBack.authTokenSelected( authToken);
                dismiss();
            }
        });
        // A null divider draws the rows with no separator lines between them.
        authTokensLv.setDivider( null);
        // Dialog.dismiss does not call the cancel listener, so choosing a row never also reports
        // onCancel.
        setOnCancelListener( dialog -> m_callBack.onCancel() );

        // push content view to dialog view
        setContentView( view);
        
        // This must come after setContentView, because only then is the view placed inside the
        // bottom-sheet container. BottomSheetBehavior.from throws IllegalArgumentException if that
        // grandparent carries no BottomSheetBehavior.
        BottomSheetBehavior bottomSheetBehavior =
                BottomSheetBehavior.from((View) view.getParent().getParent() );
        // A peek height equal to the screen's longest side makes the sheet open at its full
        // content height instead of partly collapsed.
        bottomSheetBehavior.setPeekHeight( BaseUIUtil.screenLongestSide( view.getContext()));
    }

    /**
     * ListView adapter over the token list, with the sentinel included. Item ids are simply row
     * positions.
     */
    public static class AuthTokensAdapter extends BaseAdapter
    {
        public final List<AuthToken>   m_tokens;
        public final LayoutInflater    m_fromInflater;

        public AuthTokensAdapter( LayoutInflater fromInflater, List<AuthToken> tokens)
        {
            m_tokens = tokens;
            m_fromInflater = fromInflater;
        }

        @Override
        public int getCount()
        {
            return m_tokens.size();
        }

        @Override
        public AuthToken getItem( int position)
        {
            return m_tokens.get( position);
        }

        @Override
        public long getItemId( int position)
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as is. Both the text and the icon are rewritten below on
            // every call, so no value carries over from an earlier token.
            if( convertView == null)
                convertView =
                    m_fromInflater.inflate( R.layout.auth_2d_factor_popup_list_item, parent, false);

            final TextView tvName = convertView.findViewById( R.id.secondFactorTokenName);
            final ImageView ivIcon = convertView.findViewById( R.id.secondFactorTokenIcon);

            AuthToken authToken = getItem( position);
            // The sentinel gets a localized read-only label and a lock icon. Every other token
            // shows its displayName with the token icon.
            boolean isReadOnly = BaseUtils.equals( authToken, AuthToken.NONE);
            tvName.setText( isReadOnly ?
                            L.getString( R.string.ENTER_READ_ONLY) : 
                                authToken.displayName() );
            
            ivIcon.setImageResource( isReadOnly ? R.drawable.lock_ssl_01 : R.drawable.auth_token);

            return convertView;
        }
    }
}
