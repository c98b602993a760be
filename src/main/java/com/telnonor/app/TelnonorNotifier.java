/*
 * Builds and posts Android notifications from a push's string map. show copies the map into a
 * Bundle and derives a type, channel and tag from it, then adds a style, an avatar and
 * type-specific actions, and posts under that tag with an id hashed from it. Mail rows that have
 * an account join a group named by that account, and every post or cancel of such a row calls
 * refreshSummary, which rescans the active notifications to rebuild one summary row for the group.
 * Buttons send broadcasts carrying a copy of the payload to TelnonorActionReceiver, while tapping
 * a row opens MainActivity with an app-scheme URI and a cancel tag that cancelFromIntent later
 * reads. The chosen mail buttons persist as one comma-joined string in shared preferences.
 */
package com.telnonor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Turns a push's data payload into a native Android notification: typed
// styles, inline actions and per-account grouping with a summary row.

final class TelnonorNotifier {

  /**
   * The class holds only static members, so nothing ever creates an instance.
   */
  private TelnonorNotifier() {}

  // ── ids, channels, extras ──
  static final String TAG = "TelnonorPush";
  /**
   * appUri uses this scheme for activity launches, while actionIntent builds its broadcast data
   * URIs on the separate "tpact" scheme.
   */
  static final String SCHEME = "com.telnonor.app";

  // One channel per kind of push. Users can reroute or silence either in
  // system settings.
  static final String CH_MAIL = "mail";
  /**
   * channelOf sends codes and approvals here, and ensureChannels gives this channel high
   * importance and private lockscreen visibility.
   */
  static final String CH_CODES = "codes";

  // extras put on every built notification
  static final String NX_MID = "tp_mid";
  /**
   * This key has the same value as EXTRA_ACCOUNT, but one is a notification extra and the other an
   * intent extra, so the two never meet in one Bundle.
   */
  static final String NX_ACCOUNT = "tp_account";
  static final String NX_TYPE = "tp_type";
  // marks status rows posted by showState
  static final String NX_STATE = "tp_state";

  // keys the action receiver reads
  static final String EXTRA_ACTION = "tp_action";
  static final String EXTRA_WHEN = "tp_when";
  static final String EXTRA_DATA = "tp_data";
  static final String EXTRA_ACCOUNT = "tp_account";
  /**
   * Only openIntent sets this extra, and only when it is given a non-null cancel tag;
   * cancelFromIntent reads it back.
   */
  static final String EXTRA_CANCEL_TAG = "tp_cancel_tag";
  /**
   * This is the RemoteInput result key under which the reply action's typed text arrives.
   */
  static final String KEY_REPLY = "tp_reply";

  // button vocabulary for mail notifications
  static final List<String> BUTTON_IDS = Collections.unmodifiableList(Arrays.asList(
      "archive", "read", "reply", "move", "block"));
  /**
   * buttons() falls back to these only when the preference key is absent; a stored empty string
   * means no buttons at all.
   */
  static final List<String> DEFAULT_BUTTONS = Collections.unmodifiableList(Arrays.asList("archive", "read", "reply"));
  /**
   * cleanButtons stops collecting as soon as it has this many entries.
   */
  static final int MAX_BUTTONS = 3;

  // palette for initials avatars; the color is seeded per sender so it stays
  // stable for a contact
  private static final int[] PALETTE = {
      0xFFE17076, 0xFF7BC862, 0xFFA695E7, 0xFFEE7AAE, 0xFF6EC9CB,
      0xFFFAA774, 0xFF5CA1E6
  };

  /**
   * This caps only the inbox lines; the summary's count and sender list still include every new
   * child.
   */
  private static final int SUMMARY_LINES = 6;
  // tag prefix of the per-account group summary
  private static final String SUMMARY_PREFIX = "tp-summary:";

  /**
   * Kid is one child row as the group summary sees it: its title, its bold-title preview line
   * (which may be null), its timestamp, and whether it counts as new.
   */
  static final class Kid {
    final String name; final CharSequence line; final long when; final boolean isNew;
    Kid(String name, CharSequence line, long when, boolean isNew) {
      this.name = name; this.line = line; this.when = when; this.isNew = isNew;
    }
  }

  /**
   * sentAt is in epoch milliseconds, and from is the raw push data.
   */
  static void show(Context ctx, Map<String, String> from, long sentAt) {
    Bundle d = new Bundle();
    for (Map.Entry<String, String> e : from.entrySet()) {
      // Entries with a null key or value are dropped, so s() later reads them as empty strings.
      if (e.getKey() != null && e.getValue() != null) d.putString(e.getKey(), e.getValue());
    }
    // Channels must exist before anything is posted to them on API 26 and above, so this runs
    // before the builder is created.
    ensureChannels(ctx);
    // A non-positive send time falls back to the current time.
    long when = sentAt > 0 ? sentAt : System.currentTimeMillis();
    String type = typeOf(d);
    String tag = tagOf(d);
    String title = s(d, "title");
    String body = s(d, "body");
    String mid = s(d, "mid");
    String account = s(d, "account");

    // For a code push the code becomes the title unless the title already shows it; for example
    // code "123456" with kind "login" gives "123456 — login".
    if (type.equals("code") && !s(d, "code").isEmpty() && !title.contains(s(d, "code"))) {
      title = s(d, "code") + (s(d, "kind").isEmpty() ? "" : " — " + s(d, "kind"));
    }
    if (title.isEmpty()) title = "Telnonor";

    // The collapsed row shows only the body's first line, while BigTextStyle below carries the
    // whole body for the expanded view.
    NotificationCompat.Builder nb = base(ctx, d, when)
        .setContentTitle(title)
        .setContentText(firstLine(body))
        .setAutoCancel(true)
        .setContentIntent(openIntent(ctx, "open", d, tag));
    if (!body.isEmpty()) {
      nb.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }
    // batch rows get no initials avatar
    if (!isBatch(d)) {
      nb.setLargeIcon(initials(ctx, avatarLabel(d, type), avatarSeed(d)));
    }

    switch (type) {
      case "mail":
        nb.setCategory(NotificationCompat.CATEGORY_EMAIL);
        // Mail buttons need both a mid and an account, and batch rows never get them.
        if (!mid.isEmpty() && !account.isEmpty() && !isBatch(d)) {
          for (String b : buttons(ctx)) {
            addMailButton(ctx, nb, b, d, tag, when);
          }
        }
        break;
      case "code":
        // The copy action is a silent broadcast, so the receiver handles it without opening any
        // UI.
        nb.addAction(new NotificationCompat.Action.Builder(0, "Copy code",
            actionIntent(ctx, "copy", d, tag, when)).setShowsUserInterface(false).build());
        break;
      default:
        break;
    }

    boolean grouped = groupable(d, type);
    if (grouped) {
      // swiping the row away reports a dismiss action
      nb.setGroup(account).setDeleteIntent(actionIntent(ctx, "dismiss", d, tag, when));
    }
    // The id is derived from the tag, so a second push with the same tag replaces the existing row
    // instead of adding a new one.
    notify(ctx, tag, idFor(tag), nb.build());
    if (grouped) {
      // The new row is handed in directly rather than left for the scan to find, and since
      // includeTag is applied last it overwrites any scanned entry with the same tag.
      refreshSummary(ctx, account, null, tag, new Kid(title, summaryLine(title, firstLine(body)), when, true));
    }
  }

  // Posts a silent status row for a message; it carries NX_STATE and never
  // counts as new in the group summary.
  static void showState(Context ctx, Bundle d, long when, String state,
                        String title, String text,
                        NotificationCompat.Action action, long timeoutMs) {
    String tag = tagOf(d);
    String type = typeOf(d);
    // Status rows reuse the base builder but are silent and alert only once, so updating a row
    // never sounds again.
    NotificationCompat.Builder nb = base(ctx, d, when)
        .setContentTitle(title)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setContentIntent(openIntent(ctx, "open", d, tag));
    if (text != null && !text.isEmpty()) {
      nb.setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }
    if (!isBatch(d)) {
      nb.setLargeIcon(initials(ctx, avatarLabel(d, type), avatarSeed(d)));
    }
    if (action != null) nb.addAction(action);
    if (timeoutMs > 0) nb.setTimeoutAfter(timeoutMs);
    // refreshSummary reads this extra to treat the row as not new.
    Bundle x = new Bundle();
    x.putString(NX_STATE, state);
    nb.addExtras(x);
    // The group and summary rules match those in show, so a status row replaces the mail row in
    // place within the same group.
    if (groupable(d, type)) {
      nb.setGroup(s(d, "account")).setDeleteIntent(actionIntent(ctx, "dismiss", d, tag, when));
    }
    notify(ctx, tag, idFor(tag), nb.build());
    if (groupable(d, type)) {
      // The kid has a null line and isNew false, so it adds no inbox line and no count, yet it
      // still keeps the summary from being cancelled.
      refreshSummary(ctx, s(d, "account"), null, tag, new Kid(title, null, when, false));
    }
  }

  // Cancels the message's notification and refreshes its group summary.
  static void cancel(Context ctx, Bundle d) {
    String tag = tagOf(d);
    // The tag and id are derived exactly as they were when posting, so the same row is removed.
    nm(ctx).cancel(tag, idFor(tag));
    // The cancelled tag is excluded because the scan may still list it as active.
    if (groupable(d, typeOf(d))) refreshSummary(ctx, s(d, "account"), tag, null, null);
  }

  // Cancels the notification an opened intent came from and refreshes the
  // account's group summary when the intent names one.
  static void cancelFromIntent(Context ctx, Intent intent) {
    if (intent == null) return;
    String tag = intent.getStringExtra(EXTRA_CANCEL_TAG);
    if (tag == null || tag.isEmpty()) return;
    try {
      // Both the cancel and the refresh are guarded, so a failure only logs the exception's class
      // name.
      nm(ctx).cancel(tag, idFor(tag));
      String account = intent.getStringExtra(EXTRA_ACCOUNT);
      if (account != null && !account.isEmpty()) refreshSummary(ctx, account, tag, null, null);
    } catch (RuntimeException e) {
      Log.w(TAG, "cancel after open failed: " + e.getClass().getSimpleName());
    }
  }

  // ── ui targets ─────────────────────────────────────────────────────────────
  static Uri appUri(String host, Bundle d) {
    Uri.Builder b = new Uri.Builder().scheme(SCHEME).authority(host);
    if (!s(d, "mid").isEmpty()) b.appendQueryParameter("mid", s(d, "mid"));
    if (!s(d, "account").isEmpty()) b.appendQueryParameter("account", s(d, "account"));
    return b.build();
  }

  static PendingIntent openIntent(Context ctx, String host, Bundle d, String cancelTag) {
    // SINGLE_TOP with NEW_TASK lets a running MainActivity take the launch instead of stacking a
    // copy.
    Intent i = new Intent(Intent.ACTION_VIEW, appUri(host, d), ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (cancelTag != null) {
      i.putExtra(EXTRA_CANCEL_TAG, cancelTag);
      // lets the opener refresh this account's group summary
      if (groupable(d, typeOf(d))) i.putExtra(EXTRA_ACCOUNT, s(d, "account"));
    }
    // one request code per host and tag so PendingIntents never collide
    int req = (host + "|" + (cancelTag == null ? "" : cancelTag)).hashCode();
    // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request code
    // already exists.
    return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ── inline actions ─────────────────────────────────────────────────────────
  static PendingIntent actionIntent(Context ctx, String action, Bundle d, String tag, long when) {
    Intent i = new Intent(ctx, TelnonorActionReceiver.class)
        .setAction("com.telnonor.app.PUSH_" + action.toUpperCase(Locale.ROOT))
        .setData(new Uri.Builder().scheme("tpact").authority(action).appendPath(tag).build())
        .putExtra(EXTRA_ACTION, action)
        .putExtra(EXTRA_DATA, new Bundle(d))
        .putExtra(EXTRA_WHEN, when);
    // reply is the one mutable action so RemoteInput can add its results;
    // before API 31 PendingIntents are mutable by default
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (action.equals("reply") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    else if (!action.equals("reply")) flags |= PendingIntent.FLAG_IMMUTABLE;
    // The request code hashes "action|tag", so each message's buttons get separate PendingIntents.
    return PendingIntent.getBroadcast(ctx, (action + "|" + tag).hashCode(), i, flags);
  }

  /**
   * Ids not matched below add nothing; callers pass entries from the cleaned button list.
   */
  private static void addMailButton(Context ctx, NotificationCompat.Builder nb, String b, Bundle d, String tag, long when) {
    switch (b) {
      case "archive":
        nb.addAction(new NotificationCompat.Action.Builder(0, "Archive",
            actionIntent(ctx, "archive", d, tag, when))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_ARCHIVE)
            .setShowsUserInterface(false).build());
        break;
      case "read":
        nb.addAction(new NotificationCompat.Action.Builder(0, "Mark read",
            actionIntent(ctx, "read", d, tag, when))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false).build());
        break;
      case "reply":
        // Typed text comes back under KEY_REPLY, which is why the reply PendingIntent is the
        // mutable one.
        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel("Reply…").build();
        nb.addAction(new NotificationCompat.Action.Builder(0, "Reply",
            actionIntent(ctx, "reply", d, tag, when)).addRemoteInput(ri)
            .setAllowGeneratedReplies(false)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).build());
        break;
      case "move":
        // Move opens the app with host "move" instead of broadcasting, so it is marked as showing
        // UI.
        nb.addAction(new NotificationCompat.Action.Builder(0, "Move to…",
            openIntent(ctx, "move", d, tag))
            .setShowsUserInterface(true).build());
        break;
      case "block":
        nb.addAction(new NotificationCompat.Action.Builder(0, "Block & report",
            actionIntent(ctx, "block", d, tag, when))
            .setShowsUserInterface(false).build());
        break;
    }
  }

  // Rebuilds the account's group summary from its active notifications,
  // leaving out excludeTag and adding include under includeTag.
  static void refreshSummary(Context ctx, String account, String excludeTag, String includeTag, Kid include) {
    // Without an account there is no group to summarize.
    if (account == null || account.isEmpty()) return;
    NotificationManager nm = nm(ctx);
    Map<String, Kid> kids = new LinkedHashMap<>();
    StatusBarNotification[] active;
    try {
      // A failed query leaves the loop below with nothing to scan.
      active = nm.getActiveNotifications();
    } catch (RuntimeException e) {
      // treat as no active notifications
      active = new StatusBarNotification[0];
    }
    for (StatusBarNotification sbn : active) {
      Notification n = sbn.getNotification();
      // FLAG_GROUP_SUMMARY excluded: the summary must not count itself as a kid
      if (n == null || !account.equals(n.getGroup()) || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
      String t = sbn.getTag();
      // Kids are keyed by tag, so untagged rows are skipped, as is the tag being removed.
      if (t == null || t.equals(excludeTag)) continue;
      Bundle x = n.extras == null ? new Bundle() : n.extras;
      String name = str(x.getCharSequence(Notification.EXTRA_TITLE));
      String text = firstLine(str(x.getCharSequence(Notification.EXTRA_TEXT)));
      // status rows from showState carry a state and are never new
      boolean isNew = x.getString(NX_STATE) == null;
      // The scanned title and text are rebuilt into the same bold-title line that show produces.
      kids.put(t, new Kid(name, summaryLine(name, text), n.when, isNew));
    }
    // The included kid is ignored when its tag is also the excluded one.
    if (includeTag != null && include != null && !includeTag.equals(excludeTag)) kids.put(includeTag, include);

    String sumTag = SUMMARY_PREFIX + account;
    // With no children left, the summary row is cancelled instead of rebuilt.
    if (kids.isEmpty()) {
      nm.cancel(sumTag, idFor(sumTag));
      return;
    }
    // only new kids are counted and listed, newest first
    List<Kid> fresh = new ArrayList<>();
    for (Kid k : kids.values()) if (k.isNew) fresh.add(k);
    // The sort is newest first by when, so the top inbox lines and fresh.get(0) are the latest.
    Collections.sort(fresh, (a, b) -> Long.compare(b.when, a.when));
    // For example, three new kids for account "a@x" give "3 new · a@x"; with none new the title is
    // just the account.
    String head = fresh.isEmpty() ? account : fresh.size() + " new · " + account;
    NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(head);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < fresh.size(); i++) {
      Kid k = fresh.get(i);
      // Lines are capped at SUMMARY_LINES, but names are still collected from every fresh kid,
      // each only once.
      if (i < SUMMARY_LINES && k.line != null) inbox.addLine(k.line);
      if (k.name != null && !k.name.isEmpty() && !names.contains(k.name)) names.add(k.name);
    }
    // With no fresh kids the current time is used, because status rows alone provide no newest
    // time.
    long newest = fresh.isEmpty() ? System.currentTimeMillis() : fresh.get(0).when;
    // This Bundle holds only the account, so the summary's open URI has no mid, and no cancel tag
    // is passed.
    Bundle d = new Bundle();
    d.putString("account", account);
    // The summary always uses the mail channel, since only mail rows are grouped.
    NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CH_MAIL)
        .setSmallIcon(R.drawable.ic_stat_telnonor)
        .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
        .setContentTitle(head)
        .setContentText(TextUtils.join(", ", names))
        .setStyle(inbox)
        .setNumber(fresh.size())
        .setWhen(newest)
        .setShowWhen(true)
        .setGroup(account)
        .setGroupSummary(true)
        // the children alert, the summary stays quiet
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_EMAIL)
        .setContentIntent(openIntent(ctx, "open", d, null));
    notify(ctx, sumTag, idFor(sumTag), nb.build());
  }

  // ── channels ───────────────────────────────────────────────────────────────
  static void ensureChannels(Context ctx) {
    // Channels exist only from API 26, so older devices skip this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = nm(ctx);
    // Each channel is created only when missing, so later calls never reapply these defaults.
    if (nm.getNotificationChannel(CH_MAIL) == null) {
      NotificationChannel c = new NotificationChannel(CH_MAIL, "New mail", NotificationManager.IMPORTANCE_DEFAULT);
      c.setDescription("New messages");
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      // new mail does not vibrate
      c.enableVibration(false);
      c.enableLights(false);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_CODES) == null) {
      NotificationChannel c = new NotificationChannel(CH_CODES, "Login codes", NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Sign-in codes and approvals");
      c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      c.enableVibration(true);
      c.enableLights(false);
      nm.createNotificationChannel(c);
    }
  }

  // ── buttons pref ───────────────────────────────────────────────────────────
  static List<String> cleanButtons(List<?> raw) {
    // Non-strings are skipped, and entries are trimmed, lower-cased, checked against BUTTON_IDS
    // and deduplicated; for example [" Reply", "reply", "foo", "archive", "read", "move"] gives
    // [reply, archive, read], stopping at three.
    List<String> out = new ArrayList<>();
    if (raw == null) return out;
    for (Object o : raw) {
      if (!(o instanceof String)) continue;
      String b = ((String) o).trim().toLowerCase(Locale.ROOT);
      if (BUTTON_IDS.contains(b) && !out.contains(b)) out.add(b);
      if (out.size() == MAX_BUTTONS) break;
    }
    return out;
  }

  static List<String> buttons(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // An absent key yields the defaults, while a key that is present but empty yields no buttons.
    if (!p.contains(PREF_BUTTONS)) return new ArrayList<>(DEFAULT_BUTTONS);
    String v = p.getString(PREF_BUTTONS, "");
    // Split parts go through cleanButtons, so stray spaces, unknown ids and duplicates in the
    // stored string are dropped.
    return v == null || v.isEmpty() ? new ArrayList<>() : cleanButtons(Arrays.asList(v.split(",")));
  }

  static List<String> saveButtons(Context ctx, List<String> buttons) {
    // The cleaned list is saved and returned; apply writes asynchronously.
    List<String> clean = cleanButtons(buttons);
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(PREF_BUTTONS, TextUtils.join(",", clean)).apply();
    return clean;
  }

  /**
   * SharedPreferences file name, read and written by buttons and saveButtons.
   */
  static final String PREFS = "telnonor";
  static final String PREF_BUTTONS = "buttons";

  // ── shared builder parts ───────────────────────────────────────────────────
  private static NotificationCompat.Builder base(Context ctx, Bundle d, long when) {
    // The channel also sets priority and visibility, which take effect where channels do not
    // exist.
    String type = typeOf(d);
    String channel = channelOf(d, type);
    boolean urgent = channel.equals(CH_CODES);
    NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_stat_telnonor)
        .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
        .setWhen(when)
        .setShowWhen(true)
        .setPriority(urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(urgent ? NotificationCompat.VISIBILITY_PRIVATE : NotificationCompat.VISIBILITY_PUBLIC);
    // Every notification carries mid, account and type as extras, even when they are empty.
    Bundle x = new Bundle();
    x.putString(NX_MID, s(d, "mid"));
    x.putString(NX_ACCOUNT, s(d, "account"));
    x.putString(NX_TYPE, type);
    nb.addExtras(x);
    return nb;
  }

  static String typeOf(Bundle d) {
    // Precedence runs from an explicit type, to a code, to approve "true", to a mid meaning mail,
    // and otherwise to test; for example {mid:"7"} gives "mail" and {} gives "test".
    String t = s(d, "type").toLowerCase(Locale.ROOT);
    if (!t.isEmpty()) return t;
    if (!s(d, "code").isEmpty()) return "code";
    if (s(d, "approve").equals("true")) return "approve";
    return s(d, "mid").isEmpty() ? "test" : "mail";
  }

  private static String channelOf(Bundle d, String type) {
    String c = s(d, "channel");
    // An explicit channel is honored only if it names one of the two known channels; otherwise the
    // type decides.
    if (c.equals(CH_MAIL) || c.equals(CH_CODES)) return c;
    return type.equals("code") || type.equals("approve") ? CH_CODES : CH_MAIL;
  }

  // stable tag per message; without a mid it falls back to a hash of title
  // and body
  static String tagOf(Bundle d) {
    // An explicit tag wins; for example type mail with mid "7" gives "tp-mail-7".
    String t = s(d, "tag");
    if (!t.isEmpty()) return t;
    if (!s(d, "mid").isEmpty()) return "tp-" + typeOf(d) + "-" + s(d, "mid");
    return "tp-" + typeOf(d) + "-" + (s(d, "title") + "\n" + s(d, "body")).hashCode();
  }

  static int idFor(String tag) {
    // Masking clears the sign bit so the id is never negative; a hash of -5 becomes 2147483643.
    return tag.hashCode() & 0x7fffffff;
  }

  private static boolean isBatch(Bundle d) {
    // Only the exact string "true" marks a batch.
    return s(d, "batch").equals("true");
  }

  private static boolean groupable(Bundle d, String type) {
    // only single mail rows with an account join the account's group
    return type.equals("mail") && !isBatch(d) && !s(d, "account").isEmpty();
  }

  // codes and approvals show the sender; everything else the title, falling
  // back to the sender
  private static String avatarLabel(Bundle d, String type) {
    // Codes and approvals prefer the sender, so the avatar shows who sent them rather than the
    // code title.
    if ((type.equals("code") || type.equals("approve")) && !s(d, "sender").isEmpty()) return s(d, "sender");
    return s(d, "title").isEmpty() ? s(d, "sender") : s(d, "title");
  }

  private static String avatarSeed(Bundle d) {
    // The address is tried first, so the avatar color follows the address even when the display
    // name changes.
    for (String k : new String[] {"addr", "sender", "title"}) {
      if (!s(d, k).isEmpty()) return s(d, k);
    }
    return "?";
  }

  // ── initials avatars ───────────────────────────────────────────────────────
  static String initialsOf(String label) {
    String t = (label == null ? "" : label).replaceFirst("[^a-zA-Z0-9 @.].*", "").trim();
    List<String> parts = new ArrayList<>();
    for (String p : t.split("[ @.]+")) if (!p.isEmpty()) parts.add(p);
    if (parts.size() >= 2) {
      return ("" + parts.get(0).charAt(0) + parts.get(1).charAt(0)).toUpperCase(Locale.ROOT);
    }
    String one = parts.isEmpty() ? "?" : parts.get(0);
    return one.substring(0, Math.min(2, one.length())).toUpperCase(Locale.ROOT);
  }

  static int colorFor(String seed) {
    // The hash is widened to long before abs so that Integer.MIN_VALUE cannot stay negative; a
    // hash of 10 picks index 10 % 7 = 3.
    long h = Math.abs((long) seed.hashCode());
    return PALETTE[(int) (h % PALETTE.length)];
  }

  // Draws a colored circle with the label's initials centered on it.
  private static Bitmap initials(Context ctx, String label, String seed) {
    // The side is 64dp but never below 96px, so density 3 gives 192px.
    int px = Math.max(96, Math.round(ctx.getResources().getDisplayMetrics().density * 64));
    Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    bg.setColor(colorFor(seed));
    canvas.drawCircle(px / 2f, px / 2f, px / 2f, bg);
    Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
    fg.setColor(Color.WHITE);
    fg.setTextSize(px * 0.36f);
    fg.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    fg.setTextAlign(Paint.Align.CENTER);
    String text = initialsOf(label);
    Rect r = new Rect();
    fg.getTextBounds(text, 0, text.length(), r);
    // The baseline is shifted by half the text height minus its bottom so the glyphs sit centered
    // vertically.
    canvas.drawText(text, px / 2f, px / 2f + r.height() / 2f - r.bottom, fg);
    return bmp;
  }

  private static CharSequence summaryLine(String title, String text) {
    SpannableStringBuilder sb = new SpannableStringBuilder(title == null ? "" : title);
    // The span is set before the text is appended and is exclusive at both ends, so only the title
    // part is bold.
    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (text != null && !text.isEmpty()) sb.append("  ").append(text);
    return sb;
  }

  static String firstLine(String s) {
    if (s == null) return "";
    int nl = s.indexOf('\n');
    // A null input gives an empty string, and only the text before the first newline is kept,
    // trimmed.
    return (nl >= 0 ? s.substring(0, nl) : s).trim();
  }

  static String s(Bundle d, String k) {
    // Missing keys and a null Bundle both read as an empty string, so callers test isEmpty instead
    // of null.
    String v = d == null ? null : d.getString(k);
    return v == null ? "" : v;
  }

  private static String str(CharSequence cs) {
    return cs == null ? "" : cs.toString();
  }

  static NotificationManager nm(Context ctx) {
    return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static void notify(Context ctx, String tag, int id, Notification n) {
    try {
      // A failed post is caught here, so callers such as show still go on to refresh the summary.
      nm(ctx).notify(tag, id, n);
    } catch (RuntimeException e) {
      // best-effort: a failed post is only logged
      Log.w(TAG, "notify failed: " + e.getClass().getSimpleName());
    }
  }
}
