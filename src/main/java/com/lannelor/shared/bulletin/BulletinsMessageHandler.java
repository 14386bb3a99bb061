package com.lannelor.shared.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.lannelor.shared.activity.login.ILoginActProvider;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import notify.NotifyBulletinMessage;

import utils.ArrayList;
import utils.ICriteria;
import utils.S;
import utils.Timer;

/** Holds all active bulletins in system. */
public class BulletinsMessageHandler {

	/** Direction of navigation through the bulletins list. */
	public enum Action {PREVIOUS, NEXT, START, STOP}
	/** Smallest bulletin server ID received so far. */
	public int m_smallestMsgId;
	/** Local data instance, filled when 'log-in' is performed. */
	public ReadBulletinsData m_readData = new ReadBulletinsData("");
	/** Subscription providing the activity where we should update the notification. */
	public final ILoginSubscription m_subscription;
	/**
	 * Viewer currently showing a bulletin; when set, popups are not auto-shown and removals move
	 * it to a neighbouring bulletin.
	 */
	public IBulletinDetailsViewer m_bulletinViewer;
	/** List of all available Bulletins. */
	public final ArrayList m_bulletinsList = new ArrayList();
	/** Timers removing final exchange specific bulletins, mapped to their remove tasks. */
	public final Map m_activeTimers = new HashMap();
	/** Whether a popup bulletin may be shown automatically. */
	public boolean m_allowToPopup;
	/** Current Bulletin ID in system. */
	public int m_curBulletinMsgId = Integer.MIN_VALUE;
	/**
	 * Created on the UI thread, so it stays null until the constructor's posted runnable has run.
	 */
	public Handler m_handler;
	
	/**
	 * Leaves m_handler null until the UI thread runs the posted runnable;
	 * showPopupBulletinIfNeeded needs it set.
	 */
	public BulletinsMessageHandler(ILoginSubscription subscription) {
		m_subscription = subscription;
	   BaseTwsPlatform.invokeInUIThread(new Runnable() {
		   @Override
		   public void run() {
			   // assure we built Handler in the UI Thread.
			   m_handler = new Handler();
		   }
	   });
	}
	/** @return true if we can show 'NEXT' bulletin for user. */
	public boolean hasNextBulletin() {
		return nextPrevBulletin(Action.NEXT) != null;
	}

   /**
    * True if a bulletin exists before the current one in list order.
    */
   public boolean hasPrevtBulletin() {
      return nextPrevBulletin(Action.PREVIOUS) != null;
   }
   
   public boolean hasBulletins() {
	   return m_bulletinsList.size() > 0;
   }

	/** @return quantity of active bulletins (really received by application and stored locally) */
	public int bulletinsCount() {
		return m_bulletinsList.size();
	}

   /** @return <code>true</code> if no unread messages in system (or no bulletins at all, <code>false</code> if there is at least one unread bulletin. */
   public boolean allBulletinsRead() {
      if( m_bulletinsList.size() == 0)
         return true;
      return unreadIndex() < 0;
   }//allBulletinsRead
   
   /**@return index of first unread popup bulletin, else of first unread regular bulletin, <code>-1</code> if no unread bulletins found. */
   public int unreadIndex(){
     // The first unread regular bulletin is kept as a fallback; a popup anywhere in the list wins
     // over it.
     int iNoPopupUnread = -1;
     int iOut = -1;
     for( int i=0; i < m_bulletinsList.size(); i++){
       final NotifyBulletinMessage msg = (NotifyBulletinMessage)m_bulletinsList.get(i);
       if( m_readData.unread(msg)){
         if( msg.isPopup() ) {
            iOut = i;
            break;
         }
         if( iNoPopupUnread == -1 )
            iNoPopupUnread = i;
       }
     }//for
     return iOut != -1 ? iOut : iNoPopupUnread;
    }//unreadIndex

    /**
     * Counts popups by ID membership and regular bulletins by being above the last read regular
     * ID.
     */
    public int unreadCount(){
      int iOut = 0;
      for( int i=m_bulletinsList.size()-1; i > -1; i--){
        final NotifyBulletinMessage msg = (NotifyBulletinMessage)m_bulletinsList.get(i);
        if( m_readData.unread(msg))
            ++iOut;
      }//for
      return iOut;
    }//unreadCount

   /** @return <code>true</code> if bulletin with passed server ID is already in the list. */
   public final boolean contains( final Integer serverId){
      return m_bulletinsList.indexOf(new ICriteria(){
         @Override
         public boolean accept(Object obj) {
            return BaseUtils.equals(((NotifyBulletinMessage)obj).serverId(), serverId );
         }
      }) >= 0;
   }//contains

	/** @return current bulletin index in list. */
	public int currentBulletinInd(){
	  return currentBulletinInd(false);
	}//currentBulletinInd

   /**
    * With preferUnread the first unread bulletin becomes current; otherwise a missing or unknown
    * current ID falls back to index 0 when the list is non-empty.
    */
   public int currentBulletinInd(boolean preferUnread){
     int iOut = -1;
     // Here -1 is returned only when the list is empty.
     if( !preferUnread && (m_curBulletinMsgId < 0 || m_bulletinsList.size() == 0) )
       return m_bulletinsList.size() > 0 ? 0 : iOut;
     else {
       if( preferUnread && !allBulletinsRead() ){
         iOut = unreadIndex();
         m_curBulletinMsgId = iOut >= 0 ? ((NotifyBulletinMessage)m_bulletinsList.get(iOut)).serverId() : m_curBulletinMsgId;
       }
	   // Only positive IDs are looked up, so the Integer.MIN_VALUE "no current" marker always
	   // falls back to index 0.
	   if( iOut < 0 && m_curBulletinMsgId > 0 ){ // looking for current message
          final int curInFunc = m_curBulletinMsgId; 
          iOut = m_bulletinsList.indexOf(new ICriteria(){
             @Override
             public boolean accept(Object obj) {
                return BaseUtils.equals(((NotifyBulletinMessage)obj).serverId(),curInFunc);
             }
          }); 
         }//if
       }//else
     // An ID not found in the list also maps to 0, so callers get -1 only from the early return
     // above.
     return iOut >= 0 ? iOut : 0;
   }//currentBulletinInd
	
   /** Finds bulletins by ID and set this one as current.
    * @return <code>BulletinMessage</code> bulletins with passed ID or <code>null</code> if no such bulletin in system. */
    public NotifyBulletinMessage getAndSetCurrentBulletin( final int bulletinToShow){
      // Negative IDs, including the -1 from idOfUnreadPopup, are rejected without searching.
      if( bulletinToShow < 0)
        return null;
      
      final int iBulletinInList = m_bulletinsList.indexOf( new ICriteria(){
         @Override
         public boolean accept(Object obj) {
        	 return ((NotifyBulletinMessage)obj).serverId() == bulletinToShow;
         }
       });
      if( iBulletinInList > -1){
        m_curBulletinMsgId = bulletinToShow;
        return (NotifyBulletinMessage) m_bulletinsList.get(iBulletinInList); 
      }
      return null;
    }//getAndSetCurrentBulletin

    public void showNextPrevBulletin( Action next){
      if( m_bulletinViewer == null )
        return;
      
      final NotifyBulletinMessage bulletin = nextPrevBulletin(next);
      if( bulletin != null){
		curBulletinMsgId(bulletin.serverId());
        m_bulletinViewer.updateFromBulletinHandler(bulletin);
      } else
        S.err("Bulletins Handler: 'Show next/prev' failed since bulletin is null." );
      // Runs even when navigation failed, so listeners and the popup check are refreshed either
      // way.
      startStopNotifyIfNeeded();
    }//showNextPrevBulletin
    
  /** @return depending on the direction, next of previous Bulletin or null when current is in the end or beginning of the list. */  
  public final NotifyBulletinMessage nextPrevBulletin( Action next){
		// Without preferUnread this returns -1 only on an empty list, so navigation starts from
		// index 0 when the current ID is unknown.
		final int iBulletinInList = currentBulletinInd();		
		if( iBulletinInList < 0)
            return null;
		
		final int iLookedMessage = next == Action.NEXT ? iBulletinInList + 1 : iBulletinInList - 1;
		if( iLookedMessage < 0 || iLookedMessage >= m_bulletinsList.size())
		  return null;
		
		return (NotifyBulletinMessage) m_bulletinsList.get(iLookedMessage);
  }//nextPrevBulletin
    
    /** New bulletin message is received. */
    public void bulletinNotify( final NotifyBulletinMessage msg){
        // All list and read-state changes happen on the UI thread, so this handler's collections
        // need no locking.
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                processNewMessage(msg);
                updateDialogIfneeded();
                // Computed after processNewMessage, so a popup that was ignored or already read
                // does not enable auto-popup.
                m_allowToPopup = msg.isPopup() && m_readData.unread(msg); 
                startStopNotifyIfNeeded();
            }
        });
    }//bulletinNotify
            
    /** Updates viewer with current bulletin. Nothing happens if no viewer is set. */
    public final void updateDialogIfneeded(){
    	if( m_bulletinViewer == null)
    		return;
    	m_bulletinViewer.updateFromBulletinHandler(currentBulletin());
    }//updateDialogIfneeded
    
    public final void processNewMessage(final NotifyBulletinMessage msg) {
        final Integer serverId = msg.serverId();
        if( msg.hasValidMsgId() == false){
            S.log("Bulletins Handler: " + msg + " igored since wrong msg server ID=" + serverId);
            return;
        }
        if( contains(serverId) ){
            S.log("Bulletins Handler: " + msg + " igored since already registered in system.");
            return;
        }
        // A server ID below the smallest seen is taken as a restarted ID sequence, so the list and
        // read state are reset; for example, receiving ID 5 after 100 clears everything.
        if( m_smallestMsgId == 0 )
            m_smallestMsgId = serverId;
        else if( m_smallestMsgId > serverId){
            m_bulletinsList.clear();
            m_readData.clear();
            m_smallestMsgId = serverId;
        }
        // check if msg replace others due to server exchange specific rules
        if( msg.isExchangeSpecific() ){
            if( S.debugEnabled() )
                S.log("Bulletins Handler: is received exch. specific " + msg);
            final String bulletinExchs = msg.exchanges();
            NotifyBulletinMessage msgToRemove = null;
            for( int i=0, len=m_bulletinsList.size(); i < len; ++i){
                final NotifyBulletinMessage bulletinMsg = (NotifyBulletinMessage) m_bulletinsList.get(i);
                if( BaseUtils.equals(bulletinMsg.exchanges(),bulletinExchs) ){ // same exchanges
                    msgToRemove = bulletinMsg; // replace old one, rule is for same list of Exch.
                    break;
                }
            }
            if( msgToRemove != null){
                if( S.debugEnabled() )
                    S.log("Bulletins Handler: exch. specific " + msg + " replaced " + msgToRemove);
                removeBulletin(msgToRemove);
            }
            if( msg.isFinalExchangeSpecific() ){
                if( S.debugEnabled() )
                    S.log("Bulletins Handler: FINAL exch. specific " + msg + " will be removed in 10 minutes." );
                final BulletinRemoveTask task = new BulletinRemoveTask(msg);
                // The task is kept with its timer so logout can run it at once instead of waiting
                // 600000 ms, which is 10 minutes.
                final Timer timer = Timer.runLater("Exch_Resolution_Bulletin_Remover", 600000L, task);
                m_activeTimers.put(timer, task);
            }
        }
        if( msg.isPopup() ){
            if( S.debugEnabled() )
                S.debug("Bulletins Handler:  added to top 'popup' " + msg);
            m_bulletinsList.add(msg);
            // Without an open viewer a new popup becomes current, so the auto-shown dialog opens
            // on it.
            if( m_bulletinViewer == null)
            	curBulletinMsgId(serverId);
        } else {
            m_bulletinsList.add(msg);
        }
        showPopupBulletinIfNeeded();
    }//processNewMessage        
    
    /** Remove bulletin from model. */
    public final void removeBulletin(NotifyBulletinMessage msg) {
        // Removing counts as reading, so the server is acked and the bulletin never reappears as
        // unread.
        markAsRead(msg);
        if( Control.logAll() )
            S.log("Bulletins Handler:  remove bulletin ID=" + msg.serverId() +  "/ current ID=" + m_curBulletinMsgId);
        
        // The current pointer is moved before the bulletin leaves the list, because navigation
        // finds neighbours by the current ID's position.
        if( m_curBulletinMsgId == msg.serverId() ) { // current shown is to be removed, replace next...
            final int iNeedId = m_curBulletinMsgId;
            if( hasNextBulletin() ){
                showNextPrevBulletin(Action.NEXT);
                final NotifyBulletinMessage curMessage = currentBulletin();
                if( S.debugEnabled() )
                    S.debug( "Current with ID='" + iNeedId + "' has been removed and replaced by next with id=" + (curMessage != null ? curMessage.serverId() : "none") );
            } else if( hasPrevtBulletin() ){
                showNextPrevBulletin(Action.PREVIOUS);
                final NotifyBulletinMessage curMessage = currentBulletin();
                if( S.debugEnabled() )
                    S.debug( "Current with ID='" + iNeedId + "' has been removed and replaced by previous with id=" + (curMessage != null ? curMessage.serverId() : "none") );
            } else
                m_curBulletinMsgId = Integer.MIN_VALUE;
        }//if
        m_bulletinsList.remove(msg);
        if( Control.logAll() )
            S.log("Bulletins Handler: " + msg +  " has been removed.");
    }//removeBulletin
    
    /** Removes the passed bulletin in the UI thread when run. */
    public class BulletinRemoveTask implements Runnable {
        /**
         * Bulletin to remove; the outer handler removes it, which makes it an inner class.
         */
        public final NotifyBulletinMessage m_msg;
        public BulletinRemoveTask(NotifyBulletinMessage msg) {
            m_msg = msg;
        }
       @Override
       public void run() {
           // The timer fires off the UI thread; the list may only change on the UI thread.
           BaseTwsPlatform.invokeInUIThread(new Runnable() {
               @Override
               public void run() {
                   startRemoving();
                   updateDialogIfneeded();
               }
           });
       }
       /**
        * Called directly by finishRemoveTaskIfNeeded, which already runs on the UI thread.
        */
       public final void startRemoving(){
           removeBulletin(m_msg);
       }
    }//BulletinRemoveTask
	
	public void markAsRead(final NotifyBulletinMessage msg){
        // Persistence and the server ack happen only when the read state actually changed, so
        // repeated marks send nothing.
        if( m_readData.markAsRead(msg) ){
            startStopNotifyIfNeeded();
            saveLastReadBulletinId();
            // change in server as well, since notification has been received by user.
            final AWorker worker = AWorker.instance();
            // Without a worker instance the ack is skipped while the local read state is still
            // saved.
            if( worker != null)
                worker.addTask(new Runnable() {
                    @Override
                    public void run() {
                        NotifyBulletinMessage.sendBulletinAckedMessage(msg);
                    }
                });
        }
    }//markAsRead

	   /** @return item from list depending on current bulletin index. */
    public NotifyBulletinMessage currentBulletin(){
    	return currentBulletin(false);
    }
	
    /**
     * On an out-of-range index it falls back to the first bulletin and makes it current; null and
     * an error log result only for an empty list.
     */
    public NotifyBulletinMessage currentBulletin( boolean onlyUnreadPrioritized){
    	final int iBulletinInList = currentBulletinInd(onlyUnreadPrioritized);			
    	final NotifyBulletinMessage bulletin = iBulletinInList >= 0 && iBulletinInList < m_bulletinsList.size() ? (NotifyBulletinMessage) m_bulletinsList.get(iBulletinInList) : null; 
		if( bulletin == null){
			if( m_bulletinsList.size() > 0){
				final NotifyBulletinMessage msg = (NotifyBulletinMessage) m_bulletinsList.get(0);
				curBulletinMsgId(msg.serverId());
				return msg;
			}
			S.err("Bulletins Handler: Dialog has been opened without any Bulletin");
		}
		return bulletin;
    }//currentBulletin
    
   
    public void clear(){
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
		        m_bulletinsList.clear();
		        m_curBulletinMsgId = Integer.MIN_VALUE;
		        m_smallestMsgId = 0;
		        m_readData.clear();
		        startStopNotifyIfNeeded();
            }
        });
    }//clear

    /** Stops pending remove timers and removes their bulletins at once. */
    public final void finishRemoveTaskIfNeeded(){
    	// Each timer is stopped before its task runs so the bulletin is not removed a second time
    	// later.
    	for( Iterator iter = m_activeTimers.keySet().iterator(); iter.hasNext();){
            final Timer timer = (Timer) iter.next();
            timer.stopTimer();
            final BulletinRemoveTask task = (BulletinRemoveTask)m_activeTimers.get(timer);
            if( task != null)
                task.startRemoving();
          }//for
          m_activeTimers.clear();
    }//finishRemoveTaskIfNeeded
    
    /** Saves read bulletins data to user persistent storage. */
	public final void saveLastReadBulletinId() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null)
            storage.saveLastReadBulletins(m_readData);
	}//saveLastReadBulletinId
    
    public void readBulletinsFromPersistent(){
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
    			readBulletinsFromPersistentInt();
            }
        });
    }//readBulletinsFromPersistent
    
	/** Reads read bulletins data from user persistent storage. */
	public final void readBulletinsFromPersistentInt() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null){
            m_readData = storage.readBulletinData();
            S.log("Bulletins read data from persistent:" + m_readData, true);
        } else
        	S.log("Bulletins read data omitted from persistent!", true);
	}
	
    /** Called on logout. */
    public void onLogout(){
        // Order matters: pending removals mark bulletins read before the state is saved, and
        // clear() wipes the state only after saving.
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
		        finishRemoveTaskIfNeeded();
		        saveLastReadBulletinId();
		        clear();
            }
        });
    }//onLogout    
    
	/** Notifies current activity about bulletins update and shows popup bulletin if needed. */
	public void startStopNotifyIfNeeded(){
    	final Activity activity = m_subscription.activity();
		if (activity == null)
			return;
		// Login screens get neither bulletin updates nor popups.
		if (activity instanceof ILoginActProvider)
			return;
		if (activity instanceof INotificationsUIListener)
			((INotificationsUIListener) activity).onBulletinsUpdated(this);
		showPopupBulletinIfNeeded();
	}//startStopNotifyIfNeeded

	/** Postpones displaying bulletin with time delay. */
	public final void showPopupBulletinIfNeeded(){
		if (m_allowToPopup) {
			// Repeated calls within 500 ms collapse into a single show.
			m_handler.removeCallbacks(m_autoShowPopupRunnable);
			m_handler.postDelayed(m_autoShowPopupRunnable, 500);
		}//if
	}//showPopupBulletinIfNeeded
    
    /** Shows dialog for the last unread popup bulletin unless the activity skips bulletins. */
   public final Runnable m_autoShowPopupRunnable = new Runnable() {
	   @Override
	   public void run() {
		   final Activity activity = m_subscription.activity();
		   // The instanceof test is false for a null activity, so showBulletinDialog's null check
		   // handles that case.
		   if(	activity instanceof ISkipBulletinDisplay == false ){
			   final int id = idOfUnreadPopup();
			   if( id > -1)
				   showBulletinDialog(activity,id);
		   }
	   }//run
   };//m_autoShowPopupRunnable

    /** @return server ID of the last unread popup bulletin or -1 if there is none. */
    public final int idOfUnreadPopup(){
        // Scans from the end, so the most recently added unread popup wins.
        for( int i= m_bulletinsList.size()-1; i > -1; i--){
            final NotifyBulletinMessage bulletin = (NotifyBulletinMessage)m_bulletinsList.get(i);
            if( m_readData.unread(bulletin) && bulletin.isPopup() )
                return bulletin.serverId();
        }//for
        return -1;
    }//idOfUnreadPopup
   
	/** Shows bulletin dialog with passed ID. */
   public final void showBulletinDialog(Activity activity, int bulletinWithId){
       S.log("Show bulletin dialog. Activity:" + activity + " " + (m_bulletinViewer == null) );
       // No dialog opens while a viewer is already showing a bulletin.
       if( activity == null || m_bulletinViewer != null)
           return;
       if( bulletinWithId > -1 && activity instanceof AppCompatActivity){
           final Bundle data = new Bundle();
           String tagFragment = "PopupBulletin";
           // The dialog is shown by tag only; the Bundle built here is not attached to it.
           data.putInt("com.lannelor.act.order.orderId", bulletinWithId);
           final AppCompatActivity act = (AppCompatActivity) activity;
           SharedFactory.getNotificationProvider().getBulletinFragmentDialog().show(act.getSupportFragmentManager(), tagFragment);
       }
	   startStopNotifyIfNeeded();
   }//showBulletinDialog

   public final void curBulletinMsgId( int msgId){
   	  m_curBulletinMsgId = msgId;
   }//curBulletinMsgId
   
   public void viewer( IBulletinDetailsViewer viewer){
   	   m_bulletinViewer = viewer;
   }//viewer
   
}//BulletinsMessageHandler
