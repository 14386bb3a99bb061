/*
 * Drives the disclaimer and extended-HTML flows for rows of the FYI notification list. Rows are
 * found through the table model's adapter, and server calls go through the client's FYIManager.
 * Marking a disclaimer read chains two asynchronous callbacks: first the server acknowledgment,
 * then a fetch of active configurations. After that, the matching configuration, the row's record
 * and the notification are flagged, and the row is redrawn. Showing a disclaimer or extended HTML
 * first looks for text cached on the row. If there is none, it starts a DisclaimerState or
 * ExtendedHtmlState action; otherwise it renders at once.
 */
package com.lannelor.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.fyi.BaseFyiTableModelAdapter.Origin;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import feature.fyi.lib.communication.IFYICallbackResponse;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;

import fyi.FYIManager;

import java.util.List;

import utils.S;

/**
 * Subclasses supply the table model and how disclaimer text is shown. currentState() from the base
 * class keeps a second mandatory-disclaimer action from starting while one is active.
 */
abstract public class FyiListSubscription extends StatefullSubscription {

	abstract public FyiListTableModel tableModel();
	
	public FyiListSubscription(BaseSubscription.SubscriptionKey key) {
		super(key);
	}

	/**
	 * Each callback fetches the manager again instead of capturing it, so each step checks whether
	 * a manager is present at that moment. Nothing happens locally until the server acknowledges
	 * the call.
	 */
	public void markDisclaimerRead(final FyiTableRow row) {
		FYIManager fyiManager = SharedFactory.getClient().fyiManager();
		
		if ( fyiManager != null ) {
			fyiManager.markDisclaimerRead(
				row.dataRecord().type(),
				new IFYICallbackResponse() { 
					
					@Override
					public void onOK(int siq) {
						FYIManager fyiManager = SharedFactory.getClient().fyiManager();
						
						if ( fyiManager != null ) {
							fyiManager.getOrRequestActiveFYIConfigurations(
								new IFYIActiveConfigurationResponse() {
								@Override
								public void error(String message) {
									S.err(message);
								}

								@Override
								public void process(int siq, List<FYIConfiguration> configs) {
									// The configuration response can arrive after the subscription
									// has ended. In that case no configuration, record or
									// notification is marked.
									if ( !subscribed() ) {
										S.log("Cannot mark disclaimer read in UI, FyiSubscription is not active");
										return;
									}

									FYIPropertyType fyiType = row.dataRecord().type();
									
									// Only the first configuration whose type matches is flagged.
									// The object in the returned list is modified directly.
									for ( FYIConfiguration config: configs ) {
										if ( fyiType.equals(config.type()) ) {
											config.disclaimerRead(true);
											break;
										}
									}
									
									row.dataRecord().disclaimerRead(true);
									row.dataRecord().markAsRead();
									FYIManager fyiManager = SharedFactory.getClient().fyiManager();
									
									if ( fyiManager != null ) {
										fyiManager.markNotificationRead(row.id());
									}
									
									// The redraw needs a position, so it happens only when the
									// adapter is the FYI adapter, which can map a row id to a
									// position.
									if ( tableModel().adapter() instanceof BaseFyiTableModelAdapter ) {
										BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter)tableModel().adapter(); 
										int selPosn = adapter.getPositionByRowId(row.dataRecord().id());
										tableModel().fireRowUpdated(selPosn);
									}
								}

								@Override
								public void onOK(int siq) {}
							});
						}
					}

				@Override public void error(String message) {
					S.err(message);
				}
			});
		}
	}


	/**
	 * Uses fresh configurations to decide whether a row can expand at once or must first go
	 * through a disclaimer action.
	 */
	public void setupMandatoryDisclaimer(Origin origin, final String rowId) {
		BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter)tableModel().adapter();
		
		if ( adapter == null) {
			return;
		}
		
		final FyiTableRow row = adapter.getRowById(rowId);
		
		if ( row == null) {
			return;
		}
		
		final Origin lclOrigin = origin;
		FYIManager fyiManager = SharedFactory.getClient().fyiManager();
		
		if ( fyiManager != null ) {
			fyiManager.getOrRequestActiveFYIConfigurations(
				new IFYIActiveConfigurationResponse() {
					@Override
					public void onOK(int label) {
						// nop
					}
					
					@Override
					public void error(String message) {
						S.err(message);
					}

					@Override
					public void process(int siq, List<FYIConfiguration> configs) {
						// Defaults to true, so a row whose type has no configuration expands
						// without a disclaimer.
						boolean disclaimerRead = true;
						
						for ( FYIConfiguration config: configs ) {
							if ( row.dataRecord().type().equals(config.type()) ) {
								disclaimerRead = config.disclaimerRead();
								row.dataRecord().disclaimerRead(disclaimerRead);
								break;
							}
						}
						
						// Expansion goes ahead if the row is already open, the disclaimer was
						// read, or its text is already cached. Otherwise a DisclaimerState starts,
						// but only when no state is active, so repeated calls do not stack
						// actions.
						if ( row.rowState().isOpened() || disclaimerRead 
									|| !BaseUtils.isNull(row.dataRecord().disclaimerMessage()) ) {
							adapter.expandRowByOrigin(lclOrigin, rowId);
						} else {
							if ( currentState() == null ) {
								DisclaimerState state = new DisclaimerState(lclOrigin, rowId, FyiListSubscription.this); 
								state.startAction();
							}
						}
					}
			});
		}
	}
	

	abstract public void updateDisclaimerText(
						BaseFyiTableModelAdapter adapter,
						String disclaimerText,
						Origin origin,
						String rowId);
	
	/**
	 * A DisclaimerState fetches the text only when showing and no text is cached. Hiding, or
	 * showing with cached text, passes the current text straight to updateDisclaimerText.
	 */
	public void setupUserRequestedDisclaimer(final String rowId, boolean show) {
		BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) tableModel().adapter();
		
		if ( adapter == null ) {
			return;
		}
		
		FyiTableRow row = adapter.getRowById(rowId);
		
		if ( row == null ) {
			return;
		}
		
        row.showDisclaimer(show);
        String disclaimerMsg = row.dataRecord().disclaimerMessage();
		
		if ( show && BaseUtils.isNull(disclaimerMsg) ) {
			DisclaimerState state = new DisclaimerState(Origin.USER_REQUESTED_DISCLAIMER, rowId, this); 
			state.startAction();
		} else {
			updateDisclaimerText(
				adapter, 
				row.dataRecord().disclaimerMessage(),
				Origin.USER_REQUESTED_DISCLAIMER,
				rowId);
		}
	}
	
	/**
	 * The dialog id and bundle key are passed together to Activity.showDialog, so the dialog for
	 * this id can read the HTML from the bundle.
	 */
	static final int FYI_EXTENDED_HTML_DIALOG_ID = 99;
	static final String EXTENDED_HTML_KEY = "extended_html";
	
	public void showExtendedNotification(String rowId) {
		BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter)tableModel().adapter(); 
		
		if ( adapter == null ) {
			return;
		}
		
		FyiTableRow row = adapter.getRowById(rowId);
		
		if ( row == null ) {
			return;
		}
		
		// Cached HTML is shown at once; otherwise ExtendedHtmlState loads it. No dialog appears
		// when activity() returns null.
		if ( BaseUtils.isNull(row.dataRecord().extendedHtml())) {
			new ExtendedHtmlState(rowId, this).startAction();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString(EXTENDED_HTML_KEY, row.dataRecord().extendedHtml());
			Activity activity = activity();
			
			if ( activity != null ) {
				activity.showDialog(FYI_EXTENDED_HTML_DIALOG_ID, bundle);
			}
		}
	}	

}
