/*
 * Describes single-sign-on actions: each one pairs an action key with the action name, service,
 * extra parameters and display options used when a web session is launched, and a static registry
 * holds the predefined actions. Actions built through the two-argument, header or isUrl
 * constructors add themselves to s_actions. updateLinks later walks that registry to remap action
 * names, merge parameters and attach urls from the link configuration. createSsoAction parses an
 * sso url into parameters and then either copies a registered action with the same key or builds a
 * new one. The fluent setters change and return the same instance, while copy() makes a separate
 * instance, so shared statics can be adjusted for one use without the change leaking back.
 */
package ssoserver;

import android.net.Uri;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lang.CL;

import links.LinkData;

import utils.BaseLinkUtil;
import utils.BaseUrlLogic;
import utils.NamedLogger;
import utils.S;
import utils.StringUtils;

public class SsoAction implements Serializable
{
   public static final ILog s_logger = new NamedLogger("SsoAction");
   /**
    * Must stay declared above the static actions, because constructors add to it while those
    * fields initialize; declared later, it would still be null then. Only the two-argument, header
    * and isUrl constructors register here, plus the three added explicitly in the static block.
    */
   public static final List<SsoAction> s_actions = new ArrayList<>();

   /**
    * Name actually sent for the action; it starts equal to the key in most constructors but
    * updateLink may replace it with a remapped name, which also changes the result of equals.
    */
   public String m_action;
   /**
    * Fixed identity of the action: createSsoAction matches url action names against it and
    * updateLink matches link headers against it.
    */
   public final String m_actionKey;
   public final Map m_extraParams = new HashMap();
   public final String m_service;
   public final boolean m_webaccess;
   public String m_header;
   public boolean m_showToast = true;
   public boolean m_showProgressDialog = true;
   public SsoActionBrowserType m_browserType = SsoActionBrowserType.INTERNAL;
   /**
    * When true, updateLink stores the matched link's url even if its scheme is neither http nor
    * https.
    */
   public final boolean m_isUrl;
   public Class m_activityToStartClass;
   public boolean m_allowNavigationToExternal = true;
   public boolean m_useRedirect = true;

   /**
    * Url set for this action from the link configuration, see {@link #updateLink(List)}.
    * Use {@link #isDefined()} to check if either the action or the url is set.
    */
   public String m_url;

   /** Action "TA_MOBILE_READONLY" without service and no other parameters */
   public static SsoAction READ_ONLY_MGMT = new SsoAction( "TA_MOBILE_READONLY", null );
   /** Action "TA_MARKET_DATA" with service "AM.LOGIN" and no other parameters */
   public static SsoAction SUBSCRIBE_MAIN = new SsoAction( "TA_MARKET_DATA", "AM.LOGIN" );

   public static SsoAction WEB_APP_ACTION = new SsoAction( "WEB_APP_ACTION", "AM.LOGIN" );

   public static SsoAction CQE_LOGIN_ACTION = new SsoAction( "CQE.LOGIN", "AM.LOGIN" );

   /** Open pend web app */
   public static SsoAction PEND_ACC_COMPLETE_IB_APPLICATION = new SsoAction( "PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", null, true, null, false );

   public static SsoAction PEND_ACC_COMPLETE_HSBC_APPLICATION = new SsoAction( "OPEN_PLUS_PEND_COMPLETE_IB_APP", "OPEN_PLUS_PEND_COMPLETE_IB_APP", null, true, null, false );

   public static SsoAction APP_COMPLETE = new SsoAction( "APP_COMPLETE", null, null, true, null,false );

   /** Action "IBKEY_HELP_TOOL" with service "IBKEY.UTL" */
   public static SsoAction CONTACT_US = new SsoAction( "IBKEY_HELP_TOOL", "IBKEY.UTL", L.getString( R.string.CONTACT_US ) );

   /** Action "QR_CODE_ACTIVATE" without service and without web access; no toast is shown */
   public static SsoAction SESSIONID_FOR_IBKEY = new SsoAction( "QR_CODE_ACTIVATE", null, false, null ).showToast( false );
   public static SsoAction FEEDBACK = new SsoAction( "FEEDBACK", null ).showToast( false );

   public static SsoAction ACCOUNT_SETTINGS = new SsoAction( "ACCOUNT_SETTINGS", "AM.LOGIN", L.getString( R.string.ALL_ACCOUNT_SETTINGS ) );

   /**
    * Built with the four-argument constructor, so it is not in s_actions and is not reached by
    * updateLinks or by the lookup in createSsoAction; its "config" parameter is added in the
    * static block.
    */
   public static SsoAction ACCOUNT_SETTINGS_VIRTUAL_FX_PORTFOLIO_TRACKING = new SsoAction( "AccountSettings", "AM.LOGIN", true, null );
   public static SsoAction EMAIL_VERIFICATION = new SsoAction( "EMAIL_VERIFICATION", "AM.LOGIN" );

   public static SsoAction IMPACT_IB_TO_IA = new SsoAction("IMPACT_IB_TO_IA", "AM.LOGIN").showToast(false).useRedirect(false);
   /**
    * The header is read through L.getString once, during class initialization, and stays fixed
    * afterwards unless header(String) replaces it.
    */
   public static SsoAction IMPACT_INVEST = new SsoAction("IMPACT_INVEST", "AM.LOGIN", true, new HashMap<>(), L.getString(R.string.INTERACTIVE_ADVISORS)).showToast(false);
   public static SsoAction IA_INVEST = new SsoAction("IA_INVEST", "AM.LOGIN", true, new HashMap<>(), L.getString(R.string.INTERACTIVE_ADVISORS)).showToast(false).allowNavigationToExternal(false).useRedirect(false);
   public static final SsoAction IMPACT_USER_SETTINGS = new SsoAction("Settings", "AM.LOGIN");

   public static final SsoAction TRADE_PERMISSION = new SsoAction( "TA_TRADE_PERM", "AM.LOGIN" );
   public static final SsoAction FUND_ACCOUNT = new SsoAction( "TA_FUND_ACCOUNT", "AM.LOGIN" );
   public static final SsoAction MESSAGE_CENTER = new SsoAction( "CS_WEB_TICKET", "AM.LOGIN", true, null, L.getString( R.string.CONTACT_US ) );
   public static final SsoAction TRANSACTIONS = new SsoAction("VIEW_TRANS_HISTORY", "AM.LOGIN");
   public static final SsoAction TRADE_PERMISSION_BETA = new SsoAction( "TA_TRADE_PERM_BETA", "AM.LOGIN" );
   public static final SsoAction CLOSE_ACCOUNT = new SsoAction( "CLOSE_ACCOUNT", "AM.LOGIN" );
   public static final SsoAction EVENT_TRADER = new SsoAction( "EVENT_TRADER", "AM.LOGIN");
   public static final SsoAction CRYPTO = new SsoAction( "CRYPTO", "AM.LOGIN", L.getString( R.string.CRYPTO_PLUS ));

   public static final SsoAction IPO_SUBSCRIPTION = new SsoAction( "IpoSubscription", "AM.LOGIN", L.getString( R.string.IPO_SUBSCRIPTIONS ) );
   /**
    * SharedFactory must already be able to return a class provider when this class initializes,
    * because the activity class is resolved here at load time.
    */
   public static final SsoAction RECURR_INV = new SsoAction( "RECURR_INV", "AM.LOGIN", CL.get( CL.RECURRING_INVESTMENTS ) ).activityToStartClass( SharedFactory.getClassProvider().getRecurringInvActivity() );

   public static final SsoAction PORTFOLIO_ANALYST = new SsoAction( "RM_PORTFOLIO_ANALYST_PDF_REPORTS", "AM.LOGIN", L.getString( R.string.PORTFOLIO_ANALYST ) );

   /**
    * Compares by reference, so copies of these two actions, such as those returned by
    * createSsoAction, do not count.
    */
   public static boolean isCompleteApplicationAction(SsoAction action) {
      return action == PEND_ACC_COMPLETE_IB_APPLICATION || action == PEND_ACC_COMPLETE_HSBC_APPLICATION;
   }

   static {
      // These three use the six-argument constructor, which does not register, so they are added
      // to the registry by hand.
      s_actions.add( PEND_ACC_COMPLETE_IB_APPLICATION );
      s_actions.add( PEND_ACC_COMPLETE_HSBC_APPLICATION );
      s_actions.add( APP_COMPLETE );

      // Default parameters supporting document scanning
      Map map = new HashMap<>( BaseUrlLogic.supportUploadAndScannerParams() );
      // Each action copies the entries into its own map, so sharing one source map leaves the four
      // actions independent.
      EMAIL_VERIFICATION.extraParams( map );
      PEND_ACC_COMPLETE_IB_APPLICATION.extraParams( map );
      PEND_ACC_COMPLETE_HSBC_APPLICATION.extraParams( map );
      APP_COMPLETE.extraParams( map );

      Map vmap = new HashMap();
      vmap.put( "config", "VirtualFxPortfolioTracking" );
      ACCOUNT_SETTINGS_VIRTUAL_FX_PORTFOLIO_TRACKING.extraParams( vmap );
   }

   public SsoAction( String actionKey, String service )
   {
      // Goes through the header constructor, which chains to the registering constructor, so every
      // action built this way joins s_actions.
      this( actionKey, service, null );
   }

   public SsoAction( String actionKey, String service, String header )
   {
      // Picks the boolean isUrl overload with false, giving webaccess true, no extra parameters
      // and registration in s_actions.
      this(actionKey, service, false );
      this.m_header = header;
   }

   public SsoAction( String actionKey, String service, boolean isUrl )
   {
      // Uses the key as the initial action name, with webaccess true and no extra parameters.
      this( actionKey, actionKey, service, true, null, isUrl );
      s_actions.add( this );
   }

   public SsoAction( String actionKey, String service, boolean webaccess, Map extraParams )
   {
      // Does not register; an action built here is unknown to updateLinks and to the lookup in
      // createSsoAction.
      this( actionKey, actionKey, service, webaccess, extraParams, false );
   }

   public SsoAction( String actionKey, String service, boolean webaccess, Map extraParams, String header )
   {
      this( actionKey, actionKey, service, webaccess, extraParams, false );
      this.m_header = header;
   }

   /**
    * Base constructor that every other constructor reaches; it never registers. A null extraParams
    * map is allowed and leaves the map empty.
    */
   public SsoAction( String actionKey, String action, String service, boolean webaccess, Map extraParams, boolean isUrl )
   {
      m_actionKey = actionKey;
      m_action = action;
      m_service = service;
      m_webaccess = webaccess;
      if (extraParams != null)
      {
         m_extraParams.putAll( extraParams );
      }
      m_isUrl = isUrl;
   }

   public SsoAction extraParams( Map extraParams )
   {
      // Merges into the existing map, so a key that is already present is overwritten and all
      // other entries stay.
      m_extraParams.putAll( extraParams );
      return this;
   }

   /**
    * Creates an action from an sso url. A known action is copied and gets the url's remaining parameters.
    */
   public static SsoAction createSsoAction( String url, String header)
   {
      Map m = getSsoParams( url );
      String actionName = (String) m.get( "action" );
      String service = (String) m.get( "service" );
      if (service == null)
      {
         // The default service applies only to new actions; a known action keeps its own service,
         // because the copy ignores the parsed one.
         service = "AM.LOGIN";
      }
      SsoAction action = null;
      if (actionName != null)
      {
         String webaccess = (String) m.get( "webaccess" );
         m.remove( "action" );
         m.remove( "service" );
         m.remove( "webaccess" );
         // Only registered actions can match, and the match is on actionKey, not on the possibly
         // remapped action name.
         SsoAction knownAction = s_actions.stream().filter( a -> a.actionKey().equals( actionName ) ).findAny().orElse( null );
         // An unknown action gets webaccess true unless the webaccess parameter is present and is
         // not the string "true"; the remaining parameters become its extra parameters. A known
         // action is copied so the shared instance stays unchanged, and the url's parameters are
         // merged over its own.
         if (knownAction == null) {
            action = new SsoAction( actionName, service,
                    !BaseUtils.isNotNull( webaccess ) || Boolean.TRUE.toString().equals( webaccess ), m, header );
         }
         else
         {
            //external action is known SsoAction - action defined in lookup table
            action = knownAction.copy().extraParams( m );
            // Keeps the known action's header unless the caller supplies one.
            if (BaseUtils.isNotNull( header ))
            {
               action.header( header );
            }
         }
      }
      else
      {
         // Without an action parameter the method returns null; callers such as allowSsoUrl then
         // compare against null.
         S.err( "SSO parameter 'action' is missing in '" + url + "'" );
      }
      return action;
   }

   public static boolean isAMLoginService(String service) {
      return "AM.LOGIN".equals( service );
   }

   public static Map getSsoParams( String url )
   {
      Map m = new HashMap();
      if (url != null && BaseLinkUtil.isSSOLinkURLBased( url ))
      {
         String params = url.substring( 6 );
         parseSsoParams( url, m, params );
      }
      return m;
   }

   public static void parseSsoParams( String url, Map m, String params )
   {
      List<String> pairs = StringUtils.split( params.replace( '?', '&' ), "&" );
      pairs.stream()
            .map(p -> StringUtils.split( p, "=" ) )
            .forEach( v -> {
               // A pair must split into exactly two parts, so entries without '=' or with more
               // than one '=' are dropped; a repeated key keeps its last value.
               if (v.size() == 2) // "key=value form only accepted"
               {
                  m.put( v.get( 0 ), v.get( 1 ) );
               }
               else
               {
                  s_logger.err( ".parseSsoParams Encountered problem parsing SSO params: " + BaseUIUtil.obfuscateUserMentionsForLog( BaseUtils.isNotNull( url ) ? url : params ) );
               }
            } );
   }

   public static void parseSsoParams( Map m, String params )
   {
      parseSsoParams(null, m, params);
   }

   /*
    * Returns true if either the action given to the SSO server via HTTP GET parameter "action" or {@link #m_url} are defined.
    */
   public boolean isDefined()
   {
      return BaseUtils.isNotNull(m_action) || BaseUtils.isNotNull( m_url );
   }

   public boolean allowRoAccess ()
   {
      // Uses equals, so a copy with the same key and action name also qualifies.
      return SsoAction.CONTACT_US.equals( this ) || SsoAction.WEB_APP_ACTION.equals( this );
   }

   public String toString()
   {
      return "SsoAction:" + m_actionKey + ":" +
         (BaseUtils.isNotNull( m_action ) ? m_action + ";" : "NO action;") +
         (BaseUtils.isNotNull( m_service ) ? m_service + ";" : "") +
         (BaseUtils.isNotNull( m_url ) ? "URL=" + m_url + ";" : "");
   }


   //takes the first link whose header matches the action key and remaps the action name, adds the extra params
   //and, for url actions or http(s) links, sets the url
   public final void updateLink(List links)
   {
      LinkData link;
      String ssoUrl;
      Map m;
      String sheme;

      Iterator iterator = links.iterator();
      while(iterator.hasNext())
      {
         link = (LinkData)iterator.next();
         // Only the first link whose header equals the key is applied, because the loop breaks
         // after it; each list element must be a LinkData or the cast fails.
         if( m_actionKey.equals( link.header() ) )
         {
            ssoUrl = link.url();
            sheme = Uri.parse(ssoUrl).getScheme();
            m = new HashMap();
            // sso-scheme links are parsed after their prefix, while any other link is parsed
            // whole, so its query parameters are still found.
            if ( BaseLinkUtil.isSSOLink( sheme ) )
            {
               m = getSsoParams( ssoUrl );
            }
            else
            {
               parseSsoParams(ssoUrl, m, ssoUrl);
            }
            // A remapped action name is taken out of the map so it does not also end up as an
            // extra parameter.
            String remappedAction = (String) m.get( "action" );
            if (remappedAction != null)
            {
               m_action = remappedAction;
               m.remove( "action" );
               s_logger.log( BaseUIUtil.obfuscateUserMentionsForLog( String.format( ".updateLink SSO link '%s' action remapped to '%s'", m_actionKey, remappedAction ) ) );
            }

            // Parameters build up across calls, because nothing clears m_extraParams here; a later
            // link value overwrites an earlier one with the same key.
            if (!m.isEmpty())
            {
               m_extraParams.putAll( m );

               s_logger.log( BaseUIUtil.obfuscateUserMentionsForLog( String.format( ".updateLink SSO link '%s' extraParams added: '%s'", m_actionKey, m ) ) );
            }

            // isUrl actions take the link url whatever its scheme; other actions take it only for
            // http or https links, so plain sso links leave m_url as it was.
            if (isUrl())
            {
               m_url = ssoUrl;
               if( s_logger.extLogEnabled() )
               {
                  s_logger.log( BaseUIUtil.obfuscateUserMentionsForLog( String.format( ".updateLink SSO link: action '%s' was updated to use url=%s.", m_actionKey, m_url ) ) );
               }
            }
            else if( BaseLinkUtil.isHTTPSLink( sheme ) || BaseLinkUtil.isHTTPLink( sheme ) )
            {
               m_url = ssoUrl;
               if( s_logger.extLogEnabled() )
               {
                  s_logger.log( BaseUIUtil.obfuscateUserMentionsForLog( String.format( ".updateLink SSO link: action '%s' was updated to use (http|https) url=%s.", m_actionKey, m_url ) ) );
               }
            }
            break;
         }
      }
   }

   public static void updateLinks(List links)
   {
      // Changes the shared registered instances in place, so copies taken before this call keep
      // the old names, parameters and urls.
      s_actions.forEach(a -> a.updateLink(links));
   }

   public void initMapForFeedback(String cxnParams) {
      // Clearing first discards any parameters from earlier calls, including ones merged by
      // updateLink.
      m_extraParams.clear();

      String themeName = TwsThemeUtils.themeToStream( SharedFactory.getTwsApp().instance() );

      m_extraParams.put( "lang", LanguageManager.getCurrentAppLang() );
      m_extraParams.put( "IB_THEME", themeName );
      m_extraParams.put( "IB_PLATFORM", "android" );
      m_extraParams.put( "referrer", "tws-android" );

      if (cxnParams != null) {
         parseSsoParams( "sso://" + cxnParams, m_extraParams, cxnParams );
      }
   }

   /**
    * A common condition to show toast when launching SSO server..
    */
   public static boolean showAccMngmntToast(SsoAction action) {
      return action != null && action.showToast();
   }

   public static boolean isWebAppAction(SsoAction action) {
      // Compares action names only, so any action remapped to the web app's action name also
      // counts.
      return action != null && BaseUtils.equals( WEB_APP_ACTION.action(), action.action() );
   }

   /** used to restrict URL based actions from some regions */
   public static boolean allowSsoUrl(String ssoUrl)
   {
      // Outside cn builds every url is allowed; in cn builds only a url whose parsed action equals
      // CLOSE_ACCOUNT passes, and a url without an action gives null, which never equals it.
      if( !AllowedFeatures.cnBuild() )
         return true;

      SsoAction a = createSsoAction( ssoUrl, null );
      //currently we have only CLOSE_ACCOUNT but if we add more actions, put them in array and check if it is member.
      return CLOSE_ACCOUNT.equals( a );
   }

   public static String ssoBaseUrl(SsoAction action)
   {
      // CRYPTO uses its own fixed authentication url; every other action, including null, uses the
      // client's configured base.
      return BaseUtils.equals( CRYPTO, action ) ?
              "https://www.broker.example/sso/AuthenticateTWS" :
              BaseClient.instance().ssoBaseUrl();
   }

   public static SsoAction eventTrader() {
      // Copying keeps the shared EVENT_TRADER on its default internal browser type while this
      // instance opens externally.
      return EVENT_TRADER.copy().browserType( SsoActionBrowserType.EXTERNAL );
   }

   @Override
   public boolean equals(Object o) {
      // The getClass check means a subclass instance never equals a plain SsoAction.
      if (o == null || getClass() != o.getClass()) return false;
      SsoAction sso = (SsoAction)o;
      // Only the key and the action name count; service, parameters, url and display flags are
      // ignored.
      return BaseUtils.equals( m_actionKey, sso.m_actionKey ) && BaseUtils.equals(m_action, sso.m_action);
   }

   public SsoAction copy() {
      // The six-argument constructor gives the copy its own map and leaves it out of s_actions, so
      // updateLinks never changes copies.
      SsoAction action = new SsoAction( m_actionKey, m_action, m_service, m_webaccess, m_extraParams, m_isUrl );
      action.m_url = m_url;
      action.m_header = m_header;
      action.m_activityToStartClass = m_activityToStartClass;
      action.m_showToast = m_showToast;
      action.m_showProgressDialog = m_showProgressDialog;
      action.m_browserType = m_browserType;
      action.m_extraParams.putAll( m_extraParams );
      action.m_allowNavigationToExternal = m_allowNavigationToExternal;
      action.m_useRedirect = m_useRedirect;
      return action;
   }

   public String action() {
      return m_action;
   }

   public String actionKey() {
      return m_actionKey;
   }

   public Class activityToStartClass() {
      return m_activityToStartClass;
   }

   public SsoAction activityToStartClass(Class m_activityToStartClass) {
      this.m_activityToStartClass = m_activityToStartClass;
      return this;
   }

   public SsoAction allowNavigationToExternal(boolean m_allowNavigationToExternal) {
      this.m_allowNavigationToExternal = m_allowNavigationToExternal;
      return this;
   }

   public boolean allowNavigationToExternal() {
      return m_allowNavigationToExternal;
   }

   public SsoAction browserType(SsoActionBrowserType m_browserType) {
      this.m_browserType = m_browserType;
      return this;
   }

   public SsoActionBrowserType browserType() {
      return m_browserType;
   }

   public Map extraParams() {
      // Returns the live map; changes made through it alter this action's parameters directly.
      return m_extraParams;
   }

   public String header() {
      return m_header;
   }

   public SsoAction header(String m_header) {
      this.m_header = m_header;
      return this;
   }

   public boolean isUrl() {
      return m_isUrl;
   }

   public String service() {
      return m_service;
   }

   public SsoAction showProgressDialog(boolean m_showProgressDialog) {
      this.m_showProgressDialog = m_showProgressDialog;
      return this;
   }

   public boolean showProgressDialog() {
      return m_showProgressDialog;
   }

   public SsoAction showToast(boolean m_showToast) {
      this.m_showToast = m_showToast;
      return this;
   }

   public boolean showToast() {
      return m_showToast;
   }

   public String url() {
      return m_url;
   }

   public boolean useRedirect()
   {
      return m_useRedirect;
   }

   public SsoAction useRedirect(boolean val)
   {
      m_useRedirect = val;
      return this;
   }

}
