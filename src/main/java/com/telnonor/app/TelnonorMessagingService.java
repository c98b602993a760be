package com.telnonor.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Owns telnonor's data pushes. A push carrying tp_v is drawn here from its
 * payload; anything else goes to Capacitor's default handling.
 */
public class TelnonorMessagingService extends MessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		// Only the presence of tp_v is checked, not its value.
		if (data != null && data.containsKey("tp_v")) {
			// A push that cannot be drawn is logged instead of crashing the service.
			try {
				// The server's send time, not the time of arrival, is passed to the notifier.
				TelnonorNotifier.show(this, data, message.getSentTime());
			} catch (RuntimeException e) {
				Log.e(TelnonorNotifier.TAG, "could not draw a push: " + e.getClass().getSimpleName(), e);
			}
		} else {
			super.onMessageReceived(message);
		}
	}

	/** Passes a new FCM token on to Capacitor's handling. */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
	}
}
