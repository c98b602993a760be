package com.telnonor.app;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the notification buttons. Server actions run off the main thread
 * (goAsync) and are sent with the WebView's session cookie. A failure redraws
 * the push with a "Couldn't ..." state.
 */
public class TelnonorActionReceiver extends BroadcastReceiver {
	/** The backend origin; the WebView's cookies are looked up for this string. The system property
	 * telnonor.origin points it elsewhere, such as a stand-in on this machine. */
	static final String ORIGIN = System.getProperty("telnonor.origin", "https://telnonor.example");
	static final String ACT_URL = ORIGIN + "/api/push/act";

	private static final int TIMEOUT_MS = 10000;
	/** Upper bound on how much of a response body is read. */
	private static final int MAX_RESPONSE = 16 * 1024;
	/** How long the "Replied ✓" state stays up before the push disappears. */
	private static final long REPLIED_SHOWN_MS = 2000;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null) return;
		final String action = intent.getStringExtra(TelnonorNotifier.EXTRA_ACTION);
		final Bundle d = intent.getBundleExtra(TelnonorNotifier.EXTRA_DATA);
		// Without tp_when the current time is used for the redrawn push.
		final long when = intent.getLongExtra(TelnonorNotifier.EXTRA_WHEN, System.currentTimeMillis());
		if (action == null || d == null) return;
		// The application context is what the worker thread keeps using after onReceive has
		// returned.
		final Context app = ctx.getApplicationContext();

		// copy and dismiss are handled locally without a network call; the others
		// go to the server.
		switch (action) {
			case "copy":
				copyCode(app, d);
				return;
			case "dismiss":
				String acct = TelnonorNotifier.s(d, "account");
				if (!acct.isEmpty())
					TelnonorNotifier.refreshSummary(app, acct, TelnonorNotifier.tagOf(d), null, null);
				return;
			case "archive":
			case "read":
			case "reply":
			case "block":
			case "unblock":
				break;
			default:
				return; // unknown action: do nothing
		}

		final String body;
		if (action.equals("reply")) {
			Bundle results = RemoteInput.getResultsFromIntent(intent);
			CharSequence typed = results == null ? null : results.getCharSequence(TelnonorNotifier.KEY_REPLY);
			body = typed == null ? "" : typed.toString();
			// A blank or whitespace-only reply shows the failed state without sending any request.
			if (body.trim().isEmpty()) {
				failed(app, d, when, action);
				return;
			}
		} else {
			body = null;
		}

		// The session is the one the WebView logged in with. A missing cookie
		// store is logged and the request goes out without a cookie.
		String cookie = null;
		try {
			// The cookie is read here on the receiving thread, before the worker thread starts.
			cookie = CookieManager.getInstance().getCookie(ORIGIN);
		} catch (Throwable t) {
			Log.w(TelnonorNotifier.TAG, "no WebView cookie store: " + t.getClass().getSimpleName());
		}
		final String session = cookie;
		// goAsync keeps the broadcast alive past onReceive; the finally below always finishes it,
		// even after a crash.
		final PendingResult pending = goAsync();
		new Thread(() -> {
			try {
				act(app, action, d, when, body, session);
			} catch (Throwable t) {
				// A throwing action handler leaves this tap's push in the failed state.
				Log.w(TelnonorNotifier.TAG, "act " + action + " crashed: " + t.getClass().getSimpleName());
				failed(app, d, when, action);
			} finally {
				pending.finish();
			}
		}, "tp-push-" + action).start();
	}

	/** Runs off the main thread. On success the push is cancelled or redrawn with its new state. */
	private static void act(Context ctx, String action, Bundle d, long when, String body, String cookie) {
		JSONObject res = post(action, d, body, cookie);
		if (res == null) {
			failed(ctx, d, when, action);
			return;
		}
		switch (action) {
			case "archive":
			case "read":
			case "unblock":
				TelnonorNotifier.cancel(ctx, d);
				break;
			case "reply":
				TelnonorNotifier.showState(ctx, d, when, "replied", titleOf(d), "Replied ✓", null, 3000L);
				// The sleep keeps the broadcast open for about two seconds so "Replied ✓" is seen
				// before the cancel.
				try { Thread.sleep(REPLIED_SHOWN_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				TelnonorNotifier.cancel(ctx, d);
				break;
			case "block":
				// Show who was blocked, with an Undo button that sends unblock.
				String who = TelnonorNotifier.s(d, "sender");
				if (who.isEmpty()) who = TelnonorNotifier.s(d, "addr");
				// The order is sender, then addr, then the server's reply; if all are empty the
				// title is just "Blocked".
				if (who.isEmpty()) who = res.optString("sender", "");
				NotificationCompat.Action undo = new NotificationCompat.Action.Builder(0, "Undo",
						TelnonorNotifier.actionIntent(ctx, "unblock", d, TelnonorNotifier.tagOf(d), when)).setShowsUserInterface(false).build();
				TelnonorNotifier.showState(ctx, d, when, "blocked", who.isEmpty() ? "Blocked" : "Blocked " + who,
						null, undo, 0L);
				break;
		}
	}

	/**
	 * One POST, then release the connection. Returns the parsed body on HTTP 2xx
	 * unless it says ok:false, null on anything else.
	 */
	static JSONObject post(String action, Bundle d, String body, String cookie) {
		HttpURLConnection c = null;
		try {
			JSONObject payload = new JSONObject();
			payload.put("action", action);
			payload.put("mid", TelnonorNotifier.s(d, "mid"));
			payload.put("account", TelnonorNotifier.s(d, "account"));
			if (body != null) payload.put("body", body);
			byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);

			c = (HttpURLConnection) new URL(ACT_URL).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setUseCaches(false);
			// Redirects are not followed; a 3xx is not 2xx and so counts as failed.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Content-Type", "application/json");
			c.setRequestProperty("Accept", "application/json");
			if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
			c.setFixedLengthStreamingMode(out.length);
			try (OutputStream os = c.getOutputStream()) {
				os.write(out);
			}

			int code = c.getResponseCode();
			// Codes of 400 and up are read from the error stream, which may be null and then reads
			// as "".
			String raw = read(code < 400 ? c.getInputStream() : c.getErrorStream());
			JSONObject res;
			try {
				// An empty or non-JSON body becomes an empty object, so a 2xx with such a body
				// still counts as done.
				res = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
			} catch (JSONException je) {
				res = new JSONObject();
			}
			// A body without "ok" counts as ok; only an explicit ok:false turns a 2xx into a
			// failure.
			boolean ok = code >= 200 && code < 300 && res.optBoolean("ok", true);
			Log.i(TelnonorNotifier.TAG, "act " + action + " -> HTTP " + code + (ok ? "" : " (not done)"));
			return ok ? res : null;
		} catch (IOException | JSONException | RuntimeException e) {
			// Any failure here is reported as null so the caller shows the failed state.
			Log.w(TelnonorNotifier.TAG, "act " + action + " failed: " + e.getClass().getSimpleName());
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return "";
		try (InputStream s = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = s.read(chunk)) != -1 && buf.size() < MAX_RESPONSE) buf.write(chunk, 0, n);
			return buf.toString("UTF-8").trim();
		}
	}

	// ---- state: the push retells its own story ----

	/** Redraws the push saying the action could not be done. */
	private static void failed(Context ctx, Bundle d, long when, String action) {
		TelnonorNotifier.showState(ctx, d, when, "failed", titleOf(d), "Couldn't " + verb(action) + " — open Telnonor", null, 0L);
	}

	private static String verb(String action) {
		switch (action) {
			case "archive": return "archive";
			case "read": return "mark it read";
			case "reply": return "send the reply";
			case "block": return "block";
			case "unblock": return "undo the block";
		}
		// An action without a phrase here appears under its own name.
		return action;
	}

	private static String titleOf(Bundle d) {
		String t = TelnonorNotifier.s(d, "title");
		return t.isEmpty() ? "Telnonor" : t;
	}

	// ---- not a command: the clipboard ----

	private static void copyCode(Context ctx, Bundle d) {
		String code = TelnonorNotifier.s(d, "code");
		// With no code nothing is copied and the push stays as it is.
		if (code.isEmpty()) return;
		try {
			ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("Telnonor code", code));
			Toast.makeText(ctx, "Copied " + code, Toast.LENGTH_SHORT).show();
		} catch (RuntimeException e) {
			Log.w(TelnonorNotifier.TAG, "copy failed: " + e.getClass().getSimpleName());
			return; // the push thereby keeps its state
		}
		// The push is cancelled only after the copy succeeded.
		TelnonorNotifier.cancel(ctx, d);
	}
}
