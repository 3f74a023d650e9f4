/*
 * Holds a login, a password and a stay-logged flag, and converts them to and from a small XML
 * document. toXml writes settings/auth/login, password and staylogged elements. The String
 * constructor reads them back through parseXml, which matches the tag names anywhere in the input
 * without checking nesting. Errors in either direction are only logged.
 */
package com.nornenix.kmp.model;

import android.util.Xml;

import com.nornenix.kmp.api.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AuthSetting {

	private String mLogin;
	private String mPassword;
	private boolean mStayLogged;

	/**
	 * Used only by the XML constructor, so any tag that is missing leaves login and password null
	 * and stayLogged false.
	 */
	private AuthSetting() {
	}

	public AuthSetting(String login, String password, boolean stayLogged) {
		this.mLogin = login;
		this.mPassword = password;
		this.mStayLogged = stayLogged;
	}
	
	/**
	 * If the XML is malformed, the values parsed before the error stay set and the rest keep their
	 * defaults.
	 */
	public AuthSetting(String xmlString) {
		this();
		parseXml(xmlString);
	}

	public String getLogin() {
		return this.mLogin;
	}
	
	public void setLogin(String login) {
		this.mLogin = login;
	}

	public String getPassword() {
		return this.mPassword;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}

	public boolean isStayLogged() {
		return this.mStayLogged;
	}
	
	public void setStayLogged(boolean stayLogged) {
		this.mStayLogged = stayLogged;
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("login: '").append(this.mLogin).append("'");
		s.append(" password: '").append(this.mPassword).append("'");
		s.append(" stayLogged: '").append(String.valueOf(this.mStayLogged)).append("'");
		
		return s.toString();
	}
	
	/**
	 * Returns the serialized document, or an empty string if serialization throws.
	 */
	public String toXml() {
		String result = "";
		
		XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
		
	    try {
	    	serializer.setOutput(writer);
	    	// Declares UTF-8 and standalone="yes" in the header even though the output only goes
	    	// to a StringWriter.
	    	serializer.startDocument("UTF-8", true);

	    	serializer.startTag("", "settings");
	    	serializer.startTag("", "auth");
	    	serializer.startTag("", "login");
	    	serializer.text(mLogin);
	    	serializer.endTag("", "login");
	    	serializer.startTag("", "password");
	    	serializer.text(mPassword);
	    	serializer.endTag("", "password");
	    	serializer.startTag("", "staylogged");
	    	// Writes "true" or "false". parseXml reads the value with Boolean.parseBoolean, which
	    	// gives false for anything except a case-insensitive "true".
	    	serializer.text(String.valueOf(mStayLogged));
	    	serializer.endTag("", "staylogged");
	    	
	    	serializer.endTag("", "auth");
	    	serializer.endTag("", "settings");
	    	serializer.endDocument();
	    	result = writer.toString();
	    } catch (Exception e) {
	        Log.d("AuthSetting: " + e.getMessage());
	    }
		
		return result;
	}
	
	private void parseXml(String xmlString) {
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(new StringReader(xmlString));
			
			int eventType = pullParser.getEventType();
	        
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		String tagName = pullParser.getName();
	        		
	        		if (tagName.equals("login")) {
	        			// nextText consumes the element's text and leaves the parser on its end
	        			// tag, so the next() below moves on to the following event.
	        			setLogin(pullParser.nextText());
	        		}
	        		
	        		if (tagName.equals("password")) {
	        			setPassword(pullParser.nextText());
	        		}
	        		
	        		if (tagName.equals("staylogged")) {
	        			setStayLogged(Boolean.parseBoolean(pullParser.nextText()));
	        		}

	        	}
	        	
	        	eventType = pullParser.next();
	        }
		} catch (Exception e) {
			Log.d("AuthSetting: " + e.getMessage());
		}
	}
	
}
