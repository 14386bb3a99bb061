/*
 * Parcelable base state of an order edit: side, cash quantity mode, order data flags, order type
 * drop-down mode and the last modified quantity control. writeToParcel and the Parcel constructor
 * must handle these five values in the same order. Null values are written as sentinels (an empty
 * array, Integer.MAX_VALUE, a null string) and mapped back on read.
 */
package com.lannelor.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import com.connection.util.BaseUtils;

/**
 * Parcelable base state of an order being edited
 */
public abstract class BaseOrderEditState implements Parcelable {

    public boolean[] orderDataFlags() {return m_orderDataFlags;}
    public void orderDataFlags(boolean[] val) {m_orderDataFlags = val;}
    public char side(){return m_side;}
    public void side(char side){m_side = side;}

    public BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeDropDownMode() { return m_orderTypeDropDownMode; }

    public void orderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeDropDownMode) {
        m_orderTypeDropDownMode = orderTypeDropDownMode;
    }

    /**
     * '\0' marks a side that has not been set.
     */
    public char m_side = '\0';
    public boolean m_isCashQuantityMode;
    /**
     * Kept as null rather than an empty array; an empty array read from a parcel is turned into
     * null.
     */
    public boolean[] m_orderDataFlags;

    /**
     * BasicMode is also the value restored when a null mode was written.
     */
    public BaseOrderEntryDataHolder.OrderTypeDropDownMode m_orderTypeDropDownMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

	
	public BaseOrderEntryDataHolder.ControlType m_lastModifiedQuantityControl;
	
	public void isCashQuantityMode(boolean isCashQuantityMode)
	{
		m_isCashQuantityMode = isCashQuantityMode;
	}
	
	public boolean isCashQuantityMode()
	{
		return m_isCashQuantityMode;
	}
	
	
	public BaseOrderEntryDataHolder.ControlType lastModifiedQuantityControl()
	{
		return m_lastModifiedQuantityControl;
	}
	
	public void lastModifiedQuantityControl(BaseOrderEntryDataHolder.ControlType lastModifiedQuantityControl)
	{
		m_lastModifiedQuantityControl = lastModifiedQuantityControl;
		
	}

    ///////////////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////////////

    public BaseOrderEditState() {}
    public BaseOrderEditState(Parcel src) {
        // The side is written as a one-element char array, so it is read into a one-element array
        // of matching length.
        char[] chars = new char[1];
        src.readCharArray(chars);
        m_side = chars[0];

        m_isCashQuantityMode = fromStream( src);
        m_orderDataFlags = src.createBooleanArray();
        // writeToParcel writes an empty array for null, and this turns it back into null, so null
        // survives the round trip.
        if( m_orderDataFlags != null && m_orderDataFlags.length <= 0) {
            m_orderDataFlags = null;
        }
        // Integer.MAX_VALUE marks a null mode, which reads back as BasicMode rather than null.
        // Ordinals follow enum declaration order, so reordering OrderTypeDropDownMode changes how
        // stored parcels decode.
        int orOrdinal = src.readInt();
        m_orderTypeDropDownMode = orOrdinal != Integer.MAX_VALUE ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[ orOrdinal] :  BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

        String controlTypeName =  src.readString();
        // The control is stored by constant name, and valueOf throws IllegalArgumentException if
        // that name no longer exists in ControlType.
        m_lastModifiedQuantityControl = BaseUtils.isNotNull( controlTypeName) ? BaseOrderEntryDataHolder.ControlType.valueOf( controlTypeName) : null;
    }


    /**
     * Only 1 reads as true; any other int, including garbage, reads as false.
     */
    static public boolean fromStream( Parcel src) {
        return src.readInt() == 1;
    }

    static public int toStream( boolean val) {
        return val? 1 : 0;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Parcelable implementation
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        char[] chars = new char[1];
        chars[0] = m_side;
        dest.writeCharArray(chars);

        dest.writeInt( toStream( m_isCashQuantityMode));

        // An empty array stands in for null here.
        dest.writeBooleanArray( m_orderDataFlags != null ? m_orderDataFlags : new boolean[0]);

        dest.writeInt( m_orderTypeDropDownMode != null ? m_orderTypeDropDownMode.ordinal() : Integer.MAX_VALUE);

        dest.writeString( m_lastModifiedQuantityControl != null ? m_lastModifiedQuantityControl.name() : null);
    }
}
