/*
 * Collects the market data field changes of one update as a set of MktDataEntry values, each
 * holding a FIX tag, an optional flag mask, and old and new values. add looks up a missing mask
 * through WebAppColumnsDescriptorWrapper. When a tag arrives with a mask, it replaces one earlier
 * mask-less entry for that tag. Readers ask which masks are present and, per mask, for the old and
 * new values, always iterating over a copy of the set.
 */
package control;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import messages.tags.FixTags;

import utils.NamedLogger;
import utils.PairData;
import utils.S;

public class MktDataChangesSet extends HashSet {
	/**
	 * Tags listed here are never looked up for a mask and never logged as lacking one. Only
	 * MARKET_DATA_AVAILABILITY is listed.
	 */
	public static final Collection< Integer > s_unresolvableFixTags =
			Collections.singletonList( FixTags.MARKET_DATA_AVAILABILITY.fixId());
	public static class MktDataEntry {
		public MktDataEntry(Integer fixTagId, Integer mktDataFlag, Object oldValue, Object newValue) {
			m_fixTagId = fixTagId;
			m_mktDataFlag = mktDataFlag;
			m_oldValue = oldValue;
			m_newValue = newValue;
		}

		/**
		 * Tag and mask are compared by value, but old and new values by reference, so entries with
		 * equal yet distinct value objects are different and can coexist in the set.
		 */
		@Override
		public boolean equals( Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof MktDataEntry)) {
				return false;
			}
			MktDataEntry mktDataEntry = (MktDataEntry) obj;
			return BaseUtils.equals(m_fixTagId, mktDataEntry.m_fixTagId) &&
					BaseUtils.equals(m_mktDataFlag, mktDataEntry.m_mktDataFlag) &&
					m_newValue == mktDataEntry.m_newValue &&
					m_oldValue == mktDataEntry.m_oldValue;
		}

		/**
		 * Starts from the tag and folds in each non-null part with multipliers 3, 5 and 7, e.g.
		 * tag 10 with mask 2 and no values gives 10*3+2 = 32. A null tag throws
		 * NullPointerException here, so HashSet.add fails for it.
		 */
		@Override
		public final int hashCode() {
			int hashCode = m_fixTagId.hashCode();
			if (null != m_mktDataFlag)
				hashCode = hashCode * 3 + m_mktDataFlag.hashCode();
			if (null != m_newValue)
				hashCode = hashCode * 5 + m_newValue.hashCode();
			if (null != m_oldValue)
				hashCode = hashCode * 7 + m_oldValue.hashCode();
			return hashCode;
		}

		public final Integer                m_fixTagId;
		public final Integer                m_mktDataFlag;
		public final Object                 m_oldValue;
		public final Object			        m_newValue;
	}

	public void add(Integer fixTagId, Integer mktDataFlag,
					Object oldValue, Object newValue) {
		MktDataEntry mktDataEntryToReplace = null;
		// The lookup runs only when the mask is missing and the tag is resolvable. A null wrapper
		// instance leaves the mask null.
		if( null == mktDataFlag && !s_unresolvableFixTags.contains( fixTagId)){
			WebAppColumnsDescriptorWrapper descriptorWrapper =
					WebAppColumnsDescriptorWrapper.instance();
			mktDataFlag = ( null != descriptorWrapper)?
					descriptorWrapper.findMaskIdByFixTag( fixTagId) : null;
		}

		// With a mask known, at most one earlier mask-less entry for the same tag is removed, so
		// the masked entry supersedes it. Entries that already carry a mask are kept.
		if( null != mktDataFlag) {
			for( Iterator iterator = iterator(); iterator.hasNext();) {
				MktDataEntry mktNextEntry = ( (MktDataEntry) iterator.next());
				if( BaseUtils.equals( mktNextEntry.m_fixTagId, fixTagId) &&
						null == mktNextEntry.m_mktDataFlag) {
					mktDataEntryToReplace = mktNextEntry;
					break;
				}
			}
			if( null != mktDataEntryToReplace)
				remove( mktDataEntryToReplace);
		}
		// Mask-less entries are still stored. The message is written only when m_logger.logAll()
		// is on.
		if( null == mktDataFlag && m_logger.logAll() && !s_unresolvableFixTags.contains( fixTagId))
			m_logger.log( " MktDataChangesSet.add Flag for fixTag: " + fixTagId +
					" was not found. Probably it will be updated");
		// Resolves to the inherited HashSet.add(Object), not this overload. An equal entry already
		// present leaves the set unchanged.
		add( new MktDataEntry( fixTagId, mktDataFlag, oldValue, newValue));
	}

	/**
	 * Each distinct non-null mask appears once. Mask-less entries contribute nothing.
	 */
	public Collection flags() {
		Set mktDataEntryCopy = new HashSet ( this);
		Set resultCollection = new HashSet();
		for( Iterator iterator = mktDataEntryCopy.iterator(); iterator.hasNext(); ) {
			MktDataEntry mktDataEntry = (MktDataEntry) iterator.next();
			if( null != mktDataEntry.m_mktDataFlag)
				resultCollection.add( mktDataEntry.m_mktDataFlag);
		}
		return resultCollection;
	}

	/**
	 * Returns the old and new values of the first entry whose mask matches flagMask, or null when
	 * none does. With several entries for one mask, which one wins depends on HashSet iteration
	 * order. A null flagMask throws NullPointerException at intValue().
	 */
	public PairData changedDataForFlag( Integer flagMask) {
		for( Iterator iterator = new HashSet( this).iterator(); iterator.hasNext();) {
			MktDataEntry mktDataEntry = (MktDataEntry) iterator.next();
			if( S.safeUnbox( mktDataEntry.m_mktDataFlag, Integer.MIN_VALUE) == flagMask.intValue())
				return new PairData( mktDataEntry.m_oldValue, mktDataEntry.m_newValue);
		}
		return null;
	}

	/**
	 * An entry with the mask counts only if its old and new values differ under BaseUtils.equals,
	 * so an unchanged value present in the set still gives false.
	 */
	public boolean isDataForFlagChanged( int flagMask) {
		for( Iterator iterator = new HashSet( this).iterator(); iterator.hasNext();) {
			MktDataEntry mktDataEntry = (MktDataEntry) iterator.next();
			if( S.safeUnbox( mktDataEntry.m_mktDataFlag, Integer.MIN_VALUE) == flagMask
					&& !BaseUtils.equals( mktDataEntry.m_oldValue, mktDataEntry.m_newValue))
				return true;
		}
		return false;
	}
	
	public final ILog m_logger = new NamedLogger("MktDataChangesSet");
};
