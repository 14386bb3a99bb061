/*
 * Adapts an IRecordListenable to the IRecordListenerPartition callback. onRecordChanged hands each
 * record to the current listenable, while flags() and partitionFlags() report the holders stored
 * here. Those holders come either from a constructor or, through listenableWithFlags, from the
 * listenable itself.
 */
package com.lannelor.shared.md;

import control.IRecordListenerPartition;
import control.Record;

import mktdata.FlagsHolder;

import portfolio.PartitionAllocationFlagsHolder;

public class RecordListener implements IRecordListenerPartition {
	public RecordListener( IRecordListenable listenable, FlagsHolder flagsHolder ) {
		this( listenable, flagsHolder, PartitionAllocationFlagsHolder.EMPTY_HOLDER );
	}

	public RecordListener( IRecordListenable listenable, FlagsHolder flagsHolder, PartitionAllocationFlagsHolder partitionFlags ) {
		m_listenable = listenable;
		// Stores a new FlagsHolder built from the argument, whereas listenableWithFlags keeps the
		// listenable's own instance.
		m_flags = new FlagsHolder( flagsHolder );
		m_partitionFlags = partitionFlags;
	}
	/**
	 * Starts with no target and empty holders, so records are ignored until a listenable is set.
	 */
	public RecordListener( ) {
	    this( null, FlagsHolder.EMPTY_HOLDER );
    }
	public void listenableWithFlags( IRecordListenableWithFlags listenable ) {
        m_listenable = listenable;
		// Passing null clears the target but keeps the previous flag holders.
		if( listenable != null ) {
			m_flags = listenable.flags();
			m_partitionFlags = listenable.partitionFlags();
		}
    }
    public void listenable(IRecordListenable rl){
	    m_listenable = rl;
    }

    @Override
    public FlagsHolder flags( ) {
        return m_flags;
    }

    @Override
	public void onRecordChanged(Record rec) {
    	if( m_listenable != null ) {
            m_listenable.updateFromRecord(rec);
        }
    }

	public IRecordListenable m_listenable;
	public FlagsHolder m_flags;
	public PartitionAllocationFlagsHolder m_partitionFlags;

	@Override
	public PartitionAllocationFlagsHolder partitionFlags() {
		return m_partitionFlags;
	}
}
