/*
 * Hosts one host fragment of type H in the ibkey_activity layout and keeps a typed reference to
 * it. The fragment is created on a fresh start and found again by a fixed tag after recreation.
 * Back presses, from the hardware key or the toolbar navigation button, go to that fragment first.
 * When a subclass returns true from runInSeparateTask(), finishing instead relaunches the activity
 * with FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, and preOnCreateGuarded finishes that relaunched
 * instance at once. Startup modes send the user to login or welcome, or let them proceed.
 */
package com.lannelor.activity.ibkey;

import AlvoVik.IBKey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.ActivityLogic;
import com.lannelor.activity.base.BaseActivityLogic;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.activity.base.PrivateHotKeyManager;
import com.lannelor.activity.image.BaseStartupActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.impact.app.base.ImpactActivityLogic;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.log.ALog;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.Log;
import utils.NamedLogger;

/**
 * H lets each subclass choose its host fragment type, so getHostFragment() returns it without a
 * cast at the call site.
 */
public abstract class IbKeyActivity<H extends IbKeyHostFragment> extends BaseFragmentActivity
         implements IPageConfigurable {
    public static final NamedLogger LOG = new NamedLogger("IB_Key");
    /**
     * Used both when adding the fragment and when looking it up after recreation; the two must
     * match or m_fragment stays null after a restore.
     */
    private static final String FRAGMENT_TAG = "FragmentTag";
    private static final String TITLE = "ScreenTitle";

    /**
     * Set either by createAndReplaceHostFragment or by the tag lookup in onCreateGuarded; it can
     * still be null, which is why onBackPressed checks it.
     */
    private H m_fragment;
    private View m_ellipsis;

    public abstract H createHostFragment();

    /**
     * The default ignores the flag; createAndReplaceHostFragment passes its universalLogin
     * argument here, so subclasses can override this to build a different fragment.
     */
    public H createHostFragment( boolean activateFT ) {
        return createHostFragment();
    }


    @Override
    public boolean reportResumeToPlatform() { return !runInSeparateTask(); }


    @Override   public boolean canShowNavigationCes() { return super.canShowNavigationCes(); }


    /**
     * Both variants empty out checkObligationDialogsAndFeatureIntro, so neither build type shows
     * those dialogs or the feature intro over this screen.
     */
    @Override
    public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.IBaseActivity iaa) {
        return AllowedFeatures.impactBuild()
                ? new ImpactActivityLogic( iaa ) {
                      @Override public void checkObligationDialogsAndFeatureIntro() {}
                  }
                : new ActivityLogic( iaa ) {
                      @Override public void checkObligationDialogsAndFeatureIntro() {}
                  };
    }


    @Override
    public void preOnCreateGuarded( Bundle savedInstanceState ) {
        if ( runInSeparateTask() ) {
            PrivateHotKeyManager.init();

            // In a separate task the logger instance may not exist yet, so it is created before
            // LOG is used below.
            if ( Log.instance() == null ) ALog.initInstance();
            final Intent i = getIntent();
            // relaunched by finishAndRemoveFromRecentsList(): just close
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
                finish();
                return;
            }
            final Bundle    bi = i.getExtras();
            // Gives for example "Bundle[...]; keys=[a, b]" when extras exist, or "null" when there
            // are none.
            String          bis = null != bi ? bi + "; keys=" + new ArrayList( bi.keySet() ) : "null";
            LOG.log( getClass().getSimpleName() + ".preOnCreateGuarded() intent.getExtras="+  bis);
        }

        super.preOnCreateGuarded( savedInstanceState );
    }

    @Override public boolean allowedToShow() { return runInSeparateTask() ? true : super.allowedToShow(); }


    @Override
    public void onCreateGuarded( Bundle savedInstanceState ) {
        // Orientation is locked before super.onCreateGuarded and before the content view is set.
        lockPortraitIfPhone();
        super.onCreateGuarded( savedInstanceState );

        // A title saved as "" by onSaveInstanceStateGuarded comes back as an empty title, not
        // null.
        if ( savedInstanceState != null ) setTitle( savedInstanceState.getString( TITLE ) );

        setContentView( R.layout.ibkey_activity );
        setupBackPressed();

        m_ellipsis = findViewById( R.id.vertical_ellipsis_icon_id );

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the FragmentManager has already restored the fragment, so creating a new
        // one would stack a duplicate; only a lookup by tag is done.
        if ( savedInstanceState == null )
            createAndReplaceHostFragment( fm, false );
        else
            m_fragment = (H)fm.findFragmentByTag( FRAGMENT_TAG );
    }


    /**
     * Public so a caller can swap in a new host fragment later, for example with universalLogin
     * true; each call also checks the notifications permission prompt.
     */
    public void createAndReplaceHostFragment( FragmentManager fm, boolean universalLogin ) {
        m_fragment = createHostFragment( universalLogin );
        fm.beginTransaction()
                .replace( R.id.fragment_holder, m_fragment, FRAGMENT_TAG )
                                                         .setPrimaryNavigationFragment( m_fragment )
                                                                                       .commit();

        showNotificationsPermissionPromptIfNeeded();
    }


    /**
     * See PermissionsManager#requestNotificationsPermissionIfNeeded() JAVADOC
     */
    private void showNotificationsPermissionPromptIfNeeded() {
        // Android 13+ only
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // The prompt is shown only when the key app reports it is already activated.
            boolean hasToken = IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(),
                                                        new IBKeyPlatformAccessor( SharedFactory.getTwsApp().instance() ));
            if ( hasToken ) {
                PermissionsManager.requestNotificationsPermissionIfNeeded( this );
            }
        }
    }


    public void lockPortraitIfPhone() {
        // Tablets and daily or dev devices keep free rotation.
        if ( !BaseUIUtil.isTablet( this ) && !ADeviceInfo.isDailyOrDev() )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }


    public void setupBackPressed() {
        // The toolbar navigation button takes the same path as the system back key.
        getTwsToolbar().getNavigationView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed(); // handled by Fragments
            }
        } );
    }


    @Override
    public void handleStartupMode( AppStartupParamsMgr.StartupMode sm ) {
        final Intent    in = getIntent();

        if ( null != sm ) {
            AppStartupParamsMgr.LoginMode   lm = sm.loginMode();
            boolean isLoginRequired = lm == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED;

            if ( isLoginRequired ) {
                if ( in != null && in.getStringExtra( "com.lannelor.startup-mode.name" ) == null ) {
                    BaseStartupActivity.startLoginActivity( this, true );
                }
            } else {
                processNotLoggedInStartupMode( sm );
            }
        }
    }


    /**
     * LOGIN_REQUIRED and any other mode fall to the default branch and are only logged as errors.
     */
    public void processNotLoggedInStartupMode( AppStartupParamsMgr.StartupMode sm ) {
        AppStartupParamsMgr.LoginMode   lm = sm.loginMode();

        switch ( lm ) {
            case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                BaseStartupActivity.finishAndStartWelcomeActivity( this );
                break;
            case NO_LOGIN_REQUIRED:
                sm.proceedInMode( this );
                break;
            default:
                LOG.err( ".processNotLoggedInStartupMode Illegal state" );
                break;
        }
    }


    @Override
    public void onSaveInstanceStateGuarded( Bundle outState ) {
        super.onSaveInstanceStateGuarded( outState );

        CharSequence    title = getTitle();
        outState.putString( TITLE, BaseUtils.isNotNull( title ) ? title.toString() : "" );
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance; the activity handles back only when there is no
        // fragment or the fragment returns false.
        if (m_fragment == null || !m_fragment.onBackPressed())
            super.onBackPressed();
    }


    @Override
    public void supportFinishAfterTransition() {
        if ( runInSeparateTask() )
            finishAndRemoveFromRecentsList( this );
        else
            super.supportFinishAfterTransition();
    }


    /**
     * Copies the current extras into a new intent for the same class; NEW_TASK with CLEAR_TASK
     * clears the task before starting it, and the new instance then closes itself in
     * preOnCreateGuarded when runInSeparateTask() is true.
     */
    public static void finishAndRemoveFromRecentsList( Activity act ) {
        Intent i = new Intent( act, act.getClass() );
        i.putExtras( act.getIntent() );
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        act.startActivity( i );
    }


    /**
     * Does nothing if called before onCreateGuarded has found the ellipsis view.
     */
    public void show3dot(boolean bShow) {
        if ( m_ellipsis != null )
            BaseUIUtil.visibleOrGone( m_ellipsis, bShow );
    }


     @Override
     public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        // A notifications request records the rationale as not shown when the platform is below
        // Android 13 or the permission was not granted; other request codes go to super.
        if ( requestCode == PermissionsManager.PERMISSION_REQUEST_NOTIFICATIONS ) {
            if (  !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) // in theory, this code is never called for lower Android versions
               || !PermissionsManager.isNotificationsPermissionGranted( permissions, grantResults ) )
                PermissionsManager.notificationsPermissionRationaleDialogShown( false );
        } else
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
     }


    public H getHostFragment() { return m_fragment; }


    /**
     * Subclasses return true to get the separate-task behaviour in preOnCreateGuarded,
     * allowedToShow, reportResumeToPlatform and supportFinishAfterTransition.
     */
    public boolean runInSeparateTask() { return false; }


    @Override public boolean allowShowNavMenu() { return false; }
    @Override public boolean bindToLoginSubscription() { return false; }


    /**
     * The config menu holds a single action, which uploads the user log from this activity.
     */
    @Override public List<PageConfigContext>    configItemsList() {
        List<PageConfigContext> l = new ArrayList<>();

        Runnable    uploader = () -> Uploader.uploadLog( this, false, Uploader.LogType.USER );
        l.add( new PageConfigContext( L.getString( R.string.REPORT_PROBLEM),
                                      PageConfigContext.PageConfigType.ACTION, uploader,
                                     null, "UploadDiagnostics" ) );

        return l;
    }

    @Override public boolean    enableImpactTradeLaunchpad() { return false; }

    @Override public boolean supportsAutofill() { return true; }
    @Override public boolean supportsTheming() { return true; }


    @Override public int customTitleLayoutId() { return R.layout.window_title_nofyi_back_3dot; }
}
