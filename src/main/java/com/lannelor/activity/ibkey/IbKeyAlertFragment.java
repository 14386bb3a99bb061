/*
 * Base for full-screen alert fragments showing a title, HTML content, a note, an image and up to
 * two buttons. Callers pack the values with createFragmentBundle, and onViewCreatedGuarded reads
 * them back and binds them to views whose ids each subclass supplies through the abstract getters.
 * Button clicks pass the alert id to the listener set with setOnIbKeyAlertFragmentListener, so one
 * listener can handle several alerts. Static helpers pick result images by theme and build type.
 */
package com.lannelor.activity.ibkey;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.raltara.TwsPushConnectionHandler;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

public abstract class IbKeyAlertFragment extends IbKeyBaseFragment {


    /**
     * Argument keys shared by createFragmentBundle and onViewCreatedGuarded; both sides must use
     * the same key for a value to survive.
     */
    private static final String ID                      = "id";
    private static final String TITLE                   = "title";
    private static final String NO_NAV_ICON             = "no_nav_icon";
    private static final String CONTENT                 = "content";
    private static final String NOTE                    = "note";
    private static final String POSITIVE_BUTTON         = "positiveButton";
    private static final String NEGATIVE_BUTTON         = "negativeButton";
    private static final String IMAGE_RES               = "imgRes";
    private static final String IMAGE_TINT_ATTR         = "imgTintAttr";


    public interface OnIbKeyAlertFragmentListener {
        void onPositiveButtonClicked(int alertId);
        void onNegativeButtonClicked(int alertId);
    }


    /**
     * Alert ids are stored under ID and returned through the listener callbacks, so a listener
     * switches on these values.
     */
    public static final int ALERT_ERROR                     = 1;
    public static final int ALERT_LOGIN_FAILED              = 3;
    public static final int ALERT_ACTIVATION_SUCCESSFUL     = 4;
    public static final int ALERT_ACTIVATION_FAILED         = 5;
    public static final int ALERT_PHONE_SELECTION_FAILED    = 6;
    public static final int ALERT_VERIFICATION_SUCCESSFUL   = 7;
    public static final int ALERT_TRANSACTION_DENIED        = 8;
    public static final int ALERT_MIGRATE_SUCCESSFUL        = 9;
    public static final int ALERT_REQUEST_CHALLENGE_NO_NETWORK = 10;

    public static final int ALERT_PRE_AUTH                  = 11;
    public static final int ALERT_DISABLE_CARD              = 12;
    public static final int ALERT_HOW_MUCH_CAN_I_SPEND      = 13;
    public static final int ALERT_REQUEST_PUSH              = 14;
    public static final int ALERT_RESET_IBKEY               = 15;

    public static final int ALERT_GET_REQUESTS = 16;
    public static final int ALERT_GET_DIRECTDEBIT_BY_ID = 17;
    public static final int ALERT_GET_CHECK_BY_ID = 18;
    public static final int ALERT_AUTHORIZE_DIRECTDEBIT_SUCCESS = 19;
    public static final int ALERT_AUTHORIZE_DIRECTDEBIT_FAILURE = 20;
    public static final int ALERT_SIGNUP_DIRECTDEBIT = 21;


    private CharSequence    m_titleText;
    private boolean         m_noNavIcon;
    private String          m_contentText;
    private String          m_noteText;
    private int             m_imageResId, m_imageTintAttr;

    private TextView        m_titleTV;
    private TextView        m_contentTV;
    private TextView        m_noteTV;
    private ImageView       m_image;

    /**
     * May be null; button clicks are then ignored.
     */
    private OnIbKeyAlertFragmentListener m_listener;


    /**
     * Reads the arguments, so it needs a bundle set on the fragment, as built by
     * createFragmentBundle.
     */
    public int getAlertId() {return getArguments().getInt(ID);}

    /**
     * Uses render type 0, keeps the navigation icon, and sets no note and no tint.
     */
    public static Bundle createFragmentBundle( int id, String title, String content, int image,
                                               int positiveBtnStringRes, int negativeBtnStringRes ) {
        return createFragmentBundle( id, 0, title, false, content, null, image, 0, positiveBtnStringRes, negativeBtnStringRes );
    }


    /**
     * Title and content are stored only when non-null, so they read back as null and their views
     * are hidden. A null note gives the same result. A button resource of 0 is left out and that
     * button is hidden; for example, positive R.string.x with negative 0 shows a single button.
     */
    public static Bundle    createFragmentBundle( int id, int renderType, String title, boolean noHomeNav,
                                                  String content, String note, int imageId, int imageTintAttr,
                                                  int positiveBtnStringRes, int negativeBtnStringRes )
    {
        // Starts from the bundle the base class builds for the given render type, then adds the
        // alert values.
        Bundle  b = createBundle( renderType );

        b.putInt    ( ID,                   id );
        if ( title != null ) b.putString ( TITLE, title );
        b.putBoolean( NO_NAV_ICON,          noHomeNav );
        if ( content != null ) b.putString( CONTENT, content );
        b.putString ( NOTE,                 note );
        b.putInt    ( IMAGE_RES,            imageId );
        b.putInt    ( IMAGE_TINT_ATTR,      imageTintAttr );

        if ( positiveBtnStringRes != 0 )
            b.putInt(POSITIVE_BUTTON, positiveBtnStringRes);
        if ( negativeBtnStringRes != 0 )
            b.putInt(NEGATIVE_BUTTON, negativeBtnStringRes);

        return b;
    }


    /**
     * Impact builds always use the quick tour drawable; other builds choose the light or dark
     * success image by the current theme.
     */
    public static int successImage( Context context ) {
        if ( AllowedFeatures.impactBuild() )
            return R.drawable.ic_quick_tour;
        else
            return TwsThemeUtils.isDarkTheme( context ) ? R.drawable.ibkey_success_dark : R.drawable.ibkey_success_light;
    }                                       
    

    public static int signupImage( Context context ) {
        return TwsThemeUtils.isDarkTheme( context ) ? R.drawable.ibkey_signup_dark : R.drawable.ibkey_signup_light;
    }


    @Override public boolean    needOverflowMenu() { return true; }


    @Override
    public void onViewCreatedGuarded( View view, Bundle savedInstanceState ) {
        // Each id must exist in the subclass layout, because the calls below use the views without
        // null checks.
        m_titleTV = view.findViewById( getTitleTvId() );
        m_contentTV = view.findViewById( getContentTvId() );
        m_contentTV.setMovementMethod( LinkMovementMethod.getInstance() ); // Support URLs and other hyperlinks in fragment content
        m_noteTV = view.findViewById( getNoteTvId() );
        m_image = view.findViewById( getAlertIvId() );

        // The views are filled from the arguments on every view creation, so the alert looks the
        // same after recreation without any saved state of its own.
        m_titleText  = getArguments().getString( TITLE );
        m_contentText = getArguments().getString( CONTENT );
        m_noteText   = getArguments().getString( NOTE );
        m_noNavIcon  = getArguments().getBoolean( NO_NAV_ICON );
        m_imageResId = getArguments().getInt( IMAGE_RES );
        m_imageTintAttr = getArguments().getInt( IMAGE_TINT_ATTR );

        setTexts();
        setImage();

        Button positiveBtn = view.findViewById( getPositiveBtnId() );
        // A missing key returns 0, which hides the button.
        int resId = getArguments().getInt( POSITIVE_BUTTON, 0 );
        if (resId == 0)
            positiveBtn.setVisibility( View.GONE );
        else {
            positiveBtn.setText( resId );
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read when the button is clicked, from the current arguments.
                    if ( m_listener != null )
                        m_listener.onPositiveButtonClicked( getAlertId() );
                }
            });
        }

        Button  negativeBtn = view.findViewById( getNegativeBtnId() );
        resId = getArguments().getInt( NEGATIVE_BUTTON, 0 );
        if (resId == 0)
            negativeBtn.setVisibility( View.GONE );
        else {
            negativeBtn.setText( resId );
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( m_listener != null )
                         m_listener.onNegativeButtonClicked( getAlertId() );
                }
            } );
        }
    }


    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Applied on each resume because the toolbar belongs to the host activity and other
        // screens may change it.
        BaseUIUtil.visibleOrGone( ((BaseActivity)getActivity()).getTwsToolbar().getNavigationView(), !m_noNavIcon );
    }


    @Override
    public void onCreateGuarded( Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
        // Only the activation-success alert asks the push handler whether to request that battery
        // optimization be ignored, and if so shows that activity dialog.
        if ( getAlertId() == ALERT_ACTIVATION_SUCCESSFUL ) {
            Activity    act = getActivity();
            if ( TwsPushConnectionHandler.needsToDisplayRequestIgnoreBatteryOptimizationIfNeeded( act, false ) )
                act.showDialog( 140 );
        }
    }


    /**
     * Null hides the view; otherwise the string is parsed as HTML and the view is made visible, so
     * links work with the content's movement method.
     */
    private void setTextHtml( TextView tv, String html ) {
        if ( html != null ) {
            tv.setVisibility( View.VISIBLE );
            tv.setText( Html.fromHtml( html ) );
        }
        else
            tv.setVisibility( View.GONE );
    }


    /**
     * The title is set as plain text, unlike content and note, which go through HTML parsing.
     */
    private void setTexts() {
        if ( m_titleText != null ) {
            m_titleTV.setVisibility( View.VISIBLE );
            m_titleTV.setText( m_titleText );
        } else
            m_titleTV.setVisibility( View.GONE );

        setTextHtml( m_contentTV, m_contentText );
        setTextHtml( m_noteTV, m_noteText );
    }


    private void setImage() {
        // A tint attribute of 0 leaves the image untinted; otherwise the attribute is resolved
        // against the image's theme into a single-color tint list.
        if ( m_imageTintAttr != 0 ) {
            int                 imageTint = BaseUIUtil.getColorFromTheme( m_image, m_imageTintAttr );
            ColorStateList      sl = ColorStateList.valueOf( imageTint );
            m_image.setImageTintList( sl );
        }

        m_image.setImageResource( m_imageResId );
    }

    public static int deniedImage() { return R.drawable.ibkey_denied; }
    public static int errorImage()  { return R.drawable.ibkey_error; }
    public static int pendingImage(){ return R.drawable.ibkey_pending; }
    public static int warningImage(){ return R.drawable.ibkey_warning; }



    /**
     * Set this before the user can click, because clicks with no listener are dropped.
     */
    public void setOnIbKeyAlertFragmentListener( OnIbKeyAlertFragmentListener listener ) {
        m_listener = listener;
    }


    /**
     * Subclasses return the view ids from their own layout; onViewCreatedGuarded looks up every
     * view by these ids.
     */
    public abstract int getPositiveBtnId();
    public abstract int getNegativeBtnId();
    public abstract int getTitleTvId();
    public abstract int getContentTvId();
    public abstract int getNoteTvId();
    public abstract int getAlertIvId();
}
