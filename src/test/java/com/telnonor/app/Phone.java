package com.telnonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, as a phone does it: starts MainActivity, hands pushes and tokens to
 * TelnonorMessagingService the way FCM does, and taps notification buttons. Run as the example
 * (see README: -Dpush=FILE [-Dtap=BUTTON] [-Dreply=TEXT] [-Dcookie=NAME=VALUE]) and used by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() throws Exception {
		launch(null);
		// the web app's sign-in, which leaves its session cookie in the WebView
		String cookie = System.getProperty("cookie");
		if (cookie != null) CookieManager.getInstance().setCookie(TelnonorActionReceiver.ORIGIN, cookie);
		JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("push", "push.json")))));
		push(file.getJSONObject("data"), file.optLong("sent_time"));
		print();
		String tap = System.getProperty("tap");
		if (tap == null) return;
		for (StatusBarNotification n : shown()) {
			if (button(n.getNotification(), tap) != null) {
				System.out.println("tap " + tap + " on " + n.getTag());
				tap(n.getNotification(), tap, System.getProperty("reply"));
				settle();
				print();
				return;
			}
		}
		System.out.println("no button " + tap);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts MainActivity with the given intent (null: the launcher's). */
	static ActivityController<MainActivity> launch(Intent intent) {
		PackageInfo webview = new PackageInfo();
		webview.packageName = "com.google.android.webview";
		webview.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webview);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** A data push as FCM delivers it: the data keys and the server's send time. */
	static void push(JSONObject data, long sentAt) throws Exception {
		Bundle b = new Bundle();
		for (Iterator<String> k = data.keys(); k.hasNext(); ) {
			String key = k.next();
			b.putString(key, data.getString(key));
		}
		b.putLong("google.sent_time", sentAt);
		Robolectric.buildService(TelnonorMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
		idle();
	}

	static final String ANN = "ann@telnonor.example";

	/** A mail push in Ann's account from Bob. */
	static Map<String, String> mail(String mid) {
		return new HashMap<>(Map.of("tp_v", "1", "mid", mid, "account", ANN, "sender", "Bob Lee", "addr", "bob@example.org",
				"title", "Bob Lee", "body", "Lunch on Friday?\nThe usual place."));
	}

	static void push(Map<String, String> data) throws Exception {
		push(new JSONObject(data), 1765900000000L);
	}

	static List<StatusBarNotification> shown() {
		return Arrays.asList(TelnonorNotifier.nm(app()).getActiveNotifications());
	}

	/** The active notification with this tag, or null. */
	static Notification shown(String tag) {
		for (StatusBarNotification n : shown()) if (tag.equals(n.getTag())) return n.getNotification();
		return null;
	}

	static Notification summary(String account) {
		return shown("tp-summary:" + account);
	}

	static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static List<String> buttons(Notification n) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < NotificationCompat.getActionCount(n); i++) out.add(NotificationCompat.getAction(n, i).title.toString());
		return out;
	}

	static NotificationCompat.Action button(Notification n, String title) {
		for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
			NotificationCompat.Action a = NotificationCompat.getAction(n, i);
			if (a.title.toString().equals(title)) return a;
		}
		return null;
	}

	/** Taps a button as the system does (reply: the typed text as RemoteInput results). */
	static void tap(Notification n, String title, String reply) throws Exception {
		NotificationCompat.Action a = button(n, title);
		Intent fill = new Intent();
		if (a.getRemoteInputs() != null) {
			Bundle typed = new Bundle();
			typed.putCharSequence(TelnonorNotifier.KEY_REPLY, reply);
			RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
		}
		send(a.actionIntent, fill);
	}

	static void send(PendingIntent p, Intent fill) throws Exception {
		p.send(app(), 0, fill);
		idle();
	}

	/** Waits until the receiver's workers are done. */
	static void settle() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("tp-push-")) t.join(15000);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void print() {
		if (shown().isEmpty()) System.out.println("(no notifications)");
		for (StatusBarNotification sbn : shown()) {
			Notification n = sbn.getNotification();
			System.out.println(sbn.getTag() + " [" + n.getChannelId() + "] " + title(n) + " | "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | buttons " + buttons(n) + " | group "
					+ n.getGroup() + ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? " (summary)" : ""));
		}
	}
}
