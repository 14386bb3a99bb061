/*
 * Holds the contents of a confirmation prompt (option labels, optional button ids, message ids,
 * texts, headers, links and per-message suppression state) and turns them into a ButtonMessage
 * dialog. The constructors copy the inputs. When message ids are present, each text and header is
 * looked up in MessagesList, falling back to the passed lists, and the hidden state of each id is
 * recorded. createDialog picks a layout from the orientation and the advanced flag, builds a bulk
 * dialog for several ids or a single dialog otherwise, sets a title or sub header, and attaches
 * buttons whose listener the subclass supplies. calculateDisplayStatus combines the recorded
 * suppression flags with the live dialog's state.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.res.Configuration;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.ButtonBulkMessage;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.MessagesList;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.PromptMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orders.ConfirmOrderRequest;

import utils.S;

public abstract class BaseConfirmationDialogData  {
	public final List<String> m_options = new ArrayList<>();
	/**
	 * Stays null when no custom button ids are given, and is passed as-is to addButtons.
	 */
	public final ArrayList<String> m_optionIds;
	public final List<String> m_msgIds = new ArrayList<>();	// message ids, when message is a combination of multiple messages
	public final List<String> m_texts = new ArrayList<>();
	public final List<String> m_headers = new ArrayList<>();		// shorter summary info
	/**
	 * Gets one entry per message id, and only in the id branch of the constructor, so it stays
	 * index-aligned with m_msgIds.
	 */
	public final List<Boolean> m_isAlreadySuppressed = new ArrayList<>();
	
	public boolean m_hasSuppress;
	public boolean m_advancedPrompt;	// use larger version with scrolling text
	public String m_requestId;
	public List<String> m_urls;		// pages relevant to the messages
	

	/**
	 * Passes null headers. This works because the chained constructor sets
	 * onlyInternatlMsgsFromMap to false, so the headers.size() fallback is short-circuited and
	 * never dereferences null.
	 */
	public BaseConfirmationDialogData( PromptMessage prompt) {
		this( 
			prompt.getOptions(), 
			(String[]) null,	// no custom button ids
			prompt.ids(),
			prompt.texts(), 
			null, 	// no headers
			prompt.requestID(),
			prompt.hasSuppress(),
			prompt.advancedPrompt(),
			prompt.urls());
	}

	public BaseConfirmationDialogData( String[] options, String[] optionIds, List<String> msgIds, 
			List<String> msgs, List<String> headers, String requestId, boolean hasSuppress, boolean advancedPrompt, List<String> urls) {
		// Delegates with onlyInternatlMsgsFromMap false, so passed headers are never used as
		// fallbacks for ids missing from the message map.
		this( options, optionIds, msgIds, msgs, headers, requestId, hasSuppress, advancedPrompt, urls, false);  
	}
	
	public BaseConfirmationDialogData( String[] options, String[] optionIds, List<String> msgIds, 
			List<String> msgs, List<String> headers, String requestId, boolean hasSuppress, boolean advancedPrompt, 
			List<String> urls, boolean onlyInternatlMsgsFromMap) {

		// options and msgIds must be non-null, because Collections.addAll and List.addAll throw on
		// a null source.
		Collections.addAll(m_options, options);		
		if( optionIds != null) {
			Collections.addAll( m_optionIds = new ArrayList<>(), optionIds);
		} else {
			m_optionIds = null;
		}
		
		m_isAlreadySuppressed.clear();
    	
		m_msgIds.addAll( msgIds);
		
		// determine msg ids and resolve from the message map, if necessary 
		if( S.isNull( m_msgIds) && !S.isNull( msgs)) {
			
			m_hasSuppress = false;	// dialogs with no ids can't be suppressed
 
			m_texts.addAll( msgs);
			if( !S.isNull( headers)) {
				m_headers.addAll( headers);
			}
			
		} else {
			// one or more ids, resolve from the message map
			for( int i = 0; i < m_msgIds.size(); i++) {
				// Exactly one text and one header are added per id, even when they are null, which
				// keeps m_texts and m_headers aligned with m_msgIds by index.
				MessagesList.MessageCodeText msg = MessagesList.findMessage( m_msgIds.get( i));
				final String id = m_msgIds.get( i);
				if( msg != null) {
					m_texts.add( msg.text());
					m_headers.add( msg.description());
				} else {
					m_texts.add( i < msgs.size() ? msgs.get( i) : null);
					// For example, with ids [a, b], headers [h0], the flag true and b missing from
					// the map, b gets header null because 1 < 1 fails.
					m_headers.add( onlyInternatlMsgsFromMap && i < headers.size() ? headers.get( i) : null);
				}
												
				// remember whether each message is already hidden
				m_isAlreadySuppressed.add( Suppressible.getDialogHidden( id));
							
			}
			
			// The caller's suppress flag is honoured only when ids exist.
			m_hasSuppress = hasSuppress;
		}
		
		m_requestId = requestId;
		m_advancedPrompt = advancedPrompt;
		m_urls = urls;
		
	}
	
	public ButtonMessage createDialog(Activity activity, int msgColor, boolean scrollable) {
		return createDialog(activity, msgColor, scrollable, false);
	}
	public ButtonMessage createDialog( Activity activity, int msgColor, boolean scrollable, boolean forceOverlappingWithVerticalLayout) {

		ButtonMessage m;
		final int layout;
				
		boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; 
		// The compact layout is used only in portrait, without the advanced prompt and without
		// forcing. Any landscape device gets the scrollable layout.
		if(!forceOverlappingWithVerticalLayout && !m_advancedPrompt && !isLandscape) {

			layout = R.layout.message_suppressible_buttons;
			
		} else {
			layout = R.layout.message_suppressible_scrollable_buttons;  
		}
		boolean setDefaultTitle = true;
		// Two or more ids give the bulk dialog. Zero or one id gives the single dialog, which
		// shows only the first text, so m_texts needs at least one entry there.
		if( m_msgIds.size() > 1) {
			
			// create dialog with multiple messages and suppress checkboxes
			m = new ButtonBulkMessage( activity, msgColor, m_msgIds,  
					m_hasSuppress, scrollable, layout, m_texts, m_urls, m_headers, m_options);

			// if any header is given, don't set the default title
			for( String header : m_headers) {
				if( !BaseUtils.isNull( header)) {
					setDefaultTitle = false;
					break;
				}
			}
			
		} else {
			// With no ids, the dialog gets a null message id.
			String msgId = m_msgIds.isEmpty() ? null : m_msgIds.get( 0);
			m = new ButtonMessage( activity, msgColor, msgId,  
					m_hasSuppress, scrollable, layout, m_options, false);
			m.setMessage( BaseUIUtil.convertToStyledText( m_texts.get( 0)));
			if( !S.isNull( m_urls)) {	
				// Only the first URL is used, wrapped as an anchor inside the localized
				// LEARN_MORE_2 text.
				m.setExtraLink( BaseUIUtil.convertToStyledText( L.getString( R.string.LEARN_MORE_2, "<a href=\"" + m_urls.get( 0) + "\">",   "</a>")), 
									true);
			}

			String header = null;
			// a header becomes the sub header instead of the default title
			if( !S.isNull( m_headers) && !BaseUtils.isNull( m_headers.get( 0))) {
				header = m_headers.get( 0);
			}

			if( !BaseUtils.isNull( header)) {
				m.setSubHeader( header);
				setDefaultTitle = false;
			}
		}
		// The generic CONFIRM title is applied only when no non-null header was found in either
		// branch.
		if( setDefaultTitle) {
			m.setTitle( L.getString( R.string.CONFIRM));
		}
		
		// add a button for each option
		m.addButtons( m_options, m_optionIds, null, createSelectionListener( m));
				
		return m;
	}
  
	/**
	 * Ands all recorded per-message flags together. For example, [true, false] gives false, so the
	 * dialog counts as suppressed only through isSuppressed or when every message was already
	 * hidden.
	 */
	public int calculateDisplayStatus( Suppressible suppressibleDlg) {
		// suppressed if every message is already suppressed
		boolean isSuppressCheckHidden = S.isNull( alreadySuppressedList()) ? false : true;
		for( Boolean f : alreadySuppressedList())
			isSuppressCheckHidden &= f;  
		
		 
		return ConfirmOrderRequest.calculateDisplayStatus( suppressibleDlg.isShowing(),
				suppressibleDlg.isSuppressed() || isSuppressCheckHidden);
		
	}
	
	public List<Boolean> alreadySuppressedList() {
		return m_isAlreadySuppressed;
	}
	
	/**
	 * Called once per createDialog with the dialog being built, and its result handles every
	 * button added to that dialog.
	 */
	public abstract ButtonMessage.ISelectionListener createSelectionListener(ButtonMessage buttonMsg);

	public String requestId() {
		return m_requestId;
	}
}
