/*
 * Pairs a contract-exchange identifier with a position size so the pair can be passed between
 * Android components as a Parcelable or sent as a JSON object. The identifier travels only as its
 * conIdExchange string, so both the parcel and the JSON hold just that string and the double, and
 * a ConidEx is rebuilt from the string on the way back.
 */
package com.lannelor.activity.combo.webapp;

import android.os.Parcel;
import android.os.Parcelable;

import contract.ConidEx;

import org.json.JSONException;
import org.json.JSONObject;

public class ConidexPosition implements Parcelable {
    
    public final ConidEx m_conidex;
    public final double m_position;
    
    public static final Parcelable.Creator<ConidexPosition> CREATOR = new Creator<ConidexPosition>() {
        
        @Override
        public ConidexPosition[] newArray(int size) {
            return new ConidexPosition[size];
        }
        
        @Override
        public ConidexPosition createFromParcel(Parcel in) {
            // Fields are read in the same order writeToParcel writes them, string first and then
            // double; changing one order without the other would mix up the restored pair.
            return new ConidexPosition(new ConidEx(in.readString()), in.readDouble());
        }
    };
    
    public ConidexPosition(ConidEx conidex, double position) {
        m_conidex = conidex;
        m_position = position;
    }
    
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("CND", m_conidex.conIdExchange());
        json.put("POS", m_position);
        return json;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_conidex.conIdExchange());
        dest.writeDouble(m_position);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public ConidEx conidex() {
        return m_conidex;
    }
    
    public double position() {
        return m_position;
    }
}
