package com.telnonor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the native push plugin and keeps stale notification links from
 * being replayed.
 */
public class MainActivity extends BridgeActivity {

	// A relaunch from recents redelivers the intent the activity was first started
	// with. If that was a notification link, start from a plain MAIN intent instead
	// so the old link is not routed again.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A relaunch from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; a null intent or
		// any other launch keeps its intent as it is.
		Intent launch = getIntent();
		if (launch != null && (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
				&& isNotificationUrl(launch.getData())) {
			// The intent is replaced before super.onCreate, so the bridge only ever sees the plain
			// MAIN intent.
			setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class));
		}
		// Plugins must be registered before super.onCreate builds the bridge.
		registerPlugin(TelnonorPushPlugin.class);
		super.onCreate(savedInstanceState);
	}

	/**
	 * A notification tap arriving while the activity is running: let the notifier
	 * cancel the notification that fired it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TelnonorNotifier.cancelFromIntent(this, intent);
	}

	/** Notification links use the app's scheme with the host open or move. */
	private static boolean isNotificationUrl(Uri u) {
		// A null link, another scheme or any other host is not treated as a notification link.
		return u != null && TelnonorNotifier.SCHEME.equals(u.getScheme())
				&& ("open".equals(u.getHost()) || "move".equals(u.getHost()));
	}
}
