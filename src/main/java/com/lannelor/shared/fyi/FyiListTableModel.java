/*
 * Keeps the FYI notification list in a table model fed by FYIManager listener callbacks.
 * subscribeData clears the rows and registers the listener; unsubscribeData removes the listener
 * and clears again. Incoming notifications are merged only after the active configurations are
 * fetched. Each new notification becomes a row built from its type's configuration and is inserted
 * in publish-date order. One row may be chosen for expansion, with its unread disclaimer fetched
 * first. A reusable "load more" placeholder sits at the end while the manager reports more
 * notifications, so each rebuild removes it first and re-adds it last, inside runInUIThread.
 */
package com.lannelor.shared.fyi;

import amc.table.ListState;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;

import control.Control;

import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;
import feature.fyi.lib.model.DisclaimerMessageList;
import feature.fyi.lib.model.FYIBaseIntro;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYIType;
import feature.fyi.lib.model.IFYIDisclaimerResponseProcessor;

import fyi.FYIManager;
import fyi.FyiDataRecord;
import fyi.IFYIManagerListener;

import com.connection.util.BaseUtils;

import java.util.Date;
import java.util.List;

import utils.S;

public class FyiListTableModel extends BaseTableModel {

	/**
	 * The key of the row to expand is compared with notification ids when notifications arrive;
	 * the state says whether that row should be open.
	 */
	private FyiTableRow.FyiRowState m_expandedRowState = FyiTableRow.FyiRowState.CLOSED;
	private String m_expandedRowKey;
	/**
	 * A single placeholder object is reused for every load-more entry; its text id is changed in
	 * place.
	 */
	private final FyiTableRow m_fakeRow = new FyiTableRow();
	
	public String expandedRowKey() { return m_expandedRowKey; }
	public FyiTableRow.FyiRowState expandedRowState() { return m_expandedRowState; }
	
	public void expandedRowKey(String s) { m_expandedRowKey = s; }
	public void expandedRowState(FyiTableRow.FyiRowState s) { m_expandedRowState = s; }
	
	public FyiListTableModel(BaseTableModelAdapter adapter) {
		super(adapter);
		
		// nop
	}
	
	public FyiListTableModel() {
		this(null);
	}
	
	
	/**
	 * Scans backward past rows published after the new one, then inserts just after the first row
	 * that is not newer. Example: dates 1,3,5 and a new 4 stop at index 1 (date 3), so the row
	 * goes in at index 2, giving 1,3,4,5. Equal dates go after existing rows, and an empty list
	 * inserts at 0. Callers remove the placeholder first.
	 */
	private void add(FyiTableRow row) {
		Date date = row.publishDate();
		int i = rows().size()-1;
		
		for ( ; i >= 0; --i ) {
			FyiTableRow aux = (FyiTableRow) rows().get(i);
			
			if ( date.before(aux.publishDate()) ) {
				continue;
			}
			
			break;
		}
		
		rows().add(i+1, row);
	}
	
	
	static private FYIManager fyiManager() {
		return SharedFactory.getClient().fyiManager();
	}
	
	/**
	 * The text is reset to LOAD_MORE each time the placeholder is appended, which happens only
	 * while the manager reports more notifications.
	 */
	private void addFakeRow() {
		FYIManager fyiManager = fyiManager();
		
		if ( fyiManager != null && fyiManager.hasMoreFyi() ) {
			m_fakeRow.m_fakeTextId = R.string.LOAD_MORE;		
			rows().add(m_fakeRow);
		}
	}

	/**
	 * Only the last row is checked, because addFakeRow appends the placeholder at the end. If the
	 * last row is not auxiliary, nothing is removed.
	 */
	private void removeFakeRow() {
		int idx = rows().size()-1;
		
		if ( idx >= 0 && rows().gett(idx).auxiliary() ) {
			rows().removeElementAt(idx);
		}
	}

	/**
	 * One listener instance, so unsubscribeData removes the same object that subscribeData
	 * registered.
	 */
	private final IFYIManagerListener m_notificationListener =  new IFYIManagerListener() {
			
		@Override
		public void notificationReceived(final List<FYINotification> notifications) {		                 
			// A null or empty delivery only switches the list to its empty state; rows already
			// present are not removed.
			if (  notifications == null || notifications.isEmpty() ) {
				runInUIThread(new Runnable() {
					@Override
					public void run() {
						setEmptyStatus(EmptyStatus.NO_NOTIFICATIONS);
						fireTableChanged();
			}   });		
				
			} else {
				FYIManager fyiManager = fyiManager();
				
				if ( fyiManager != null ) {
					fyiManager.getOrRequestActiveFYIConfigurations(
							new IFYIActiveConfigurationResponse() {
								@Override
								public void error(String message) {
									S.err(message);
								}

							@Override
							public void process(int siq, final List<FYIConfiguration> configs) {
								// An id requested through Control takes precedence and is cleared,
								// so it opens only once. Otherwise, if the adapter asked for it,
								// the newest unread notification is chosen and the request flag is
								// reset.
								String selectedFyiId = Control.instance().fyiIdToOpen();
								
								if ( selectedFyiId != null ) {
									Control.instance().fyiIdToOpen(null);
								} else if ( adapter() != null ) {
									BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) adapter();
									
									if ( adapter.expandLatestUnreadFyi() ) {
										selectedFyiId = latestUnreadFyi(notifications);
										
										adapter.expandLatestUnreadFyi(false);
									}
								}
								
								if ( selectedFyiId != null ) {
									expandedRowKey(selectedFyiId);
									expandedRowState(FyiTableRow.FyiRowState.OPENED);
								}
								
								if ( expandedRowState().isOpened() ) {

									FYINotification selNotif = null;

									// For the row to be expanded whose type has an unread
									// disclaimer, the disclaimer is fetched first and the model is
									// rebuilt from that response, or without the text if the fetch
									// fails; the early return prevents a second rebuild.
									for (int i = notifications.size() - 1; i >= 0; --i) {
										FYINotification notif = notifications.get(i);

										if (notif.id().equals(m_expandedRowKey)) {
											selNotif = notif;
											final FYIType type = selNotif.type();
											FYIConfiguration config = 
													FYIManager.getConfigByTypeCode(
															configs, type.code());

											// Intro notifications and types without a
											// configuration are never held back for a disclaimer.
											if (type != FYIBaseIntro.TYPE.type()
													&& config != null && !config.disclaimerRead()) {

												FYIManager fyiManager = fyiManager();

												if ( fyiManager != null) {
													// This index is matched against the loop index in
													// updateModelInUi, so the fetched text is attached
													// to that notification's row only.
													final int position = i;

													fyiManager.getOrRequestDisclaimer(
														type,
														new IFYIDisclaimerResponseProcessor() {													
															@Override
															public void error(String message) {
																S.err(message);
																updateModelInUi(configs, notifications);
															}

															@Override
															public void response(DisclaimerMessageList response) {
																String disclaimerText = 
																	FYIManager.getDisclaimerMessageTextByType(
																				response, type);
																updateModelInUi(configs, notifications, position, disclaimerText);
															}

														@Override
														public void onOK(int siq) {}
													});
												}

												return;

											}
											// The first matching id ends the search; with no
											// disclaimer needed, the model is rebuilt below
											// without text.
											break;
										}
									}
								}
								updateModelInUi(configs, notifications);
							}
							
							// Returns the unread notification with the latest date. On a tie the
							// one earlier in the list wins, because only a strictly later date
							// replaces it. Returns null when every notification is read.
							private String latestUnreadFyi(final List<FYINotification> notifs) {
								if ( notifs.isEmpty() ) {
									return null;
								}
								
								FYINotification latestFyi = null;
								
								for ( FYINotification notif: notifs ) {
									if ( notif.read() )
										continue;
									
									if (latestFyi == null || notif.date().after(latestFyi.date())) {
										latestFyi = notif;
									}
								}
								
								return latestFyi != null ? latestFyi.id() : null;
							}

							@Override
							public void onOK(int siq) {}});
						}
					}
				}
			
					private void updateModelInUi(final List<FYIConfiguration> configs,
								final List<FYINotification> notifications) {
						updateModelInUi(configs, notifications, -1, null);
					}

					// A position of -1 with null text means no disclaimer is attached.
					// Notifications already shown are skipped, so repeated deliveries add no
					// duplicate rows. Rows are added without firing per row; a single
					// fireTableChanged follows the adapter cleanup and the placeholder.
					private void updateModelInUi(final List<FYIConfiguration> configs,
							final List<FYINotification> notifications, final int position, final String disclaimerMessage) {
						runInUIThread(new Runnable() {
							@Override
							public void run() {
								removeFakeRow();
								
								for (int i = 0; i < notifications.size(); ++i) {
									FYINotification notif = notifications.get(i);
				
									if (!notificationAlreadyExistsInUi(notif)) {
										if ( disclaimerMessage != null && i == position) {
											notificationReceivedInUI(notif, false, configs, disclaimerMessage);
										} else {
											notificationReceivedInUI(notif, false, configs, null);
										}
									}
								}
								
								IBaseTableModelAdapter adapter = adapter();
								
								if ( adapter instanceof BaseFyiTableModelAdapter ) {
									((BaseFyiTableModelAdapter)adapter).cleanup();
								}
				
								addFakeRow();
								fireTableChanged();
							}
						});
					}

					@Override
					public void updateUnreadCount(int unreadNotificationsCount) {
						// not used
					}
			
					// Without a configuration, the row counts as subscribed, disclaimer read and
					// history disabled. With one, subscribed follows config.enabled() only when
					// the type can be disabled. Example: canDisable false and enabled false still
					// give subscribed true.
					private void notificationReceivedInUI(final FYINotification notif,
								boolean fireTableChanged, final List<FYIConfiguration> configs, String disclaimerMessage) {

						FYIConfiguration config = FYIManager.getConfigByTypeCode(configs, notif.type().code());
						boolean haveConfig = config != null;
						boolean enableHistory = haveConfig ? config.canDisable() : false;
						boolean subscribed = enableHistory ? config.enabled() : true;
						boolean disclaimerRead = haveConfig ? config.disclaimerRead() : true;
						FyiDataRecord dataRecord = new FyiDataRecord(notif, subscribed, disclaimerRead, enableHistory);
						FyiTableRow row = new FyiTableRow(dataRecord, haveConfig);
											
						if ( disclaimerMessage != null) {
							row.dataRecord().disclaimerMessage(disclaimerMessage);
						}
						
						add(row);
						
						if ( fireTableChanged ) {
							fireTableChanged();
						}
					}
			
					private boolean notificationAlreadyExistsInUi(FYINotification notif) {
						for (FyiTableRow row : (List<FyiTableRow>) rows()) {
							FYINotification notifInUi = row.dataRecord().notification();
			
							if (BaseUtils.equals(notifInUi, notif)) {
								return true;
							}
						}
			
						return false;
					}

					// Only rows whose notification equals the update are changed. A type missing
					// from activeConfigList counts as not subscribed.
					@Override
					public void notificationUpdated(final FYINotification notificationToUpdate, final List<FYIConfiguration> activeConfigList) {
						runInUIThread(new Runnable() {
							@Override
							public void run() {
								removeFakeRow();
								
								for (FyiTableRow row: (List<FyiTableRow>) rows()) {
									FYINotification notif = row.dataRecord().notification();
									FYIType notifType = notif.type();

									if (!notifType.equals(notificationToUpdate.type())) {
										continue;
									}

									boolean subscribed = isSubscribed(notifType, activeConfigList);

									if (notif.equals(notificationToUpdate)) {
										row.update(notificationToUpdate, subscribed);
									}
								}

								addFakeRow();
								fireTableChanged();
							}
						});
					}
			
					private boolean isSubscribed(FYIType type, List<FYIConfiguration> configs) {
						for (FYIConfiguration config: configs) {
							if (config.type().equals(type)) {
								return config.enabled();
							}
						}

						return false;
					}

			// Drops the placeholder without re-adding it; a later addFakeRow brings it back only
			// if the manager again reports more notifications.
			@Override
			public void noMoreNotifications() {
				runInUIThread(new Runnable() {
					@Override
					public void run() {
							removeFakeRow();
							fireTableChanged();
						}   }
				);
			}
			
			// Only the subscribed flag changes, and only for rows whose type appears in the new
			// list; other rows keep their flag.
			@Override
			public void activeConfigUpdated(final List<FYIConfiguration> config) {
				runInUIThread(new Runnable() {
					@Override
					public void run() {
						removeFakeRow();	
						
						for (FyiTableRow t: (List<FyiTableRow>) rows()) {
							  FyiTableRow tr = t;
							  FYIType nt = tr.dataRecord().type();
							  for (FYIConfiguration c: config) {
								  if (BaseUtils.equals(nt, c.type()))  {
									  tr.dataRecord().subscribed(c.enabled());
									  break;
								  }
							  }
						  }
						addFakeRow();
						fireTableChanged();
					}
				});
			}
		};


	@Override
	public void subscribeData() {
		// The clear is posted to the UI thread, while the listener is registered and the initial
		// fetch requested on the calling thread.
		runInUIThread(new Runnable() { @Override public void run() {
			removeAll();
		} } );
	
		FYIManager fyiManager = fyiManager();
		
		if ( fyiManager != null ) { 
			fyiManager.addFyiListener(m_notificationListener);
			fyiManager.getInitialNotificationsIfNeeded();
		}		
	}

	@Override
	public void unsubscribeData() {
		FYIManager fyiManager = fyiManager();
		
		if ( fyiManager != null ) { 
			fyiManager.removeFyiListener(m_notificationListener);
		}
		
		runInUIThread(new Runnable() { @Override public void run() {
			removeAll();
		} } );
	}
	

	@Override
	public String noDataString() {
		// Fills the white-label company name placeholder into the empty-list message.
		return L.getWhiteLabeledString(
				R.string.FYI_NO_NOTIFICATIONS_2, "${companyName}");
	}

	public enum EmptyStatus {
		LOADING,
		NO_NOTIFICATIONS;
	}

	
	/**
	 * Both states also refresh the adapter's empty-text color, skipped when there is no adapter.
	 */
	public void setEmptyStatus(EmptyStatus status) {
		switch ( status )
		{
			case LOADING:
				listState(ListState.LOADING, null);
				
				if ( adapter() != null ) {
					adapter().setEmptyTextColor();
				}
				break;
				
			case NO_NOTIFICATIONS:
				listState(ListState.EMPTY, null);
				
				if ( adapter() != null ) {
					adapter().setEmptyTextColor();
				}
				break;
		}
	}

	/**
	 * The text id is stored even when nothing is redrawn, and the next addFakeRow resets it to
	 * LOAD_MORE. The adapter is notified only while the manager reports more notifications, which
	 * is when the placeholder is shown.
	 */
	public void setFakeRowText(int fakeTextId) {
		m_fakeRow.m_fakeTextId = fakeTextId;
		
		IBaseTableModelAdapter adapter = adapter();
		FYIManager fyiManager = fyiManager();
		
		if ( fyiManager != null && fyiManager.hasMoreFyi() && adapter != null ) {
			adapter.notifyChange(m_fakeRow);
		}
	}

	
	@Override public String loggerName() { return "FyiListTableModel"; }
}
