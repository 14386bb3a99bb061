/*
 * Keeps one active chart time-series subscription and fans the server's replies out to every
 * registered data processor. subscribeTimeSeries either serves a key from a small cache of
 * snapshots and error texts, or builds a query, records it in the shared global id and sends it
 * through Control with m_mainProcessor as the reply callback. m_mainProcessor hands each reply to
 * every TimeSeriesReplayProcessor whose ids match; the first of them merges it into the shared
 * data as a snapshot, pan or tick, and every match then pushes a fresh UI copy to its processor.
 * The global id, data, UI copy and tick counters are written under m_lock, while the processor
 * list is a copy-on-write list that is iterated without it.
 */
package history;

import chart.ChartData;
import chart.FixDateHolder;
import chart.TimeSeriesKey;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.IDeepCopy;
import utils.NamedLogger;
import utils.S;
import utils.StackCache;

public class TimeSeriesManager {
	/**
	 * Set only by initInstance; a second call logs an error and returns the existing instance.
	 */
	public static TimeSeriesManager s_instance;
	
	/**
	 * Snapshots keyed by TimeSeriesKey, written by data() only when cacheable() agrees and read by
	 * subscribeTimeSeries before any request is sent.
	 */
	public StackCache	m_timeSeriesCache = new StackCache(5);
	/**
	 * Error text per key from snapshotDataError; subscribeTimeSeries reads it only when no cached
	 * snapshot exists for the key.
	 */
	public Map		 	m_timeSeriesErrorsCache = new HashMap();
	public final Object 	m_lock = new Object();
    
    public CopyOnWriteArrayList<TimeSeriesReplayProcessor> m_responseProcessors = new CopyOnWriteArrayList<TimeSeriesReplayProcessor>();
    public static final NamedLogger LOG = new NamedLogger("35=w TimeSeriesManager: ");

    /**
     * Describes the current request; a pan request is attached to it as its panId rather than
     * replacing it.
     */
    public TimeSeriesId m_globalId;
    public TimeSeriesData	m_data;
    public TimeSeriesData	m_uiCopyData;
    /**
     * m_tickNum is the last merged tick; m_prevTickNum catches up with it at the end of each reply
     * dispatch, which is what processed() relies on.
     */
    public Long m_tickNum;
    public Long m_prevTickNum;

    /**
     * Set when a query is sent and cleared by any reply that carries a request id, or by a
     * failure; while it is set, a pan with no cached data is rejected.
     */
    public boolean m_waitingForData;
    
    public static Control control() { return Control.instance(); }
    
    public final ITimeSeriesProcessor m_mainProcessor = new ITimeSeriesProcessor() {
      @Override
      public void onTimeSeriesReceived( TimeSeriesReplayMessage msg ) {
    	final String reqId = msg.requestId();
    	boolean processed = false;
    	// Ticks carry no request id, so they leave the waiting flag as it is.
    	if (reqId != null)
    		m_waitingForData = false;
    	// Only the first matching processor is asked to process, so the shared data is merged once
    	// per message, but every matching processor is notified with the resulting UI copy.
    	for(TimeSeriesReplayProcessor replayProcessor : m_responseProcessors) {
          if(replayProcessor.incomingIdsMatch(msg.requestId(), msg.serverId())) {
            if(!processed) {
              processed = replayProcessor.process(msg);
            }
            replayProcessor.notifyProcessor();
          }
        }
        if(!processed) {
          LOG.warning("Processor for incoming not found! request:"+(msg).requestId()+" serverId:"+((msg)).serverId());
        }
        // Lets processed() treat the tick just merged as new only for the rest of this dispatch.
        m_prevTickNum = m_tickNum;
      }
      
      @Override
      public void fail(String reason, String requestId, String serverId, Integer bytesReceived) {
        m_waitingForData = false;
        boolean processed = false;
        for(TimeSeriesReplayProcessor replayProcessor : m_responseProcessors) {
          // Each processor is offered the failure; every one whose ids match reports it to its own
          // processor, so the flag is true if any of them handled it.
          processed |= replayProcessor.fail(reason, requestId, serverId);
        }
        if(!processed) {
          LOG.warning("Processor for failure not found! request:"+requestId+" serverId:"+ serverId);
        }
      }
    };

    public static TimeSeriesManager initInstance() {
      if(s_instance != null) {
    	  S.err( "Duplicate TimeSeriesManager init call!" );
      } else {
        s_instance = new TimeSeriesManager();
      }
      return s_instance;
    }

    /**
     * Same reset as clear(), but without logging when several processors are still registered.
     */
    public void onLogin() {
    	clear( true, true );
    }

	public void clear() {
    	clear( false, true );
    }

	public enum RequestStatus
	{
		SNAPSHOT,
		PAN_BACK,
		TICK,
		ERROR;
	}
    
    /**
     * cacheData drops the cached snapshots and errors; allowSubscribers only silences the log for
     * more than one registered processor. The processors are removed and the global id, data and
     * tick fields reset in either case.
     */
    public final void clear( boolean allowSubscribers, boolean cacheData ) {
        if ( cacheData ) {
            m_timeSeriesCache.clear();
            m_timeSeriesErrorsCache.clear();
        }
        
		if ( !allowSubscribers && m_responseProcessors.size() > 1 )
		    LOG.err( "non zero on clear" + m_responseProcessors );
		
		m_responseProcessors.clear();
		synchronized( m_lock ) {
			m_data = null;
			m_uiCopyData = null;
			m_globalId = null;
			m_tickNum = null;
			m_prevTickNum = null;
            LOG.log( "Clear", true );
		}
    }
    
    public void requestTimeSeries( ConidEx conidEx, String interval, Boolean in_realTime, SourceWidget widget, ITimeSeriesDataProcessor processor ) {
        // Uses the fixed key format "%c/%t" and a bars count of -1.
        subscribeTimeSeries( new TimeSeriesKey( conidEx, "%c/%t", interval, in_realTime ), -1, widget, processor );
    }

    public void subscribeTimeSeries( TimeSeriesKey key, int barsCount, SourceWidget widget, ITimeSeriesDataProcessor processor ) {
        final TimeSeriesQueryMessage out;
        // Computed before the cache lookup; an exact non-pan match with the current global id
        // means the processor simply joins the running subscription.
        final boolean match = match( key, barsCount, widget );
		final boolean pan = key.pan().isPan();
                
        // A cached snapshot or cached error is delivered to the processor at once, whatever else
        // this call decides.
        TimeSeriesData snapshotData = (TimeSeriesData) m_timeSeriesCache.get( key );
        if ( snapshotData != null ) {
        	processor.onTimeSeriesDataReceived( key, snapshotData );
        	LOG.log( "cached data returned to processor " + key + " " + processor, true );
        } else {
        	final String errorText = (String) m_timeSeriesErrorsCache.get( key );
        	if ( errorText != null ) {
            	processor.fail( key, null, errorText );
            	LOG.log( "cached error '" + errorText + "' returned to processor " + key + " " + processor, true );
        	}
        }

		final TimeSeriesReplayProcessor replayProcessor;
		boolean sendCancel;
        synchronized( m_lock ) {
	        // A cancel is only worth sending when a live server request exists; the "cachedData"
	        // request id marks a global id that was filled from the cache.
	        sendCancel = m_globalId != null && !BaseUtils.equals( m_globalId.reqId(), "cachedData" );
	        if ( !match || pan ) {
	        	if ( snapshotData != null ) {
	        		out = null;
	        		// Cache hit: the global id is rebuilt with the "cachedData" id and the cached
	        		// snapshot becomes both data and UI copy, without being cached again;
	        		// sendCancel keeps its value so a previous live request is cancelled.
	        		setKeyData( "cachedData", barsCount, widget, key );
                    data( m_globalId, snapshotData, snapshotData, false );
                } else {
	        		// A pan while a reply is still pending is refused with a failure and nothing
	        		// is registered.
	        		if ( pan && m_waitingForData ) {
			    		S.warning( "ignoring pan - waitingForData" );
			    		processor.fail( key, null, "..." );
			    		return;
	        		} else 
	        			S.debug( "requesting " + barsCount + " chart bars; isPan=" + pan + "; " + key );
	        		
		    		// The pan start time is read from the current UI copy before setKeyData can
		    		// reset it.
		    		out = TimeSeriesQueryMessage.createClientRequest( key, widget, barsCount, calculatePanStartTimeIfNecessary( key ) );
	        		setKeyData( out, barsCount, widget, key );
	        		// A new query goes out instead, so no separate cancel is sent.
	        		sendCancel = false;
	        	}	        	
	        } else {
	        	out = null;
	        	sendCancel = false;
	        }
	        
	        // addSubscriber deep-copies m_globalId, so it must follow setKeyData inside the same
	        // locked block; any earlier entry for the same processor is replaced.
	        replayProcessor = addSubscriber( processor );
        }
        
        // When the cache already answered, the processor has data; otherwise it gets the current
        // UI copy, if any, for example when joining a matching subscription.
        if ( snapshotData == null && replayProcessor != null )
        	replayProcessor.notifyProcessor();
        
        // The cancel is sent after the new global state is in place and without clearing it.
        if ( sendCancel )
        	unsubscribe( false );
        
        if ( out != null ) {
	        TimeSeriesCommand outCommand = new TimeSeriesCommand( m_mainProcessor );
	        // Set before sending so a pan arriving meanwhile is rejected until the reply or
	        // failure.
	        m_waitingForData = true;
	        
		    control().sendMessage( out, outCommand );
        }
        
        LOG.log( "Subscribe response processors count:" + m_responseProcessors.size(), true );
    }

    /**
     * Requires a non-null m_globalId, which subscribeTimeSeries guarantees by calling setKeyData
     * or matching first.
     */
    public final TimeSeriesReplayProcessor addSubscriber( ITimeSeriesDataProcessor processor ) {
		final TimeSeriesReplayProcessor oldReplayProcessor = find( processor );
		if ( oldReplayProcessor != null )
			m_responseProcessors.remove( oldReplayProcessor );
	    
		final TimeSeriesId id = this.m_globalId.deepCopy(); 
	    TimeSeriesReplayProcessor replayProcessor = new TimeSeriesReplayProcessor( id, this, processor );
	    
	    // move ids from the same "storage" to replays
	    for ( TimeSeriesReplayProcessor replay : m_responseProcessors ) {
	    	// Existing subscribers of the same key, bar count and widget take over the new request
	    	// and server ids, so they also match the coming reply.
	    	if ( id.match( replay.id() ) )
	    		replay.readIdsFromStorage( id.reqId(), id.serverId() );
	    }
	    	    
	    m_responseProcessors.add( replayProcessor );
	    LOG.log( "Added processor for " + replayProcessor, true );
		return replayProcessor;
	}

    public final void setKeyData( BaseMessage out, int barsCount, SourceWidget widget, TimeSeriesKey key ) {
    	// The request id is read from the message's REQUEST_ID tag.
    	setKeyData( FixTags.REQUEST_ID.get( out ), barsCount, widget, key );
    }
    
    /**
     * A pan with an existing global id is attached as its panId and keeps the main data; anything
     * else replaces the global id and resets data and tick fields. Example: global id R1 plus a
     * pan request R2 leaves R1 as the global id with panId R2, so isPan("R2") becomes true.
     */
    public final void setKeyData( String reqId, int barsCount, SourceWidget widget, TimeSeriesKey key ) {
		synchronized ( m_lock ) {
			TimeSeriesId panId = null;
			if (  key.pan().isPan() && m_globalId != null )
				panId = new TimeSeriesId( barsCount, key, widget, reqId );

			if ( panId != null )
				m_globalId.panId( panId );
			else {
				m_globalId = new TimeSeriesId( barsCount, key, widget, reqId );
				m_data = null;
				m_uiCopyData = null;
				m_tickNum = null;
				m_prevTickNum = null;
			}
			LOG.log( "setKeyData reqId:" + reqId + " key:" + key, true );
		}
	}

	/**
	 * Only backward pans get a start time, the start of the current UI copy as a FIX date string;
	 * non-pan keys, forward pans, a missing global id or a missing UI copy all give null.
	 */
	public final String calculatePanStartTimeIfNecessary( TimeSeriesKey key ) {
		final String result;
		if ( key == null || !( key.pan().isPan() ) )
			return null;

		synchronized ( m_lock ) {
			if ( m_globalId != null ) {
				TimeSeriesPan panType = key.pan();
				TimeSeriesData uiCopy = uiData();
				if ( uiCopy != null ) {
					if ( panType.isBackward() )
						result = uiCopy.startTime().fixDateStr();
						
					else result = null;
				} else {
					S.warning( "calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key );
					result = null;
				}
			} else {
				S.err( "Pan ignored due to global key is null: " + key );
				result = null;
			}
		}
		
		return result;
	}
	
    public void unsubscribeTimeSeries( ITimeSeriesDataProcessor processor) {
    	// removeProcessor is true whenever the list ends up empty, even if the processor was never
    	// registered, so the cancel and reset follow then too.
    	if ( removeProcessor( processor ) )
    		unsubscribe( true );
    }

    public final void unsubscribe( boolean clear ) {
        // With clear false the cancel is sent but the caches and current state stay.
        final TimeSeriesQueryMessage out = TimeSeriesQueryMessage.createCancelRequest();
        TimeSeriesCommand outCommand = new TimeSeriesCommand( m_mainProcessor );
        control().sendMessage( out, outCommand );
        
        if ( clear )
        	clear( false, false );
    }

    /**
     * Does nothing unless the replay is still registered; otherwise re-sends its original query,
     * without a pan start time, under a new request id chosen by setKeyData.
     */
    public final void resubscribeTimeSeries( TimeSeriesReplayProcessor replayProcessor ) {
    	if ( m_responseProcessors.contains( replayProcessor ) ) {
    		TimeSeriesId replayId = replayProcessor.id();
    		String oldGlobalReqId = replayId.reqId();
    		
    		TimeSeriesQueryMessage out = TimeSeriesQueryMessage.createClientRequest( replayId.key(), replayId.widget(), replayId.barsCount() );
	        setKeyData( out, replayId.barsCount(), replayId.widget(), replayId.key() );
	        
	        String newGlobalReqId;
			synchronized ( m_lock ) {
		        newGlobalReqId = m_globalId.reqId();
			}
			
			// Subscribers still on the old request id move to the new one with no server id, so
			// they match the next reply by request id until a server id is bound again.
			for ( TimeSeriesReplayProcessor replay : m_responseProcessors ) {
				// move ids to replayMessages
				if ( !BaseUtils.equals( replay.id().reqId(), oldGlobalReqId ) )
					continue;
				
				replay.readIdsFromStorage( newGlobalReqId, null );
				LOG.log( "resubscribe " + replay + " new req id:" + newGlobalReqId, true );
			}
	        
	        TimeSeriesCommand outCommand = new TimeSeriesCommand( m_mainProcessor );
	        control().sendMessage( out, outCommand );
        }
	}
    
	public final boolean removeProcessor( ITimeSeriesDataProcessor processor ) {
		TimeSeriesReplayProcessor replayProcessor = find( processor );
	    if ( replayProcessor != null ) {
	    	m_responseProcessors.remove( replayProcessor );
	    	LOG.log( "processor removed unsubscribe " + replayProcessor + " total proc:" + m_responseProcessors.size(), true );
	    }
	    // True when no processors remain, whether or not this one was found.
	    return m_responseProcessors.size() == 0;
	}

	private TimeSeriesReplayProcessor find( ITimeSeriesDataProcessor processor ) {
		TimeSeriesReplayProcessor replayProcessor = null;
	    for( TimeSeriesReplayProcessor cur : m_responseProcessors ) {
	      if( BaseUtils.equals( cur.processor(), processor ) ) {
	        replayProcessor = cur;
	        break;
	      }
	    }
		return replayProcessor;
	}
    
    /**
     * True only between tickData recording an id and the end of that dispatch. Example: merging
     * tick 7 sets m_tickNum to 7 while m_prevTickNum is still 6, so processed(7) is true; after
     * the loop both are 7 and it turns false.
     */
    public boolean processed( Long tickId ) {
        return tickId != null && BaseUtils.equals( tickId, m_tickNum ) && !BaseUtils.equals( tickId, m_prevTickNum );
    }
    
    public boolean match( TimeSeriesKey key, int barsCount, SourceWidget widget ) {
    	synchronized ( m_lock ) {
    		// Each match variant is false while no global id exists.
    		return m_globalId != null && m_globalId.match( key, barsCount, widget );
    	}
    }
	
    public boolean match( String reqId, String serverId ) {
    	synchronized ( m_lock ) {
    		return m_globalId != null && m_globalId.match( reqId, serverId );
    	}
    }
	
    public boolean match( TimeSeriesId id ) {
    	synchronized ( m_lock ) {
    		return m_globalId != null && m_globalId.match( id );
    	}
    }
	
    public final TimeSeriesId panId( String reqId ) {
        synchronized ( m_lock ) {
			// Returns the pan id only when reqId names the pan request; null makes callers treat
			// the reply as a snapshot.
			return m_globalId == null || !m_globalId.isPan( reqId ) ? null : m_globalId.panId();
		}
    }
    
    public final void snapshotData( TimeSeriesData data, TimeSeriesId requestId, RequestStatus status ) {
    	// separate copy of the data for the UI
    	TimeSeriesData dataCopy = new TimeSeriesData( data, status );
        // The original goes to m_data and may be cached; the copy is what processors receive.
        data( requestId, data, dataCopy, true );
		synchronized (m_lock) {
			if ( m_globalId != null ) {
				// Binds the reply's server id to the global id, or to its pan id when the request
				// id names the pan.
				m_globalId.serverId( requestId.reqId(), requestId.serverId() );
				LOG.log( "Server id set:" + requestId.serverId(), true );
			} else
				LOG.warning( "Server id not set!" + requestId.serverId() );
		}
    }

    public final void snapshotDataError( TimeSeriesId id, String errorText ) {
		// Keyed by the id's key, so a later subscribe with the same key gets the error without a
		// new request.
		m_timeSeriesErrorsCache.put( id.key(), errorText );
    }
    
    /**
     * Assigns without taking m_lock, unlike setKeyData and tickData.
     */
    public void data(TimeSeriesId requestId, TimeSeriesData data, TimeSeriesData uiCopy, boolean cache) {
    	m_data = data;
        m_uiCopyData = uiCopy;
        if ( cache && cacheable( data ) ) 
			m_timeSeriesCache.put( requestId.key(), data );
    }
    
	/**
	 * Streaming and pan data are never cached, and the test uses the global id's key, not the
	 * data's. Because && binds tighter than ||, it is true for a set time period with no bar size
	 * or "l" and more than 50400 seconds, or for a set bar size of at least 25200 seconds.
	 * Example: no bar size and a period worth 86400 seconds is cached.
	 */
	public boolean cacheable( TimeSeriesData data ) {
		if ( data.isStreaming() || data.key().pan().isPan() )
    		return false;
    	
		final TimeSeriesKey curMainKey;
    	synchronized ( m_lock ) {
			curMainKey = m_globalId == null ? null : m_globalId.key();
    	}
    	if ( curMainKey == null )
    		return false;

    	final String timePeriod = curMainKey.timePeriod();
    	final String barSize = curMainKey.barSize();
    	
		return BaseUtils.isNotNull( timePeriod ) &&
				( barSize == null || "l".equals( barSize ) )
				&& TimePeriod.getSecondsForTimePeriod( timePeriod ) > 50400L 
			|| BaseUtils.isNotNull( barSize )
				&& TimePeriod.getSecondsForHowToShow( barSize ) >= 25200L;
	}

    public final void tickData(TimeSeriesData tickData, Long tickNum) {
        synchronized ( m_lock ) {
        	m_data = tickData;
            // Each tick also gets a fresh UI copy marked TICK.
            m_uiCopyData = new TimeSeriesData( tickData, RequestStatus.TICK );
            m_tickNum = tickNum;
            LOG.log( "tick" + tickNum );
        }
    }
    
    public final TimeSeriesData data() {
        return m_data;
    }
    
    public final Long tickNum() {
    	return m_tickNum;
    }

    public final TimeSeriesData uiData() {
        return m_uiCopyData;
    }
    
    /**
     * Binds one subscriber's processor to a copy of the global id taken when it subscribed.
     */
    public static class TimeSeriesReplayProcessor {
        public final TimeSeriesManager m_storage;
       
        public TimeSeriesId m_id;
        public ITimeSeriesDataProcessor m_processor;
        
        public TimeSeriesReplayProcessor( TimeSeriesId id, TimeSeriesManager storage, ITimeSeriesDataProcessor processor ) {
            m_id = id;
            m_processor = processor;
            m_storage = storage;
        }
        
        public boolean process( TimeSeriesReplayMessage replayMessage ) {
            // Binds the server id on this subscriber's id the first time a reply names it.
            if ( m_id.serverId( replayMessage.requestId(), replayMessage.serverId() ) )
            	LOG.log( "bind to server id: " + this );
            	
            // A request id means a snapshot or pan reply; its absence means a streaming tick.
            if ( replayMessage.requestId() != null ) {
            	// pan or snapshot
            	TimeSeriesId panId = m_storage.panId( replayMessage.requestId() );
            	if ( panId != null ) // pan response
            		onPan( replayMessage, panId.key() );
            	else
            		onSnapshot( replayMessage );
            } else
            	onTick( replayMessage );
            
            // Always true, which stops the dispatch loop from offering the message to later
            // processors.
            return true;
        }
        
        public boolean fail( String reason, String requestId, String serverId ) {
        	if ( !incomingIdsMatch( requestId, serverId ) )
        		return false; 

        	TimeSeriesId panId = m_storage.panId( requestId );
        	if ( panId != null )
        		onPanError( reason );
        	else
        		onSnapshotError( reason );
        	
			// The pan key is passed only when the failure belonged to the pan request.
			m_processor.fail( m_id.key(), panId == null ? null : panId.key(), reason );
			return true;
        }

        public final boolean incomingIdsMatch( String requestId, String serverId ) {
			// Both checks are needed: this subscriber must still match the global key, bars and
			// widget, and the incoming ids must match the global request or server id.
			return m_storage.match( m_id ) && m_storage.match( requestId, serverId );
		}

		public final void setMaxBarsCount( TimeSeriesData data ) {
			// Example: 300 received bars and barsCount 500 give 500, raised to 1500 when panning
			// is allowed; barsCount -1 leaves the data size.
			int maxBarCount = Math.max( data.size(), m_id.barsCount() );
			data.setMaxBarsCount( ChartData.s_panAllowed ? Math.max( maxBarCount, 1500 ) : maxBarCount );
			data.logPanBack();
		}
        
        public final void onSnapshot( TimeSeriesReplayMessage replayMessage ) {
			// Only the first snapshot after a reset is taken; once a UI copy exists, repeated
			// snapshots are ignored.
			if ( m_storage.uiData() == null ) {
                TimeSeriesData data = new TimeSeriesData( replayMessage, m_id.key(), RequestStatus.SNAPSHOT );
                data.snapshotAnchorData( data.size(), data.startTime() );
            	setMaxBarsCount( data );
            	m_storage.snapshotData( data, m_id, RequestStatus.SNAPSHOT );
            }
		}

		public final void onSnapshotError( String reason ) {
			m_storage.snapshotDataError( m_id, reason );
		}
		
		public final void onPan( TimeSeriesReplayMessage replayMessage, TimeSeriesKey panKey ) {
            TimeSeriesData origData = m_storage.data();
            if ( origData == null ) {
            	LOG.warning( "Pan ignored - no data in storage! id=" + m_id + "; key=" + panKey );
            	return;
            }
            
            TimeSeriesData panData = new TimeSeriesData( replayMessage, panKey, RequestStatus.PAN_BACK );  
            // The pan rows are merged into the main data, which is then republished with status
            // PAN_BACK.
            origData.mergePan( panData, panKey.pan() );
            m_storage.snapshotData( origData, m_id, RequestStatus.PAN_BACK );
		}
		
		public final void onPanError( String reason ) {
            TimeSeriesData origData = m_storage.data();
			if ( origData == null ) {
				LOG.warning( "Pan error ignored - no data in storage! id=" + m_id + "; reason=" + reason );
				return;
			}
			origData.onPanError( reason );
		}
		
		public final void onTick( TimeSeriesReplayMessage replayMessage ) {
			Long incomingTickId = replayMessage.tickId();
			Long tickNum = m_storage.tickNum();
			
			// A tick already merged in this dispatch is skipped.
			if ( tickNum != null && m_storage.processed( incomingTickId ) )
				return;
			
			// The first tick after a snapshot is accepted with any non-null id; later ones must be
			// consecutive. Example: current 7 accepts 8, while 10 or a null id triggers a
			// resubscribe.
			if ( incomingTickId == null || tickNum != null && tickNum + 1 != incomingTickId ) {
				LOG.warning( "Tick num mismatch! incoming:" + incomingTickId + " current:" + tickNum + " Rerequest chart!" );
				m_storage.resubscribeTimeSeries( this );
				return;
			}
			
			TimeSeriesData origData = m_storage.data();
            if ( origData == null ) {
            	LOG.warning( "Tick ignored - no data in storage! id=" + m_id );
            	return;
            }
            
            // Tick bars are placed relative to the snapshot's start time.
            FixDateHolder startTime = origData.snapshotStartTime();
			TimeSeriesTickData tickData = new TimeSeriesTickData( replayMessage, m_id.key(), startTime );
            origData.mergeTick( tickData );
			m_storage.tickData( origData, incomingTickId );
		}
		
		public void readIdsFromStorage( String reqId, String serverId ) {
			m_id.setIds( reqId, serverId );
		}
		
		public void notifyProcessor() {
			final TimeSeriesData data = m_storage.uiData();
			
			if ( data != null )
				m_processor.onTimeSeriesDataReceived( m_id.key(), new TimeSeriesData( data, null ) );
		}
		
        @Override
        public String toString() {
            return "TimeSeriesReplayProcessor: #" + System.identityHashCode( this ) + " " + m_processor.hashCode() + " " + m_id;
        }
        
        @Override
		public boolean equals( Object obj ) {
			if ( this == obj ) return true;
			if ( obj == null || getClass() != obj.getClass() ) return false;
			
			TimeSeriesReplayProcessor that = (TimeSeriesReplayProcessor) obj;
			// Equal when the ids match by key, bars and widget, including the pan chain, and the
			// processor is the same.
			if ( !m_id.match( that.id() ) )
				return false;
			else if ( !BaseUtils.equals( m_processor, that.m_processor ) ) return false;
			
			return true;
		}

		@Override
		public int hashCode() {
            return m_id.hashCode();
        }

		public TimeSeriesId id() { return m_id; }
		public ITimeSeriesDataProcessor processor() { return m_processor; }
    }
 
    /**
     * Key, bar count and widget are fixed; request and server ids change as replies arrive, and an
     * optional pan id forms a chain searched by every match.
     */
    public static class TimeSeriesId implements IDeepCopy {
        public final int m_barsCount;
        public final TimeSeriesKey m_key; 
        public final SourceWidget m_widget;
        
		public String m_serverId;
		public String m_reqId;
		public TimeSeriesId m_panId;

		public TimeSeriesId(int barsCount, TimeSeriesKey key, SourceWidget widget, String reqId) {
			m_barsCount = barsCount;
			m_key = key;
			m_widget = widget;
			m_reqId = reqId;
		}
		
		/**
		 * The pan id object is shared with the source, not copied.
		 */
		public TimeSeriesId( TimeSeriesId other ) {
			m_barsCount = other.barsCount();
			m_key = other.key();
			m_widget = other.widget();
			
			m_serverId = other.serverId();
			m_reqId = other.reqId();
			m_panId = other.panId();
		}
		
		@Override
		public TimeSeriesId deepCopy() {
			return new TimeSeriesId( this );
		}

		public boolean match( TimeSeriesId id ) {
			return match( id.key(), id.barsCount(), id.widget() );
		}

		public boolean match( String reqId2, String serverId2 ) {
			return match2( reqId2, serverId2 );
		}
		
		/**
		 * Matches on the request id first, then the server id, each only when the incoming value
		 * passes BaseUtils.isNotNull, then searches the pan chain.
		 */
		private boolean match2( String reqId, String serverId ) {
			if ( BaseUtils.isNotNull( reqId ) && BaseUtils.equals( m_reqId, reqId ) )
				 return true;
			if ( BaseUtils.isNotNull( serverId ) && BaseUtils.equals( serverId, m_serverId ) )
				return true;
			
			return m_panId == null ? false : m_panId.match( reqId, serverId );
		}

		public boolean match( TimeSeriesKey key, int barsCount, SourceWidget widget ) {
			// The widget is compared by reference.
			if ( m_key.equals( key ) && m_barsCount == barsCount && m_widget == widget )
				return true;
			
			return m_panId == null ? false : m_panId.match( key, barsCount, widget );
		}
		
		
		/**
		 * Binds to this id or to the pan id whose request id matches; false when neither does.
		 */
		public boolean serverId( String reqId, String serverId) {
			if ( BaseUtils.equals( reqId, m_reqId ) )
				return serverIdInt( serverId );
			else 
				return m_panId == null ? false : m_panId.serverId( reqId, serverId );
		}

		/**
		 * The first bound server id wins. Example: old null and new "S1" gives "S1" and true; old
		 * "S1" and new "S2" keeps "S1" and gives false.
		 */
		public final boolean serverIdInt( String serverId ) {
			final String oldServerId = m_serverId;
			m_serverId = oldServerId != null ? oldServerId : serverId;
			return !BaseUtils.equals( oldServerId, m_serverId );
		}

		public boolean isPan( String reqId ) {
			return m_panId != null && BaseUtils.equals( m_panId.reqId(), reqId );
		}
		
		@Override
		public String toString() {
			return "TimeSeriesId [m_key=" + m_key + ", m_serverId=" + m_serverId + ", m_reqId=" + m_reqId + "]" 
				+ ( m_panId != null ? ", pan:=" + m_panId : "" );
		}
		
		public int barsCount() { return m_barsCount; }
		public TimeSeriesKey key() { return m_key; }
		public TimeSeriesId panId() { return m_panId; }
		public String reqId() { return m_reqId; }
		public String serverId() { return m_serverId; }
		/**
		 * Overwrites both ids; a null serverId clears the binding.
		 */
		public void setIds( String reqId, String serverId ) {
			m_reqId = reqId;
			m_serverId = serverId;
		}
		public SourceWidget widget() { return m_widget; }
		public void panId( TimeSeriesId panId ) { this.m_panId = panId; }
    }
}
