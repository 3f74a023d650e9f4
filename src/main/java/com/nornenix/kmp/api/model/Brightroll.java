/*
 * Collects the request parameters for one ad configuration: site id, device id and its type,
 * network type, IP address, app URL, OS version and user agent. The device id is not stored as
 * given. setAndroidDeviceId hashes it with SHA-1, writes the digest as hex in upper case, and
 * records the id type as "a". isValidConfiguration looks only at the site id.
 */
package com.nornenix.kmp.api.model;

import java.security.MessageDigest;
import java.util.Locale;

public class Brightroll {

  private String mAppUrl;
  private String mDeviceId;
  private String mDeviceIdType;
  private String mNetworkType;
  private String mIpAddress;
  private int mSiteId;
  private String mOsVersion;
  private String mUserAgent;

  public int getSiteId() {
    return mSiteId;
  }

  public void setSiteId(int siteId) {
    mSiteId = siteId;
  }

  /**
   * Returns the current time in milliseconds as a decimal string, so two calls in different
   * milliseconds give different values.
   */
  public String getCacheRandom() {
    return Long.toString(System.currentTimeMillis());
  }

  public void setAndroidDeviceId(String uniqueKey) {
    setDeviceId(uniqueKey, "a");
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public String getDeviceIdType() {
    return mDeviceIdType;
  }

  private void setDeviceId(String uniqueKey, String type) {
    // If hashing fails, sha1 returns an empty string and the stored id becomes empty. A null key
    // counts as a failure here, because data.getBytes throws inside sha1's try.
    mDeviceId = sha1(uniqueKey).toUpperCase(Locale.US);
    mDeviceIdType = type;
  }

  private String sha1(String data) {
    String s = "";

    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(data.getBytes("UTF-8"));
      byte sha1hash[] = md.digest();
      s = convertToHex(sha1hash);
    } catch (Exception ignored) {
    }

    return s;
  }

  private String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();

    for (byte b : data) {
      // Writes each byte as two lowercase hex digits, high half first, and the do-while runs
      // exactly twice per byte. The 0x0F mask drops the sign bits that promotion adds to a
      // negative byte: byte 0xAF (-81) gives 'a' and then 'f'.
      int halfbyte = (b >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a'
            + (halfbyte - 10)));
        halfbyte = b & 0x0F;
      } while (two_halfs++ < 1);
    }

    return buf.toString();
  }

  public String getAppUrl() {
    return mAppUrl;
  }

  public void setAppUrl(String appUrl) {
    mAppUrl = appUrl;
  }

  public String getOsVersion() {
    return mOsVersion;
  }

  public void setOsVersion(String osVersion) {
    mOsVersion = osVersion;
  }

  public String getUserAgent() {
    return mUserAgent;
  }

  public void setUserAgent(String userAgent) {
    mUserAgent = userAgent;
  }

  public String getNetworkType() {
    return mNetworkType;
  }

  public void setNetworkType(String networkType) {

    // Reduces the raw type to one of three codes. Null gives "u", exactly "wifi" or "wimax" gives
    // "wifi", and any other string, including an empty one or "WIFI", gives "cell".
    if (networkType == null) {
      mNetworkType = "u";
    } else if (networkType.equals("wifi") || networkType.equals("wimax")) {
      mNetworkType = "wifi";
    } else {
      mNetworkType = "cell";
    }
  }

  public String getIpAddress() {
    return mIpAddress;
  }

  public void setIpAddress(String ipAddress) {
    mIpAddress = ipAddress;
  }

  public boolean isValidConfiguration() {
    // A site id of zero or below makes the configuration invalid.
    return getSiteId() > 0;
  }

  @Override
  public String toString() {
    return "BRIGHTROLL: " + getSiteId() + " [" + getDeviceId() + "]";
  }
}
