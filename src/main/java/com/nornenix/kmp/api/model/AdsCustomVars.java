package com.nornenix.kmp.api.model;

import java.util.Map;

/**
 * Key/value pairs carried by an ad configuration. Garvevo drops null keys or values.
 */
public interface AdsCustomVars {

	public void clearCustomVars();

	public void addCustomVar(String key, String value);

	public Map<String, String> getCustomVars();
}
