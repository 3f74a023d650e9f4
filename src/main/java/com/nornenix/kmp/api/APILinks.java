/*
 * Holds one base URL per bundle plus a staging one, as public static fields that are not final, so
 * any code can reassign them at run time. Nothing here ties a URL to its bundle; they pair only by
 * the matching name suffixes used in APIBundle. There is no field for the Asia or Middle East
 * bundles.
 */
package com.nornenix.kmp.api;

public class APILinks {
	
	/** LINKS **/
	public static String API_BASEURL_DEBUG = "http://staging.tvservice.example";
	public static String API_BASEURL_FILMON = "http://www.tvservice.example";
	public static String API_BASEURL_FILMONX = "http://www.tvservicex.example";
	public static String API_BASEURL_FILMON_LENOVO = "http://partner-a.tvservice.example";
	public static String API_BASEURL_FILMON_OMNIVERSE = "http://partner-b.tvservice.example";
	public static String API_BASEURL_FILMON_SAMSUNG = "http://partner-c.tvservice.example";
	public static String API_BASEURL_FILMON_FILTHON = "http://partner-d.tvservice.example";
	public static String API_BASEURL_FILMON_USA = "http://us.tvservice.example";
	public static String API_BASEURL_FILMON_SPRINT = "http://partner-e.tvservice.example";
	public static String API_BASEURL_FILMON_FROSTWIRE = "http://www.partner-f.example";
	public static String API_BASEURL_FILMON_EE = "http://partner-g.tvservice.example";
	public static String API_BASEURL_FILMON_NUWIN = "http://partner-h.tvservice.example";
	public static String API_BASEURL_FILMON_KMP = "http://partner-i.tvservice.example";
	public static String API_BASEURL_FILMON_TWIK = "http://partner-j.tvservice.example";
	public static String API_BASEURL_FILMON_TUFF = "http://partner-k.tvservice.example";
}
