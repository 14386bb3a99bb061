/*
 * Shows the second-factor challenge and collects the user's response. createBundle packs the
 * factor type string, content text, content image and change-device flag. onCreateViewGuarded
 * reads them back, chooses one init method through a switch on the parsed type, and then applies
 * the SMS and streamline-mode adjustments. The keyboard's editor action and the submit button both
 * send the type and the current text to the listener. onViewStateRestoredGuarded adds a watcher
 * that clears the error once the user edits the response. setResponseValidity relies on
 * m_responseTIL, which is only set once the view has been created.
 */
package com.lannelor.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.ibkey.AZaz09Filter;
import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import utils.S;

public class SecondFactorFragment extends IbKeyBaseFragment
{
	/**
	 * Argument keys shared by createBundle and onCreateViewGuarded.
	 */
	private static final String SECOND_FACTOR_TYPE = "secondFactorType";
	private static final String CONTENT_TEXT       = "contentText";
	private static final String CONTENT_IMAGE      = "contentImage";

	/**
	 * m_responseTIL is assigned in onCreateViewGuarded, so call this only after the view exists.
	 */
	public void setResponseValidity( IValidationResult vr )
	{
		setEditTextErrorState( m_responseTIL, vr );
	}

	/**
	 * Only the type is null-checked. Text and image are stored as given, including null. The
	 * change-device key literal is repeated in onCreateViewGuarded, and the two must match.
	 */
	public static Bundle createBundle(SecondFactorType secondFactorType, String contentText, Bitmap contentImage, boolean changeDevice)
	{
		Bundle bundle = new Bundle();
		if (secondFactorType != null)
			bundle.putString( SECOND_FACTOR_TYPE, secondFactorType.getType() );

		bundle.putString( CONTENT_TEXT, contentText );
		bundle.putParcelable( CONTENT_IMAGE, contentImage );
		bundle.putBoolean( "com.lannelor.auth.second_factor.change_device", changeDevice );
		return bundle;
	}

	@Override public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.second_factor_fragment, container, false );

		View changeAuthButton = view.findViewById( R.id.changeAuthButton );
		// If the flag is absent it defaults to false, which hides the change-auth button instead
		// of wiring it.
		if( getArguments().getBoolean( "com.lannelor.auth.second_factor.change_device", false ) ) {
			changeAuthButton.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					if( m_listener != null )
						m_listener.onChangeAuthClicked();
				}
			} );
		}
		else {
			changeAuthButton.setVisibility( View.GONE );
		}

		TextView contentTextView   = view.findViewById( R.id.contentTextView );
		ImageView contentImageView = view.findViewById( R.id.contentImageView );
		TextView imageTitleView    = view.findViewById( R.id.imageTitleTextView );
		m_responseTIL              = view.findViewById( R.id.responseHolder );
		// The response field is taken from the TextInputLayout, so errors and hints go to the
		// layout while text is read from this EditText.
		m_responseET               = m_responseTIL.getEditText();

		final String secondFactorTypeString = getArguments().getString( SECOND_FACTOR_TYPE );
		final SecondFactorType secondFactorType = SecondFactorType.fromString( secondFactorTypeString );
		S.log( "SecondFactorFragment.onCreateViewGuarded() type=" + secondFactorTypeString +
				"; secondFactorType=" + secondFactorType, true );

		// Java throws NullPointerException if the parsed type is null. Types without a case leave
		// the content views as the layout defines them.
		switch( secondFactorType )
		{
			// BINGO is the only case that reads the image argument; every other case with content
			// reads the text argument.
			case BINGO : {
				Bitmap bitmap = getArguments().getParcelable( CONTENT_IMAGE );
				initBingo( contentTextView, imageTitleView, contentImageView, m_responseET, bitmap );
				break;
			}

			case SWCR : {
				String content = getArguments().getString( CONTENT_TEXT );
				initPlatinum( contentTextView, imageTitleView, contentImageView, m_responseET, content );
				break;
			}

			// Both IBKEY variants share one setup.
			case IBKEYa:
			case IBKEYi: {
				String content = getArguments().getString( CONTENT_TEXT );
				initIbKey( contentTextView, imageTitleView, contentImageView, m_responseET, content );
				break;
			}

			case IBTK : {
				initTemporary( contentTextView, imageTitleView, contentImageView, m_responseET );
				break;
			}

			case SMS : {
				initOneTimePasscode( contentTextView, imageTitleView, contentImageView, m_responseET );
				break;
			}

			case SWTK : {
				initMobileAuthenticator( contentTextView, imageTitleView, contentImageView, m_responseET );
				break;
			}
		}

		// Pressing the keyboard's editor action submits the same way as the button, but unlike the
		// button it does not hide the keyboard.
		BaseUIUtil.setEditorAction( getContext(), m_responseET, new Runnable()
		{
			@Override public void run()
			{
				if( m_listener != null )
					m_listener.onSubmitClicked( secondFactorType, m_responseET.getText().toString() );
			}
		} );

		Button btn = view.findViewById( R.id.submitButton );
		btn.setOnClickListener( new View.OnClickListener()
		{
			@Override public void onClick( View v )
			{
				// The keyboard is hidden only when a listener exists, so with no listener a tap
				// changes nothing.
				if( m_listener != null ) {
					m_listener.onSubmitClicked( secondFactorType, m_responseET.getText().toString() );
					BaseUIUtil.hideVK( getActivity(), view.getWindowToken() );
				}
			}
		} );

		// Read once per view creation; getTitleTextResId reads it again on its own.
		final boolean streamlineMode = IbKeyEnableUserActivity.isStreamlineMode( getActivity() );

		// Runs after initOneTimePasscode and overrides part of it: a prompt and hint specific to
		// SMS, a field at full width, and the note made visible. Streamline mode also relabels the
		// button and recolors the prompt from the theme.
		if( secondFactorType == SecondFactorType.SMS ) {
			TextView tv = view.findViewById( R.id.enterCode );
			tv.setText( R.string.ENTER_SMS_CODE );
			m_responseTIL.setHint( L.getString( R.string.SMS_CODE ) );
			m_responseTIL.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			view.findViewById( R.id.earl_note ).setVisibility( View.VISIBLE );

			if( streamlineMode ) {
				btn.setText( R.string.VERIFY );
				tv.setTextColor( BaseUIUtil.getColorFromTheme( view, R.attr.secondary_text ) );
			}
		}

		return view;
	}

	/**
	 * Streamline mode uses a fixed VERIFICATION title; otherwise the activity's default title is
	 * used.
	 */
	@Override public int getTitleTextResId()
	{
		return IbKeyEnableUserActivity.isStreamlineMode( getActivity() ) ?
				R.string.VERIFICATION : IbKeyEnableUserActivity.getDefTitle();
	}

	@Override public void onViewStateRestoredGuarded( Bundle savedInstanceState )
	{
		// clears the shown error as soon as the response is edited
		m_responseET.addTextChangedListener( new TextWatcherAdapter()
		{
			@Override public void afterTextChanged( Editable s )
			{
				// Both calls are made so that the error text is cleared and the error area is
				// disabled, not just emptied.
				m_responseTIL.setError( null );
				m_responseTIL.setErrorEnabled( false );
			}
		} );
	}

	/**
	 * Shows the image under an index-numbers title, and limits input through AZaz09Filter.
	 */
	private void initBingo( TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET, Bitmap contentImage )
	{
		contentTextView.setText( R.string.BINGO_LOGIN_INFO_MESSAGE );
		imageTitleView.setText( R.string.INDEX_NUMBERS );

		contentImageView.setImageBitmap( contentImage );
		responseET.setFilters( new InputFilter[] { new AZaz09Filter() } );
	}

	/**
	 * Hides all three content views, so only the response field remains, and sets the keyboard to
	 * numbers.
	 */
	private void initMobileAuthenticator(TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET)
	{
		contentTextView.setVisibility( View.GONE );
		imageTitleView.setVisibility( View.GONE );
		contentImageView.setVisibility( View.GONE );
		responseET.setInputType( InputType.TYPE_CLASS_NUMBER );
		responseET.setHint( R.string.CARD_VALUES );
	}

	/**
	 * The challenge is passed through forceLTRTextDirection and then appended after the localized
	 * label. For content "AB12" the text becomes the CHALLENGE string, then ": ", then the wrapped
	 * "AB12".
	 */
	private void initPlatinum( TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET, String content )
	{
		CharSequence str = BaseUIUtil.forceLTRTextDirection( content );

		contentTextView.setText( L.getString( R.string.CHALLENGE ) + ": " + str );

		imageTitleView.setVisibility( View.GONE );
		contentImageView.setVisibility( View.GONE );

		responseET.setFilters( new InputFilter[] { new AZaz09Filter() } );
		responseET.setHint( R.string.CARD_VALUES );
	}

	/**
	 * Same as initPlatinum except for the hint, which asks for a response string rather than card
	 * values.
	 */
	private void initIbKey( TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET, String content )
	{
		CharSequence str = BaseUIUtil.forceLTRTextDirection( content );

		contentTextView.setText( L.getString( R.string.CHALLENGE ) + ": " + str );

		imageTitleView.setVisibility( View.GONE );
		contentImageView.setVisibility( View.GONE );

		responseET.setFilters( new InputFilter[] { new AZaz09Filter() } );
		responseET.setHint( R.string.RESPONSE_STRING );
	}


	/**
	 * No challenge content is shown, only a fixed prompt. The filter and hint match initPlatinum.
	 */
	private void initTemporary( TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET )
	{
		contentTextView.setText( R.string.ENTER_TEMPORARY_CODE );

		imageTitleView.setVisibility( View.GONE );
		contentImageView.setVisibility( View.GONE );

		responseET.setFilters( new InputFilter[] { new AZaz09Filter() } );
		responseET.setHint( R.string.CARD_VALUES );
	}

	/**
	 * Unlike initMobileAuthenticator, this empties the content text but keeps the view visible.
	 * The SMS block in onCreateViewGuarded then sets the prompt and hint.
	 */
	private void initOneTimePasscode( TextView contentTextView, TextView imageTitleView, ImageView contentImageView, EditText responseET )
	{
		contentTextView.setText( "" );
		imageTitleView.setVisibility( View.GONE );
		contentImageView.setVisibility( View.GONE );
		responseET.setInputType( InputType.TYPE_CLASS_NUMBER );
	}

	@Override public void onCreateGuarded( Bundle savedInstanceState )
	{
	}

	/**
	 * The three fields are null until onCreateViewGuarded runs. m_listener stays null until the
	 * setter is called, and submits before that are ignored.
	 */
	private OnSecondFactorFragmentListener m_listener;
	private EditText m_responseET;
	private TextInputLayout m_responseTIL;

	public void setOnSecondFactorFragmentListener( OnSecondFactorFragmentListener listener )
	{
		m_listener = listener;
	}

	public interface OnSecondFactorFragmentListener
	{
		void onSubmitClicked( SecondFactorType secondFactorType, String response );
		void onChangeAuthClicked();
	}
}
