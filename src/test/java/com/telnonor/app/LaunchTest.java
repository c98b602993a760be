/*
 * Checks how MainActivity starts through Phone.launch. A plain launch loads the web app and
 * registers both plugins. A notification "open" link relaunched from recents is dropped, while
 * other links still reach the bridge.
 */
package com.telnonor.app;

import static com.telnonor.app.Phone.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchBuildsTheBridge() {
		Bridge b = launch(null).get().getBridge();
		assertEquals("https://telnonor.example", shadowOf(b.getWebView()).getLastLoadedUrl());
		assertNotNull(b.getPlugin("TelnonorPush"));
		assertNotNull(b.getPlugin("PushNotifications"));
	}

	@Test
	public void staleNotificationLinkFromRecentsStartsPlain() {
		Uri open = Uri.parse("com.telnonor.app://open?mid=m1");
		// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a start from recents; there the open link is
		// expected to become ACTION_MAIN with no URI on the bridge.
		MainActivity a = launch(link(open, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get();
		assertEquals(Intent.ACTION_MAIN, a.getIntent().getAction());
		assertNull(a.getBridge().getIntentUri());

		// not from recents, or not a notification link: the link stays
		assertEquals(open, launch(link(open, 0)).get().getBridge().getIntentUri());
		// A settings link keeps its URI even from recents, so only open links are dropped.
		Uri other = Uri.parse("com.telnonor.app://settings");
		assertEquals(other, launch(link(other, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get().getBridge().getIntentUri());
	}

	private static Intent link(Uri uri, int flags) {
		return new Intent(Intent.ACTION_VIEW, uri, Phone.app(), MainActivity.class).addFlags(flags);
	}
}
