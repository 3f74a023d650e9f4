/*
 * Describes one ad configuration: a domain, a network id and a sub-network id, an optional alias,
 * an IP address, an enabled flag, and a map of custom key/value pairs. isValidConfiguration needs
 * a non-empty domain and both ids above zero. The alias does not affect validity; it only adds a
 * suffix to toString.
 */
package com.nornenix.kmp.api.model;

import java.util.HashMap;
import java.util.Map;

public class Garvevo implements AdsCustomVars {

	private String mDomain;
	private int mNetwork;
	private int mSubNetwork;
	private String mAlias;
	private String mIpAddress;
	private boolean mBrightrollEnabled;
	/**
	 * getCustomVars returns this map itself rather than a copy, so a caller's changes to it change
	 * this object's vars.
	 */
	private Map<String, String> mCustomVars = new HashMap<String, String>();

	public Garvevo() {
		// The enabled flag starts false in both constructors, and only its setter turns it on.
		mBrightrollEnabled = false;
	}

	public Garvevo(String domain, int network, int subNetwork, String alias) {
		mDomain = domain;
		mNetwork = network;
		mSubNetwork = subNetwork;
		mAlias = alias;
		mBrightrollEnabled = false;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public int getNetwork() {
		return mNetwork;
	}

	public void setNetwork(int network) {
		mNetwork = network;
	}

	public int getSubNetwork() {
		return mSubNetwork;
	}

	public void setSubNetwork(int subNetwork) {
		mSubNetwork = subNetwork;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String alias) {
		mAlias = alias;
	}

	public boolean isValidAlias() {
		return mAlias != null && mAlias.length() > 0;
	}

	public boolean isValidConfiguration() {
		String domain = getDomain();
		int network = getNetwork();
		int subNetwork = getSubNetwork();

		// A non-empty domain with network 5 and sub-network 0 is still invalid, because both ids
		// must be above zero.
		return (domain != null && domain.length() > 0 && network > 0 && subNetwork > 0);
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	public boolean isBrightrollEnabled() {
		return mBrightrollEnabled;
	}

	public void setBrightrollEnabled(boolean brightrollEnabled) {
		mBrightrollEnabled = brightrollEnabled;
	}

	@Override
	public void clearCustomVars() {
		if (mCustomVars != null) {
			mCustomVars.clear();
		}
	}

	@Override
	public void addCustomVar(String key, String value) {
		// A pair with a null key or a null value is skipped. A repeated key overwrites its earlier
		// value.
		if (key != null && value != null && mCustomVars != null) {
			mCustomVars.put(key, value);
		}
	}

	@Override
	public Map<String, String> getCustomVars() {
		return mCustomVars;
	}

	@Override
	public String toString() {
		// For example "GARVEVO: ads.example | 5:12 (home)". The alias part is added only when the
		// alias is non-empty.
		String garvevo = "GARVEVO: " + getDomain() + " | " + getNetwork() + ":" + getSubNetwork();
		if (isValidAlias()) {
			garvevo += " (" + getAlias() + ")";
		}
		return garvevo;
	}
}
