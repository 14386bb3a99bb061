/*
 * Carries an alert's name, message, conditions, outside-RTH flag, expiry and repeatable flag
 * across a Parcel, for example inside an Intent. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, and any change to one must be mirrored in the
 * other.
 */
package com.lannelor.shared.activity.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlertParamsParcelable implements Parcelable {

	public final String m_name;
	public final String m_message;
	/**
	 * Elements must be ConditionInfoParcelableWrapper instances, because writeTypedList needs
	 * Parcelable elements and reading uses that type's CREATOR.
	 */
	public final ArrayList m_conditions;
	public final boolean m_outsideRth;
	public final String m_expiry;
	public final boolean m_repeatable;
	
	
	
	public AlertParamsParcelable(String name, String message,
			ArrayList conditions, boolean outsideRth, String expiry, boolean repeatable) {
		super();
		m_name = name;
		m_message = message;
		m_conditions = conditions;
		m_outsideRth = outsideRth;
		m_expiry = expiry;
		m_repeatable = repeatable;
	}
	
	

	public String name() {
		return m_name;
	}
	public String message() {
		return m_message;
	}
	public ArrayList conditions() {
		return m_conditions;
	}
	public boolean outsideRth() {
		return m_outsideRth;
	}
	public String expiry() {
		return m_expiry;
	}
	public boolean repeatable() {
		return m_repeatable;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	public AlertParamsParcelable(Parcel in){
		m_name = in.readString();
		m_message = in.readString();
		m_conditions = new ArrayList();
		in.readTypedList(m_conditions, ConditionInfoParcelableWrapper.CREATOR);
		// Booleans travel as ints, 1 for true and 0 for false; any non-zero value reads as true.
		m_outsideRth = in.readInt() != 0;
		m_expiry = in.readString();
		m_repeatable = in.readInt() != 0;
		
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_name);
		dest.writeString(m_message);
		dest.writeTypedList(m_conditions);
		dest.writeInt(m_outsideRth ? 1 : 0);
		dest.writeString(m_expiry);
		dest.writeInt(m_repeatable ? 1 : 0);
		
	}
	
	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<AlertParamsParcelable> CREATOR = 
			new Parcelable.Creator<AlertParamsParcelable>(){

				@Override
				public AlertParamsParcelable createFromParcel(Parcel source) {
					return new AlertParamsParcelable(source);
				}

				@Override
				public AlertParamsParcelable[] newArray(int size) {
					return new AlertParamsParcelable[size] ;
				}
			};

}
