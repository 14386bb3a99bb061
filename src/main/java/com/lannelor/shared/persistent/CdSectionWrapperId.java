/*
 * Keeps the list of contract-details sections, which is a fixed set of built-in sections plus web
 * sections built from descriptor JSON files. The static initializer fills s_staticSections, and
 * the features listener then rebuilds s_allSections through initAllSections when the app starts,
 * or empties it on reconfigure. initAllSections maps each web-app type to a base URL, creates a
 * dynamic section for each qd_sections entry, lets web sections take the place of built-in ones
 * using the rules from initReplaceRules, and then inserts special sections at the front. byId,
 * isSectionAllowed, allAllowedValues and resolveSectionIds all read whatever list s_allSections
 * holds at the time of the call, so they find nothing until initAllSections has run.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.IFeaturesListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BidrectionalMap;
import utils.S;

import melneno.WebAppDescriptorsMetaData;

public class CdSectionWrapperId {
	/**
	 * Lookup key that byId compares against; for web sections it is the server tag with the "r2_"
	 * prefix added.
	 */
	public final String m_id;
	/**
	 * Raw server tag; it stays null for every section built with the short constructors.
	 */
	public final String m_serverId;
	
	public static final CdSectionWrapperId LEG
		= new CdSectionWrapperId("legs", R.string.LEGS_HEADER);

	public static final CdSectionWrapperId PERFORMANCE_DETAILS
		= new CdSectionWrapperId("performance_details",
									   R.string.PERFORMANCE_DETAILS, true);

	public static final CdSectionWrapperId MKT_DATA 
		= new CdSectionWrapperId("mkt_data", R.string.MARKET_DATA, true);

	public static final CdSectionWrapperId COMBO_MARGIN
		= new CdSectionWrapperId("combo_margin",
									   R.string.MARGIN_REQUIREMENTS_PER_COMBO, true);
	
	public static final CdSectionWrapperId POSITION
		= new CdSectionWrapperId("position", R.string.POSITION);
	
	public static final CdSectionWrapperId ORDERS
		= new CdSectionWrapperId("orders", R.string.ORDERS);

	public static final CdSectionWrapperId RELATED_POS 
		= new CdSectionWrapperId("related_positions",
									   R.string.RELATED_POSITIONS, true);

	public static final CdSectionWrapperId UNDERLYING 
		= new CdSectionWrapperId("underlying", R.string.UNDERLYING, true);

	public static final CdSectionWrapperId BOND
		= new CdSectionWrapperId("bond", R.string.BOND_DETAILS);
	
	public static final CdSectionWrapperId ASX_CONTRACT_DESCRIPTION
		= new CdSectionWrapperId("asx", R.string.FINANCIAL_INSTRUMENT_DESCRIPTION);
	
	public static final CdSectionWrapperId FUND
		= new CdSectionWrapperId("fund", R.string.FUND_DESCRIPTION);
	
	public static final CdSectionWrapperId CALENDAR
		= new CdSectionWrapperId("calendar", R.string.CALENDAR, true);

	public static final CdSectionWrapperId IBOT
		= new CdSectionWrapperId("ibot", R.string.ASK_IBOT_TXT, true);

	public static final CdSectionWrapperId ALIGNMENTS
		= new CdSectionWrapperId("alignments", R.string.ALIGNMENT_TITLE, true);

	public static final CdSectionWrapperId GREEKS
		= new CdSectionWrapperId("greeks", R.string.GREEKS, true);

	public static final CdSectionWrapperId OPTION_EXERCISE
		= new CdSectionWrapperId("option_exercise", R.string.OPTION_EXERCISE, true);

	/**
	 * Replaced as a whole by initAllSections and by the listener rather than edited in place, so a
	 * caller still holding the old list keeps a complete list.
	 */
	public static List<CdSectionWrapperId> s_allSections
		= new ArrayList<CdSectionWrapperId>();
	
	/**
	 * Written only by initStaticSections; isDynamicSection tests membership here, which makes
	 * ALIGNMENTS and every web section count as dynamic.
	 */
	public static final List<CdSectionWrapperId> s_staticSections
		= new CopyOnWriteArrayList<CdSectionWrapperId>();
	
	/**
	 * Maps each built-in section to the set of web section ids that may replace it; getByKey
	 * returns a Set, so FUND can carry both the keyProfile and the objective id. initReplaceRules
	 * replaces the whole map.
	 */
	public static BidrectionalMap<  CdSectionWrapperId,
									String
								  > s_nativeToWebSectionReplacementRules
		= new BidrectionalMap<  CdSectionWrapperId,
								String
							  >();	// 1 native can be replaced by > 1 web
	
	static {
		// Static initializers run in textual order, so the constants above already exist here; if
		// they were declared below this block, the list would hold nulls.
		initStaticSections();		
	}	
	
	public static final IFeaturesListener s_featuresListener
		= new IFeaturesListener() {
			@Override
			public boolean invokeInUiThread() {
				return false;
			}

			@Override
			public void update(	AllowedFeatures allowedFeatures, 
								boolean isStartAppNotReconfigure) {
				// On start the list is rebuilt; any exception is only logged, and s_allSections
				// then keeps its previous value because it is assigned as the last step of
				// initAllSections.
				if (isStartAppNotReconfigure) {
					try {
						initAllSections();
					} catch (Exception e) {
						S.warning(
							"CdSectionWrapperId.IFeaturesListener.update can't init CD sections. Reading file error: "
							+ e.getMessage()
						);
					}
				}
					
				else {
					s_allSections = new ArrayList<CdSectionWrapperId>();	// drop all sections
				}
			}
		};
	
	/**
	 * Registers the listener with the shared feature set; pair it with finishListenAllowedFeatures
	 * so the same instance is removed.
	 */
	public static void startListenAllowedFeatures() {
		Control.instance().allowedFeatures().addListener(s_featuresListener);
	}
	
	public static void finishListenAllowedFeatures() {
		Control.instance().allowedFeatures().removeListener(s_featuresListener);
	}
	
	/**
	 * Holds a section's base URL, path and more-URL; all three take part in equality, and any of
	 * them may be null.
	 */
	public static class UrlHolder {
		public final String m_baseUrl;
		public final String m_sectionUrl;
		public final String m_moreUrl;
		
		@Override
		public boolean equals(Object obj) {
			boolean eq = false;
			
			if (obj instanceof UrlHolder) {
				UrlHolder other = (UrlHolder) obj;
				eq = BaseUtils.equals(m_baseUrl, other.m_baseUrl)
					 && BaseUtils.equals(m_sectionUrl, other.m_sectionUrl)
					 && BaseUtils.equals(m_moreUrl, other.m_moreUrl);
			}
			
			return eq;
		}

		@Override
		public int hashCode() {
			// XOR of the three hashes, with null counting as 0, so holders that are equal field by
			// field hash the same.
			int hashCode = (m_baseUrl != null ? m_baseUrl.hashCode() : 0);
			
			hashCode ^= (m_sectionUrl != null ? m_sectionUrl.hashCode() : 0);
			hashCode ^= (m_moreUrl != null ? m_moreUrl.hashCode() : 0);
			
			return hashCode; 
		}

		public UrlHolder(	String baseUrl,
							String sectionUrl,
							String moreUrl) {
			m_baseUrl = baseUrl;
			m_sectionUrl = sectionUrl;
			m_moreUrl = moreUrl;
		}

		public String baseUrl() {
			return m_baseUrl;
		}

		public String moreUrl() {
			return m_moreUrl;
		}

		public String sectionUrl() {
			return m_sectionUrl;
		}		
	}
	
	/**
	 * Integer.MIN_VALUE means there is no string resource; web sections use it and take their
	 * caption from m_caption instead.
	 */
	public int m_captionId;
	public String m_caption;
	public UrlHolder m_url;
	public String m_type;
	public final boolean m_removable;
	public final boolean m_selectedByDefault;
	
	/**
	 * A literal caption wins, then the resource string; chart_disclaimer has neither, so it
	 * returns "".
	 */
	public String caption() {
		String res;
		
		if (BaseUtils.isNotNull(m_caption))
			res = m_caption;
		
		else {
			res = (m_captionId != Integer.MIN_VALUE
				   ? L.getString(m_captionId)
				   : "");	// no caption, e.g. chart_disclaimer
		}
		
		return res;
	}
	
	/**
	 * Built-in section with no server id, URL or type, selected by default; removable comes from
	 * the caller.
	 */
	public CdSectionWrapperId(	String id,
									   int captionId,
									   boolean removable) {
		this(	id,
				null,
				captionId,
				null,
				null,
				null,
				removable,
				true	// selected by default
			);
	}

	/**
	 * Same as the constructor above, but the section cannot be removed.
	 */
	public CdSectionWrapperId(String id, int captionId) {
		this(	id,
				null,
				captionId,
				null,
				null,
				null,
				false,
				true	// selected by default
			);
	}

	public CdSectionWrapperId(	String id,
									   String serverId,
									   int captionId,
									   String caption,
									   UrlHolder url,
									   String type,
									   boolean removable,
									   boolean selectedByDefault) {
		m_id = id;
		m_serverId = serverId;
		m_captionId = captionId;
		m_caption = caption;
		m_url = url;
		m_type = type;
		m_removable = removable;
		m_selectedByDefault = selectedByDefault;
	}
	
	/**
	 * Clears the list before refilling it, so repeated calls never duplicate entries;
	 * initAllSections copies this order as the start of s_allSections.
	 */
	public static void initStaticSections() {
		List<CdSectionWrapperId> cdSections = s_staticSections;
		
		cdSections.clear();
		
		cdSections.addAll
			(Arrays.asList	// internal
				 (
					CdSectionWrapperId.LEG,
					CdSectionWrapperId.PERFORMANCE_DETAILS,
					CdSectionWrapperId.MKT_DATA,
					CdSectionWrapperId.COMBO_MARGIN,
					CdSectionWrapperId.POSITION,
					CdSectionWrapperId.ORDERS,
					CdSectionWrapperId.RELATED_POS,
					CdSectionWrapperId.UNDERLYING,
					CdSectionWrapperId.BOND,
					CdSectionWrapperId.FUND,
					CdSectionWrapperId.ASX_CONTRACT_DESCRIPTION,
					CdSectionWrapperId.CALENDAR,
					CdSectionWrapperId.IBOT,
					CdSectionWrapperId.GREEKS,
					CdSectionWrapperId.OPTION_EXERCISE
				 )
			);		
	}
	
	
	/**
	 * Builds the rules in a local map and assigns it only at the end, so readers never see a
	 * half-filled map. FUND always gets the objective rule and gets the keyProfile rule only when
	 * that feature is allowed; CALENDAR gets a rule only when the calendar is allowed.
	 */
	public static void initReplaceRules() {
		BidrectionalMap<  CdSectionWrapperId,
						  String
						> replaceRules
			= new BidrectionalMap<  CdSectionWrapperId,
									String
								  >();
		
		AllowedFeatures features
			= Control.instance().allowedFeatures();
		
		if (features.allowKeyProfileForFundSectype())
			replaceRules.put(	FUND,
								localIdForR2Section("keyProfile"));
		
		replaceRules.put(FUND,
						 localIdForR2Section	
							 (
								AllowedFeatures.useHsbcUi()
								? "objective_hsbc"
								: "objective"
							 )
					);
		
		if (features.allowCalendar())
			replaceRules.put(	CALENDAR,
								localIdForR2Section("calendar"));
				
		s_nativeToWebSectionReplacementRules
			= replaceRules;
	}
	
	/**
	 * Adding the prefix is idempotent: "news" becomes "r2_news", and "r2_news" stays as it is.
	 */
	public static String localIdForR2Section(String idFromServer) {
		return	(	BaseUtils.isNull(idFromServer)
					|| idFromServer.startsWith("r2_")
				 ?	idFromServer
				 :	("r2_" + idFromServer)
				);
	}
	
	public static CdSectionWrapperId byId(String id) {
		return byId(s_allSections, id);
	}

	/**
	 * Linear search that returns the first match. A null id returns null without logging; an
	 * unknown id is logged at debug level and also returns null.
	 */
	public static CdSectionWrapperId byId(	List<CdSectionWrapperId> ids,
												 String id) {
		CdSectionWrapperId result = null;
		
		if (BaseUtils.isNotNull(id)) {
			for (CdSectionWrapperId sectionWrapper : ids) {
				if (sectionWrapper.id().equals(id)) {
					result = sectionWrapper;
					break;
				}
			}
			
			if (result == null)	// found unknown id
				S.debug("Unknown CdSectionWrapperId:" + id + " !");
		}	// if id specified
		
		return result;
	}
	
	/**
	 * Each feature gate applies only to its own section, and every other section is allowed. The
	 * web ids are resolved through the current s_allSections, so when, for example, r2_news is not
	 * loaded, that branch cannot match. Example: a loaded r2_analyst_forecast section is allowed
	 * only if allowResearch() is true.
	 */
	public boolean isSectionAllowed() {
		AllowedFeatures features
			= Control.instance().allowedFeatures();
		
		return (	BaseUtils.equals(this, IBOT)
					? features.allowIBotShortcuts()
					: (	BaseUtils.equals(this, PERFORMANCE_DETAILS)
						? AllowedFeatures.allowPerformanceDetails()
						: (	BaseUtils.equals(this, BOND)
							? features.allowBondTrading()
							: (	BaseUtils.equals(this, CALENDAR)
								? features.allowCalendar()
								: (	BaseUtils.equals
										(	this,
											byId(localIdForR2Section("news"))
										 )
									? features.allowWebNews()
									: (	BaseUtils.equals
											(	this,
												byId(localIdForR2Section("keyProfile"))
											 )
										? features.allowKeyProfileForFundSectype()
										: (	(	BaseUtils.equals
													(	this,
														byId
															(	localIdForR2Section
																	("analyst_ratings")
															 )
													 )
													||
													BaseUtils.equals
														(	this,
															byId
																(	localIdForR2Section
																		("analyst_forecast")
																 )
														 )
												)
											   ?	features.allowResearch()
											   :	true
											  )
										  )
									  )
								  )
							  )
						  )
					  );
	}
	
	/**
	 * Relies on equals, so a copy with equal fields counts as static; the crypto and disclaimer
	 * sections override this to report false.
	 */
	public boolean isDynamicSection() {
		return !s_staticSections.contains(this);
	}
	
	/**
	 * LinkedHashMap keeps the s_allSections order; each allowed section maps to its
	 * selected-by-default flag.
	 */
	public static Map allAllowedValues() {
		Map<CdSectionWrapperId,Boolean>
			res
				= new LinkedHashMap<CdSectionWrapperId,Boolean>();
		
		for (CdSectionWrapperId contractDetailsSection : s_allSections) {
			if (contractDetailsSection.isSectionAllowed())
				res.put	(	contractDetailsSection,
							contractDetailsSection.selectedByDefault()
						);
		}	// for contractDetailsSection
		
		return res;
	}

	// Rebuilds the section list: static sections plus web sections read from the descriptor files.
	@SneakyThrows
	public static synchronized void initAllSections() {
		// Starts from a copy of the static sections; when neither feature flag is on, this copy is
		// the whole result.
		List<CdSectionWrapperId>
			allSections
				= new ArrayList<CdSectionWrapperId>(s_staticSections);
		
		Control control = Control.instance();
		
		if (	control.allowedFeatures().allowReuters2CDSections()
				||
				control.allowedFeatures().contractDetails4Allowed()
		) {	// static + CD sections from server
			String basicSectionsDescriptionJson = null;
				
			WebAppDescriptorsMetaData descriptor
				= WebAppDescriptorsMetaData.WEBAPPS;
	
			basicSectionsDescriptionJson
				= descriptor.readFile();
					
			// If the webapps file is empty, only the error is logged, and the result falls back to
			// the static copy with the replacement rules left as before.
			if (BaseUtils.isNotNull(basicSectionsDescriptionJson)) {
				// The rules must be rebuilt before the replacement loop below reads them.
				initReplaceRules();
				
				JSONObject jo;
				Map<String,String> typeToBasicURL
					= new HashMap<String,String>();
					
				// type -> base URL
				try {
					// Entries that lack a type or URL are skipped. On a parse error, the mappings
					// added before the failure are kept and the build goes on.
					jo = new JSONObject(basicSectionsDescriptionJson);
					JSONArray ja = jo.getJSONArray("webapps");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject json = ja.getJSONObject(i);
						String type = json.optString("type");
						String baseUrl = json.optString("url");

						if (	BaseUtils.isNotNull(type)
								&&
								BaseUtils.isNotNull(baseUrl)
							)
							typeToBasicURL.put	(
													type,
													baseUrl
												);
						else
							S.err("CdSectionWrapperId.initializeAllSections: wrong URL description="
										 + json
										);
					}	// for i mappings
				} catch (JSONException e) {
					S.err("CdSectionWrapperId.initializeAllSections: JSON parse error. Data = "
								 + basicSectionsDescriptionJson
								);
				}
				
				boolean reuters2
					= RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();

				String contractDetails4Json = null;
				JSONObject jsonObject4 = null;
				
				// Dynamic sections come only from qd_sections, which is read only when the
				// REUTERS2 SSO type is allowed.
				if (reuters2) {	// check if reuters2 got CD sections
					descriptor = WebAppDescriptorsMetaData.QD_SECTIONS;
					
					try {
						contractDetails4Json = descriptor.readFile();
						boolean contractDetails4FileExists = (contractDetails4Json.isEmpty() == false);
						if (contractDetails4FileExists) {
							jsonObject4 = new JSONObject(contractDetails4Json);

							JSONArray ja
								= jsonObject4.getJSONArray("qd_sections");

							for (int i = 0; i < ja.length(); i++) {
								JSONObject json = ja.getJSONObject(i);
								
								String 	type = json.optString("type"),
										serverBackendSectionId = json.optString("url"),
										more_url = json.optString("more_url"),
										
										baseUrl = typeToBasicURL.get(type);	
								
								// A missing base URL is only logged; the section is still created
								// with a null base URL.
								if (BaseUtils.isNull(baseUrl))
									S.err	(String.format
														(	"CdSectionWrapperId.initializeDynamicSections: didn't find base URL for type=%s(%s)",
															type,
															json
														 )
													);
								
								String serverId = json.optString("tag");
								
								// The id becomes "r2_" plus the tag, and the caption comes from
								// "name" because captionId is MIN_VALUE; web sections are
								// removable and selected by default.
								CdSectionWrapperId cdSection
									= new CdSectionWrapperId	(	
																	localIdForR2Section(serverId),
																	
																	serverId,
																	
																	Integer.MIN_VALUE,
																	json.optString("name"),
																	new UrlHolder	(
																						baseUrl,
																						serverBackendSectionId,
																						more_url
																					),
																	type,
																	true,
																	true
																);

								// Duplicates are judged by equals, so two entries with the same
								// tag but different names are both kept.
								if (!allSections.contains(cdSection))
									allSections.add(cdSection);
							}	// for i
						} else {
							S.err("CD sections JSON has zero length.");
						}
					} catch (JSONException e) {
						S.err("CD sections JSON parse error. Data = "
									 + contractDetails4Json
									);
					}
				}	// if reuters2

				List<CdSectionWrapperId> allSectionsAfterReplace
					= new ArrayList<CdSectionWrapperId>();

				// Built-in sections come first in allSections, so each one is reached before its
				// web replacers. Example: FUND with rules {r2_keyProfile, r2_objective} where only
				// r2_objective is loaded puts r2_objective in FUND's place, and the later
				// r2_objective entry is skipped because it is already present. If no replacer is
				// loaded, FUND stays.
				for (CdSectionWrapperId section : allSections) { // native sections with replace
					Set<String>	webReplaced
						= s_nativeToWebSectionReplacementRules.getByKey(section);

					if (webReplaced != null) {	// native -> > 1 web
						boolean replaced = false;

						for (String webSectId : webReplaced) {
							CdSectionWrapperId webSection = byId(allSections, webSectId);

							if (webSection	!= null) {	// found web replacer for native CS
								allSectionsAfterReplace.add(webSection);
								replaced = true;
							}
						}	// for webSectId

						if (!replaced)
							allSectionsAfterReplace.add(section);	// remain native if not replaced
					} else if (!allSectionsAfterReplace.contains(section)) {	// skip if already added in place of a native
						allSectionsAfterReplace.add(section);
					}
				}	// for section
				
				AllowedFeatures features = control.allowedFeatures();
				
				boolean 	allowImpactLens = features.allowImpactLens(),
							allowFinLens	= features.allowFinLens();
				
				if (	allowImpactLens
						||
						allowFinLens
				) {
					// ALIGNMENTS takes the r2_sv slot to keep its position, or is appended if
					// r2_sv is absent.
					int sv_sec_idx	= allSectionsAfterReplace.indexOf(byId(allSectionsAfterReplace, localIdForR2Section("sv")));

					if (sv_sec_idx != -1)
						allSectionsAfterReplace.set(sv_sec_idx, ALIGNMENTS);
					else
						allSectionsAfterReplace.add(ALIGNMENTS);
				}
				
				// Drops r2_sv even when no lens feature is allowed; after the lens replacement
				// byId finds nothing, so the remove does nothing.
				allSectionsAfterReplace
					.remove
						(	byId	(	allSectionsAfterReplace,
										localIdForR2Section("sv")
									)
						);

				// Hot news is added only when the webapps file gave a base URL for the type
				// "lasthot".
				if (features.allowHotNews()) {
					String baseUrl = typeToBasicURL.get("lasthot");
					
					if (BaseUtils.isNotNull(baseUrl))
						allSectionsAfterReplace	.add	(	0,
															new CdSectionWrapperId
																(	
																	localIdForR2Section("lasthot"),
																	"lasthot",
																	Integer.MIN_VALUE, L.getString(R.string.HOT_NEWS_SECTION_TITLE),
																	new UrlHolder	(	baseUrl,
																						null,
																						null
																					),
																	"lasthot",
																	true,
																	true
																)
														);
				}
				
				// Each insert goes to index 0, so the final front order is chart_disclaimer,
				// crypto_clarification, then the hot news section.
				if (	(	features.allowMultiCrypto()
							||
							features.allowMultiCrypto()
						)
					 	&&
					 	AppType.currentApp() != AppType.ATWS
				   )
					allSectionsAfterReplace
						.add	(	0,
									new CdSectionWrapperId
											(	"crypto_clarification",
												R.string.CRYPTO,
												false
											)
										{
											// Not in s_staticSections, so without this override
											// the section would count as dynamic.
											@Override
											public boolean isDynamicSection() {
												return false;
											}
										}
								);

				// chart_disclaimer goes first
				if (AppType.currentApp() != AppType.ATWS)
					allSectionsAfterReplace
						.add	(	0,
									new CdSectionWrapperId
											(	"chart_disclaimer",
												Integer.MIN_VALUE,
												false
											)
										{
											@Override
											public boolean isDynamicSection() {
												return false;
											}
										}
								);

				// Only this branch replaces the list with the reordered result; the other paths
				// keep the copy made at the start.
				allSections = allSectionsAfterReplace;
			}	// if basic descriptor file read
			else {
				S.err("CDSectionWrapperId.initAllSections can't init sections. Empty file "
					  + descriptor.encryptUserFileName());
			}
		}

		// Single assignment at the end, so a failed build leaves the old list in place.
		s_allSections = allSections;
	}
	
	/**
	 * Resolves through the current s_allSections. Unknown ids are dropped, duplicates collapse,
	 * the input's iteration order is kept, and a null set gives an empty result.
	 */
	public static Set<CdSectionWrapperId> resolveSectionIds(Set<String> ids) {
		Set<CdSectionWrapperId> res
			= new LinkedHashSet<CdSectionWrapperId>();
		
		CdSectionWrapperId cdSection;
		
		if (!S.isNull(ids))
			for (String id : ids) {
				cdSection = CdSectionWrapperId.byId(id);
				if (cdSection != null)
					res.add(cdSection);
			}
		
		return res;
	}
	
	/**
	 * Returns null for a null section or for a section that has no replacement rule.
	 */
	public static Set<String> nativeToWebSections(CdSectionWrapperId native_) {
		return (	native_ != null
					? s_nativeToWebSectionReplacementRules.getByKey(native_)
					: null
				);
	}
	
	/**
	 * Reverse lookup: returns the built-in sections that the given web id replaces, or null for a
	 * null id.
	 */
	public static Set<CdSectionWrapperId> webToNativeSection(String webId) {
		return (	BaseUtils.isNotNull(webId)
					? s_nativeToWebSectionReplacementRules.getKeyByValue(webId)
					: null
				);
	}
	
	/**
	 * Compares id, captionId, caption, URL and both flags, but not serverId or type; the anonymous
	 * subclasses pass the instanceof test, so they can equal plain instances.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean r = (obj == this);
		
		if (!r) {
			r = obj instanceof CdSectionWrapperId;
			
			if (r) {
				CdSectionWrapperId 	other = (CdSectionWrapperId) obj;
				
				r = (	(	BaseUtils.equals(m_id, other.m_id)
							&&
							m_captionId == other.m_captionId
							&&
							BaseUtils.equals(m_caption, other.m_caption)
							&&
							BaseUtils.equals(m_url, other.m_url)
							&&
							m_removable == other.m_removable
							&&
							m_selectedByDefault == other.m_selectedByDefault
						 )
					);
			}
		}
		
		return r;
	}

	@Override
	public int hashCode() {
		// Weighted sum of the same fields that equals compares; int overflow simply wraps, and a
		// null URL counts as 0.
		return (	(BaseUtils.notNull(m_id).hashCode() * 2)
					+
					(m_captionId * 3)
					+
					(BaseUtils.notNull(m_caption).hashCode() * 5)
					+
					((m_url != null ? m_url.hashCode() : 0) * 7)
					+
					(m_removable ? 11 : -11)
					+
					(m_selectedByDefault ? 13 : -13)
				);
	}
	
	public String toString() {
		StringBuilder sb
			= new StringBuilder("id=" + m_id);
		
		if (BaseUtils.isNotNull(m_caption)) {
			sb.append(",");
			sb.append("caption=");
			sb.append(m_caption);
		}
		
		if (BaseUtils.isNotNull(m_type)) {
			sb.append(",");
			sb.append("type=");
			sb.append(m_type);
		}
		
		if (m_url != null) {
			sb.append(",");
			sb.append("url=");
			// Base URL and section path are appended with no separator between them.
			sb.append(m_url.m_baseUrl);
			sb.append(m_url.m_sectionUrl);
			sb.append("/moreUrl=");
			sb.append(m_url.m_moreUrl);
		}
		
		sb.append(m_removable ? ", removable" : "none-removable");
		sb.append(m_selectedByDefault ? ", ON by default" : "OFF by default");
		
		return sb.toString();
	}

	public int captionId() {
		return m_captionId;
	}

	public String id() {
		return m_id;
	}

	public boolean removable() {
		return m_removable;
	}		
	
	public boolean selectedByDefault() {
		return m_selectedByDefault;
	}

	public String serverId() {
		return m_serverId;
	}

	public String type() {
		return m_type;
	}

	public UrlHolder url() {
		return m_url;
	}
}
