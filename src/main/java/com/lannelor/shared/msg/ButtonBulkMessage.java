/*
 * One suppressible button prompt covering several message ids. The parent receives the ids joined
 * into a single id, and the text panel is rebuilt with one body per id. A selection is saved under
 * every id and read back from the first id that has one. The prompt counts as suppressed only when
 * every id has a non-empty saved selection.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.List;

import orders.ConfirmOrderRequest;

import utils.S;

public class ButtonBulkMessage extends ButtonMessage {
	public ButtonBulkMessage(  Activity activity, int id, List messageIDs, boolean showCheckbox, boolean defaultCheckbox,
							   int layout, List messages, List links,
							   List labels, List optionIds) {
		// Passes optionIds as the parent's options list and turns off CQE support.
		super(
				activity,
				id,
				S.toSeparated( messageIDs, ConfirmOrderRequest.MSG_ID_SEPARATOR ),
				showCheckbox,
				defaultCheckbox,
				layout,
				optionIds,
				false
		);

		m_msgIds = messageIDs;

		ViewGroup textBody = (ViewGroup) contentView().findViewById( R.id.text_top_panel );
		// Drops whatever the text panel held before one body is added per id.
		textBody.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		// messages needs at least as many entries as messageIDs. links and labels may be null or
		// shorter, which leaves those extras hidden.
		for( int i = 0; i < messageIDs.size(); ++i ) {
			View messageDetailView = inflater.inflate( R.layout.message_suppressible_text_body, null );
			textBody.addView( messageDetailView );
			String message = (String) messages.get ( i );
			TextView label = (TextView) messageDetailView.findViewById( R.id.label );
			// A message that BaseUtils.isNull accepts leaves the body blank and skips its link and
			// header.
			if( !BaseUtils.isNull ( message ) ) {
				label.setText( BaseUIUtil.convertToStyledText( message ), TextView.BufferType.SPANNABLE);
				String link = !S.isNull( links ) && i < links.size() ? (String) links.get( i ) : null;
				// A link of only spaces counts as absent, so no learn-more line appears.
				if( BaseUtils.isNotNull( BaseUtils.notNull( link ).trim() ) ) {
					TextView extraLink = messageDetailView.findViewById( R.id.extra_link );
					extraLink.setText( BaseUIUtil.convertToStyledText( L.getString( R.string.LEARN_MORE_2, String.format( "<a href=\"%s\">", link ) , "</a>" ) ), TextView.BufferType.SPANNABLE );
					extraLink.setVisibility( View.VISIBLE );
				}
				String condensedLabel = !S.isNull( labels ) && i < labels.size() ? (String)labels.get( i ) : null;
				if( BaseUtils.isNotNull( BaseUtils.notNull( condensedLabel ).trim() ) ) {
					TextView labelView = (TextView) messageDetailView.findViewById( R.id.header_label );
					labelView.setText( condensedLabel );
					labelView.setVisibility( View.VISIBLE );
				}
			}
		}
	}

	@Override
	public void saveSelection( String option ){
		for ( Object m_msgId : m_msgIds ) {
			saveSelection((String) m_msgId, option);
		}
	}

	@Override
	public String getSelection(){
		String result = null;
		// Returns the first non-empty selection in id order. When there is none, it returns the
		// last lookup's result, which may be null or empty.
		for ( Object m_msgId : m_msgIds ) {
			result = getSelection((String) m_msgId);
			if ( !BaseUtils.isNull( result ) ) {
					break;
			}
		}
		return result;
	}

	@Override
	public boolean isSuppressed(){
		// An empty id list yields true.
		for( Object m_msgId : m_msgIds ){
			Object sel = getSelection( (String)m_msgId );
			if( sel == null || BaseUtils.isNull( sel.toString() ) ) {
				return false;
			}
		}
		return true;
	}

	public final List   m_msgIds;
}
