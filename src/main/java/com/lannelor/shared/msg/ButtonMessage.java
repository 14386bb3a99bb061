/*
 * Suppressible prompt whose buttons come from option strings of the form label|flags, where an s
 * in the flags marks a suppressing option. Ticking the checkbox hides the suppressing buttons. A
 * click with the checkbox ticked stores the option id under the message id, then notifies the
 * listener and dismisses. Later, getSelection reads the stored choice, and isSuppressed uses it so
 * the default action can report that choice instead of showing the prompt.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.ServerReportablePromptMessagesCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lang.CL;

import utils.S;
import utils.StringUtils;

public class ButtonMessage extends SuppressibleMessage {
    /**
     * A single OK option flagged with s, so it sorts last and its button hides while the checkbox
     * is ticked.
     */
    public final static List OK_OPTIONS = new ArrayList();
    static {
        OK_OPTIONS.add( L.getString( R.string.OK ) + "|s" );
    }
	public final static int DEFAULT_LAYOUT = R.layout.message_suppressible_buttons;
    /**
     * Moves options whose flag part (after the "|") contains "s" after the others.
     */
    public final static Comparator BUTTONS_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            return compare( (String)a, (String)b );
        }

        // Two options of the same kind compare equal, and Collections.sort is stable, so each
        // group keeps its order: [OK|s, Cancel] becomes [Cancel, OK|s].
        public int compare(String a, String b) {
            boolean sa = isSuppressingOption( a );
            boolean sb = isSuppressingOption( b );
            if ( sa == sb ) {
                return 0;
            }
            return sa ? 1 : -1;
        }
    };

    /**
     * Splits on a literal pipe and checks only the second part: Yes|s and Yes|xs suppress, while
     * Yes and Yes|x do not.
     */
    private static boolean isSuppressingOption( String option ) {
        String[] optionParts = option.split( "\\|" );
        return optionParts.length > 1 && optionParts[1].contains( "s" );
    }

	public interface ISelectionListener {
		void optionSelected( String optionId );
	}

	public interface OnSaveInstanceListener {
		void onSaveInstance( Bundle out );
	}
	
	/**
	 * Uses the default layout, no options list for the server-default lookup, and no CQE panel.
	 */
	public ButtonMessage( Activity activity, int id, String messageID, boolean showCheckbox, boolean defaultCheckbox) {
		this( activity, id, messageID, showCheckbox, defaultCheckbox, DEFAULT_LAYOUT, null, false );
	}

	
	public ButtonMessage( Activity activity, int id, String messageID, boolean showCheckbox, boolean defaultCheckbox,
						  int layout, List options, boolean addCqeSupport) {
		super( activity, id, layout );
		
		m_messageId = messageID;
		m_options = options;
		m_checkbox.setOnCheckedChangeListener( m_checkBoxListener );
		
		if( !showCheckbox ) {
			m_checkbox.setVisibility( View.GONE );
		}
		// m_buttons must be assigned before setChecked, because a state change runs
		// m_checkBoxListener, which walks its children.
		m_buttons = (ViewGroup) findViewById( R.id.buttons );
		m_checkbox.setChecked( defaultCheckbox );
		// Back cannot close the prompt, so a button must be chosen.
		setCancelable( false );
		// Reports the saved selection to the listener, which stays null until addButtons sets it.
		setDefaultAction( () -> { if( m_listener != null ) m_listener.optionSelected( getSelection() ); } );
		if ( addCqeSupport ){
			setupCqe();
		}
	}
	
	/**
	 * Sorts options in place, so the caller's list changes. optionIds must match options by index
	 * before sorting, which is why the id map is filled first. Duplicate option strings end up
	 * sharing the last id. The checkbox state at this moment decides which buttons start visible.
	 */
	public void addButtons( List      options, List      optionIds,
	                        Runnable action,  final ISelectionListener btnListener ) {
		m_listener = btnListener;

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
			    if( allowClickProcessing() ) {
                    final String selection = (String) view.getTag( R.id.suppressible_option_id );
                    // A choice is stored only with the checkbox ticked. The shared storage is then
                    // saved, and the user storage too when one exists.
                    if( m_checkbox.isChecked() ) {
                        saveSelection( selection );
                        getSharedStorage().saveSuppressedMessages();
                        final IUserPersistentStorage userStorage = UserPersistentStorage.instance();
                        if( userStorage != null ) {
                            userStorage.saveServerSuppressedMessages();
                        }
                    }
					if ( m_listener != null ) {
						m_listener.optionSelected( selection );
					}
					m_callbackToInvoke = action;
                    // allowDismiss(false) leaves the prompt open after a click.
                    if( m_allowDismiss ) {
                        dismiss();
                    }
                }
			}
		};
		
		boolean       hasCheckbox = m_checkbox.isChecked();
		LayoutInflater inflater    = getLayoutInflater();

		HashMap map = new HashMap();
		for ( int i = 0; i < options.size(); i++ ) {
			map.put( options.get( i ), optionIds != null ? optionIds.get( i ) : null );
		}
		Collections.sort( options, BUTTONS_COMPARATOR );
		
		for ( int i = 0; i < options.size(); ++i ) {
		    String option = (String)options.get( i );
			Button button = inflateButtonWithIndex( inflater, options, i );
			button.setOnClickListener( listener );
			setButtonLabel( option, (String)map.get( option ), button, hasCheckbox );
			
			m_buttons.addView( button );
		}
	}

    public final Button inflateButtonWithIndex(LayoutInflater inflater, List options, int i) {
        // && binds tighter than ||. With the UI feature flag off, the option equal to CL.DECLINE
        // (flags included) gets the decline style. With the flag on, the last option after sorting
        // gets it.
        int        layoutId = !AllowedFeatures.useHsbcUi() && BaseUtils.equals( (String)options.get( i ), CL.DECLINE )
                || AllowedFeatures.useHsbcUi() && i == options.size() - 1 ? R.layout.suppressible_decline_button : R.layout.suppressible_button;
        return (Button) inflater.inflate( layoutId, m_buttons, false );
    }

    public boolean allowClickProcessing() {
	    return true;
    }

	public String getSelection() {
		return getSelection(m_messageId);
	}

	/**
	 * Checks the user storage's server-suppressed map first, when the id is server-reportable and
	 * a user storage exists, then falls back to shared storage. A differing default found in
	 * m_options overrides a non-empty saved value: saved Cancel with default OK logs an error and
	 * returns OK. When nothing is saved, no default is applied.
	 */
	public String getSelection(String messageId) {
		String option = null;
		if ( ServerReportablePromptMessagesCache.contains( messageId ) ) {
			final IUserPersistentStorage userStorage = UserPersistentStorage.instance();
			if ( userStorage != null ) {
				option = (String) userStorage.serverSuppressedMessages().get( messageId );
			}
		}

		if ( option == null ) {
			option = getSharedStorage().getSuppressedMessageServerAction( messageId );
		}

		if ( BaseUtils.isNotNull( option ) ) {
			// Priority to the default action received from the IServer (if any)
			String defaultOption = StringUtils.findDefaultSuppressibleAction( m_options );
			if ( BaseUtils.isNotNull( defaultOption ) && !BaseUtils.equals( option, defaultOption ) ) {
				S.err( String.format( "ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's", messageId, option, defaultOption ) );
				return defaultOption;
			}
		}

		return option;
	}
	
	public void saveSelection( String option ) {
		saveSelection( m_messageId, option );
	}
	
	/**
	 * Picks the store with the same test getSelection uses. The click handler then calls the
	 * storages' save methods.
	 */
	public void saveSelection( String messageId, String option ) {
		final IUserPersistentStorage userStorage = UserPersistentStorage.instance();
		if( ServerReportablePromptMessagesCache.contains( messageId ) && userStorage != null ) {
			userStorage.serverSuppressedMessages().put( messageId, option );
		} else {
			getSharedStorage().suppressMessage( messageId, option );
		}
	}
	
	/**
	 * For Decline|s with a null id and the checkbox ticked, the button is hidden and tagged as
	 * suppressing with option id Decline. Its text is CL.get(Decline), or Decline when that lookup
	 * is empty. A non-null optionId becomes the tag the click handler saves instead.
	 */
	public static void setButtonLabel( String option, String optionId, Button button, boolean hasCheckbox ) {
		String[] optionParts = option.split( "\\|" );
		Boolean suppressed = isSuppressingOption( option );

		// Every child of m_buttons needs this tag, because m_checkBoxListener unboxes it.
		button.setTag( R.id.suppressible_state, suppressed );
		button.setVisibility( !hasCheckbox || !suppressed ? View.VISIBLE : View.GONE );
		
		option = optionParts.length > 1 ? optionParts[0] : option;
		button.setTag( R.id.suppressible_option_id, optionId == null ? option : optionId );
		String label = CL.get( option );
		button.setText( BaseUtils.isNotNull( label ) ? label : option );
	}
	
	@Override
	public boolean isSuppressed() {
		final boolean suppressible = isSuppressible();
		// Suppression needs both isSuppressible() and a non-empty saved selection.
		if ( !suppressible ) {
			return false;
		}
		String selection = getSelection();
		return selection != null && BaseUtils.isNotNull( selection.toString() );
	}

	@Override
	public Bundle onSaveInstanceState( ) {
		Bundle out =  super.onSaveInstanceState();
		// Lets a registered listener add its own state to the bundle.
		if ( m_saveInstanceListener != null ) {
			m_saveInstanceListener.onSaveInstance( out );
		}
		return out;
	}

	public final CompoundButton.OnCheckedChangeListener m_checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			for( int i = 0; i < m_buttons.getChildCount(); ++i ) {
				View view = m_buttons.getChildAt( i );
				view.setVisibility( !isChecked || !((Boolean)view.getTag( R.id.suppressible_state )).booleanValue() ?
						View.VISIBLE : View.GONE );
			}
		}
	};

	/**
	 * Empty: the click handler records suppression through saveSelection.
	 */
	@Override
	public void suppress() {
	}

	/**
	 * Used only for the server-default lookup in getSelection, and null with the short
	 * constructor.
	 */
	public final List   m_options;
	public final ViewGroup m_buttons;
	public final String m_messageId;
	public boolean m_allowDismiss = true;
	public ISelectionListener m_listener;
	public OnSaveInstanceListener m_saveInstanceListener;

	public ViewGroup buttons() {
		return m_buttons;
	}
	public void allowDismiss( boolean allowDismiss ) {
		m_allowDismiss = allowDismiss;
	}

	public String messageId() {
		return m_messageId;
	}

	public void saveInstanceListener( OnSaveInstanceListener l ) {
		m_saveInstanceListener = l;
	}
}
