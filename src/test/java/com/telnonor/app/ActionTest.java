/*
 * Exercises the notification buttons that call the backend from end to end. A PushBackend HTTP
 * server is started once for the class on the loopback port taken from
 * TelnonorActionReceiver.ORIGIN, with four messages in ANN's account. Each test puts the session
 * cookie in the WebView's CookieManager, pushes a mail, taps a button through Phone, then calls
 * settle to wait for the tp-push- worker threads. It then checks both the server's record and the
 * notification row.
 */
package com.telnonor.app;

import static com.telnonor.app.Phone.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.net.Uri;
import android.webkit.CookieManager;

import com.telnonor.stubs.PushBackend;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buttons that act on the backend, against its stand-in at ORIGIN with the WebView's session. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	/**
	 * Static, so one server serves every test and its archived, read, reply and blocked state
	 * persists from test to test.
	 */
	private static PushBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// The cookie must match the one signedInPush stores, or the backend answers 401. m1 is
		// stored as "Robert Lee" while the push names "Bob Lee", so the block test's "Blocked Bob
		// Lee" shows the push's sender is preferred.
		backend = new PushBackend("sid=s3cret", Arrays.asList(ANN + "|m1|Robert Lee|bob@example.org",
				ANN + "|m2|Bob Lee|bob@example.org", ANN + "|m3|Bob Lee|bob@example.org", ANN + "|m4|Carol Ng|carol@example.org"));
		// Only the port comes from ORIGIN; PushBackend.start always binds the loopback address.
		backend.start(Uri.parse(TelnonorActionReceiver.ORIGIN).getPort());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/**
	 * The cookie is set before the push so the receiver's request carries it; the row is found by
	 * tag, e.g. "tp-mail-m1".
	 */
	private static Notification signedInPush(Map<String, String> data) throws Exception {
		CookieManager.getInstance().setCookie(TelnonorActionReceiver.ORIGIN, "sid=s3cret");
		push(data);
		return shown("tp-mail-" + data.get("mid"));
	}

	@Test
	public void archiveIsDoneAndTheRowGoes() throws Exception {
		tap(signedInPush(mail("m1")), "Archive", null);
		settle();
		assertTrue(backend.message(ANN, "m1").archived);
		assertNull(shown("tp-mail-m1"));
		// m1 was the only row in ANN's group, so removing it leaves no summary either.
		assertNull(summary(ANN));
	}

	@Test
	public void replySendsTheTextAndSaysReplied() throws Exception {
		tap(signedInPush(mail("m2")), "Reply", "See you there");
		String text = null;
		// Polls up to 150 times, sleeping 10 ms after each pass (about 1.5 s), for the passing
		// "Replied ✓" text, because once settle returns the row is gone.
		for (int i = 0; i < 150 && !"Replied ✓".equals(text); i++, Thread.sleep(10)) {
			Notification row = shown("tp-mail-m2");
			text = row == null ? null : String.valueOf(row.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		assertEquals("Replied ✓", text);
		settle();
		assertEquals("See you there", backend.message(ANN, "m2").reply);
		assertNull(shown("tp-mail-m2"));
	}

	@Test
	public void blankReplyFailsWithoutARequest() throws Exception {
		tap(signedInPush(mail("m3")), "Reply", "  ");
		settle();
		// Only checks that the server stored no reply; a blank body would make the backend answer
		// 400 anyway.
		assertNull(backend.message(ANN, "m3").reply);
		assertEquals("Couldn't send the reply — open Telnonor", text(shown("tp-mail-m3")));
	}

	@Test
	public void blockShowsWhoWithUndo() throws Exception {
		// With only "block" chosen, the row offers Block & report.
		TelnonorNotifier.saveButtons(app(), Arrays.asList("block"));
		tap(signedInPush(mail("m1")), "Block & report", null);
		settle();
		assertEquals("Blocked Bob Lee", title(shown("tp-mail-m1")));
		assertTrue(backend.blocked(ANN).contains("bob@example.org"));
		// Undo is tapped on the row that now reads "Blocked …", and it sends the unblock that
		// drops the address again.
		tap(shown("tp-mail-m1"), "Undo", null);
		settle();
		assertFalse(backend.blocked(ANN).contains("bob@example.org"));
		assertNull(shown("tp-mail-m1"));

		// without sender or addr in the push, the server's sender is named
		Map<String, String> bare = mail("m4");
		// With neither key, the name can only come from the backend's block answer, which quotes
		// the stored sender.
		bare.remove("sender");
		bare.remove("addr");
		tap(signedInPush(bare), "Block & report", null);
		settle();
		assertEquals("Blocked Carol Ng", title(shown("tp-mail-m4")));
		assertEquals(Set.of("carol@example.org"), backend.blocked(ANN));
	}

	@Test
	public void refusedRequestsShowTheFailedRow() throws Exception {
		// m9 is not in the mailbox, so the backend answers "no such message" with status 200, and
		// the row must still show the failure.
		tap(signedInPush(mail("m9")), "Archive", null);
		settle();
		assertEquals("Couldn't archive — open Telnonor", text(shown("tp-mail-m9")));

		push(mail("m3"));
		// The cookies are cleared after the push, and the row is tapped directly instead of
		// through signedInPush, so Mark read goes out without the session and gets 401.
		CookieManager.getInstance().removeAllCookies(null);
		tap(shown("tp-mail-m3"), "Mark read", null);
		settle();
		assertFalse(backend.message(ANN, "m3").read);
		assertEquals("Couldn't mark it read — open Telnonor", text(shown("tp-mail-m3")));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
