/*
 * Requests the SSO links, plus deposit, withdraw and REST API links in an impact build, in one
 * multi-link request to the links cache. On success the whole map is logged with user mentions
 * masked, and only the SSO list is passed on to SsoAction. A failure is only logged.
 */
package com.lannelor.shared.activity.links;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;
import control.LinksCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;

import ssoserver.SsoAction;

import utils.NamedLogger;
import utils.S;

public abstract class SsoLinks {
	public static final ILog s_logger = new NamedLogger("SsoLinks");

	public static void requestSsoLinks() {
		List linksRequest = new ArrayList();

		linksRequest.add( "SSO");
		if( AllowedFeatures.impactBuild() ) {
			linksRequest.add( "account_deposit" );
			linksRequest.add( "account_withdraw" );
			linksRequest.add( "rest_api" );
		}

		LinksCache.instance().requestMultiLinks( linksRequest, new ILinksProcessor() {
			
			@Override
			public void onLinks( Map mapLinks ) {
				String linksStr = mapLinks.toString();
				linksStr = BaseUtils.isNotNull( linksStr) ? BaseUIUtil.obfuscateUserMentionsForLog( linksStr) : linksStr;
				s_logger.log( "requestSsoLinks.ILinksProcessor.onLinks: " + linksStr );
				
				// Any other link types in the map are not used here.
				SsoAction.updateLinks( (List)mapLinks.get( "SSO") );
			}
			
			@Override
			public void fail( String errorMsg ) {
				S.warning( "requestSsoLinks.ILinksProcessor.fail: " + errorMsg);
			}
		} );
	}
}
