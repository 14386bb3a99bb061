/*
 * Builds URL query strings inside a caller's StringBuilder. Each appendParam overload turns its
 * value into text and passes it to the String version, which writes "?" before the first parameter
 * and "&" before later ones, and skips an empty name or value. Further helpers append device,
 * configuration and login data, append whole maps, percent-encode values as UTF-8, edit the
 * builder text, and read a Uri query back into a map. Subclasses provide only loggerName for the
 * per-instance logger.
 */
package utils;

import amc.connection.LoginParameters;

import android.net.Uri;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseUrlLogic {
  /**
   * loggerName is called while this field is initialized, before any subclass fields are set, so
   * an override must not read subclass state.
   */
  public final ILog m_logger = new NamedLogger(loggerName());

  public abstract String loggerName();


  /**
   * A null Boolean is dropped silently, without the warning the String overload logs for an empty
   * value.
   */
  public static StringBuilder appendParam(StringBuilder sb, String paramName, Boolean paramValue) {
    if (paramValue != null) {
      return appendParam(sb, paramName, paramValue.toString());
    }
    return sb;
  }


  public static StringBuilder appendParam(StringBuilder sb, String paramName, Long paramValue) {
    if (paramValue != null) {
      return appendParam(sb, paramName, paramValue.toString());
    }
    return sb;
  }

  /**
   * An int always turns into non-empty text, so it is appended whenever the name is non-empty.
   */
  public static StringBuilder appendParam(StringBuilder sb, String paramName, int paramValue) {
    return appendParam(sb, paramName, Integer.valueOf(paramValue).toString());
  }


  public static StringBuilder appendParam(StringBuilder sb, String paramName, String paramValue) {
    if (BaseUtils.isNotNull(paramName) && BaseUtils.isNotNull(paramValue)) {
      if (!sb.toString().contains("?")) {
        sb.append("?");
      } else if (!sb.toString().endsWith("&")) {
        sb.append("&");
      }
      sb.append(paramName).append("=").append(BaseUtils.notNull(paramValue));
    } else if (BaseUtils.isNotNull(paramName)) {
      S.warning("BaseUrlLogic.appendParam Parameter '" + paramName + "' will not be appended. Value is empty");
    }
    return sb;
  }

  /**
   * An empty value logs a warning and leaves the builder unchanged; otherwise the value is encoded
   * before it goes through the normal append.
   */
  public static StringBuilder appendParamWithEncodeValue(StringBuilder sb, String paramName, String paramValue) {
    if (BaseUtils.isNotNull(paramValue)) {
      return appendParam(sb, paramName, encodeParamValue(paramValue));
    } else {
      S.warning("BaseUrlLogic.appendParamWithEncodeValue Can't encode value of param " + paramName + " due value is empty");
    }
    return sb;
  }

  /**
   * Adds a preformatted query using the same "?"/"&" rule, without checking or encoding its
   * contents.
   */
  public static StringBuilder appendFormattedQueryString(StringBuilder sb, String query) {
    if (BaseUtils.isNotNull(query)) {
      if (!sb.toString().contains("?")) {
        sb.append("?");
      } else if (!sb.toString().endsWith("&")) {
        sb.append("&");
      }

      sb.append(query);
    }
    return sb;
  }

  /**
   * Throws NullPointerException if BaseDeviceInfo has no instance; a null hardwareInfo only causes
   * the parameter to be skipped.
   */
  public static StringBuilder appendHardwareInfo(StringBuilder sb) {
    return appendParam(sb, "hardware_info", BaseDeviceInfo.instance().hardwareInfo());
  }

  public static StringBuilder appendPrivacyMode(StringBuilder sb) {
    // Always appended, as the literal "true" or "false".
    return appendParam(sb, "privacyMode", Config.INSTANCE.privacyMode()? "true" : "false");
  }

  public static StringBuilder appendAdidIfNeeded(StringBuilder sb) {
    StringBuilder result = sb;
    String adid = Config.INSTANCE.adid();
    if (BaseUtils.isNotNull(adid)) {
      // The value is prefixed with "adid:" and is not encoded; with no adid configured the builder
      // is returned untouched.
      result = appendParam(sb, "TID", "adid:" + adid);
    }
    return result;
  }

  public static StringBuilder appendFeatureIDs(StringBuilder sb, String featureIDs) {
    return appendParam(sb, "FIDS", featureIDs);
  }


  /**
   * Returns null when the client has no login parameters.
   */
  public static String userName() {
    String result = null;
    LoginParameters params = SharedFactory.getClient().loginParameters();
    if (params != null) {
      result = params.userCredentials().loginName();
    }
    return result;
  }

  /**
   * Replaces only the first occurrence; a null replacement deletes the match, and a missing match
   * leaves the builder as it was.
   */
  public static StringBuilder replaceString(StringBuilder builder, String toReplace, String replaceWith) {
    int found = builder.indexOf(toReplace);
    if (found > -1) {
      if (replaceWith == null)
        replaceWith = "";
      builder.replace(found, found + toReplace.length(), replaceWith);
    }
    return builder;
  }

  public static boolean containsString(StringBuilder builder, String text) {
    int found = builder.indexOf(text);
    return found > -1;
  }

  public static StringBuilder appendParams(StringBuilder sb, Map params) {
    return appendParams(sb, params, false);
  }

  /**
   * A null map returns the builder unchanged. Entries are appended in the map's own iteration
   * order, and every key and value must be a String or a ClassCastException is thrown. Null values
   * are skipped by the single-parameter helpers.
   */
  public static StringBuilder appendParams(StringBuilder sb, Map params, boolean encodeValues) {
    if (BaseUtils.isNull(params)) {
      return sb;
    }
    for (Object keyObj : params.keySet()) {
      String key = (String) keyObj;
      String value = (String) params.get(key);
      if (encodeValues) {
        appendParamWithEncodeValue(sb, key, value);
      } else {
        appendParam(sb, key, value);
      }
    }
    return sb;
  }

  /**
   * Without a query the result is an empty map. An exception from Uri is logged, and entries
   * collected before it are kept. For a repeated name, getQueryParameter returns its first value.
   */
  public static Map queryMap(Uri uri) {
    Map result = new HashMap();
    if (BaseUtils.isNotNull(uri.getQuery())) {
      try {
        for (String name : uri.getQueryParameterNames()) {
          result.put(name, uri.getQueryParameter(name));
        }
      } catch (Exception e) {
        S.err(e);
      }
    }
    return result;
  }

  public static Map<String, String> supportUploadAndScannerParams() {
    return Collections.singletonMap("p", "upload,scanner");
  }
  
  /**
   * Uses form encoding: "a b&c" becomes "a+b%26c". If an exception occurs it is logged and "" is
   * returned.
   */
  public static String encodeParamValue(String value) {
    String result = "";
    try {
      result = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      S.err("BaseUrlLogic.encodeParamValue can't encode param. Exception occurred:", e);
    }
    return result;
  }
}
