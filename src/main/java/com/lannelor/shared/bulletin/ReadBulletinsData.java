package com.lannelor.shared.bulletin;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import notify.NotifyBulletinMessage;

import persistent.AbstractConfigMap;
import persistent.IEncodable;

import utils.S;

/** Keeps which Bulletins the user has read. */
public class ReadBulletinsData implements IEncodable {

	/** DO NOT MODIFY VALUES SINCE THEY ARE SAVED TO USER's PERSISTENT STORAGE. */
	public final static Integer 	REGULAR = new Integer(1); // < int > of last read regular bulletin server ID.
	/**
	 * The encoding has a trailing bar, for example "3|7|"; the tokenizer skips the empty tail.
	 */
	public final static Integer	POPUP = new Integer(2); // < int[] > delimited with 'bar' of read popup bulletins server ID.

	/**
	 * Popup reads are kept per ID; regular reads are kept as one high-water mark.
	 */
	public List m_popupReadBulletinId  = new ArrayList();
	public int  m_regularReadBulletinId;
   /** Object from which all stored data can be taken. */
   public AbstractConfigMap m_data;
   
	/** @param encoded data from persistent storage. */
	public ReadBulletinsData(String encoded){
		final AbstractConfigMap oldMap =  new AbstractConfigMap(encoded);
		m_data = oldMap;
		Integer val = oldMap.getInteger(REGULAR);
		// Integer.MIN_VALUE means nothing read, so every valid regular ID counts as unread.
		m_regularReadBulletinId = val == null ? Integer.MIN_VALUE : val.intValue(); 
		
		final String popupIds = oldMap.getStr(POPUP);
		if( BaseUtils.isNotNull(popupIds)){
			final StringTokenizer tokenizer = new StringTokenizer(popupIds, "|");
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				try {
					final Integer id = Integer.valueOf(token);
					m_popupReadBulletinId.add(id);
				} catch (Exception e) {
					S.err("Failed to parse popup id " + token);
				}
			}
		}
		int len;
		// Only the newest 200 popup IDs are kept, for example 250 stored IDs keep entries 50 to
		// 249.
		if( (len = m_popupReadBulletinId.size()) > 200)
			m_popupReadBulletinId = m_popupReadBulletinId.subList( len - 200, len);
		
		S.log("Read bulletins restored :" + encoded);
	}//ReadBulletinsData
	
	/** @return <code>true</code> if bulletin has valid ID and is not read yet. */
	public boolean unread( NotifyBulletinMessage msg ){
		final boolean valid = msg.hasValidMsgId();
		if( valid == false )
			return false;
		final int id = msg.serverId();
		// A regular bulletin counts as read once any bulletin with a higher or equal ID is read,
		// so reading ID 10 also marks ID 8 read.
		return msg.isPopup() 
					? m_popupReadBulletinId.contains( id ) == false
					: id > m_regularReadBulletinId;
	}//unread(
	
	/** @return true if something has changed. */
	public boolean markAsRead(NotifyBulletinMessage msg){
		   if( msg.hasValidMsgId() ){
			   final int id = msg.serverId();
		     if( msg.isPopup() ){
		       if( m_popupReadBulletinId.contains(id))
		       	  return false;
		       m_popupReadBulletinId.add(id);
		     } else {
		       // The mark never moves down; reading an older regular bulletin changes nothing and
		       // returns false.
		       if( id > m_regularReadBulletinId )
		         m_regularReadBulletinId = id;
			     else
			         return false;
			   }
		     return true;
		   }
		   S.err("Bulletins can't mark as read since invalid server ID in " + msg);
		   return false;
	}//markAsRead
	
	/** Clears all read bulletin ids. */
	public void clear(){
		m_regularReadBulletinId = Integer.MIN_VALUE;
		m_popupReadBulletinId.clear();
	}//clear
	
	@Override
	public String encode(){
		// The existing map is reused and emptied so that no stale keys are encoded.
		Hashtable data = m_data;
		if( data == null)
			m_data = new AbstractConfigMap(null);
		else
			data.clear();
           
	 	final StringBuilder popupList = new StringBuilder();
      for( Iterator iter = m_popupReadBulletinId.iterator(); iter.hasNext();){
       final Integer id = (Integer) iter.next();
       popupList.append(id).append("|");
      }
 		m_data.put(POPUP, popupList);
		
		final int regular = m_regularReadBulletinId;
      // REGULAR is left out when nothing has been read, which the constructor reads back as
      // Integer.MIN_VALUE.
      if( regular != Integer.MIN_VALUE )
      	m_data.put(REGULAR, regular);
      
		final String encoded = m_data.encode(); 
		S.log( "Read bulletins encoded:" + encoded );	
		return encoded;
    }//encode

	@Override
	public String toString(){
		final StringBuilder buf = new StringBuilder();
		buf.append("ReadBulletinsData [regular:");
		buf.append(m_regularReadBulletinId == Integer.MIN_VALUE ? "null" : m_regularReadBulletinId);
		buf.append(" , popup:").append(m_popupReadBulletinId);
		return buf.toString();
	}//toString
	
}//ReadBulletinsData
