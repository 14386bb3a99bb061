package com.lannelor.shared.web;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import links.LinkData;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

/**
 * <p>This class is used as a data holder for parameters which can be used during URL creation
 * to access REST web applications (Javascript applications).</p>
 */
public class RestWebAppDataHolder implements Parcelable {

	/**
	 * The SSO flag is inverted: a link that does not require SSO gets skipSsoAuthentication set to
	 * true.
	 */
	public static RestWebAppDataHolder create(LinkData data) {
		RestWebAppDataHolder ret = new RestWebAppDataHolder();
		ret.skipSsoAuthentication(!data.ssoRequired());
		ret.baseUrl(data.url());
		return ret;
	}

	/**
	 * <p>Creates the holder from values read from the parcel.</p>  
	 * @param in parcel containing the written object
	 */
	public RestWebAppDataHolder(Parcel in) {
		// The constructor must read fields in exactly the same order and with the same types as
		// writeToParcel writes them. Adding, removing or reordering a field on only one side
		// shifts every later read and corrupts the object.
		final ClassLoader l_loader = ClassLoader.getSystemClassLoader();
		// The first string fields are written as an empty string when BaseUtils.isNotNull rejects
		// them. A null value therefore comes back as an empty string rather than null after a
		// round trip.
		m_baseUrl = in.readString();
		m_relUrl = in.readString();
		// readValue keeps a null conid as null, because writeValue records the type tag together
		// with the value.
		m_conid = (Integer)in.readValue(null);
		m_title = in.readString();
		// Booleans must go through the paired helpers on both sides. Reading one written by the
		// other path would take the wrong number of bytes.
		m_skipSsoAuthentication = readBooleanFromParcel(in);
		m_newsArticleId = in.readString();
		m_tradingIneligibilityReasons = in.createStringArray();
		m_companyName = in.readString();
		m_tradeExecId = in.readString();
		m_accountAllocationId = in.readString();
		m_conidExStr = in.readString();
		m_ssoAction = (SsoAction)in.readSerializable();
		m_allowNavigateInExtBrowser = readBooleanFromParcel(in);
		m_context = in.readString();
		m_from = in.readString();
		// This class loader is used to recreate the elements stored in the display-rules list and
		// in the two maps.
		m_displayRules = in.readArrayList(l_loader);
		m_widgetsList = in.readString();
		m_hints = in.readHashMap(l_loader);
		m_lensCodeName = in.readString();
		m_uriQuery = in.readHashMap(l_loader);
		m_extraParamsFormatted = in.readString();
		m_valueForAllAccounts = in.readString();
		m_simplifiedMode = readBooleanFromParcel(in);
		m_ssoType = (RestWebAppSsoParamsMgr.SSOTypeForWebApps)in.readSerializable();
		m_srcProcess = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out,int flags) {
		out.writeString(BaseUtils.isNotNull(m_baseUrl)?m_baseUrl:"");
		out.writeString(BaseUtils.isNotNull(m_relUrl)?m_relUrl:"");
		out.writeValue(m_conid);
		out.writeString(BaseUtils.isNotNull(m_title)?m_title:"");
		writeBooleanToParcel(out,m_skipSsoAuthentication);
		out.writeString(BaseUtils.isNotNull(m_newsArticleId)?m_newsArticleId:"");
		// A null array is written as null, and createStringArray returns null for it when reading.
		out.writeStringArray(BaseUtils.isNull(m_tradingIneligibilityReasons)?null:m_tradingIneligibilityReasons);
		out.writeString(BaseUtils.isNotNull(m_companyName)?m_companyName:"");
		out.writeString(BaseUtils.isNotNull(m_tradeExecId)?m_tradeExecId:"");
		out.writeString(BaseUtils.isNotNull(m_accountAllocationId)?m_accountAllocationId:"");
		out.writeString(BaseUtils.isNotNull(m_conidExStr)?m_conidExStr:"");
		out.writeSerializable(m_ssoAction);
		writeBooleanToParcel(out,m_allowNavigateInExtBrowser);
		out.writeString(m_context);
		out.writeString(m_from);
		out.writeList(m_displayRules);
		out.writeString(m_widgetsList);
		out.writeMap(m_hints);
		out.writeString(m_lensCodeName);
		out.writeMap(m_uriQuery);
		out.writeString(m_extraParamsFormatted);
		out.writeString(m_valueForAllAccounts);
		writeBooleanToParcel(out,m_simplifiedMode);
		out.writeSerializable(m_ssoType);
		out.writeString(m_srcProcess);
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel contains no file descriptors.
		return 0;
	}
	
	public static final Parcelable.Creator<RestWebAppDataHolder> CREATOR = new Parcelable.Creator<RestWebAppDataHolder>() {

		@Override
		public RestWebAppDataHolder createFromParcel(Parcel parcel) {
			return new RestWebAppDataHolder(parcel);
		}

		@Override
		public RestWebAppDataHolder[] newArray(int size) {
			return new RestWebAppDataHolder[size];
		}
		
	};
	
	/**
	 * Clone method.
	 */
	@Override
	public RestWebAppDataHolder clone() {
		RestWebAppDataHolder l_obj = new RestWebAppDataHolder();
		l_obj.m_baseUrl = m_baseUrl;
		l_obj.m_relUrl = m_relUrl;
		l_obj.m_conid = m_conid;
		l_obj.m_title = m_title;
		l_obj.m_skipSsoAuthentication = m_skipSsoAuthentication;
		l_obj.m_newsArticleId = m_newsArticleId;
		l_obj.m_tradingIneligibilityReasons = m_tradingIneligibilityReasons;
		l_obj.m_companyName = m_companyName;
		l_obj.m_tradeExecId = m_tradeExecId;
		l_obj.m_accountAllocationId = m_accountAllocationId;
		l_obj.m_conidExStr = m_conidExStr;
		l_obj.m_ssoAction = m_ssoAction;
		l_obj.m_allowNavigateInExtBrowser = m_allowNavigateInExtBrowser;
		l_obj.m_context = m_context;
		l_obj.m_from = m_from;
		if (null!=m_displayRules) {l_obj.m_displayRules = new ArrayList<Object>(m_displayRules);}
		l_obj.m_widgetsList = m_widgetsList;
		if (null!=m_hints) {l_obj.m_hints = new HashMap<String,String>(m_hints);}
		l_obj.m_lensCodeName = m_lensCodeName;
		if (null!=m_uriQuery) {l_obj.m_uriQuery = new HashMap<String,String>(m_uriQuery);}
		l_obj.m_extraParamsFormatted = m_extraParamsFormatted;
		l_obj.m_valueForAllAccounts = m_valueForAllAccounts;
		l_obj.m_simplifiedMode = m_simplifiedMode;
		l_obj.m_ssoType = m_ssoType;
		l_obj.m_srcProcess = m_srcProcess;
		return l_obj;
	}
	
	/**
	 * <p>Update this object with values provided in newer holder object.</p>
	 * 
	 * @param newHolder Object with new values
	 */
	public void update(RestWebAppDataHolder newHolder) {
		update(newHolder,false);
	}
	
	/**
	 * <p>Update this object with values provided in newer holder object.</p>
	 * 
	 * @param newObject Object with new values
	 * @param destroyOld Should be old values overwritten, if the new once are not set?
	 */
	public void update(RestWebAppDataHolder newObject,boolean destroyOld) {
		// Optimized update. Set new value, if it is set in new holder object. Note boolean values are always set in new holder object.
		if (destroyOld||BaseUtils.isNotNull(newObject.m_relUrl)) {m_relUrl = newObject.m_relUrl;}
		// A null conid counts as "not set". When destroyOld is false, the existing conid is kept.
		if (destroyOld||null!=newObject.m_conid) {m_conid = newObject.m_conid;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_conidExStr)) {m_conidExStr = newObject.m_conidExStr;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_title)) {m_title = newObject.m_title;}
		// Booleans have no "not set" state, so they are always copied, even when destroyOld is
		// false.
		m_skipSsoAuthentication = newObject.m_skipSsoAuthentication;
		if (destroyOld||BaseUtils.isNotNull(newObject.m_newsArticleId)) {m_newsArticleId = newObject.m_newsArticleId;}
		if (destroyOld||null!=newObject.m_tradingIneligibilityReasons) {m_tradingIneligibilityReasons = newObject.m_tradingIneligibilityReasons;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_companyName)) {m_companyName = newObject.m_companyName;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_tradeExecId)) {m_tradeExecId = newObject.m_tradeExecId;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_accountAllocationId)) {m_accountAllocationId = newObject.m_accountAllocationId;}
		if (destroyOld||null!=newObject.m_ssoAction) {m_ssoAction = newObject.m_ssoAction;}
		m_allowNavigateInExtBrowser = newObject.m_allowNavigateInExtBrowser;
		if (destroyOld||BaseUtils.isNotNull(newObject.m_context)) {m_context = newObject.m_context;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_from)) {m_from = newObject.m_from;}
		// The list and the maps are assigned by reference, so later changes to the new holder's
		// collections are also seen here.
		if (destroyOld||null!=newObject.m_displayRules) {m_displayRules = newObject.m_displayRules;}
		if (destroyOld||null!=newObject.m_hints) {m_hints = newObject.m_hints;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_lensCodeName)) {m_lensCodeName = newObject.m_lensCodeName;}
		if (destroyOld||null!=newObject.m_uriQuery) {m_uriQuery = newObject.m_uriQuery;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_widgetsList)) {m_widgetsList = newObject.m_widgetsList;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_extraParamsFormatted)) {m_extraParamsFormatted = newObject.m_extraParamsFormatted;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_valueForAllAccounts)) {m_valueForAllAccounts = newObject.m_valueForAllAccounts;}
		m_simplifiedMode = newObject.m_simplifiedMode;
		if (destroyOld||null!=newObject.m_ssoType) {m_ssoType = newObject.m_ssoType;}
		if (destroyOld||BaseUtils.isNotNull(newObject.m_srcProcess)) {m_srcProcess = newObject.m_srcProcess;}
	}
	
	@Override
	public String toString() {
		StringBuilder l_b = new StringBuilder();
		l_b.append("Hash code = ").append(Integer.toHexString(hashCode()));
		l_b.append(" m_baseUrl = ").append(m_baseUrl);
		l_b.append(" m_relUrl = ").append(m_relUrl);
		l_b.append(" m_conid = ").append(m_conid);
		l_b.append(" m_title = ").append(m_title);
		l_b.append(" m_skipSsoAuthentication = ").append(m_skipSsoAuthentication);
		l_b.append(" m_newsArticleId = ").append(m_newsArticleId);
		// Arrays have no content-printing toString, so this appends the array's identity rather
		// than its elements.
		l_b.append(" m_tradingIneligibilityReasons = ").append(m_tradingIneligibilityReasons);
		l_b.append(" m_companyName = ").append(m_companyName);
		l_b.append(" m_tradeExecId = ").append(m_tradeExecId);
		l_b.append(" m_accountAllocationId = ").append(m_accountAllocationId);
		l_b.append(" m_conidExStr = ").append(m_conidExStr);
		l_b.append(" m_ssoAction = ").append(m_ssoAction);
		l_b.append(" m_allowNavigateInExtBrowser = ").append(m_allowNavigateInExtBrowser);
		l_b.append(" m_context = ").append(m_context);
		l_b.append(" m_from = ").append(m_from);
		l_b.append(" m_displayRules = ").append(m_displayRules);
		l_b.append(" m_widgetsList = ").append(m_widgetsList);
		l_b.append(" m_hints = ").append(m_hints);
		l_b.append(" m_lensCodeName = ").append(m_lensCodeName);
		l_b.append(" m_uriQuery = ").append(m_uriQuery);
		l_b.append(" m_extraParamsFormatted = ").append(m_extraParamsFormatted);
		l_b.append(" m_valueForAllAccounts = ").append(m_valueForAllAccounts);
		l_b.append(" m_simplifiedMode = ").append(m_simplifiedMode);
		// Appends the code name of the SSO type rather than its default toString output.
		l_b.append(" m_ssoType = ").append(null!=m_ssoType?m_ssoType.codeName():"null");
		l_b.append(" m_srcProcess = ").append(m_srcProcess);
		return l_b.toString();
	}
	
	// Parcel helpers

	public static void writeBooleanToParcel(Parcel p_parcel,boolean p_value) {
		// On API level Q and later the platform boolean write is used. Older levels store the
		// value as an int, 1 for true and 0 for false.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			p_parcel.writeBoolean(p_value);
		} else {
			p_parcel.writeInt(p_value?1:0);
		}
	}
	
	/**
	 * Must mirror writeBooleanToParcel. Below Q, only 1 reads back as true and any other int is
	 * read as false.
	 */
	public static boolean readBooleanFromParcel(Parcel p_parcel) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			return p_parcel.readBoolean();
		} else {
			return 1==p_parcel.readInt();
		}
	}
	
	// Constructors.
	
	/**
	 * <p>Default constructor with no parameters.</p>
	 */
	public RestWebAppDataHolder() {
	}

	// Attributes of holder object.
	
	/** Base URL of the web application. */
	public String m_baseUrl;	

	/** Relative URL of the web application. */
	public String m_relUrl;

	/** Instrument conid. */
	public Integer m_conid;
	/** Instrument conid number. This is string and will take care of instruments with additional letter or dash. */
	public String m_conidExStr;
	
	/** Title of web app for window or pickerView. */
	public String m_title;
	
	/**
	 * <p><code>boolean</code> attribute whether SSO authentication should be skipped. It is used
	 * for web apps which are accessible also without SSO authentication.</p>
	 */
	public boolean m_skipSsoAuthentication = false;
	
	/** ID of news article that should be presented in web app. */
	public String m_newsArticleId;

	/** Collection of trading ineligibility reasons for the article. */
	public String[] m_tradingIneligibilityReasons;
	
	/** Company name. */
	public String m_companyName;

	/** Trade execution ID. */
	public String m_tradeExecId;
	
	/** Account Allocation group ID. */
	public String m_accountAllocationId; // Account Allocation
	
	/**
	 * Attribute with information about what action performed web application after successful
	 * authentication and navigation to HTML page.
	 */
	public SsoAction m_ssoAction;
		
	/** If java script (HTML page) fails to load. Should the page be opened in external browser? */
	public boolean m_allowNavigateInExtBrowser = false;

	/** Additional context information for web app logic. */
	public String m_context;

	/** Additional source mark who required starting the web app. Can be used to trace code of call in implementation. */
	public String m_from;

	/** List with display rules. Can be null if not set. */
	public List m_displayRules;
	
	/** List of named widgets that should be opened in floating mode. */
	public String m_widgetsList;

	/** Start snippet settings map. List of key/value records that are used during start of web app. */
	public Map m_hints;

	/** Additional lens code name to open web app with. */
	public String m_lensCodeName;
	
	/** Additional query to existing URI. */
	public Map m_uriQuery;
	
	/** Extra parameters for Web app, formatted to full query. */
	public String m_extraParamsFormatted;
	
	/** Value for 'All accounts' account that should be used on particular Web app instead of null or all used by default. */
	public String m_valueForAllAccounts;
	
	/** Simplified display of widgets. */
	public boolean m_simplifiedMode;
	
	/** Special data holder that should be used as SSO and security policy definition for case when opened is
	 * another web application in the Webview. */
	public RestWebAppSsoParamsMgr.SSOTypeForWebApps m_ssoType;
	
	/**
	 * <b>Only informative flag which can be helpful for debug reasons</b>.
	 * Indicates who requested the web application.
	 */
	public String m_srcProcess;
	
	/**
	 * <p>Get account allocation identifier.</p>
	 * @return {@link #m_accountAllocationId}
	 */
	public String accountAllocationId() {
		return m_accountAllocationId;
	}

	/**
	 * <p>Sets account allocation group identifier.</p>   
	 * @param p_accountAllocationId value for {@link #m_accountAllocationId} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder accountAllocationId(String p_accountAllocationId) {
		m_accountAllocationId = p_accountAllocationId;
		return this;
	}

	/**
	 * <p>Get setting informing about allowance of navigation also in external browser.</p>
	 * @return {@link #m_allowNavigateInExtBrowser}
	 */
	public boolean allowNavigateInExtBrowser() {
		return m_allowNavigateInExtBrowser;
	}

	/**
	 * <p>Sets setting which informs about allowance of navigation also in external browser.</p>
	 * @param p_allowNavigateInExtBrowser value for {@link #m_allowNavigateInExtBrowser} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder allowNavigateInExtBrowser(boolean p_allowNavigateInExtBrowser) {
		m_allowNavigateInExtBrowser = p_allowNavigateInExtBrowser;
		return this;
	}

	/**
	 * <p>Get base URL part for web application.</p>
	 * @return {@link #m_baseUrl}
	 */
	public String baseUrl() {
		return m_baseUrl;
	}

	/**
	 * <p>Sets base URL part for web application.</p>
	 * @param p_baseUrl value for {@link #m_baseUrl} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder baseUrl(String p_baseUrl) {
		m_baseUrl = p_baseUrl;
		return this;
	}

	/**
	 * <p>Get company name.</p>
	 * @return {@link #m_companyName}
	 */
	public String companyName() {
		return m_companyName;
	}

	/**
	 * <p>Sets company name.</p>
	 * @param p_companyName value for {@link #m_companyName} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder companyName(String p_companyName) {
		m_companyName = p_companyName;
		return this;
	}

	/**
	 * <p>Get Instrument's conid.</p>
	 * @return {@link #m_conid}
	 */
	public Integer conid() {
		return m_conid;
	}

	/**
	 * <p>Sets Instrument's conid.</p>
	 * @param p_conid value for {@link #m_conid} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder conid(Integer p_conid) {
		m_conid = p_conid;
		return this;
	}

	/**
	 * <p>Get string representation of instrument's conid which can contain special character.</p>
	 * @return {@link #m_conidExStr}
	 */
	public String conidExStr() {
		return m_conidExStr;
	}

	/**
	 * <p>Sets string representation of instrument's conid which can contain special character.</p>
	 * @param p_conid value for {@link #m_conidExStr} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder conidExStr(String p_conid) {
		m_conidExStr = p_conid;
		return this;
	}

	/**
	 * <p>Get context of web application.</p>
	 * @return {@link #m_context}
	 */
	public String context() {
		return m_context;
	}

	/**
	 * <p>Sets context of web application.</p>
	 * @param p_context value for {@link #m_context} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder context(String p_context) {
		m_context = p_context;
		return this;
	}

	/**
	 * <p>Get display rules for the web application.</p>
	 * @return {@link #m_displayRules}
	 */
	public List displayRules() {
		return m_displayRules;
	}

	/**
	 * <p>Sets display rules of web application.</p>
	 * @param p_displayRules value for {@link #m_displayRules} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder displayRules(List p_displayRules) {
		m_displayRules = p_displayRules;
		return this;
	}

	/**
	 * Extra parameters formated to full query.
	 * 
	 * @return {@link #m_extraParamsFormatted}
	 */
	public String extraParamsFormatted() {
		return m_extraParamsFormatted;
	}

	/**
	 * Set extra parameters formatted to full query.
	 * @param p_extraParamsFormatted value for {@link #m_extraParamsFormatted} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 * 
	 * @see #extraParamsFormatted()
	 */
	public RestWebAppDataHolder extraParamsFormatted(String p_extraParamsFormatted) {
		m_extraParamsFormatted = p_extraParamsFormatted;
		return this;
	}

	/**
	 * Feature to indicate 'where from' the loading of page is requested. This string can contain
	 * internal source code/process name. This can be useful especially during debugging.
	 * @return {@link #m_from}
	 */
	public String from() {
		return m_from;
	}

	/**
	 * Set 'where from' string. See {@link #from()} for details.
	 * @param p_from value for {@link #m_from} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder from(String p_from) {
		m_from = p_from;
		return this;
	}

	/**
	 * Get lens code used for web app loading.
	 * @return {@link #m_lensCodeName}
	 */
	public String lensCodeName() {
		return m_lensCodeName;
	}

	/**
	 * Set lens code name used for web apps loading.
	 * @param p_lensCodeName value for {@link #m_lensCodeName} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder lensCodeName(String p_lensCodeName) {
		m_lensCodeName = p_lensCodeName;
		return this;
	}

	/**
	 * Get ID of news which should be displayed/used in web app.
	 * @return {@link #m_newsArticleId}
	 */
	public String newsArticleId() {
		return m_newsArticleId;
	}

	/**
	 * Set Id of news article that should be displayed/used in web application.
	 * @param p_newsArticleId value for {@link #m_newsArticleId} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder newsArticleId(String p_newsArticleId) {
		m_newsArticleId = p_newsArticleId;
		return this;
	}

	/**
	 * Get relative URL that should be used for loading special web application.
	 * @return {@link #m_relUrl}
	 */
	public String relUrl() {
		return m_relUrl;
	}

	/**
	 * Set relative part of URL to be used for web application loading.
	 * @param p_relUrl value for {@link #m_relUrl} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder relUrl(String p_relUrl) {
		m_relUrl = p_relUrl;
		return this;
	}

	/**
	 * Get simplifies mode of web app.
	 * @return {@link #m_simplifiedMode}
	 */
	public boolean simplifiedMode() {
		return m_simplifiedMode;
	}

	/**
	 * Set setting that specifies that web application should be loaded in simplifies mode.
	 * @param p_simplifiedMode value for {@link #m_simplifiedMode} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder simplifiedMode(boolean p_simplifiedMode) {
		m_simplifiedMode = p_simplifiedMode;
		return this;
	}

	/**
	 * Get setting informing that web application is loaded without authentication.
	 * @return {@link #m_skipSsoAuthentication}
	 */
	public boolean skipSsoAuthentication() {
		return m_skipSsoAuthentication;
	}

	/**
	 * Set setting that web application is loaded without SSO authentication.
	 * @param p_skipSsoAuthentication value for {@link #m_skipSsoAuthentication} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder skipSsoAuthentication(boolean p_skipSsoAuthentication) {
		m_skipSsoAuthentication = p_skipSsoAuthentication;
		return this;
	}

	/**
	 * Get information about source code/component for which web application was requested.
	 * @return {@link #m_srcProcess}
	 */
	public String srcProcess() {
		return m_srcProcess;
	}

	/**
	 * Set source code/component for which web application was processed.
	 * @param p_srcProcess value for {@link #m_srcProcess} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder srcProcess(String p_srcProcess) {
		m_srcProcess = p_srcProcess;
		return this;
	}

	/**
	 * Get action which should be performed after navigation to the HTML page.
	 * @return {@link #m_ssoAction}
	 */
	public SsoAction ssoAction() {
		return m_ssoAction;
	}

	/**
	 * Set action which should be performed by web application after navigation to HTML page.
	 * @param p_ssoAction value for {@link #m_ssoAction} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder ssoAction(SsoAction p_ssoAction) {
		m_ssoAction = p_ssoAction;
		return this;
	}

	/**
	 * Get special data holder that should be used as SSO and security policy definition for case when opened is
     * another web application in the Webview.
	 * @return {@link #m_ssoType}
	 */
	public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType() {
		return m_ssoType;
	}

	/**
	 * Set special SSO and security policy defining data holder for defining linked web application.
	 * @param p_ssoType value for {@link #m_ssoType} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder ssoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps p_ssoType) {
		m_ssoType = p_ssoType;
		return this;
	}

	/**
	 * Get title of web application.
	 * @return {@link #m_title}
	 */
	public String title() {
		return m_title;
	}

	/**
	 * Set title of web application.
	 * @param p_title value for {@link #m_title} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder title(String p_title) {
		m_title = p_title;
		return this;
	}

	/**
	 * Get trade execution data ID.
	 * @return {@link #m_tradeExecId}
	 */
	public String tradeExecId() {
		return m_tradeExecId;
	}

	/**
	 * Set trade execution identifier.
	 * @param p_tradeExecId value for {@link #m_tradeExecId} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder tradeExecId(String p_tradeExecId) {
		m_tradeExecId = p_tradeExecId;
		return this;
	}

	/**
	 * Get list of trading ineligibility reasons for article.
	 * @return {@link #m_tradingIneligibilityReasons}
	 */
	public String[] tradingIneligibilityReasons() {
		return m_tradingIneligibilityReasons;
	}

	/**
	 * Set array with trading ineligibility reasons for article
	 * @param p_tradingIneligibilityReasons value for {@link #m_tradingIneligibilityReasons} filed
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder tradingIneligibilityReasons(String[] p_tradingIneligibilityReasons) {
		m_tradingIneligibilityReasons = p_tradingIneligibilityReasons;
		return this;
	}

	/**
	 * Get additional URI query.
	 * @return m_uriQuery
	 */
	public Map uriQuery() {
		return m_uriQuery;
	}

	/**
	 * Set additional URI query.
	 * @param p_uriQuery value for {@link #m_uriQuery} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder uriQuery(Map p_uriQuery) {
		m_uriQuery = p_uriQuery;
		return this;
	}

	/**
	 * Get value which should be used as value of 'All accounts' value.
	 * @return {@link #m_valueForAllAccounts}
	 */
	public String valueForAllAccounts() {
		return m_valueForAllAccounts;
	}

	/**
	 * Set standard value for 'All accounts' account which should be used in web application.
	 * @param p_valueForAllAccounts value for {@link #m_valueForAllAccounts} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder valueForAllAccounts(String p_valueForAllAccounts) {
		m_valueForAllAccounts = p_valueForAllAccounts;
		return this;
	}

	/**
	 * Get widget list that should be opened in floating mode.
	 * @return {@link #m_widgetsList}
	 */
	public String widgetsList() {
		return m_widgetsList;
	}

	/**
	 * Set widget list that should be opened in floating mode.
	 * @param p_widgetsList value for {@link #m_widgetsList} field
	 * @return modified instance of {@link RestWebAppDataHolder} to allow method chaining
	 */
	public RestWebAppDataHolder widgetsList(String p_widgetsList) {
		m_widgetsList = p_widgetsList;
		return this;
	}
	
}
