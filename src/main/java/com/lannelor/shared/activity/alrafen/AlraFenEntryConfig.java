/*
 * Holds one set of order entry settings tagged with a security type and converts it to and from a
 * semicolon-separated string. The static pair stores a whole list in a single Config value,
 * entries joined by "|", and reads it back. Reading stops at the first entry containing '=', which
 * legacy treats as old data. New entries take their quantity from order rules and fixed defaults
 * for everything else.
 */
package com.lannelor.shared.activity.alrafen;

import com.lannelor.shared.persistent.Config;

import contract.SecType;

import java.util.ArrayList;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import persistent.IEncodable;

public class AlraFenEntryConfig implements IEncodable {

    public String  m_secType;
    public double  m_quantity;
    public double  m_targetOffset;
    public double  m_stopOffset;
    public String  m_stopType;
    public double  m_stopLimitOffset;
    public boolean m_complex;
    public boolean m_confirm;

    /**
     * Expects the eight fields in the order encode writes them. Fewer parts throw
     * ArrayIndexOutOfBoundsException and bad numbers throw NumberFormatException. Any flag text
     * other than "true" (case ignored) parses as false. Text fields must not contain ';' or '|',
     * or the split goes wrong.
     */
    public AlraFenEntryConfig(String encodedData) {
        String[] parts = encodedData.split(";");
        m_secType = parts[0];
        m_quantity = Double.parseDouble(parts[1]);
        m_targetOffset = Double.parseDouble(parts[2]);
        m_stopOffset = Double.parseDouble(parts[3]);
        m_stopType = parts[4];
        m_stopLimitOffset = Double.parseDouble(parts[5]);
        m_complex = Boolean.parseBoolean(parts[6]);
        m_confirm = Boolean.parseBoolean(parts[7]);
    }

    /**
     * Defaults: target and stop offsets of 1, plain stop type, stop-limit offset 0, not complex,
     * confirmation on.
     */
    public AlraFenEntryConfig(SecType type, OrderRulesResponse response) {
        m_secType = type.key();
        m_quantity = response.orderSize();
        m_targetOffset = 1;
        m_stopOffset = 1;
        m_stopType = OrderTypeToken.STOP.key();
        m_stopLimitOffset = 0;
        m_complex = false;
        m_confirm = true;
    }

    @Override
    public String encode() {
        // Doubles print through Double.toString, so a quantity of 100 is written as "100.0", which
        // parseDouble reads back as 100.
        return m_secType + ";" + m_quantity + ";" + m_targetOffset + ";" + m_stopOffset + ";" + m_stopType + ";" +
                m_stopLimitOffset + ";" + m_complex + ";" + m_confirm;
    }

    /** check if this is old data */
    public static boolean legacy(String s) {
        // Current entries never contain '=', so its presence marks data in another format.
        return s.indexOf('=') != -1;
    }

    public static ArrayList getAlraFenConfigData() {
        ArrayList list = new ArrayList();
        String orderParams = Config.INSTANCE.alraFenOrderParams();
        if (orderParams != null && orderParams.length() > 0) {
            // The trailing "|" that store writes leaves an empty last piece, which String.split
            // drops, so it is never parsed.
            String[] data = orderParams.split("\\|");
            for (String entry : data) {
                // Returns only the entries parsed before the first legacy one. For "a|b=1|c", only
                // a is kept and c is ignored.
                if (legacy(entry)) return list;
                else list.add(new AlraFenEntryConfig(entry));
            }
        }
        return list;
    }

    /**
     * Every entry, the last included, is followed by "|". An empty list stores "", which
     * getAlraFenConfigData reads back as an empty list.
     */
    public static void storeAlraFenConfigData(ArrayList list) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<list.size(); i++) {
            AlraFenEntryConfig c = (AlraFenEntryConfig) list.get(i);
            sb.append(c.encode()).append("|");
        }
        Config.INSTANCE.alraFenOrderParams(sb.toString());
    }

    public void confirm(boolean confirm) {
        m_confirm = confirm;
    }

    public boolean confirm() {
        return m_confirm;
    }

    public void isComplex(boolean complex) {
        m_complex = complex;
    }

    public boolean isComplex() {
        return m_complex;
    }

    public double quantity() {
        return m_quantity;
    }

    public void quantity(double quantity) {
        m_quantity = quantity;
    }

    public String secType() {
        return m_secType;
    }

    public double stopLimitOffset() {
        return m_stopLimitOffset;
    }

    public void stopLimitOffset(double offset) {
        m_stopLimitOffset = offset;
    }

    public double stopOffset() {
        return m_stopOffset;
    }

    public void stopOffset(double offset) {
        m_stopOffset = offset;
    }

    public String stopType() {
        return m_stopType;
    }

    public void stopType(String type) {
        m_stopType = type;
    }

    public double targetOffset() {
        return m_targetOffset;
    }

    public void targetOffset(double offset) {
        m_targetOffset = offset;
    }
}
