/*
 * Holds what is needed to draw one chart: a list of TickData kept oldest first, annotations,
 * running price and volume extremes, start time and period, formatting inputs and optional
 * studies. A chart is filled either by init() followed by addTick() or mergeTick(), or by one of
 * the copy constructors; until one of these runs, m_ticks is null. Live updates go through
 * mergeTick(), which either merges a same-time tick into the last one or appends it and evicts the
 * oldest tick past m_maxBarsCount. Older history arrives through mergePan(), which trims the
 * overlap with cutDataIfNecessary() and then prepends. The inner price, volume and study views
 * read the shared fields at call time.
 */
package chart;

import com.connection.util.BaseUtils;

import control.PriceRule;

import history.StudyData;
import history.StudyLineData;
import history.TimeSeriesPan;

import java.util.ArrayList;
import java.util.List;

import utils.ArrayUtils;
import utils.NamedLogger;
import utils.S;

/** Chart data object containing number of price (and volume) data, format characteristics, time line and period - all minimum what is needed to display single chart (without the optional control elements)
 */
public class ChartData implements IMinMax  {
    /**
     * Global switch read by canPanBack() for every instance, so clearing it stops back-panning on
     * all charts at once.
     */
    public static boolean s_panAllowed = true;

    /**
     * The prefix carries this instance's hashCode so that log lines from several charts can be
     * told apart.
     */
    public final NamedLogger m_log = new NamedLogger( "35=w ChartData " + hashCode() + " : ");   
	
    /**
     * Both lists are kept oldest first: mergeTick() appends at the end, removeOldestTick() drops
     * index 0, and mergePan() inserts older data at index 0.
     */
    public List m_ticks, m_annotations;
	/**
	 * Price extremes start at the Long.MIN_VALUE/MAX_VALUE sentinels and only widen as ticks are
	 * folded in. m_period is the span from m_startTime to the newest tick time, and
	 * m_initialPeriod is the span from m_initialStartTime, both in TickData.time() units.
	 */
	public long m_maxPrice, m_widestPrice, m_minPrice, m_maxVolume, m_factor, m_lotSize, m_period, m_initialPeriod, m_barLength;
	public FixDateHolder m_startTime, m_initialStartTime;
	public double m_chartWidthScaleFactor;
	public ChartCornerData m_cornerData;
	public PriceRule m_priceRule;
	public List m_studies;
	/**
	 * Cap on the ticks held. mergeTick() evicts only when the cap is above zero, and canPanBack()
	 * needs the tick count below it, so a cap of 0 never allows panning back.
	 */
	public int m_maxBarsCount;
	public int m_snapshotTicksCount;
	/**
	 * Created only when m_studies is non-null, so on charts without studies studiesData() returns
	 * null.
	 */
	public StudiesGraphData m_studiesData;
	/**
	 * Cleared by onPanError(), disablePan() and by failed or finished pans in mergePan(); nothing
	 * on the same instance sets it back to true.
	 */
	public boolean m_canPan = true;
	public List m_lowEdges;
	public List m_priceIncrementIntervals;
	
	/** Empty constructor, the data is set up later by init().
	 */
    public ChartData() {
    }
    
    /**
     * Tick, annotation and study lists go through ArrayUtils.copy, while start times, corner data,
     * price rule, low edges and increment intervals are shared references. A fresh
     * StudiesGraphData is made when studies exist, because the source's one is an inner object
     * that reads the source's fields.
     */
    public ChartData(ChartData pd) {
        this.m_ticks = ArrayUtils.copy( pd.m_ticks);
        this.m_annotations = ArrayUtils.copy( pd.m_annotations);
        this.m_maxPrice = pd.m_maxPrice;
        this.m_widestPrice = pd.m_widestPrice;
        this.m_minPrice = pd.m_minPrice;
        this.m_maxVolume = pd.m_maxVolume;
        this.m_factor = pd.m_factor;
        this.m_lotSize = pd.m_lotSize;
        this.m_startTime = pd.m_startTime;
        this.m_initialStartTime = pd.m_initialStartTime;
        this.m_period = pd.m_period;
        this.m_initialPeriod = pd.m_initialPeriod;
        this.m_barLength = pd.m_barLength;
        this.m_chartWidthScaleFactor = pd.m_chartWidthScaleFactor;
        this.m_cornerData = pd.m_cornerData;
        this.m_priceRule = pd.m_priceRule;
        this.m_studies = ArrayUtils.copy( pd.m_studies);
        this.m_canPan = pd.m_canPan;
        this.m_maxBarsCount = pd.m_maxBarsCount;
        this.m_snapshotTicksCount = pd.m_snapshotTicksCount;
        
        if( this.m_studies != null) {
        	this.m_studiesData = new StudiesGraphData();
        }
        
        this.m_lowEdges = pd.m_lowEdges;
        this.m_priceIncrementIntervals = pd.m_priceIncrementIntervals;
    }

    /***
     * 
     * @param data source data to cut
     * @param index index of specific tick that should be treated as last one
     * @param pan pan type, only backward is supported
     */
    public ChartData(ChartData data, int index, TimeSeriesPan pan) {
        //safety net
        if(!pan.isBackward() ) {
            // With a non-backward pan the object keeps only an empty tick list, and every other
            // field stays at its default.
            m_log.err("Chart data only backward cut is supported!");
            m_ticks = new ArrayList();
            return;
        }
        
        // Turns the last kept index into a count clamped to the source size: index 4 over 10 ticks
        // keeps 5, and index 12 keeps all 10. This adjusted value is also what the study cut below
        // receives.
        index = Math.min(index + 1,  data.ticks().size() );
        
        // subList returns a view backed by the source list, not a separate list.
        m_ticks = data.ticks().subList(0, index);
        
        // On an empty cut or an untimed first tick the constructor stops, leaving start times,
        // annotations and extremes unset.
        if( m_ticks.size() == 0 || !((TickData) m_ticks.get( 0 )).timeValid()) {
            m_log.err("Pan cut off failed!");
            return;
        }
        
        m_startTime = data.startTime();
        m_initialStartTime = data.m_initialStartTime;
        
        //figure out current data time period
        long startTime =  ((TickData) m_ticks.get( 0 )).time();
        long endTime =  ((TickData) m_ticks.get( m_ticks.size() - 1 )).time();

        m_annotations = new ArrayList();
        // Keeps only annotations whose time lies between the first and last kept tick, with both
        // ends included.
        for (AnnotationData annot : (List<AnnotationData>)data.m_annotations) {
        	if(annot.time() >= startTime && annot.time() <= endTime) {
        		m_annotations.add(annot);
        	}
		}
        
        m_maxPrice = Long.MIN_VALUE;
        m_minPrice = Long.MAX_VALUE;
        for (TickData tick : (List<TickData>)m_ticks) {
        	// Min/max, volume and periods are rebuilt from the kept ticks only; prices start from
        	// the Long.MIN_VALUE/MAX_VALUE sentinels, volume and periods from zero.
        	updateMinMax(tick, true);
		}
        
        // Each study is cut with the same adjusted count and pan as the ticks.
        if( data.studies() != null) {
            m_studies = new ArrayList(data.studies().size());
            for (StudyData study : (List<StudyData>) data.studies() ) {
			     m_studies.add( new StudyData( study, index, pan) );
		    }
        }
        
        // Takes the source's canPanBack() result, which combines the global flag with the source's
        // own tick count against its cap. Factor, lot size, bar length, price rule and corner data
        // are not copied here and keep their defaults.
        m_canPan =  data.canPanBack();
        m_maxBarsCount = data.m_maxBarsCount;
    }

    public int size() {
        return m_ticks.size();
    }

    public StudyData getStudy( int index) {
        return (StudyData) m_studies.get( index);
    }

    /**
     * Resets the chart for a fresh load. maxBarsCount and maxAnnotations only size the new lists;
     * the eviction cap is set separately by setMaxBarsCount(). Both start times point at the same
     * holder, and every extreme goes back to its sentinel so that the first tick added sets it.
     */
    public void init( int maxBarsCount, int maxAnnotations, long factor, int lotSize,
            FixDateHolder startTime, long barLength, double chartWidthScaleFactor, String chartLabel,
            PriceRule priceRule, List studies, List lowEdges, List priceIncrementIntervals) {
		m_ticks = new ArrayList( maxBarsCount);
		m_annotations = new ArrayList( maxAnnotations);
        m_factor = factor;
        m_lotSize = lotSize;
        m_startTime = startTime;
        m_initialStartTime = startTime;
        m_maxPrice = Long.MIN_VALUE;
        m_minPrice = Long.MAX_VALUE;
        m_maxVolume = Long.MIN_VALUE;
        m_widestPrice = Long.MIN_VALUE;
        m_barLength = barLength;
        m_period = 0;
        m_initialPeriod = 0;
		m_chartWidthScaleFactor = chartWidthScaleFactor;
		m_cornerData = new ChartCornerData( chartLabel);
		m_priceRule = priceRule; 
		m_studies = studies;
		
		if( studies != null) {
			m_studiesData = new StudiesGraphData();
		}
		

		m_lowEdges = lowEdges;
        m_priceIncrementIntervals = priceIncrementIntervals;
	}

	public void addTick( TickData tick) {
	    addTick( tick, false);
	}

    /**
     * With update true the tick is already in the list, as when mergeTick() merges into the last
     * tick, so only the extremes and periods are refreshed.
     */
    public void addTick( TickData tick, boolean update) {
		if (!update)
			m_ticks.add( tick);
		
		updateMinMax( tick, true);
	}

	/**
	 * Removing the oldest tick may take away a current extreme; updateMinMax(tick, false) detects
	 * this and rebuilds.
	 */
	public void removeOldestTick() {
	    TickData tick = m_ticks.size() > 0 ? (TickData) m_ticks.remove( 0) : null; 
	    if( tick != null) {
	        updateMinMax( tick, false);
	    }
	}

	/**
	 * Adding only ever widens the stored extremes and periods. For example, a start time of 1000
	 * and a tick at 4600 give m_period 3600 unless it is already larger; ticks at or before the
	 * start leave it unchanged.
	 */
	public void updateMinMax( TickData tick, boolean add) {
	    if( add) {
	        updateMinMax( tick, this);
	        if( !S.isNull( tick.volume() ) && m_maxVolume < tick.volume() ) {
	            m_maxVolume = tick.volume();
	        }
	        if( tick.timeValid() ) {
	            long now = tick.time();
                long start = m_startTime.time();
                if( now > start ) {
                    m_period = Math.max( now - start, m_period);
                }

                start = m_initialStartTime.time();
                if( now > start ) {
                    m_initialPeriod = Math.max( now - start, m_initialPeriod);
                }
            }
	    } else {
    		// The removed tick can only matter if it held an extreme, so otherwise nothing is
    		// rescanned. match() never counts Long.MAX_VALUE as equal.
    		if( match( tick.high(), m_maxPrice) || match( tick.close(), m_maxPrice ) ||
				match( tick.low(), m_minPrice ) ||	match( tick.close(), m_minPrice ) ||
				match( tick.volume(), m_maxVolume) ) {

    		    // All three extremes go back to sentinels and every remaining tick is folded in
    		    // again. The period steps inside addTick only take maxima, so repeating them
    		    // changes nothing.
    		    m_maxPrice = Long.MIN_VALUE;
    	        m_minPrice = Long.MAX_VALUE;
    	        m_maxVolume = Long.MIN_VALUE;

    			for (TickData t: (List<TickData>)m_ticks) {
    				addTick( t, true);
    			}
    			// If no remaining tick supplied a price on one side, recheckMinMax() replaces the
    			// leftover sentinel.
    			recheckMinMax();
    		}
	    }
	}

	/** Static to have single place for min/max calculation.
	 */
	public static void updateMinMax( TickData tick, IMinMax minMax) {
	    // High is preferred for the maximum, with close as the fallback when high is null or not
	    // above it. For the minimum, low comes first, then close, then high: a tick with no low or
	    // close and a high of 90 lowers a minimum of 95 to 90.
	    long max = minMax.max();
        long value = tick.high();
        if( !S.isNull(value) && max < value ) {
            minMax.max(value);
        } else if( !S.isNull( value = tick.close() ) && max < value ) {
            minMax.max(value);
        }

	    long min = minMax.min();
	    value = tick.low();
	    if( !S.isNull( value) && min > value) {
	        minMax.min( value);
	    } else if( !S.isNull( value = tick.close() ) && min > value ) {
	        minMax.min( value);
	    }else if( !S.isNull( value = tick.high() ) && min > value) {
	        minMax.min( value);
	    }
	}
	
	public void addAnnotation(String symbol, String message, long time) {
		AnnotationData annotationData = new AnnotationData(symbol, message, time);
		addAnnotation(annotationData);
	}

	public void addAnnotation(AnnotationData annotationData) {
		m_annotations.add(annotationData);
	}
	
	public List annotations() {
		return m_annotations;
	}

	/**
	 * Applies an incoming batch of live ticks in order. Each tick either updates the current last
	 * tick, when the times are equal or the incoming time is Long.MAX_VALUE, or is appended.
	 * Studies follow each step and are given the same index i into cd.studies().
	 */
	public void mergeTick( ChartData cd) {
	    List newTicks;
	    List newStudies;
	    if( (newTicks = cd.ticks() ) != null && newTicks.size() > 0 ) {
            List oldTicks = ticks();
            newStudies = cd.studies();

    		for( int i = 0; i < newTicks.size(); i++) {
    		    TickData newTick = (TickData)newTicks.get( i );

    		    if (newTick.isErr()) {
                    S.warning( "error tick notification recived" );
                    continue;
                }

    		    //try merge tick or add new one
	            TickData lastTick;
	            // Last index of the current list, or -1 when it is empty. It is re-read on each
	            // pass, so several incoming ticks with one time collapse into a single bar.
	            int size = oldTicks.size() - 1;
	            if( size >= 0) {
	                lastTick = (TickData) ticks().get( size);
	            } else {
	                lastTick = null;
	            }

    		    if( lastTick != null && (BaseUtils.equals( lastTick.time(), newTick.time())
	                    || newTick.time() == Long.MAX_VALUE)) {//last tick will come with no time

    		        // Merged in place and re-folded with update true, so the list size does not
    		        // change.
    		        lastTick.merge( newTick);
	            	addTick( lastTick, true);
	                if( m_log.extLogEnabled() ) {
	                    m_log.debug( "tick upd: " + lastTick);
	                }
	                // Studies are only updated when both this chart and the incoming data carry
	                // studies.
	                if( studies() != null && newStudies != null) {
                        for (StudyData study : (List<StudyData>) studies() ) {
                            study.updateLastTick( newStudies, i);
                        }
                    }
	            } else {//new tick to be added
	            	// With a cap of 300 and 300 ticks held, the oldest tick goes before the new
	            	// one is appended, so the count stays at 300. With a cap of 0 the list grows
	            	// without limit.
	            	boolean remove = m_maxBarsCount > 0 && size() >= m_maxBarsCount;
	            	if( remove ) {
	            		removeOldestTick();
	                }

	                addTick( newTick);
	                if( m_log.extLogEnabled() ) {
	                    m_log.debug( "tick add: " + newTick);
	                }
	                if( studies() != null ) {
                        for (StudyData study : (List<StudyData>) studies() ) {
                            // remove tells each study whether a tick was evicted for this add.
                            study.addTick( newStudies, i, remove);
                        }
                    }
	            }

    		}

            // This sits after the tick loop, so the incoming annotations are added once per
            // merge.
            if (cd.annotations().size() > 0) {
                // Skipped entirely when cd brings no ticks, because this block sits inside the
                // non-empty-ticks check.
                for (AnnotationData a : (List<AnnotationData>)cd.annotations()) {
                    addAnnotation(a);
                    m_log.log("Annotation added :" + a);
                }
            }
        }
	}
	
	/**
	 * With panning enabled, 200 ticks and a cap of 500 this returns true; once prepended history
	 * brings the count to 500 it returns false.
	 */
	public boolean canPanBack() {
		return s_panAllowed && m_canPan && m_ticks.size() < m_maxBarsCount;
	}
	
	public void logPanBack() {
		m_log.debug("Can pan back: " + canPanBack() +
		        " ticks:"+ m_ticks.size() + " max:" + m_maxBarsCount);
	}

	/**
	 * Turns panning off on this chart for good; the message and tick count are only logged.
	 */
	public void onPanError(String errorMessage) {
		m_log.warning("onPanError() reason=" + errorMessage + "; ticks: " + getTickNum(m_ticks));
		m_canPan = false;
	}

	/**
	 * Prepends older history from a backward pan. An empty incoming list, or one with the same
	 * start time as this chart, ends panning.
	 */
	public void mergePan(ChartData changeEvent, TimeSeriesPan pan) {
	    List newTicks = changeEvent.ticks();

	    if((newTicks != null && newTicks.size() == 0) || BaseUtils.equals(changeEvent.startTime(), startTime())) { //end of pan
			m_canPan = false;
			m_log.warning("Incoming pan data is empty or duplicate! ticks: " + getTickNum(newTicks) + " time in: " + changeEvent.startTime() + " current time:" + startTime());
			return;
	    }
		
		if( pan == null || !pan.isBackward() ) {
			m_log.err("Unable to process study chart pan! Not supported type:" + pan);
			return;
		}

	    // The newest incoming tick and this chart's oldest tick must both have valid times for the
	    // overlap check below.
	    TickData lastIncomImgTick = (TickData) newTicks.get( newTicks.size() - 1 );
	    TickData firstCurrTick = m_ticks.isEmpty() ?
                null :
                (TickData) m_ticks.get( 0 );

        if(pan.isBackward() && (!lastIncomImgTick.timeValid() ||	//forward pan will come with no time
                (firstCurrTick != null && !firstCurrTick.timeValid()) ) ) {
            m_canPan = false;
            m_log.err("Unable to process study chart pan! Due to invalid tick times: last incoming:" + lastIncomImgTick + " first current:" + firstCurrTick);
            return;
        }

        // Incoming ticks that overlap this chart's oldest tick are dropped before anything is
        // changed, so a failed cut leaves the chart untouched apart from m_canPan.
        changeEvent = changeEvent.cutDataIfNecessary( firstCurrTick, pan);
        if(changeEvent == null || changeEvent.ticks().size() == 0) {
    		m_canPan = false;
            m_log.err("Unable to merge incoming data due to tick time mismatch !");
            return;
    	}

    	// The start time takes the incoming start, the extremes are combined through
    	// ChartBaseUtils, and the incoming period is added to this chart's period. m_initialPeriod
    	// and m_initialStartTime stay as they are.
    	m_startTime = changeEvent.startTime();
        m_maxPrice = ChartBaseUtils.getMaxValid( m_maxPrice, changeEvent.max() );
        m_minPrice = ChartBaseUtils.getMinValid( m_minPrice, changeEvent.min() );
        m_widestPrice = ChartBaseUtils.getMaxValid( m_widestPrice, changeEvent.m_widestPrice );
        m_maxVolume = ChartBaseUtils.getMaxValid( m_maxVolume, changeEvent.m_maxVolume );
        m_period += changeEvent.m_period;
        // Ticks and annotations go in at index 0 so the lists stay oldest first; the studies are
        // then merged with the trimmed incoming studies.
        m_ticks.addAll( 0, changeEvent.ticks() );
        m_annotations.addAll( 0, changeEvent.annotations());

        if( m_studies != null ) {
            for (StudyData studyData : (List<StudyData>)m_studies) {
                studyData.mergePan( changeEvent.studies(), pan);
            }
        }
    }
	
	/**
	 * Returns the size for log lines, or null when the list is null.
	 */
	public final Object getTickNum(List ticks) {
	    return ticks != null ? ticks.size() : ticks;
	}
	
	/** Cut off the unneeded part of data (which will be then merge with current data)
	 * @param lastTick - the first tick in current data
	 * @param pan
	 * @return the data to merge, or null if it can't be cut
	 */
	public final ChartData cutDataIfNecessary( TickData lastTick, TimeSeriesPan pan) {
	    // Called on the incoming data, with this chart's oldest tick as lastTick. If every
	    // incoming tick is already older (backward) or newer (forward), no trimming is needed and
	    // this object itself is returned.
	    if( !pan.isPan() ) {
	        m_log.err("Chart data only backward and forward cuts are supported! " + pan);
            return null;
        }
	    
        if( m_ticks.size() ==  0) {
            m_log.err("Pan data is empty ! Nothing to cut off");
            return null;
        }

        if( lastTick == null) {
            return this;
        }
        
        long lastTickTime = lastTick.time();
        
        TickData tick = (TickData) m_ticks.get( m_ticks.size() - 1);
        TickData tickFirst = (TickData) m_ticks.get( 0 );
            
        if( pan.isBackward() && tick.time() < lastTickTime ) {//forward pan will come with no time
            return this;
        } else if( !pan.isBackward() && tickFirst.time() > lastTickTime ) {
    	    return this;
        }
	    
        // Backward example: incoming times 10, 20, 30, 40 against an oldest current tick of 30.
        // The scan from the end skips 40 and 30, since only strictly older ticks count, stops at
        // 20, and the cut keeps 10 and 20. If no tick is older, i ends at -1 and null is returned.
        int i;
        if( pan.isBackward() ) {
            for( i = ticks().size() - 1; i >= 0; --i ) {
                tick = (TickData) ticks().get( i);
                    
                //last incoming tick older than current data - cut off the rest
                if( tick.timeValid() && tick.time() < lastTickTime) {
                    break;
                }
            }
        } else {//forward
    		// The forward scan finds the first incoming tick newer than lastTickTime; if there is
    		// none, i equals the size and null is returned. The cut constructor itself accepts
    		// only backward pans.
    		for( i = 0; i < ticks().size(); ++i ) {
    	    	tick = (TickData) ticks().get( i);
        
    	    	//first incoming tick newer than current data
    	    	if( tick.timeValid() && tick.time() > lastTickTime) {
				   	break;
				}
	    	}
        }
        
        // no matching tick found by the loop
        if( i >= 0 && i < ticks().size() ) {
            // The cut keeps indices 0 through i of this object's ticks.
            return new ChartData( this, i, pan);
    	}
	    
        m_log.err("Unable to merge incoming data due to tick time mismatch !");
	    return null;
	}
	
    @Override
    public String toString() {
        // The chart label is read through m_cornerData, so corner data must be set.
        return "ChartData [" + ", m_maxPrice=" + m_maxPrice
                + ", m_widestPrice=" + m_widestPrice + ", m_minPrice=" + m_minPrice
                + ", m_maxVolume=" + m_maxVolume + ", m_factor=" + m_factor + ", m_lotSize="
                + m_lotSize + ", m_startTime=" + m_startTime + ", m_initialStartTime="
                + m_initialStartTime + ", m_period=" + m_period + ", m_initialPeriod="
                + m_initialPeriod + ", m_barLength=" + m_barLength + ", m_chartWidthScaleFactor="
                + m_chartWidthScaleFactor + ", m_chartLabel=" + m_cornerData.label()
                + ", m_priceRule=" + m_priceRule + ", m_studies=" + m_studies + ", m_priceData="
                + m_priceData + ", m_volumeData=" + m_volumeData + ", m_ticks=" + m_ticks
                + ", m_annotations=" + m_annotations + ", m_studiesData=" + m_studiesData + "]";
    }

    /**
     * Equality that never matches Long.MAX_VALUE, so a tick field holding that value cannot
     * trigger a rescan in updateMinMax().
     */
    public static boolean match( long value, long value2) {
	    return value != Long.MAX_VALUE && value == value2;
	}

	/**
	 * Same effect as onPanError(), without logging.
	 */
	public void disablePan() {
		m_canPan = false;
	}

	public List lowEdges() {
	    return m_lowEdges;
    }
	
	public List priceIncrementIntervals(){
	    return m_priceIncrementIntervals;
	}


    /**
     * Header, value text and colour for one study line's label, with the colour held as an int
     * such as parseColor() returns.
     */
    public static class ChartLineHint {

        public final String m_header;
        public final String m_value;
        public final int m_color;
        public final int m_fontType;
        public final int m_textGravity;

        public ChartLineHint( String header, String value, int color) {
            this( header, value, color, 0, 0);
        }

        public ChartLineHint( String header, String value, int color, int fontType, int gravity) {
            this.m_header = header;
            // The value is stored upper-cased, so it must not be null.
            this.m_value = value.toUpperCase();
            this.m_color = color;
            this.m_fontType = fontType;
            this.m_textGravity = gravity;
        }

        public String header() {
            return m_header;
        }

        public String value() {
            return m_value;
        }

        public int color() {
            return m_color;
        }

        public int textGravity() {
            return m_textGravity;
        }

        public int fontType() {
            return m_fontType;
        }

        /**
         * Parses hex colours with or without a leading '#' and forces the top byte to FF, so
         * "#00FF00" gives 0xFF00FF00. Null input, bad digits, or values too large for an int fall
         * back to 0xFFFFFFFF; eight digits starting with 8 to F are one such case.
         */
        public static int parseColor( String color) {
            int res = 0xFFFFFFFF;

            try {
                if( color != null) {
                    if( color.startsWith("#")) {
                        color = color.substring(1);
                    }
                    res = 0xFF000000 | Integer.parseInt( color, 16);
                }
            } catch( NumberFormatException e) {
            }

            return res;
        }
    }

    /**
     * Non-static inner class, so every view reads the enclosing chart's fields at call time rather
     * than copies of them. The defaults here are null corner data, chart type and study data, and
     * a no-op findWidestValue(); the price and volume views override these where needed.
     */
    public abstract class BaseGraphData implements IGraphData {

        @Override
        public TickData tickData(int index) {
            return (TickData) m_ticks.get( index);
        }
        
        @Override
        public int size() {
            return m_ticks.size();
        }
        
        @Override
        public AnnotationData annotation(int index) {
            return (AnnotationData) m_annotations.get( index);
        }
        
        @Override
        public int annotationSize() {
            return m_annotations.size();
        }
        
        @Override
        public long factor() {
            return m_factor;
        }

        @Override
        public ChartCornerData cornerData() {
            return null;
        }
        
        @Override
        public ChartType chartType() {
            return null;
        }
        
        @Override
        public long widestValue() {
            return m_widestPrice;
        }

        @Override
        public void findWidestValue( long start, long step) {
        }
        
        
        @Override
        public long volumeFactor() {
            return m_lotSize;
        }
        
        @Override
        public FixDateHolder startTime() {
            return m_startTime;
        }
        
        @Override
        public FixDateHolder initialStartTime() {
            return m_initialStartTime;
        }

        @Override
        public long period() {
            return m_period;
        }
        
        @Override
        public long initialPeriod() {
            return m_initialPeriod;
        }

        @Override
        public long time( int index) {
            return ((TickData) m_ticks.get( index)).time();
        }
        
        @Override
        public long barLength() {
            return m_barLength;
        }
        
        @Override
        public PriceRule priceRule() {
            return m_priceRule;
        }

        @Override
        public List studyData(int currIndex, PriceRule priceRule) {
            return null;
        }

        @Override
        public double chartWidthFactor() {
            return m_chartWidthScaleFactor;
        }
        
        @Override
        public List lowEdges() {
            return m_lowEdges;
        }
        
        @Override
        public List priceIncrementIntervals() {
            return m_priceIncrementIntervals;
        }
        
        /**
         * Percent change from the first value to the last: a first value of 200 and a last of 250
         * give (1.25 - 1) * 100 = 25.0. Returns null when there are no ticks.
         */
        @Override
        public Double changePctThroughPeriod() {
            int size = size();
            if(size > 0) {
                return (((double)value( size - 1 ) / value(0) ) - 1) * 100L;
            }
            return null;
        }
    }
    
    /**
     * Price view: the values are closes, and the extremes come from m_maxPrice and m_minPrice.
     */
    public final IGraphData m_priceData = new BaseGraphData() {

        @Override
        public long value( int tickIndex) {
            return ((TickData) m_ticks.get( tickIndex)).close();
        }

        @Override
        public long maxValue() {
            // A flat range is widened so the axis has height: a max and min of 1000 give 1100 and
            // 900, and a max and min of 0 give 1 and 0.
            return m_maxPrice == m_minPrice ? (m_maxPrice == 0 ? 1 : (long)(m_maxPrice * 1.1)) : m_maxPrice;
        }
     
        @Override
        public long minValue() {
            return m_maxPrice == m_minPrice ? (long)(m_maxPrice * 0.9) : m_minPrice;
        }
        
        @Override
        public ChartCornerData cornerData() {
            return m_cornerData;
        }

        @Override
        public void findWidestValue( long start, long step) {
            // Walks the labels start, start + step, and so on up to maxValue(), and stores in
            // m_widestPrice the one whose formatted text is longest; step must be positive for the
            // loop to end. Since m_widestPrice starts at 0 here, the first candidate is compared
            // with the width of 0 formatted, and ties keep the earlier value.
            m_widestPrice = 0;
            
            for( long i = start; i <= maxValue(); i += step) {
                // without a price rule the value itself is compared
                long valueWidth = m_priceRule != null ? m_priceRule.format( i, m_factor).length() : i;

                // Without a price rule this is 0, so every positive label replaces the previous
                // one and the last such label wins.
                long maxValueWidth = m_priceRule != null && m_widestPrice != Long.MIN_VALUE ? 
                        m_priceRule.format( m_widestPrice, m_factor).length() : 0;

                if( valueWidth > maxValueWidth ) {
                    m_widestPrice = i;
                }
            }
        }

        @Override
        public List studyData(int currIndex, PriceRule priceRule) {
            return m_studiesData == null ? null : m_studiesData.studyData( currIndex, priceRule);
        }
    };

    /**
     * Volume view: raw tick volume scaled by the lot size, drawn as zero-based bars with factor 1
     * and no price rule.
     */
    public final IGraphData m_volumeData = new BaseGraphData() {
        @Override
        public long value( int tickIndex) {
    	    return ((TickData) m_ticks.get( tickIndex)).volume() * m_lotSize;
    	}
    	
    	@Override
    	public long maxValue() {
    		// Falls back to 1 when no volume was seen (the sentinel) or the peak is 0, so the axis
    		// keeps some height. A peak of 50 with a lot size of 100 gives 5000.
    		return m_maxVolume == 0 || m_maxVolume == Long.MIN_VALUE ? 1 : m_maxVolume * m_lotSize;
    	}

        @Override
        public ChartType chartType() {
            return ChartType.ZERO_BAR;
        }

        @Override
        public long factor() {
            return 1;
        }

        @Override
        public long minValue() {
            return 0;
        }

        @Override
        public PriceRule priceRule() {
            return null;
        }

        @Override
        public long widestValue() {
            return maxValue();
        }
    };

	
	/**
	 * These four accessors let the static updateMinMax() write into this chart's price extremes.
	 */
	@Override
    public long max() { return m_maxPrice; }

	@Override
    public void max(long currPrice) { m_maxPrice = currPrice; }

	@Override
    public long min() { return m_minPrice; }

	@Override
    public void min( long minPrice) { m_minPrice = minPrice; }

	public IGraphData priceData() { return m_priceData; }

	public IGraphData volumeData() { return m_volumeData; }

	public long factor() { return m_factor; }

	/**
	 * Replaces leftover sentinels after a rescan: if neither side was seen, both become 0, and if
	 * only one side was seen, it is copied to the other.
	 */
	public void recheckMinMax() {
	    if( m_minPrice == Long.MAX_VALUE && m_maxPrice == Long.MIN_VALUE ) {
	        m_minPrice = 0;
	        m_maxPrice = 0;
	    } else if( m_minPrice == Long.MAX_VALUE ) {
	        m_minPrice = m_maxPrice;
	    } else if( m_maxPrice == Long.MIN_VALUE ) {
	        m_maxPrice = m_minPrice;
	    }
	}
	
	/**
	 * A lower cap is applied in mergeTick(), which removes only one oldest tick per appended tick.
	 */
	public void setMaxBarsCount(int maxBarsCount) {
		m_maxBarsCount = maxBarsCount;
	}

	public List ticks() {
        return m_ticks;
    }

    public List studies() {
        return m_studies;
    }

	/**
	 * Replaces m_initialStartTime, which also becomes the base for m_initialPeriod in later
	 * updateMinMax() calls.
	 */
	public void snapshotAnchorData(int ticksCount,
			FixDateHolder initialStartTime) {
		m_snapshotTicksCount = ticksCount; 
		m_initialStartTime = initialStartTime;
	}
	
	public FixDateHolder snapshotStartTime() {
		return m_initialStartTime;
	}
	
	public int snapshotTicksCount() {
		return m_snapshotTicksCount;
	}

	public StudiesGraphData studiesData() {
		return m_studiesData;
	}

	/**
	 * Inner view over m_studies for drawing study lines; it reads the current list on each call.
	 */
	public class StudiesGraphData {
		public int studiesNum() {
			return m_studies.size();
		}
		
		public int linesNum(int studyIndex) {
			return getStudy(studyIndex).linesNum();
		}
		
		/**
		 * Builds one label per study line that has a point at currIndex whose value is not
		 * Long.MAX_VALUE. The value is formatted with the line's scale, or 100 when none is set,
		 * and the colour is the line's own or else the study's.
		 */
		public List studyData(int currIndex, PriceRule priceRule) {
			List lines = new ArrayList();

    		for (Object element : m_studies) {
		        StudyData studyData = (StudyData)element;
		        String defStudyColor = studyData.color();
				int lineNum = studyData.linesNum();
    		
    		    for( int j = 0; j < lineNum; j++) {
	    		    StudyLineData studyLine = studyData.getLineData( j);
	    		    
	    		    if( currIndex < studyLine.pointsNum()) {
			            Integer lineScale = studyLine.lineScale();
	    		        long scale = lineScale == null ? 100L : lineScale.longValue();
	    		        
					    long value = studyLine.value( currIndex);

	                    if( value != Long.MAX_VALUE) {
	                    	String valStr = PriceFormatFactory.strValue( value, scale, priceRule);
	                        
	                        String lineColor = studyLine.getColor();
	                        lineColor = lineColor != null ? lineColor : defStudyColor;
	                        
		                    int colorVal = ChartLineHint.parseColor(lineColor);
		                    lines.add( new ChartLineHint( studyLine.lineName().toUpperCase(), valStr, colorVal) );
        			    }
	    		    }
	    		}
    		}
    		return lines;
		}

        /**
         * Copies the line's points into TickData and takes the line's min and max at call time,
         * while value() keeps reading the line live. size(), time() and the other inherited
         * members still come from the chart's tick list, and annotations are hidden.
         */
        public IGraphData studyData( int studyIndex, int lineIndex) {
			StudyLineData line = getLine( studyIndex, lineIndex);
			int pointNum = line.pointsNum();
			final List ticks = new ArrayList( pointNum);
			for( int i = 0; i < pointNum; i++) { 
				ticks.add( new TickData( line.value( i)) );
			}
			 
			final long maxValue = line.maxValue();
			final long minValue = line.minValue();
			 
			return new BaseGraphData() {
				@Override
                public TickData tickData(int index) {
					return (TickData)ticks.get( index);
				}
				 
				@Override
                public long value( int tickIndex) {
					return line.value( tickIndex);
				}

				@Override
				public long maxValue() {
					return maxValue;
				}

				@Override
				public long minValue() {
					return minValue;
				}

				@Override
				public ChartType chartType() {
					// Any format other than ZERO_BAR is drawn as a line.
					return line.getFormat() == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZERO_BAR : ChartType.LINE; 
				}

				@Override
				public AnnotationData annotation(int index) {
					return null;
				}

				@Override
				public int annotationSize() {
					return 0;
				}
			};
		}

		/**
		 * Every per-line accessor below goes through getStudy(), so the indices must be valid for
		 * m_studies and for that study's lines.
		 */
		public final StudyLineData getLine(int studyIndex, int lineIndex) {
			return getStudy( studyIndex).getLineData( lineIndex);
		}
		
		public String color(int studyIndex, int lineIndex) {
			return getLine( studyIndex, lineIndex).getColor();
		}
		
		public StudyLineData.StudyLineFormat format(int studyIndex, int lineIndex) {
			return getLine( studyIndex, lineIndex).getFormat();
		}
		
		public StudyLineData.StudyLinePlacement placement(int studyIndex, int lineIndex) {
			return getLine( studyIndex, lineIndex).getPlacement();
		}
		
		public int brush(int studyIndex, int lineIndex) {
			return getLine( studyIndex, lineIndex).getBrush();
		}
		
		public String color(int studyIndex) {
			return getStudy( studyIndex).color();
		}
	}
	
	/**
	 * Replaced by the incoming start time on each successful mergePan().
	 */
	public FixDateHolder startTime() {
		return m_startTime;
	}

}
