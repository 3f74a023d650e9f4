/*
 * Session.url is static but reads state set on a Session instance. With an empty session key and
 * affiliate id, the path's own query is dropped. Otherwise the key comes first, values are
 * form-encoded (a space becomes "+", "&" becomes "%26"), and affid goes last.
 */
package com.nornenix.kmp.api.model;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void urlCarriesTheSessionOnlyWhenThereIsOne() {
		Session session = new Session("");
		session.setAffiliateId("");
		session.setBaseUrl("http://127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080/api/channels", Session.url("/channels?x=1"));

		session.setSession("a b");
		session.setAffiliateId("7");
		assertEquals("http://127.0.0.1:8080/api/channels?session_key=a+b&affid=7", Session.url("channels"));
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("id", "1&2");
		assertEquals("http://127.0.0.1:8080/api/channel?session_key=a+b&id=1%262&affid=7",
				Session.url("channel", params));
	}
}
