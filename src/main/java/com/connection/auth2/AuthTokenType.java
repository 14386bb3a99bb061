/*
 * Defines named integer token-type codes and a registry from code to instance. Each constant adds
 * itself to the registry as it is built, so findByCode can turn a received code back into its
 * constant.
 */
package com.connection.auth2;

import com.connection.util.IntCodeText;

import java.util.Hashtable;
import java.util.Map;

public class AuthTokenType extends IntCodeText {
	
	/**
	 * Must stay declared above the constants, because static fields initialize in order. Keys are
	 * boxed Integer codes, and a later constant with the same code would replace an earlier one.
	 */
	public static final Map m_tokens = new Hashtable();

	public AuthTokenType(int code, String text) {
		super(code, text);
		m_tokens.put(code, this);
	}
	
	public static AuthTokenType NULL = new AuthTokenType(-1, "NULL");
	public static AuthTokenType PWD = new AuthTokenType(0, "PWD");
	public static AuthTokenType SOFT = new AuthTokenType(2, "SOFT");
	public static AuthTokenType PERMANENT = new AuthTokenType(4, "PERMANENT");
	public static AuthTokenType SST = new AuthTokenType(128, "SST");
	public static AuthTokenType TST = new AuthTokenType(256, "TST");
	public static AuthTokenType ZENITH_KEY = new AuthTokenType(1024, "ZENITH_KEY");

	/**
	 * An unregistered code gives the NULL constant (code -1), never a Java null.
	 */
	public static AuthTokenType findByCode(Integer code){
		if(m_tokens.containsKey(code))
			return (AuthTokenType)m_tokens.get(code);
		else
			return NULL;
	}
	
	public static boolean isSst(int code){
		return (code == SST.code());
	}
	
	public static boolean isPwd(int code){
		return (code == PWD.code());
	}
	
	public static boolean isSoft(int code){
		return (code == SOFT.code());
	}
	
	public static boolean isTst(int code){
		return (code == TST.code());
	}
	
	public static boolean isPermanent(int code){
		return (code == PERMANENT.code());
	}
}
