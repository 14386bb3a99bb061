/*
 * Holds an authentication method as a token number, an optional numeric subtype and an optional
 * text suffix, written as token[.subtype[suffix]]. parseToken splits such a string into an
 * instance, and encode rebuilds the string from the fields. The constructor looks up a display
 * name in a map supplied by the caller, falling back to "Unknown". Equality and hashing use the
 * three parsed fields but ignore the display name.
 */
package com.ib.auth;

import android.util.Log;

import com.ib.utils.IbCommonUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class AuthToken implements Serializable
{
   /**
    * Token 0 skips the display-name lookup in the constructor, so its display name is empty.
    */
   public static final AuthToken NONE             = new AuthToken( 0,
                                                                   AuthToken.TOKEN_TYPE_NONE,
                                                                   "",
                                                                   Collections.emptyMap());
   /**
    * IB_KEY_ANDROID and IB_KEY_IOS differ only by suffix and encode as "5.2a" and "5.2i".
    */
   public static final AuthToken IB_KEY_ANDROID   = new AuthToken(  AuthToken.TOKEN_TYPE_SECOND,
                                                                    AuthToken.CHALLENGE_RESPONSE_TYPE_IB_KEY,
                                                                    "a",
                                                                    Collections.emptyMap());

   public static final AuthToken IB_KEY_IOS       = new AuthToken( AuthToken.TOKEN_TYPE_SECOND,
                                                                   AuthToken.CHALLENGE_RESPONSE_TYPE_IB_KEY,
                                                                   "i",
                                                                   Collections.emptyMap());

   public static final AuthToken OTP_SMS       = new AuthToken( AuthToken.TOKEN_TYPE_FIRST,
         AuthToken.CHALLENGE_RESPONSE_TYPE_OTP_SMS,
         null,
         Collections.emptyMap());

   public final int m_token;
   public final int m_tokenSubtype;
   /**
    * parseToken sets this to empty when the subtype is not positive, and to null when no suffix
    * follows the subtype digits.
    */
   public final String m_tokenSubtypeSuffix;
   /**
    * Computed once in the constructor and excluded from equals and hashCode.
    */
   public final String m_displayName;

   // Parsing of auth token
   private static final String DELIMITER = ".";

   // Authentication token categories
   private static final int TOKEN_TYPE_NONE = 0;
   private static final int TOKEN_TYPE_FIRST = 4;
   private static final int TOKEN_TYPE_SECOND = 5;

   // Token subtypes
   private static final int CHALLENGE_RESPONSE_TYPE_IB_KEY = 2;
   /**
    * Both subtype constants are 2, so the subtype alone does not tell these methods apart; the
    * token type and suffix do.
    */
   private static final int CHALLENGE_RESPONSE_TYPE_OTP_SMS = 2;

   /**
    * The display name is looked up only when the token is not 0 and the map passes
    * IbCommonUtils.isNull; otherwise it is empty.
    */
   public AuthToken(int token, int tokenSubtype, String tokenSubtypeSuffix, final Map<String, String> detectTokenMap) {
      m_token = token;
      m_tokenSubtype = tokenSubtype;
      m_tokenSubtypeSuffix = tokenSubtypeSuffix;
      m_displayName = token != TOKEN_TYPE_NONE && !IbCommonUtils.isNull(detectTokenMap) ? detectDisplayName(token, tokenSubtype, tokenSubtypeSuffix, detectTokenMap) : "";
   }

   /**
    * Builds a key from the token, the subtype after the delimiter and the suffix; when both checks
    * pass, token 5, subtype 2 and suffix "a" give "5.2a". Returns the map's value for that key, or
    * "Unknown" with a logged warning on a miss.
    */
   public static String detectDisplayName(int token, int subType, String subTypeSuffix, final Map<String, String> detectTokenMap){
      final StringBuilder tokenNameBuilder = new StringBuilder();
      tokenNameBuilder.append(token);

      if(!IbCommonUtils.isNull(subType)){
         tokenNameBuilder.append(DELIMITER).append(subType);
      }

      if(IbCommonUtils.isNotNull(subTypeSuffix)){
         tokenNameBuilder.append(subTypeSuffix);
      }

      final String tokenFullType = tokenNameBuilder.toString();

      final String detectedToken;
      // A key that is present but mapped to null yields null rather than "Unknown".
      if(detectTokenMap.keySet().contains(tokenFullType)){
         detectedToken = detectTokenMap.get(tokenFullType);
      }else{
         Log.w("atws", String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", tokenFullType));
         detectedToken = "Unknown";
      }

      return detectedToken;
   }

   @Override
   public boolean equals(Object obj) {
      if ( obj == this) {
         return true;
      }

      if ( !(obj instanceof AuthToken) ) {
         return false;
      }

      AuthToken dest = (AuthToken) obj;

      return m_token == dest.m_token && m_tokenSubtype == dest.m_tokenSubtype && IbCommonUtils.equals(m_tokenSubtypeSuffix, dest.m_tokenSubtypeSuffix);
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder().append("token=")
                                                .append(m_token);
      if ( m_tokenSubtype != TOKEN_TYPE_NONE) {
         result.append(", tokenSubtype=").append(m_tokenSubtype);
      }

      if ( IbCommonUtils.isNotNull(m_tokenSubtypeSuffix)) {
         result.append(", suffix=").append(m_tokenSubtypeSuffix);
      }

      return result.toString();
   }

   @Override
   public int hashCode() {
      // The subtype and suffix hashes are added only when those fields are set; equal fields give
      // equal sums, which keeps this consistent with equals.
      int result = Integer.valueOf(m_token).hashCode();

      if ( m_tokenSubtype != TOKEN_TYPE_NONE) {
         result += Integer.valueOf(m_tokenSubtype).hashCode();
      }

      if ( !IbCommonUtils.isNull(m_tokenSubtypeSuffix) ) {
         result += m_tokenSubtypeSuffix.hashCode();
      }

      return result;
   }

   public int token() { return m_token; }
   public int tokenSubtype() { return m_tokenSubtype; }
   public String tokenSubtypeSuffix() { return m_tokenSubtypeSuffix; }

   public String displayName(){
      return m_displayName;
   }

   /**
    * Inverse of parseToken: token 5, subtype 2 and suffix "a" give "5.2a", while subtype 0 drops
    * the ".0", so token 4 with no subtype encodes as "4".
    */
   public String encode() {
      StringBuilder result  = new StringBuilder().append(m_token);

      if (m_tokenSubtype != TOKEN_TYPE_NONE ) {
         result.append(DELIMITER)
               .append(m_tokenSubtype);
      }

      if (!IbCommonUtils.isNull(m_tokenSubtypeSuffix)) {
         result.append(m_tokenSubtypeSuffix);
      }

      return result.toString();
   }

   /** Parse two part string containing authentication method and challenge data.
    * @param encodedAuthToken authentication method and challenge data string formatted as token1[.challenge_type[suffix]].
    * @param detectTokenMap need to detect display name by token
    * @return parsed authentication method and challenge data into {@link AuthToken} instance.
    */
   public static AuthToken parseToken(String encodedAuthToken, final Map<String, String> detectTokenMap) {
      // Only the first dot separates the token from the rest of the string.
      final int delimiterPos = encodedAuthToken.indexOf(DELIMITER);

      final String encodedAuthTokenType = delimiterPos > -1
                                          ? encodedAuthToken.substring(0, delimiterPos)
                                          : encodedAuthToken;
      final String tokenSubType = delimiterPos > -1
                                  ? encodedAuthToken.substring(delimiterPos + 1)
                                  : "";
      // Splits wherever a digit is followed by a non-digit, so "2a" becomes "2" and "a". Only the
      // first two pieces are kept, so "2a3b" yields "2" and "a3".
      final String[] set = tokenSubType.split( "(?<=\\d)(?=\\D)" );

      final String encodedAuthSubType;
      final String tokenSubTypeSuffix;
      if (set.length > 1) {
          encodedAuthSubType = set[0];
          tokenSubTypeSuffix = set[1];
      }else{
          encodedAuthSubType = tokenSubType;
          tokenSubTypeSuffix = null;
      }

      // A non-numeric token or subtype makes Integer.parseInt inside parseAuthInt throw
      // NumberFormatException.
      final int token = parseAuthInt(encodedAuthTokenType);
      final int tokenSubtype;
      if (IbCommonUtils.isNotNull(encodedAuthTokenType)) {
         tokenSubtype = parseAuthInt(encodedAuthSubType);
      } else{
         tokenSubtype = TOKEN_TYPE_NONE;
      }
      // A zero or negative subtype forces the suffix to empty. For example, "5.2a" parses to token
      // 5, subtype 2 and suffix "a".
      final String tokenSubtypeSuffix = (tokenSubtype > TOKEN_TYPE_NONE) ? tokenSubTypeSuffix : "";

      return new AuthToken( token, tokenSubtype, tokenSubtypeSuffix, detectTokenMap);
   }

   /**
    * A string that IbCommonUtils.isNull rejects becomes 0 instead of being parsed.
    */
   public static int parseAuthInt(String str) {
      return IbCommonUtils.isNull(str) ? TOKEN_TYPE_NONE : Integer.parseInt(str);
   }
}
