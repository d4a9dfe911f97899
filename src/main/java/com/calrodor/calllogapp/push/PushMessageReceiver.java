/*
 * Receives UnifiedPush callbacks and turns each message body into a system notification, unless
 * the user is already viewing that chat, document or conference, or OwnConferenceFilter suppresses
 * it. A shown push is also appended to a capped JSON inbox in the "bpk_push" preferences, voiced
 * by PushVoiceAnnouncer, and emitted to React Native when a context has been attached. All
 * notifications share one group, and each post or dismissal reschedules a debounced recount on the
 * main looper that rebuilds or cancels a single summary notification. The channel id comes from a
 * version counter in the same preferences, which is bumped whenever the sound or vibration
 * switches no longer match the existing channel. Endpoint changes are stored in preferences and
 * signalled to JS.
 */
package com.calrodor.calllogapp.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calrodor.calllogapp.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.MessagingReceiver;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

/**
 * Приёмник UnifiedPush: показывает уведомления по входящим пушам и сохраняет
 * endpoint для JS-слоя в SharedPreferences.
 */
public class PushMessageReceiver extends MessagingReceiver {
  private static final String TAG = "BpkPushReceiver";
  private static final String CHANNEL_ID = "push";
  private static final String CHANNEL_NAME = "Уведомления";
  private static final String CHANNEL_DESC = "\u041e\u0442\u0432\u0435\u0442\u044b \u0432 \u0447\u0430\u0442\u0430\u0445, \u0433\u043e\u0442\u043e\u0432\u044b\u0435 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044b, \u0432\u0438\u0434\u0435\u043e\u043a\u043e\u043d\u0444\u0435\u0440\u0435\u043d\u0446\u0438\u0438";
  /**
   * OwnConferenceFilter reads its mirror from this same preferences file, which also holds the
   * endpoint, the inbox, the channel version and the sound and vibration switches.
   */
  private static final String PREFS_NAME = "bpk_push";
  private static final String PREF_ENDPOINT = "endpoint";
  /** Counts the push channel's re-creations; see {@link #channelId}. */
  private static final String PREF_CHANNEL_VERSION = "pushChannelVersion";

  /** события на JS-сторону (если RN уже живёт) */
  private static final String EVENT_MESSAGE = "BpkPush.message";
  private static final String EVENT_NEW_ENDPOINT = "BpkPush.newEndpoint";
  private static final String EVENT_UNREGISTERED = "BpkPush.unregistered";

  /** очередь пришедших пушей в SharedPreferences — JS-слой читает её сам,
   * т.к. событие может прийти, когда слушателя на JS-стороне ещё нет. */
  static final String PREF_INBOX = "push_inbox";
  /**
   * Once the array grows past this, the oldest entries are removed from the front, so at most 100
   * remain.
   */
  private static final int INBOX_CAP = 100; // максимальный размер очереди

  /**
   * Source of notification ids, starting at 1 and held only in process memory; each value is also
   * the request code of that notification's delete intent.
   */
  private static final AtomicInteger NOTIF_SEQ = new AtomicInteger(1);
  /**
   * Every push notification and the summary carry this key, so the system bundles them under the
   * summary.
   */
  private static final String GROUP_KEY = "aiprom_push";
  /**
   * The summary always uses this fixed id, so each update replaces it, and the counting loop can
   * leave it out.
   */
  private static final int SUMMARY_ID = 999999;
  /** сводное уведомление пересчитывается с задержкой, чтобы учесть пуши,
   * пришедшие пачкой. */
  private static final long SUMMARY_RECOUNT_DELAY_MS = 450;
  /**
   * Main-looper handler, so the debounced recount runs on one thread whichever thread scheduled
   * it.
   */
  private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
  /**
   * Tags the pending recount, so removeCallbacksAndMessages drops only that task and no other work
   * on the main looper.
   */
  private static final Object SUMMARY_TOKEN = new Object();

  /**
   * Weak, so this reference does not keep a torn-down React context alive; when it is null or
   * cleared, JS events are dropped.
   */
  private static WeakReference<ReactApplicationContext> sReactContext;

  /**
   * Replaces any previously attached context; events start flowing to JS from the next push or
   * endpoint change.
   */
  public static void attachReactContext(ReactApplicationContext ctx) {
    sReactContext = new WeakReference<>(ctx);
  }

  /**
   * Disables all JS events until attachReactContext is called again.
   */
  public static void detachReactContext() {
    sReactContext = null;
  }

  /** endpoint, полученный в {@link #onNewEndpoint}. null — если ещё не выдавали. */
  static String readSavedEndpoint(Context ctx) {
    // Returns null before any endpoint arrives, and again after onUnregistered removes it.
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_ENDPOINT, null);
  }

  @Override
  public void onMessage(Context ctx, PushMessage message, String instance) {
    // A missing message or missing content becomes an empty body, which handlePayload then
    // discards as empty.
    String body = message != null && message.getContent() != null
        ? new String(message.getContent(), java.nio.charset.StandardCharsets.UTF_8)
        : "";
    Log.i(TAG, "MESSAGE instance=" + instance + " body=" + body);
    // Pushes arriving on this path have no separate id, so their inbox entries and JS events carry
    // none.
    handlePayload(ctx, body, null);
  }

  /**
   * Общая обработка тела push: фильтры подавления, уведомление, голос, inbox и
   * событие для JS. {@code id} — идентификатор сообщения для inbox/JS, может быть null.
   */
  static void handlePayload(Context ctx, String body, String id) {
    String title = null, msg = null, click = null, category = null;
    String dialogId = null, documentId = null, conferenceId = null, group = null;
    // The default of 3 stays below the threshold of 4 that showNotification treats as high
    // priority.
    int priority = 3;
    try {
      // A body that is not a JSON object throws here and takes the catch path with every field
      // still at its default.
      JSONObject obj = new JSONObject(body);
      title = obj.optString("title", null);
      msg = obj.optString("message", null);
      click = obj.optString("click", null);
      priority = obj.optInt("priority", 3);
      category = obj.optString("category", null);
      // isNull is true for both a missing key and a JSON null; any other value is stringified, so
      // a numeric dialogId 42 becomes "42".
      dialogId = obj.isNull("dialogId") ? null : String.valueOf(obj.get("dialogId"));
      documentId = obj.isNull("documentId") ? null : String.valueOf(obj.get("documentId"));
      conferenceId = obj.isNull("conferenceId") ? null : String.valueOf(obj.get("conferenceId"));
      group = obj.optString("group", null);
    } catch (Exception parseErr) {
      // не JSON — кладём сырое тело в message (рендер идентичен текстовому пушу)
      msg = body;
    }
    // With no message, the title becomes the text and the title is cleared; for example
    // {"title":"Hi"} shows the text Hi under the fallback title.
    if (msg == null || msg.isEmpty()) {
      msg = title == null ? "" : title;
      title = null;
    }
    // Reached only when both message and title were missing or empty; nothing is stored, shown,
    // voiced or emitted.
    if (msg == null || msg.isEmpty()) {
      Log.w(TAG, "empty push body, ignoring");
      return;
    }
    // нативный анти-дубль: пользователь уже смотрит именно этот чат/документ/конф
    if (PushVoiceAnnouncer.isViewingEntity(ctx, dialogId, documentId, conferenceId)) {
      Log.i(TAG, "suppress notification: user is viewing this chat/document/conference");
      return;
    }
    // фильтр «своя конференция» по зеркалу настроек (см. OwnConferenceFilter)
    if ("conferences".equals(category)
        && conferenceId != null
        && OwnConferenceFilter.shouldSuppress(ctx, conferenceId, group)) {
      // Reached only for category "conferences" with a conferenceId when OwnConferenceFilter
      // returns true; the payload's group field serves as the group key in its settings cascade.
      Log.i(TAG, "suppress own-conference push: " + conferenceId);
      return;
    }
    // Null when no usable link can be formed, in which case tapping the notification opens
    // nothing.
    Uri deeplink = buildDeeplink(click, dialogId, documentId, conferenceId, group);
    // сохраняем тело как есть в inbox для JS-слоя
    appendToInbox(ctx, body, id);
    // A missing title falls back to the fixed application label.
    showNotification(ctx, title != null ? title : "pushapp.example", msg, priority, deeplink, group);
    // голосовое оповещение
    PushVoiceAnnouncer.announce(ctx, category, title != null ? title : msg, msg,
        group, dialogId, documentId, conferenceId);
    // эмитим на JS-сторону (если RN уже проснулся и слушает BpkPush.message).
    emitMessage(body, id);
  }

  @Override
  public void onNewEndpoint(Context ctx, PushEndpoint endpoint, String instance) {
    // A missing endpoint is saved as an empty string rather than removed, so readSavedEndpoint
    // then returns "" instead of null.
    String url = endpoint != null ? endpoint.getUrl() : null;
    Log.i(TAG, "NEW_ENDPOINT=" + url + " instance=" + instance);
    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(PREF_ENDPOINT, url != null ? url : "")
        .apply();
    // The event carries no data, so the URL is available only through the saved preference.
    emitSimple(EVENT_NEW_ENDPOINT);
  }

  @Override
  public void onRegistrationFailed(Context ctx, FailedReason reason, String instance) {
    Log.w(TAG, "REGISTRATION_FAILED reason=" + reason + " instance=" + instance);
    // A failed registration reaches JS as the same event as unregistering, but the saved endpoint
    // is left in place.
    emitSimple(EVENT_UNREGISTERED);
  }

  @Override
  public void onUnregistered(Context ctx, String instance) {
    Log.i(TAG, "UNREGISTERED instance=" + instance);
    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(PREF_ENDPOINT)
        .apply();
    emitSimple(EVENT_UNREGISTERED);
  }

  /**
   * Построить deeplink из данных push-пейлоада: явный click > dialogId > documentId >
   * conferenceId. Принимаются только ссылки aiprom://; group добавляется параметром.
   */
  private static Uri buildDeeplink(String click, String dialogId, String documentId,
                                   String conferenceId, String group) {
    String link = click;
    if ((link == null || link.isEmpty())) {
      // Only the first present id is used, so a payload with both dialogId and conferenceId links
      // to the chat; documentId produces a bare documents link that does not include the id.
      if (dialogId != null) link = "aiprom://chat?dialogId=" + Uri.encode(dialogId);
      else if (documentId != null) link = "aiprom://documents";
      else if (conferenceId != null) link = "aiprom://conference?id=" + Uri.encode(conferenceId);
    }
    // A click value with any other scheme is dropped, not replaced by the id-based fallback: an
    // http click gives null even when dialogId is set.
    if (link == null || !link.startsWith("aiprom://")) return null;
    Uri uri = Uri.parse(link);
    if (group != null && !group.isEmpty()) {
      uri = uri.buildUpon().appendQueryParameter("group", group).build();
    }
    return uri;
  }

  private static void appendToInbox(Context ctx, String body, String id) {
    try {
      // Read-modify-write of the whole array; a corrupted stored value starts over from an empty
      // array.
      JSONArray arr = readInboxArray(ctx);
      JSONObject entry = new JSONObject();
      entry.put("body", body);
      // id — отдельным полем записи, body не оборачиваем
      if (id != null) entry.put("id", id);
      entry.put("receivedAt", System.currentTimeMillis());
      arr.put(entry);
      while (arr.length() > INBOX_CAP) arr.remove(0);
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit().putString(PREF_INBOX, arr.toString()).apply();
    } catch (Exception e) {
      Log.w(TAG, "appendToInbox failed: " + e.getMessage());
    }
  }

  /** прочитать inbox; при повреждённых данных — пустой массив. */
  static JSONArray readInboxArray(Context ctx) {
    // The default "[]" covers a missing key.
    String raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_INBOX, "[]");
    try { return new JSONArray(raw); } catch (Exception e) { return new JSONArray(); }
  }

  /**
   * After removal, readInboxArray falls back to an empty array.
   */
  static void clearInbox(Context ctx) {
    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(PREF_INBOX).apply();
  }

  /** The push channel's id: "push", then "push_1", "push_2"… after each re-creation. */
  private static String channelId(Context ctx) {
    // Read on every call, so a version bump in showNotification also changes the id that the
    // summary and the cleanup match.
    int version = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_CHANNEL_VERSION, 0);
    return version == 0 ? CHANNEL_ID : CHANNEL_ID + "_" + version;
  }

  /**
   * Сбросить все активные push-нотификации этого приложения (канал push).
   * Ошибки глушим: это уборка, она не должна ронять приложение.
   */
  public static void clearPushNotifications(Context ctx) {
    try {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Only the current channel id is matched; the summary is posted on that channel too, so it
      // is cancelled along with the pushes.
      String channel = channelId(ctx);
      for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
        if (sbn.getNotification() != null && channel.equals(sbn.getNotification().getChannelId())) {
          // Cancels by id without a tag, matching how notify posted them.
          nm.cancel(sbn.getId());
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "clearPushNotifications failed: " + e.getMessage());
    }
  }

  private static void showNotification(Context ctx, String title, String body, int priority, Uri deeplink, String group) {
    try {
      NotificationManagerCompat mgr = NotificationManagerCompat.from(ctx);
      // без разрешения на уведомления ничего не показываем
      if (!mgr.areNotificationsEnabled()) {
        Log.w(TAG, "notifications disabled by user/permission — skip");
        return;
      }
      // Below API 26 there are no channels, and the id only goes to the builder.
      String channel = channelId(ctx);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // пересоздаём канал только когда изменилась настройка звука/вибрации (их
        // нельзя поменять на существующем канале).
        android.content.SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both switches default to on when they have never been set.
        boolean soundOn = prefs.getBoolean("pushSimpleSound", true);
        boolean vibrateOn = prefs.getBoolean("pushVibration", true);
        NotificationChannel existing = nm.getNotificationChannel(channel);
        // A missing channel is not a mismatch; it is created below with the current settings.
        // Example: sound switched off while the existing channel still has a sound URI makes the
        // two differ, so the channel is replaced.
        boolean needRecreate = existing != null && (
            existing.shouldVibrate() != vibrateOn ||
            (existing.getSound() != null) != soundOn);
        if (existing != null && needRecreate) {
          nm.deleteNotificationChannel(channel);
          // A deleted channel created again under its id comes back with its old settings, so the
          // new settings take the next id.
          prefs.edit().putInt(PREF_CHANNEL_VERSION, prefs.getInt(PREF_CHANNEL_VERSION, 0) + 1).apply();
          // Read again so the new id, for example push_1 after push, is used both for the channel
          // and for the builder.
          channel = channelId(ctx);
          existing = null;
        }
        if (existing == null) {
          NotificationChannel ch = new NotificationChannel(channel, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
          ch.setDescription(CHANNEL_DESC);
          ch.setShowBadge(true);
          // звук — системный по умолчанию; если опция выключена — канал без звука.
          if (!soundOn) {
            // A null sound makes the channel silent; with sound on, the channel keeps the system
            // default sound.
            ch.setSound(null, null);
          }
          ch.enableVibration(vibrateOn);
          nm.createNotificationChannel(ch);
        } else if (!CHANNEL_DESC.equals(existing.getDescription())) {
          // Обновляем только текст описания, не пересоздавая канал.
          existing.setDescription(CHANNEL_DESC);
          // Registering an existing channel again only updates fields the app may change, such as
          // the description; the user's channel settings stay as they are.
          nm.createNotificationChannel(existing);
        }
      }
      // Uses the channel id as it is after any version bump; on versions without channels, the
      // priority set here controls how prominent the notification is.
      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
          .setSmallIcon(R.drawable.ic_stat_eye)
          .setContentTitle(title)
          .setContentText(body)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
          .setAutoCancel(true)
          .setGroup(GROUP_KEY)
          // подпись — группа, если задана
          .setSubText(group != null && !group.isEmpty() ? group : null)
          // приоритет: 4 и выше → high, иначе default
          .setPriority(priority >= 4 ? NotificationCompat.PRIORITY_HIGH
              : NotificationCompat.PRIORITY_DEFAULT);
      // Each notification gets a fresh id, so pushes never replace one another.
      int notifyId = NOTIF_SEQ.getAndIncrement();
      if (deeplink != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW, deeplink, ctx, com.calrodor.calllogapp.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the link's hash, so pushes with the same link share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pi = PendingIntent.getActivity(ctx, deeplink.hashCode(), intent, piFlags);
        b.setContentIntent(pi);
      }
      // Fires when the user swipes the notification away and triggers a summary recount; notifyId
      // as the request code keeps each delete intent distinct.
      b.setDeleteIntent(PendingIntent.getBroadcast(ctx, notifyId,
          new Intent(ctx, PushDismissReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      mgr.notify(notifyId, b.build());
      // Scheduled after notify so the recount includes this notification.
      scheduleGroupSummaryUpdate(ctx);
    } catch (Exception e) {
      Log.e(TAG, "showNotification failed: " + e.getMessage(), e);
    }
  }

  /**
   * Отложенный пересчёт сводного уведомления группы; повторные вызовы
   * сбрасывают предыдущий запланированный пересчёт.
   */
  static void scheduleGroupSummaryUpdate(Context context) {
    // The application context is captured so the delayed task does not hold on to a short-lived
    // receiver context.
    Context app = context.getApplicationContext();
    // Drops the pending recount so a burst produces a single run; pushes arriving 100 ms apart
    // push the run to 450 ms after the last one.
    sMainHandler.removeCallbacksAndMessages(SUMMARY_TOKEN);
    sMainHandler.postAtTime(() -> updateGroupSummary(app), SUMMARY_TOKEN,
        android.os.SystemClock.uptimeMillis() + SUMMARY_RECOUNT_DELAY_MS);
  }

  static void updateGroupSummary(Context context) {
    try {
      NotificationManager nm =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Counts active notifications on the current channel, leaving out the summary itself.
      int count = 0;
      String channel = channelId(context);
      if (nm != null) {
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
          if (sbn.getId() != SUMMARY_ID && sbn.getNotification() != null
              && channel.equals(sbn.getNotification().getChannelId())) {
            count++;
          }
        }
      }
      NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
      // без разрешения на уведомления сводку не трогаем
      if (!mgr.areNotificationsEnabled()) return;
      // With no pushes left, the summary is cancelled instead of showing a count of 0.
      if (count < 1) {
        mgr.cancel(SUMMARY_ID);
        return;
      }
      NotificationCompat.Builder summary =
          new NotificationCompat.Builder(context, channel)
              .setSmallIcon(R.drawable.ic_stat_eye)
              .setContentTitle("pushapp.example")
              .setContentText("Новых уведомлений: " + count)
              .setAutoCancel(true)
              .setGroup(GROUP_KEY)
              .setGroupSummary(true)
              .setNumber(count)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT);
      // Tapping the summary always opens the notifications link, whatever the grouped pushes point
      // to.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aiprom://notifications"),
          context, com.calrodor.calllogapp.MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every summary update.
      summary.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
      mgr.notify(SUMMARY_ID, summary.build());
    } catch (Exception error) {
      Log.w(TAG, "updateGroupSummary failed: " + error.getMessage());
    }
  }

  // ── JS-эмиттеры ──────────────────────────────────────────────────────────
  // RN может быть ещё не поднят (процесс поднят Receiver'ом). В этом случае
  // событие не отправляется.

  private static void emitMessage(String body, String id) {
    // Null when nothing was attached, after detach, or once the weak reference is cleared; the
    // event is then lost, though the inbox still holds the push.
    ReactApplicationContext ctx = sReactContext != null ? sReactContext.get() : null;
    if (ctx == null) return;
    try {
      WritableMap params = new WritableNativeMap();
      params.putString("body", body);
      if (id != null) params.putString("id", id);
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(EVENT_MESSAGE, params);
    } catch (Exception ignore) { }
  }

  /**
   * Sends the event with null data; exceptions are swallowed, as in emitMessage.
   */
  private static void emitSimple(String eventName) {
    ReactApplicationContext ctx = sReactContext != null ? sReactContext.get() : null;
    if (ctx == null) return;
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, null);
    } catch (Exception ignore) { }
  }
}
