/*
 * Carries the combo screen's underlying contract, symbol, security types and optional rollover
 * data, and writes them into a "CMB" object inside the handshake JSON.
 * WebAppComboSubscription.handshakePayload builds it from its configured fields, and
 * putExtrasToPayload performs the serialization.
 */
package com.lannelor.activity.combo.webapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebDrivenHandshakePayload;

public class WebAppComboHandshakePayload extends WebDrivenHandshakePayload
{
	
	public final ConidEx m_conidEx;
	public final String m_symbol;
	public final String m_underlyingSecType;
	public final String m_secType;
	/**
	 * Raw list whose elements must be ConidexPosition; putExtrasToPayload casts each element and
	 * fails on any other type.
	 */
	public final List m_rolledContracts;
	public final ConidEx m_parentComboConidEx;

	public WebAppComboHandshakePayload(@NonNull ConidEx conidEx,
									   @NonNull String symbol,
									   @NonNull String underlyingSecType,
									   @NonNull String secType,
									   @Nullable ConidEx parentComboConidEx,
									   @Nullable List rolledContracts)
	{
		super("1", null);
		
		m_conidEx = conidEx;
		m_symbol = symbol;
		m_underlyingSecType = underlyingSecType;
		m_secType = secType;
		m_rolledContracts = rolledContracts;
		m_parentComboConidEx = parentComboConidEx;
	}
	
	/**
	 * UCO, UST, SMB and STY are put unconditionally, and org.json drops a key whose value is null.
	 * UEX is written only when the exchange is non-null, ROC only with a parent combo, and ROP
	 * only when the rolled list passes S.isNotNull.
	 */
	@Override
	public void putExtrasToPayload(JSONObject payload) throws JSONException
	{
		JSONObject jsonData = new JSONObject();
		payload.put("CMB", jsonData);
		
		jsonData.put("UCO", m_conidEx.conid());
		jsonData.put("UST", m_underlyingSecType);
		jsonData.put("SMB", m_symbol);
		String ucoExch = m_conidEx.exchange();
		if(BaseUtils.isNotNull(ucoExch))
		{
			jsonData.put("UEX", ucoExch);
		}
		
		jsonData.put("STY", m_secType);
		
		if(m_parentComboConidEx != null)
		{
			// ROC carries the parent combo's combined conid-and-exchange string, unlike UCO, which
			// holds the bare conid.
			jsonData.put("ROC", m_parentComboConidEx.conIdExchange());
		}
		
		if(S.isNotNull(m_rolledContracts))
		{
			JSONArray rop = new JSONArray();	
			for(Object next : m_rolledContracts)
			{
				ConidexPosition nextPos = (ConidexPosition)next;
				// Each position serializes itself, giving ROP one JSON entry per rolled contract
				// in list order.
				rop.put(nextPos.toJSON());
			}
			jsonData.put("ROP", rop);
		}
	}
}
