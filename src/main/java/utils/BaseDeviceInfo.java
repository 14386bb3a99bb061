/*
 * Defines the device details that a platform subclass must supply: OS, identifiers, network, build
 * flags and radio logging. One shared instance is installed with instance(BaseDeviceInfo) and read
 * back with instance(). hardwareInfo joins the subclass's uid and MAC into a single value. Static
 * helpers turn a numeric seed into a MAC string or an 8-hex-digit uid, and normalizeUid uses the
 * seed only when the given uid is too short.
 */
package utils;

import com.connection.util.BaseUtils;

public abstract class BaseDeviceInfo {

  /**
   * Stays null until instance(BaseDeviceInfo) is called, so callers such as
   * BaseUrlLogic.appendHardwareInfo need that setup to happen first.
   */
  public static BaseDeviceInfo s_instance;

  public abstract boolean isPackageInstalled(String packageName);
  public abstract String osVersion();
  public abstract String osAPIVersion();
  public abstract String uid();
  public abstract String macAddress();
  public abstract String networkType();
  public abstract VulnerabilityStats vulnerabilityStats();
  public abstract boolean haveCoverage();
  public abstract boolean isDailyOrDevBuild();
  public abstract boolean isDevelopmentVersion();
  public abstract String pushNotificationProviders();
  public abstract String realBuildId();
  public abstract String getDeviceName();
  public abstract String getImei();
  public abstract String deviceIdentifier();
  public abstract String buildId();

  public String hardwareInfo() {
    String id = uid();
    String mac = macAddress();

    // Both parts must pass BaseUtils.isNotNull, otherwise the result is null; for example, uid
    // "0a1b2c3d" and MAC "02:00:00:00:00:00" give "0a1b2c3d|02:00:00:00:00:00".
    if (BaseUtils.isNotNull(id) && BaseUtils.isNotNull(mac)) {
      return StringUtils.concatAll(id, "|", mac);
    }

    return null;
  }

  public abstract String ibKeyUid();
  public abstract String buildIdForExtSrv();
  public abstract void logRadioInfo();
  public abstract String deviceManufacture();
  public abstract String appPrefix();


  /**
   * Folds the seed into 48 bits: the low 48 bits are XORed with the seed shifted right by 16,
   * which is a sign-extending shift.
   */
  public static String generateMAC(long seed) {
    final int MAC_LENGTH = 6;
    final int CONSTANT_MASK = 2;

    long mac = seed & 0xFFFFFFFFFFFFL;
    mac = mac ^ (seed >> 16);
    // Clearing bit 0 and then setting bit 1 fixes the low byte's two lowest bits to binary 10 for
    // any seed, which is the unicast, locally administered pattern of an IEEE MAC's first octet.
    // Seed 0 gives "02:00:00:00:00:00".
    mac = mac & 0xfffffffffffeL;
    mac = mac | CONSTANT_MASK;

    int val[] = new int[MAC_LENGTH];
    // The least significant byte goes into the last slot, which macAddressToString prints first, so
    // the lowest byte appears leftmost.
    for (int index = 0; index < MAC_LENGTH; ++index)
      val[MAC_LENGTH - 1 - index] = (int) ((mac >> (index * 8)) & 0xFFL);

    return macAddressToString(val);
  }

  /**
   * Formats MAC address to colon-hex-colon format like: 12:34:56:ab:cd:ef
   *
   * @param macAddress - array of 6 integers, each filled 1 octet of mac address.
   * @return formatted string
   */
  public static String macAddressToString(int[] macAddress) {
    // Each octet is inserted at the front, so the output is reversed: macAddress[5] is printed
    // first and macAddress[0] last. The array needs at least 6 entries. Values above 255 print as
    // more than two hex digits.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      String value = Integer.toHexString(macAddress[i]);
      if (value.length() == 1)
        value = "0" + value;
      else if (value.length() == 0)
        value = "00";
      sb.insert(0, value);

      if (i < 5) sb.insert(0, ":"); // separate octets with colons

    }
    return sb.toString();
  }

  /**
   * Keeps any uid of 8 or more characters; a null or shorter uid, such as "abc", is replaced by
   * generateUID(seed).
   */
  public static String normalizeUid(String uid, long seed) {
    return (BaseUtils.isNull(uid) || uid.length() < 8) ? generateUID(seed) : uid;
  }

  public static String generateUID(long seed) {
    // XORs the seed's high and low 32-bit halves. For example, seed 0x100000001 gives 0x100000000,
    // which casts to int 0, then "0", then "00000000". Negative ints print as 8 hex digits, so no
    // padding is needed for them.
    int uid = (int) (seed ^ (seed >> 32));
    return insertUidZerosIfNecessary(Integer.toHexString(uid));
  }

  /**
   * Left-pads with zeros to exactly 8 characters, so "1f" becomes "0000001f"; longer strings come
   * back unchanged.
   */
  public static String insertUidZerosIfNecessary(String uid) {
    if (uid.length() < 8) {
      int zerosCount = 8 - uid.length();
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < zerosCount; i++)
        result.append("0");
      result.append(uid);
      uid = result.toString();
    }

    return uid;
  }

  public static BaseDeviceInfo instance() {
    return s_instance;
  }

  public static void instance(BaseDeviceInfo baseDeviceInfo) {
    s_instance = baseDeviceInfo;
  }
}
