/*
 * Loads the links of one type for a screen and feeds them to an adapter that subclasses supply.
 * init stores the provider and type, then either uses cached data or seeds one link from the
 * control's NSE string and requests the rest from the links manager. Results come back through an
 * ILinksProcessor and are appended to m_links on the UI thread. They switch the screen between the
 * list and an empty-state prompt. All UI work goes through the provider's activity, so callbacks
 * that arrive after unbind are dropped.
 */
package com.lannelor.shared.activity.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;
import links.LinksDescriptor;

import utils.S;
import utils.StringUtils;

public abstract class BaseLinksLogic {
	
	public enum STATE {
		OK, LOADING, FAILED, NO_DATA
	}

	public ILinksListProvider m_provider;
	public String m_linksType;
	
	/**
	 * This list grows with every addLinks call and is handed to the adapter as is; nothing here
	 * removes duplicates.
	 */
	public final List m_links = new ArrayList();
	
	public void init( ILinksListProvider provider, Bundle bundle) {
		m_provider = provider;
		if( bundle != null) {
			m_linksType = bundle.getString( "com.lannelor.activity.links.linksType" ); 			
		}
	
		if( loadFromCache() ) {
			// loaded
		} else {
			String nseLinks = Control.instance().nseLinks();
			if( allowNseLinks() && BaseUtils.isNotNull( nseLinks)) {
				List newLinks = new ArrayList();
				// The NSE string holds pipe-separated parts, so "a|b" yields two parts and one
				// link, while a single part adds nothing.
				List nseParts =  StringUtils.split( nseLinks, "|");
				if( nseParts.size() > 1) { // url & header
					newLinks.add( new LinkData( "", (String)nseParts.get(0), (String)nseParts.get(1), null) );
				}
				addLinks( newLinks);
			}
			
			// This runs after the NSE seed, so the OK or NO_DATA status set by addLinks is
			// replaced by LOADING until the request answers.
			requestLinks();
		}
	}

	public Activity getActivity() {
		return m_provider != null ? m_provider.getActivity() : null;
	}

	public void requestLinks() {
		setStatus( STATE.LOADING);
		UARDataManager.INSTANCE.getOrRequestLinks( m_linksType, getLinkProcessor());
	}

	public void onFail( final String errorMsg) {
		logFail( errorMsg);
	
		runOnUiThread( new Runnable(){
	
			@Override
			public void run() {
				setStatus( STATE.FAILED);
			}
		});
	}
	public void logFail( final String errorMsg) {
		S.warning( "requestLinks.failed: " + errorMsg);
	}

	public void runOnUiThread( Runnable runnable) {
		Activity activity = getActivity();
		if( activity != null)
			activity.runOnUiThread( runnable);
	}

	public void startActivity( Intent intent) {
		Activity activity = getActivity();
		if( activity != null)
			activity.startActivity( intent);
	}

	public void setStatus( STATE newState) {
		// Only FAILED and NO_DATA pick a prompt string; other states keep the Integer.MAX_VALUE
		// marker, which the check below tests before clearing the adapter.
		int emptyPromptId = Integer.MAX_VALUE;
		if( newState == STATE.FAILED) emptyPromptId = R.string.LOADING_DATA_FAILED;
		else if( newState == STATE.NO_DATA) emptyPromptId = R.string.NO_DATA;
		
		if( BaseUtils.isNull( emptyPromptId) == false ) {
			setAdapterData( new ArrayList() );
			setEmptyTextViewData( emptyPromptId);
		}
	}

	public void addLinks( List links) {
		if( !links.isEmpty() ) {
			m_links.addAll( links );
			setAdapterData( m_links);
		}
		// The status is NO_DATA only while m_links is still empty after this call, so an empty
		// batch that follows earlier links keeps OK.
		setStatus( ( m_links.isEmpty() ? STATE.NO_DATA : STATE.OK) );
	}

	public void openUrl( Context context, final LinkData ld ) {
		if( ld != null && !BaseUtils.isNull( ld.url() ) ) {
			// Links flagged for bulletins open the bulletin screen and skip all URL handling.
			if( bulletins( ld))
				return;

			// FAQUtils
			if( LinksDescriptor.getByLinkKey( ld.id()) == LinksDescriptor.GETTING_STARTED_FAQ) {
				FAQUtils.openFaq( context, "get_started_with_android", ld.header(), true);
			} else {
				BaseClient.instance().openUrl( ld.url() , true, ld.header() );
			}
		}
	}

	public final boolean bulletins( LinkData ld) {
		boolean opened = false;
		Activity activity = getActivity();
		if( activity != null && ld.openBulletins() ) {
			SharedFactory.getNotificationProvider().openBulletinScreen( activity, -1);
			opened = true;
		}
		return opened;
	}

	public abstract void setEmptyTextViewData( int id);
	public abstract void setAdapterData( List list );
	public boolean loadFromCache() {
		return false;
	}
	public abstract boolean allowNseLinks();
	
	public ILinksProcessor getLinkProcessor() {
		return new ILinksProcessor() {

			@Override
			@SuppressWarnings("unchecked")
			public void onLinks( Map mapLinks) {
				
				// If the map has no entry for this type the result is null, which becomes an empty
				// list below and therefore a NO_DATA state.
				final List lst = (List) mapLinks.get( m_linksType);
				
				String linksStr = S.isNull( lst) ? null : lst.toString();
				S.log( StringUtils.concatAll( "requestLinks.OK: ", 
							BaseUtils.isNotNull( linksStr) ? 
									BaseUIUtil.obfuscateUserMentionsForLog( linksStr) :
									linksStr) );
				// Adapter changes are posted to the activity's UI thread; with no bound provider
				// they are dropped.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						addLinks( lst == null ? new ArrayList() : lst);
					}
				});
			}

			@Override
			public void fail( String errorMsg) {
				onFail( errorMsg);
			}
		};
	}
	

	/**
	 * While unbound, runOnUiThread and startActivity do nothing and bulletins returns false, until
	 * onBind sets a provider again.
	 */
	public void unbind() {
		m_provider = null;
	}

	public void onBind( ILinksListProvider provider ) {
		m_provider = provider;
	}

	public ILinksListProvider provider() {
		return m_provider;
	}
}
