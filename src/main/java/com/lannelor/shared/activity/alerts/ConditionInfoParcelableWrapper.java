/*
 * Carries an AlertInfo.ConditionInfo across Android Parcel boundaries. writeToParcel writes seven
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so both sides must change together.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class ConditionInfoParcelableWrapper implements Parcelable{

	public final AlertInfo.ConditionInfo m_conditionInfo;

	/**
	 * The read order must match writeToParcel exactly: an int, three strings, an int, then two
	 * strings. Any mismatch shifts every later field.
	 */
	public ConditionInfoParcelableWrapper(Parcel in){
		m_conditionInfo = new AlertInfo.ConditionInfo();
		m_conditionInfo.type(in.readInt());
		m_conditionInfo.conidEx(in.readString());
		m_conditionInfo.contractDescription(in.readString());
		m_conditionInfo.operator(in.readString());
		m_conditionInfo.conditionTriggerMethod(in.readInt());
		m_conditionInfo.value(in.readString());
		m_conditionInfo.logicBind(in.readString());
	}
	
	/**
	 * Wraps the given instance itself rather than a copy, so later changes to it show through this
	 * wrapper.
	 */
	public ConditionInfoParcelableWrapper(AlertInfo.ConditionInfo conditionInfo){
		m_conditionInfo = conditionInfo;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays, and it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ConditionInfoParcelableWrapper> CREATOR=new Parcelable.Creator<ConditionInfoParcelableWrapper>(){

		@Override
		public ConditionInfoParcelableWrapper createFromParcel(Parcel source) {
			return new ConditionInfoParcelableWrapper(source);
		}

		@Override
		public ConditionInfoParcelableWrapper[] newArray(int size) {
			return new ConditionInfoParcelableWrapper[size];
		}
    	
    };

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_conditionInfo.type());
		
		dest.writeString(m_conditionInfo.conidEx());
		dest.writeString(m_conditionInfo.contractDescription());
		dest.writeString(m_conditionInfo.operator());
		// writeInt takes a primitive, so a null trigger method is written as -1. Reading it back
		// gives -1, not null.
		dest.writeInt(m_conditionInfo.conditionTriggerMethod() == null ? -1 : m_conditionInfo.conditionTriggerMethod());
		
		dest.writeString(m_conditionInfo.value());
		dest.writeString(m_conditionInfo.logicBind());
    }

	public AlertInfo.ConditionInfo conditionInfo() {
		return m_conditionInfo;
	}
}
