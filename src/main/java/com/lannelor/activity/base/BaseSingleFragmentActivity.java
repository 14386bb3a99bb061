/*
 * Hosts one main fragment in a holder view and routes activity callbacks to it. On a fresh start
 * onCreateGuarded builds that fragment from createFragment and adds it. A lifecycle callback,
 * registered in preOnCreateGuarded, re-registers any fragment later attached or resumed directly
 * in the holder, so m_fragment follows restores and changeFragment swaps. Dialog creation,
 * activity results, bulletins, config-menu queries and the three-dot menu hook are forwarded to
 * that fragment. Tool views added through the toolbar accessor methods are tracked in one list
 * across all toolbars, so they can be removed by view, by tag or all at once when the fragment
 * changes.
 */
package com.lannelor.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.BackStackEntry;
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks;
import androidx.fragment.app.FragmentTransaction;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.ui.TwsToolbar;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.Control;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import utils.NamedLogger;
import utils.S;

public abstract class BaseSingleFragmentActivity<U extends IBaseFragment> extends BaseFragmentActivity<BaseSubscription>
                                                                          implements ITwsToolbarAccessor,
                                                                                     IPageConfigurable
{

    /**
     * Current root fragment of the holder, set only by registerFragment, either from
     * createFragment or from the lifecycle callback; it stays null after a restore until the
     * restored fragment attaches.
     */
    private U m_fragment;
    /**
     * Title layout id last passed to setTitle while toolbars existed; it lets setTitle skip
     * inflating the same layout again.
     */
    private int m_lastSetTitle;
    /**
     * Class and arguments of the fragment shown before switchFragment, used by switchFragmentBack;
     * only one level is kept and each switch overwrites it.
     */
    private Pair<Class<? extends Fragment>, Bundle> m_switchedFragment;
    /**
     * Every tool view added through this activity, one entry per toolbar copy, so removal and
     * toolViewPresent can work by reference or by tag.
     */
    private List<View> m_toolbarViews = new ArrayList<>();
    //keep a cache of all dialogs created by current fragment
    private Queue<Integer> m_fragmentDialogIds = new ArrayDeque<>();
    /**
     * True when the last inflated title layout was a TextView; setTitle writes the title text only
     * in that case.
     */
    private boolean m_textAsTitle = false;

    /**
     * Named after the concrete subclass, so log lines show which screen wrote them.
     */
    private final ILog m_logger = new NamedLogger( getClass().getSimpleName() );

    public ILog logger()
    {
        return m_logger;
    }

    public Fragment getFragment()
    {
        // Unwraps the IBaseFragment to its Fragment object, or returns null before any fragment is
        // registered.
        return m_fragment != null ? m_fragment.getFragment() : null;
    }

    public final U fragment()
    {
        return m_fragment;
    }

    /**
     * Subclasses overriding layout() must keep a view with fragmentHolderId() in it, since
     * onCreateGuarded looks it up and every transaction here targets that id.
     */
    public int layout()
    {
        return R.layout.single_fragment;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_base_single_fragment;
    }

    public int fragmentHolderId()
    {
        return R.id.fragment_holder;
    }

    /**
     * Called only when there is no saved state; the result must be a Fragment, because
     * onCreateGuarded casts it.
     */
    public abstract U createFragment();

    @Override
    public void preOnCreateGuarded( Bundle savedInstanceState )
    {
        super.preOnCreateGuarded( savedInstanceState );
        // The false flag limits callbacks to fragments of this manager and not their children;
        // registerFragmentIfNeeded still checks the holder id as a second guard.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks( m_fragmentLifecycleCallback, false );
    }


    @Override
    public void onCreateGuarded( Bundle savedInstanceState )
    {
        super.onCreateGuarded( savedInstanceState );


        // Only on a first start: after a configuration change the fragment manager restores the
        // old fragment, and the attach callback registers that one instead.
        if( savedInstanceState == null )
        {
            Fragment fragment = (Fragment) createFragment();
            setCreatorActivityIfNeeded( fragment );
            registerFragment( fragment );
        }

        // The layout must be set before the lookups below; m_fragmentHolder and m_appbar are
        // inherited fields filled from it.
        setContentView( layout() );
        m_fragmentHolder = findViewById( fragmentHolderId() );
        m_appbar = (ViewGroup) findViewById( R.id.appBarLayout );


        // If the global mode was flipped to multi-fragment, this activity hands off to
        // MultiFragmentActivity and finishes, and the fragment created above is never added.
        if( FragmentMode.isMultiFragmentMode() )
        {
            m_logger.log( ".onCreateGuarded() cfg change -> switch to multi fragment mode", true );

            Intent intent = new Intent();
            intent.setClass( this, MultiFragmentActivity.class );
            startActivity( intent );
            finish();
            return;
        }

        if( m_logger.logAll() )
        {
            m_logger.debug( ".onCreateGuarded() savedInstanceState: " + savedInstanceState );
        }

        if( savedInstanceState == null )
        {
            // Both counter extras of the launching intent are handed to the fragment's arguments
            // by the base helper before the add transaction is committed.
            passIntentExtraToFragmentArguments( m_fragment, "com.lannelor.intent.counter" );
            passIntentExtraToFragmentArguments( m_fragment, "com.lannelor.intent.counter.delegate" );

            getSupportFragmentManager().beginTransaction().add( fragmentHolderId(), m_fragment.getFragment() ).commit();
        }
    }

    @Override
    public void onDestroyGuarded()
    {
        // Mirrors the registration in preOnCreateGuarded and runs before the base teardown.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks( m_fragmentLifecycleCallback );
        super.onDestroyGuarded();
    }

    @Override
    public BaseSubscription getSubscription()
    {
        // Prefers a subscription found by locateSubscription. Otherwise it builds a new one from
        // createSubscriptionKey; nothing here stores it, so each such call makes a new object.
        BaseSubscription result = locateSubscription();
        if( result == null )
        {
            result = new SingleFragmentActivitySubscription( createSubscriptionKey() );
        }
        return result;
    }

    private void passIntentExtraToFragmentArguments( IBaseFragment fragment, String extra )
    {
        passIntentExtraToFragmentArguments( extra, fragment.getFragment() );
    }

    @Override
    public boolean allowFeedback()
    {
        // The fragment acts as the feedback provider. Feedback is allowed when super allows it and
        // the fragment is either absent or also allows it.
        IFeedbackProvider feedbackProvider = fragment();

        return super.allowFeedback() && ( feedbackProvider == null || feedbackProvider.allowFeedback() );
    }

    @Override
    public Dialog onCreateDialog( int id, Bundle args )
    {
        final U fragment = fragment();
        // The fragment gets the first chance to build the dialog, and the base activity is asked
        // only when the fragment returns null.
        Dialog dialog = fragment == null ? null : fragment.onCreateDialog( id, args, this );

        // Ids of dialogs built by the fragment are queued, so clearDialogCacheOfActivity can
        // remove them when changeFragment installs a new fragment; dialogs built by the base are
        // not tracked.
        if( dialog == null )
        {
            dialog = super.onCreateDialog( id, args );
        }
        else
        {
            // save all dialogs
            m_fragmentDialogIds.add( id );
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog( int id, Dialog dialog, Bundle args )
    {
        final U fragment = fragment();
        if( fragment != null )
        {
            // The fragment's boolean result is ignored, and super always runs after it.
            fragment.onPrepareDialog( id, dialog, args );
        }

        super.onPrepareDialog( id, dialog, args );
    }

    /**
     * Keeps m_fragment pointing at the holder's current fragment and refreshes the header and
     * toolbar each time a fragment resumes.
     */
    private FragmentLifecycleCallbacks m_fragmentLifecycleCallback = new FragmentLifecycleCallbacks()
    {
        @Override
        public void onFragmentResumed( FragmentManager fm, Fragment fragment )
        {
            // Registration is checked again on resume, so setupHeader and refreshToolbar work with
            // the fragment that just resumed.
            registerFragmentIfNeeded( fragment );

            setupHeader();

            refreshToolbar();
        }

        @Override
        public void onFragmentAttached( FragmentManager fm, Fragment fragment, Context context )
        {
            // The creator activity is injected before the fragment becomes the registered main
            // fragment.
            setCreatorActivityIfNeeded( fragment );
            registerFragmentIfNeeded( fragment );
        }
    };
    /**
     * Gives this activity to holders that ask for their creator; any other object is ignored.
     */
    private void setCreatorActivityIfNeeded(Object object )
    {
        if( object instanceof ICreatorActivityHolder )
        {
            ICreatorActivityHolder holder = (ICreatorActivityHolder) object;
            if(holder.requireCreatorActivity())
            {
                holder.creatorActivity( this );
            }
        }
    }
    private void registerFragmentIfNeeded( Fragment fragment )
    {
        // need to perform that check to prevent iterated fragments from children be also re-assigned
        if( fragment.getId() == fragmentHolderId() && fragment != fragment() )
        {
            registerFragment( fragment );
        }
    }

    public void registerFragment( Fragment fragment )
    {
        // NOTE did not prepare for multiple fragments yet
        try
        {
            // Replaces any previous registration; only one main fragment is held at a time.
            m_fragment = (U) fragment;
        }
        catch( ClassCastException e )
        {
            m_logger.err( ".registerFragment - a fragment is attached that cannot be casted to the main type of this screen: " + fragment.getClass() );
        }
    }

    @Override
    public void onActivityResultGuarded( int requestCode, int resultCode, Intent resultData )
    {
        // Base handling runs first, and then the result goes to the fragment; with no fragment
        // registered the result is logged and dropped.
        super.onActivityResultGuarded( requestCode, resultCode, resultData );

        final U fragment = fragment();
        if( fragment != null )
        {
            fragment.onActivityResultGuarded( requestCode, resultCode, resultData );
        }
        else
        {
            m_logger.err( ".onActivityResultGuarded fragment is null" );
        }
    }

    @Override
    public void onBulletinsUpdated( BulletinsMessageHandler messageHandler )
    {
        super.onBulletinsUpdated( messageHandler );
        if( fragment() != null )
        {
            fragment().onBulletinsUpdated( messageHandler );
        }
    }

    public void changeFragment( Class<? extends Fragment> fragmentClass, Bundle arguments )
    {
        // Same as the three-argument form without a back stack entry.
        changeFragment( fragmentClass, arguments, false );
    }

    /**
     * Three outcomes depend on what is in the holder: an empty holder adds a new instance, another
     * class replaces it, and the same class makes no transaction and only asks the existing
     * fragment to reconfigure with the new arguments. For example, calling this with the class
     * already shown just passes the bundle to reconfigureIfNeeded. Any exception is logged rather
     * than thrown.
     */
    public void changeFragment( Class<? extends Fragment> fragmentClass, Bundle arguments, boolean addToBackStack )
    {
        final boolean logAll = m_logger.logAll();

        if( logAll )
        {
            m_logger.debug( ".changeFragment() fragmentClass=" + fragmentClass );
        }

        try
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final List<Fragment> fragments = fragmentManager.getFragments();
            final int frgCount = fragments.size();
            if( logAll )
            {
                m_logger.debug( ".changeFragment() fragments[size=" + frgCount + "]=" + fragments );
            }
            final Fragment rootFragment = fragmentManager.findFragmentById( fragmentHolderId() );
            if( logAll )
            {
                m_logger.debug( ".changeFragment() fragment=" + rootFragment );
            }

            // Three states: FALSE means add, TRUE means replace, and null means same class with no
            // transaction.
            final Boolean replace;
            if( rootFragment == null )
            {
                replace = Boolean.FALSE;
            }
            else
            {
                final boolean sameClass = rootFragment.getClass().equals( fragmentClass );
                if( logAll )
                {
                    m_logger.debug( ".changeFragment() sameClass=" + sameClass );
                }

                replace = sameClass ? null : Boolean.TRUE;
            }

            if( logAll )
            {
                m_logger.debug( ".changeFragment() replace=" + replace );
            }

            if( replace != null )
            {
                // Tool views and fragment-built dialogs of the outgoing screen are dropped before
                // the new fragment is made, even when only adding to an empty holder.
                clearToolbarToolViews();
                clearDialogCacheOfActivity();//clear dialog cache. New fragment
                // Created by reflection, so the class needs an accessible no-argument constructor;
                // a failure ends in the catch below.
                Fragment fragment = fragmentClass.newInstance();

                if( logAll )
                {
                    m_logger.debug( ".changeFragment() new fragment created: " + fragment );
                }

                fragment.setArguments( arguments );
                // The creator is injected before the commit; the attach callback would otherwise
                // do the same.
                setCreatorActivityIfNeeded( fragment );
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // replace is non-null in this branch, so the unboxing cannot throw.
                if( replace )
                {
                    if( logAll )
                    {
                        m_logger.debug( ".changeFragment() replace fragment in transaction: " + fragment );
                    }

                    // Runs only when an existing fragment is replaced, not when adding to an empty
                    // holder.
                    cleanUpOnCollapse( true );

                    transaction.replace( fragmentHolderId(), fragment );
                }
                else
                {
                    if( logAll )
                    {
                        m_logger.debug( ".changeFragment() add fragment to transaction: " + fragment );
                    }

                    transaction.add( fragmentHolderId(), fragment );
                }
                // Each entry lets back restore the previous fragment; clearFragmentBackStack pops
                // them all.
                if( addToBackStack )
                {
                    transaction.addToBackStack( null );
                }
                transaction.commit();

                // by default FragmentManager will asynchronously submit the transaction,
                // so the change is not executed immediately. Call executePendingTransactions()
                // onto the FragmentManager to force the pending transaction to execute.
                fragmentManager.executePendingTransactions();

                // The pending transaction has already run, so subclasses find the new fragment in
                // the holder when this hook runs.
                onFragmentChanged( replace );
            }
            else
            {
                if( logAll )
                {
                    m_logger.debug( ".changeFragment() no rootFragment change needed" );
                }

                // Same class: no new instance is made. The current root reconfigures from the new
                // arguments, and a root that is not an IBaseFragment is left as it is.
                if( rootFragment instanceof IBaseFragment )
                {
                    if( logAll )
                    {
                        m_logger.debug( ".changeFragment() rootFragment instanceof IBaseFragment and will be reconfigured" );
                    }
                    ((IBaseFragment) rootFragment).reconfigureIfNeeded( this, arguments );
                }
            }
        }
        catch( Exception e )
        {
            m_logger.err( "changeFragment(). Error creating new Fragment " + fragmentClass + ": " + e, e );
        }
    }

    /**
     * Switch to a new fragment.
     *
     * @param fragmentClass class of getFragment to switch to
     * @param arguments     optional bundle with arguments
     */
    public void switchFragment( Class<? extends Fragment> fragmentClass, Bundle arguments )
    {
        // Needs a registered fragment, since m_fragment is used without a null check. The current
        // class and arguments are kept and the target is shown without a back stack entry.
        Fragment fragment = m_fragment.getFragment();
        m_switchedFragment = new Pair<>( fragment.getClass(), fragment.getArguments() );
        changeFragment( fragmentClass, arguments );
    }

    /**
     * Switch back to a previous fragment if any.
     */
    public void switchFragmentBack()
    {
        // Does nothing until switchFragment has run once. The stored pair is never cleared, so
        // repeated calls keep going back to the same fragment.
        if( m_switchedFragment != null )
        {
            changeFragment( m_switchedFragment.first, m_switchedFragment.second );
        }
    }

    /**
     * Clears the back stack (aka remove all fragments from the transaction)
     */
    public void clearFragmentBackStack()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if( backStackCount > 0 )
        {
            // Popping inclusively up to the oldest entry's id removes every entry in one call, for
            // example all three of three; with no entries nothing happens.
            BackStackEntry first = fragmentManager.getBackStackEntryAt( 0 );
            int firstId = first.getId();
            fragmentManager.popBackStack( firstId, FragmentManager.POP_BACK_STACK_INCLUSIVE );
        }
    }

    /**
     * Called after successfully fragment change.
     * Sub class may customize screen components.
     *
     * @param replaced true a new fragment has been set, false a new fragment has been added
     */
    public void onFragmentChanged( Boolean replaced )
    {
        // The default only refreshes icon visibility, so an override that skips super loses that
        // update.
        BaseActivity.updateIconsVisibility( this );
    }

    /**
     * Reconfigures current fragment
     *
     * @param arguments Bundle with arguments for IBaseFragment
     * @return the result of the fragment's reconfigureIfNeeded
     */
    public boolean reconfigureCurrentFragmentIfNeeded( Bundle arguments )
    {
        if( Control.logAll() )
        {
            S.debug( "  m_fragment instanceof IBaseFragment and will be reconfigured" );
        }
        // Needs a registered fragment; the IBaseFragment default implementation returns true.
        return m_fragment.reconfigureIfNeeded( this, arguments );
    }

    /**
     * Removes every dialog the outgoing fragment built through onCreateDialog, so a new fragment
     * never gets a cached dialog built for the old one under the same id.
     */
    private void clearDialogCacheOfActivity()
    {
        //removing dialogs cached in BaseFragmentActivity
        for( int removeDialogId : m_fragmentDialogIds )
        {
            removeDialog( removeDialogId );
        }

        m_fragmentDialogIds.clear();
    }

    @Override
    public void onReconfigure( Intent intent )
    {
        // The intent extras become the reconfiguration arguments; null extras are passed on as
        // they are.
        reconfigureCurrentFragmentIfNeeded( intent.getExtras() );
    }

    /**
     * Empty hook, called on each fragment resume before the toolbar refresh.
     */
    public void setupHeader()
    {

    }

    public void onFragmentResumed( IBaseFragment fragment )
    {

    }

    /**
     * Flattens the fragment tree depth first and lists each fragment's descendants before the
     * fragment itself; a root A with child B and grandchild C yields C, B, A.
     */
    @Override
    public List<Fragment> fragmentList()
    {
        List<Fragment> containedFragments = super.fragmentList();
        List<Fragment> result = new ArrayList<>();
        if( S.isNotNull( containedFragments ) )
        {
            for( Fragment f : containedFragments )
            {
                result.addAll( fragmentList( f ) );
                result.add( f );
            }
        }
        return result;
    }

    private List<Fragment> fragmentList( Fragment fragment )
    {
        List<Fragment> result = new ArrayList<>();

        // Children are read only from added fragments; a fragment that is not added contributes no
        // children.
        FragmentManager fm = fragment.isAdded() ? fragment.getChildFragmentManager() : null;
        List<Fragment> containedFragments = fm == null ? null : fm.getFragments();

        if( S.isNotNull( containedFragments ) )
        {
            for( Fragment f : containedFragments )
            {
                result.addAll( fragmentList( f ) );
                result.add( f );
            }
        }

        return result;
    }

    @Override
    public ArrayList<View> addToolbarToolView( @DrawableRes int icon, String tag )
    {
        // -1 keeps the inflated view's own id.
        return addToolbarToolView( icon, -1, tag );
    }

    @Override
    public ArrayList<View> addToolbarToolView( @DrawableRes int icon, int id, String tag )
    {
        ArrayList<View> items = new ArrayList<>();

        // One ImageView is made per toolbar, because a View can have only one parent. All copies
        // share the tag, are tracked in m_toolbarViews and are returned together.
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            ImageView imageView = (ImageView) getLayoutInflater().inflate( R.layout.window_title_tool, toolbar, false );
            if(id != -1 )
                imageView.setId( id );
            imageView.setImageResource( icon );
            imageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            int tsize = toolbar.actionButtonPadding();
            imageView.setPadding( tsize, tsize, tsize, tsize );
            imageView.setTag( tag );

            // Square, sized to the toolbar's action button size, and placed at the end.
            toolbar.addToolView( imageView, toolbar.actionButtonSize(), toolbar.actionButtonSize(), Gravity.END );
            m_toolbarViews.add( imageView );
            items.add( imageView );
        }
        return items;
    }


    @Override
    public void removeToolbarToolView( List<View> view )
    {
        // Views not added through this activity are ignored. Each tracked view is removed from
        // every toolbar, since the list does not say which toolbar holds it.
        for( View toolButton : view )
        {
            if( m_toolbarViews.contains( toolButton ) )
            {
                for( TwsToolbar toolbar : getTwsToolbars() )
                {
                    toolbar.removeToolView( toolButton );
                }

                m_toolbarViews.remove( toolButton );
            }
        }
    }

    /**
     * Remove a tool view
     *
     * @param tag identifier of the view which is used while adding
     */
    @Override
    public void removeToolbarToolView( String tag )
    {
        // Matches are gathered first because removeToolbarToolView(List) changes m_toolbarViews,
        // which must not change while it is iterated here.
        List<View> itemsToRemove = new ArrayList<>();
        for( View item : m_toolbarViews )
        {
            if( BaseUtils.equals( item.getTag(), tag ) )
            {
                itemsToRemove.add( item );
            }
        }
        removeToolbarToolView( itemsToRemove );
    }

    /**
     * Adds a custom View on the toolbar
     *
     * @param layoutId layout id
     * @param width    layout params with
     * @param height   layout params height
     * @param gravity  layout param gravity
     * @param leftMargin
     * @param rightMargin
     * @param tag      a tag to identify the view
     * @return the views added to the toolbars
     */
    @Override
    public List<View> addToolbarCustomToolView( @LayoutRes int layoutId, int width, int height, int gravity, int leftMargin, int rightMargin, String tag )
    {
        // Same pattern as addToolbarToolView, but with a caller-chosen layout and layout
        // parameters; the method below differs only in calling addToolViewToTheEnd.
        List<View> views = new ArrayList<>();
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            View newView = getLayoutInflater().inflate( layoutId, toolbar, false );
            newView.setTag( tag );
            toolbar.addToolView( newView, width, height, gravity, leftMargin, rightMargin);
            m_toolbarViews.add( newView );
            views.add( newView );
        }

        return views;
    }

    @Override
    public List<View> addToolbarCustomToolViewToTheEnd( @LayoutRes int layoutId, int width, int height, int gravity, int leftMargin, int rightMargin, String tag )
    {
        List<View> views = new ArrayList<>();
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            View newView = getLayoutInflater().inflate( layoutId, toolbar, false );
            newView.setTag( tag );
            toolbar.addToolViewToTheEnd( newView, width, height, gravity, leftMargin, rightMargin );
            m_toolbarViews.add( newView );
            views.add( newView );
        }

        return views;
    }
    @Override
    public void clearToolbarToolViews()
    {
        // Each tracked view is removed from every toolbar, and then the list is emptied.
        for( View view : m_toolbarViews )
        {
            for( TwsToolbar toolbar : getTwsToolbars() )
            {
                toolbar.removeToolView( view );
            }
        }

        m_toolbarViews.clear();
    }

    /**
     * Check if a tool button exists
     *
     * @param tag identifier of the button which is used while adding
     * @return true if it exists in this activity
     */
    @Override
    public boolean toolViewPresent( String tag )
    {
        for( View item : m_toolbarViews )
        {
            if( BaseUtils.equals( item.getTag(), tag ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTitle( String title, int titleId )
    {
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            // A title layout is inflated only when its id differs from the last one set, and a 0
            // id keeps the current title view. Calling setTitle("A", x) twice inflates x once and
            // writes the text twice if x is a TextView.
            if( titleId != 0 && m_lastSetTitle != titleId )
            {
                View titleView = getLayoutInflater().inflate( titleId, null );
                m_textAsTitle = titleView instanceof TextView;
                toolbar.addTitleView( titleView );
            }

            if( m_textAsTitle )
            {
                toolbar.setTitleText( title );
            }
        }

        // The id is remembered only when a toolbar existed, so a call made before the toolbars
        // exist inflates again on the next call.
        if( !getTwsToolbars().isEmpty() )
        {
            m_lastSetTitle = titleId;
        }

    }

    @Override
    public void setNavigationType( @NonNull TwsToolbar.NavDefaultDrawable navigationTypeBack )
    {
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            // refresh action bar might not be created yet
            if( toolbar != null )
            {
                toolbar.setNavigationType( navigationTypeBack );
            }
        }
    }

    @Override
    public void setSearchVisibility( int visibility )
    {
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            // refresh action bar might not be created yet
            if( toolbar != null )
            {
                View searchLayout = toolbar.getSearchView();
                if( searchLayout != null )
                {
                    searchLayout.setVisibility( visibility );
                }
            }
        }
    }

    @Override
    public List<View> findViewInToolbar( @IdRes int viewId )
    {
        List<View> uiElements = new ArrayList<>();
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            if( toolbar != null )
            {
                // At most one match per toolbar, so the list holds one view per toolbar that has
                // the id.
                View result = toolbar.findViewById( viewId );
                if( result != null )
                {
                    uiElements.add( result );
                }
            }
        }
        return uiElements;
    }

    @Override
    public List<View> findViewInToolbar( String tag )
    {
        List<View> uiElements = new ArrayList<>();
        for( TwsToolbar toolbar : getTwsToolbars() )
        {
            if( toolbar != null )
            {
                View result = toolbar.findViewWithTag( tag );
                if( result != null )
                {
                    uiElements.add( result );
                }
            }
        }
        return uiElements;
    }

    @Override
    public void onStoragePermissionsChanged( boolean enabled )
    {
        // Only top-level fragments of this manager are notified; child fragments are not reached
        // here.
        for( Fragment fragment : getSupportFragmentManager().getFragments() )
        {
            if( fragment instanceof IBaseFragment )
            {
                ((IBaseFragment) fragment).storagePermissionsChanged( enabled );
            }
        }
    }

    @Override
    public void refreshToolbar()
    {
        // refreshToolbars needs the main fragment; without one the refresh is skipped and logged.
        if (m_fragment != null)
        {
            ITwsToolbarAccessor.refreshToolbars( getTwsToolbars(),this,m_fragment );
        }
        else
        {
            logger().err( ".refreshToolbar failed, fragment was null inside " + BaseSingleFragmentActivity.class.getName() );
        }
    }

    @Override
    public boolean supportsBottomSheetConfigMenu()
    {
        // Each config-menu query defers to the fragment when it implements IPageConfigurable, and
        // otherwise to the interface default.
        if( m_fragment instanceof IPageConfigurable )
            return ((IPageConfigurable) m_fragment).supportsBottomSheetConfigMenu();
        return IPageConfigurable.super.supportsBottomSheetConfigMenu();
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        if( m_fragment instanceof IPageConfigurable )
            return ((IPageConfigurable) m_fragment).configItemsList();
        return IPageConfigurable.super.configItemsList();
    }

    @Override
    public boolean configItemsPresent()
    {
        if( m_fragment instanceof IPageConfigurable )
            return ((IPageConfigurable) m_fragment).configItemsPresent();
        return IPageConfigurable.super.configItemsPresent();
    }

    @Override
    public void beforeThreeDotMenuAction()
    {
        // Base handling runs first, then the fragment's hook, if a fragment is registered.
        super.beforeThreeDotMenuAction();
        if( m_fragment != null )
            m_fragment.beforeThreeDotMenuAction();
    }
}
