/*
 * Calls plugins the way the web app does, by posting JSON messages to the WebView's
 * "androidBridge" interface. It then polls the last JavaScript the bridge evaluated until a reply
 * names the same callbackId, and parses the JSON inside it. The tests check TelnonorPush's
 * getButtons and setButtons round trip and its rules. They also check that other pushes and new
 * tokens reach Capacitor's PushNotifications plugin.
 */
package com.telnonor.app;

import static com.telnonor.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the web app reaches through the bridge: the TelnonorPush plugin and Capacitor's push plugin. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private WebView web;
	/**
	 * Numbers the callback ids cb1, cb2… so each answer can be matched to its call.
	 */
	private int calls;

	@Before
	public void start() {
		web = launch(null).get().getBridge().getWebView();
	}

	/** A call from the web app; answers what the bridge sends back to it. */
	private JSONObject call(String plugin, String method, String options) throws Exception {
		String id = "cb" + (++calls);
		((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
				+ id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
		// Up to 500 passes with a 10 ms sleep each (about 5 s); each pass idles the main looper so
		// that queued answers run.
		for (int i = 0; i < 500; i++) {
			idle();
			String js = shadowOf(web).getLastEvaluatedJavascript();
			if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
				// The answer is wrapped in a call; the text between the first '(' and the last ')'
				// is the JSON object with "success" and "data".
				return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer to " + method);
	}

	private JSONObject buttons(String method, String options) throws Exception {
		return call("TelnonorPush", method, options);
	}

	@Test
	public void buttonsChosenByTheWebAppShowOnMail() throws Exception {
		String kept = "{\"buttons\":[\"reply\",\"block\",\"move\"]}";
		// From " Reply","block","spam","move","read", the kept list reply, block, move is
		// answered: the leading space is trimmed, the order is kept, and "spam" and "read" are
		// left out.
		assertEquals(kept, buttons("setButtons", "{\"buttons\":[\" Reply\",\"block\",\"spam\",\"move\",\"read\"]}").get("data").toString());
		assertEquals(kept, buttons("getButtons", "{}").get("data").toString());
		push(mail("m1"));
		assertEquals(Arrays.asList("Reply", "Block & report", "Move to…"), Phone.buttons(shown("tp-mail-m1")));
	}

	@Test
	public void setButtonsRules() throws Exception {
		assertEquals("{\"buttons\":[\"archive\",\"read\",\"reply\"]}", buttons("getButtons", "{}").get("data").toString());
		// A string instead of an array is rejected with success false, and the stored choice stays
		// the default.
		assertFalse(buttons("setButtons", "{\"buttons\":\"reply\"}").getBoolean("success"));
		assertEquals("{\"buttons\":[\"archive\",\"read\",\"reply\"]}", buttons("getButtons", "{}").get("data").toString());
		// an empty choice is kept as no buttons, not the defaults
		buttons("setButtons", "{\"buttons\":[]}");
		assertEquals("{\"buttons\":[]}", buttons("getButtons", "{}").get("data").toString());
	}

	@Test
	public void otherPushesAndTokensGoToCapacitorsPlugin() throws Exception {
		// A push with none of the mail keys draws no notification.
		push(Map.of("hello", "world"));
		assertTrue(shown().isEmpty());
		// The listener call is answered with the earlier push, so it reached Capacitor's plugin
		// even before any listener was added.
		assertEquals("world", call("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}")
				.getJSONObject("data").getJSONObject("data").getString("hello"));

		// onNewToken is called straight on a new service, as FCM does when it issues a token.
		Robolectric.buildService(TelnonorMessagingService.class).create().get().onNewToken("token-1");
		assertEquals("token-1", call("PushNotifications", "addListener", "{\"eventName\":\"registration\"}")
				.getJSONObject("data").getString("value"));
	}
}
