/*
 * Feeds data pushes to TelnonorMessagingService through Phone and checks the rows TelnonorNotifier
 * posts. Rows are tagged tp-<kind>-<mid> and use the "mail" or "codes" channel. Mail rows are
 * grouped per account under a "tp-summary:<account>" row whose title counts them. Copy code,
 * swipe-away, tap and Move to… all finish without any server. Rows stay posted between pushes
 * within a test, so a count such as "2 new" depends on the earlier pushes in that test.
 */
package com.telnonor.app;

import static com.telnonor.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Drawing data pushes, and the jobs that need no server: Copy code, swipe away, tap and Move to…. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

	@Test
	public void mailIsGroupedPerAccountWithASummary() throws Exception {
		push(mail("m1"));
		Notification row = shown("tp-mail-m1");
		assertEquals("mail", row.getChannelId());
		assertEquals("Bob Lee", title(row));
		// when is the 1765900000000L send time that Phone.push puts in google.sent_time.
		assertEquals(1765900000000L, row.when);
		// With no saved choice the order is Archive, Mark read, Reply, the same as PluginTest's
		// default "archive","read","reply".
		assertEquals(Arrays.asList("Archive", "Mark read", "Reply"), buttons(row));
		assertEquals(ANN, row.getGroup());
		assertNotNull(row.getLargeIcon());
		assertEquals("1 new · " + ANN, title(summary(ANN)));
		push(mail("m2"));
		assertEquals("2 new · " + ANN, title(summary(ANN)));
	}

	@Test
	public void codeShowsItselfAndCopyCodeCopiesIt() throws Exception {
		// This push has no "type" key; the code key alone makes a tp-code row, and its title "Your
		// code" is replaced by code and kind: "123456 — Sign-in".
		push(Map.of("tp_v", "1", "mid", "c1", "code", "123456", "kind", "Sign-in", "title", "Your code"));
		Notification row = shown("tp-code-c1");
		assertEquals("123456 — Sign-in", title(row));
		assertEquals("codes", row.getChannelId());
		tap(row, "Copy code", null);
		ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("123456", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied 123456", ShadowToast.getTextOfLatestToast());
		assertNull(shown("tp-code-c1"));

		// a code push without a code: Copy code copies nothing and the row stays
		push(Map.of("tp_v", "1", "mid", "c2", "type", "code", "title", "Sign-in"));
		tap(shown("tp-code-c2"), "Copy code", null);
		// The clipboard still holds the earlier "123456", so nothing new was copied.
		assertEquals("123456", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertNotNull(shown("tp-code-c2"));
	}

	@Test
	public void approveBatchAndChannels() throws Exception {
		NotificationManager nm = TelnonorNotifier.nm(app());
		// a channel the user already has keeps the user's settings
		nm.createNotificationChannel(new NotificationChannel("mail", "Mine", NotificationManager.IMPORTANCE_LOW));
		// An approve push is drawn on the high-importance "codes" channel.
		push(Map.of("tp_v", "1", "mid", "a1", "approve", "true", "title", "Approve sign-in?"));
		assertEquals("codes", shown("tp-approve-a1").getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("codes").getImportance());
		assertEquals("Mine", nm.getNotificationChannel("mail").getName());

		Map<String, String> batch = mail("b1");
		// A batch mail is drawn with no buttons, no large icon and no group, so no summary
		// appears.
		batch.put("batch", "true");
		push(batch);
		Notification row = shown("tp-mail-b1");
		assertTrue(buttons(row).isEmpty());
		assertNull(row.getLargeIcon());
		assertNull(row.getGroup());
		assertNull(summary(ANN));
	}

	@Test
	public void swipingAwayRebuildsTheSummary() throws Exception {
		push(mail("m1"));
		push(mail("m2"));
		swipe("tp-mail-m1");
		assertEquals("1 new · " + ANN, title(summary(ANN)));
		swipe("tp-mail-m2");
		assertNull(summary(ANN));
	}

	private static void swipe(String tag) throws Exception {
		Notification row = shown(tag);
		// Cancels by tag and idFor(tag), the pair the row was posted under, then sends its
		// deleteIntent with no fill-in, as the system does on a swipe.
		TelnonorNotifier.nm(app()).cancel(tag, TelnonorNotifier.idFor(tag));
		send(row.deleteIntent, null);
	}

	@Test
	public void tapOpensTheAppAndCancelsTheRow() throws Exception {
		// Only "move" is chosen, so the m2 row offers Move to….
		TelnonorNotifier.saveButtons(app(), Arrays.asList("move"));
		push(mail("m1"));
		push(mail("m2"));
		// while the app runs
		launch(null).newIntent(shadowOf(shown("tp-mail-m1").contentIntent).getSavedIntent());
		assertNull(shown("tp-mail-m1"));
		assertEquals("1 new · " + ANN, title(summary(ANN)));

		// Move to… opens the app on the move link; at start the bridge gets the link
		Intent move = shadowOf(button(shown("tp-mail-m2"), "Move to…").actionIntent).getSavedIntent();
		// The move link carries the mid and the URI-encoded account, e.g. ann%40telnonor.example.
		assertEquals(Uri.parse("com.telnonor.app://move?mid=m2&account=" + Uri.encode(ANN)), move.getData());
		// A fresh launch with the move intent shows the bridge keeps the link at start and the row
		// and summary are cancelled.
		MainActivity started = launch(move).get();
		assertEquals(move.getData(), started.getBridge().getIntentUri());
		assertNull(shown("tp-mail-m2"));
		assertNull(summary(ANN));
	}
}
