/*
 * Classifies links with case-insensitive S.equalsIgnoreCase comparisons against fixed scheme
 * names. Most methods take an already extracted scheme, but isSSOLinkURLBased and isContactUsLink
 * take a whole URL. mustBeOpenedInternally combines these checks for one URL string.
 */
package utils;

import android.net.Uri;

import com.connection.util.BaseUtils;

public abstract class BaseLinkUtil {

  public static boolean isTwsLink(String scheme) {
    return S.equalsIgnoreCase("tws", scheme);
  }

  /**
   * Null or empty input returns false without parsing; a URL that has no scheme passes a null
   * scheme to isSSOLink.
   */
  public static boolean isSSOLinkURLBased(String url) {
    if (BaseUtils.isNotNull(url)) {
      Uri uri = Uri.parse(url);
      String schemeTxt = uri.getScheme();
      return isSSOLink(schemeTxt);
    }
    return false;
  }
  public static boolean isSSOLink(String scheme) {
    return S.equalsIgnoreCase("sso", scheme);
  }

  public static boolean isDataUsageLink(String scheme) {
    return S.equalsIgnoreCase("datausage", scheme);
  }

  public static boolean isHTTPLink(String scheme) {
    return S.equalsIgnoreCase("http", scheme);
  }

  public static boolean isHTTPSLink(String scheme) {
    return S.equalsIgnoreCase("https", scheme);
  }

  public static boolean isBlobLink(String scheme) {
    return S.equalsIgnoreCase("blob", scheme);
  }

  public static boolean isFileLink(String scheme) {
    return S.equalsIgnoreCase("file", scheme);
  }

  /**
   * Matches the entire URL, so any added path, query or fragment makes it false.
   */
  public static boolean isContactUsLink(String url) {
    return S.equalsIgnoreCase("ibkey://auto_help.html", url);
  }
  public static boolean isTradingSettingsLink(String scheme) {
    return S.equalsIgnoreCase("tradingsettings", scheme);
  }

  /**
   * The first checks compare the whole URL; if none matches, the parsed scheme is checked against
   * the tws, datausage, file and tradingsettings schemes. Parse failures are
   * logged and yield false.
   */
  public static boolean mustBeOpenedInternally(String url) {
    boolean result = isDataUsageLink(url) || isFileLink(url) || isContactUsLink(url) || isTradingSettingsLink(url);
    if (!result) {
      try {
        Uri uri = Uri.parse(url);
        String s = uri.getScheme();
        result = isTwsLink(s) || isDataUsageLink(s) || isFileLink(s) || isTradingSettingsLink(s);
      } catch (Exception ex) {
        S.err("TwsLinkUtil.mustBeOpenedInternally exception occurred while URL parsing", ex);
      }
    }
    return result;
  }
}
