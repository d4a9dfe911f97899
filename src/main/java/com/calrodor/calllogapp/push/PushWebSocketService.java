package com.calrodor.calllogapp.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calrodor.calllogapp.MainActivity;
import com.calrodor.calllogapp.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Own WebSocket push client.
 *
 * A foreground service keeps a WebSocket to the push server open and hands each
 * incoming {@code message} envelope to {@link PushMessageReceiver}. It reconnects
 * automatically and can recover missed events via the {@code ?since=} cursor.
 */
public class PushWebSocketService extends Service {
  /**
   * Tag shared by every log line of this service, so one logcat filter shows the whole connect,
   * reconnect and watchdog cycle.
   */
  private static final String TAG = "BpkPushWS";
  /**
   * Must be non-zero for startForeground; the same id is reused on every start, so the one
   * notification is updated, not duplicated.
   */
  private static final int NOTIF_ID = 52100;
  // Сервис стоит на тихом канале. Важность существующего канала не меняется,
  // поэтому старый канал удаляется, а тихий создаётся под новым id.
  private static final String CHANNEL_SERVICE = "push_service_silent";
  private static final String CHANNEL_SERVICE_NAME = "Работа в фоне";
  private static final String CHANNEL_SERVICE_LEGACY = "push_service";

  // reconnect backoff
  private static final long[] RECONNECT_DELAYS_MS = {5_000, 10_000, 30_000, 60_000};

  // Сторож: WS технически "open", но события давно не приходят → тихий отвал.
  // Раз в минуту проверяем; если событий нет давно — форсим переподключение.
  private static final long WATCHDOG_TICK_MS = 60_000L;
  /**
   * The watchdog checks only every WATCHDOG_TICK_MS, so a silent socket is reset between 150 s and
   * 210 s after its last envelope. OkHttp pong frames never reach the listener, so only server
   * events count here.
   */
  private static final long STALE_MS = 150_000L; // 2.5 мин без событий при живом WS → пересоздаём

  // Резерв на уровне ОС: будильник AlarmManager прозвонит PushRestartReceiver
  // → старт сервиса.
  private static final long HEALTH_CHECK_MS = 5 * 60_000L;
  /**
   * Kept distinct from the 52101 restart alarm in onTaskRemoved; both target PushRestartReceiver,
   * and a shared request code would let one alarm replace the other.
   */
  private static final int HEALTH_ALARM_RC = 52102;

  private static final String PREFS_NAME = "bpk_push";
  private static final String PREF_OWN_TOPIC = "own_topic";
  private static final String PREF_OWN_WS_URL = "own_ws_url";
  // последний принятый id сообщения → после разрыва/рестарта процесса продолжаем с него (?since=).
  private static final String PREF_LAST_MSG_ID = "own_last_msg_id";

  // Explicit stop action for the sticky foreground service.
  public static final String ACTION_STOP = "com.calrodor.calllogapp.push.STOP_OWN";

  private OkHttpClient client;
  private WebSocket webSocket;
  private Handler handler;
  private Runnable reconnectRunnable;
  /**
   * Index into RECONNECT_DELAYS_MS, reset to 0 on open; after four failures it stays clamped at
   * the last slot.
   */
  private int reconnectIndex = 0;
  /**
   * Once set, reconnect, watchdog and the task-removed restart all stand down; nothing in this
   * class sets it back to false for this instance.
   */
  private boolean stopping = false;

  private String topic;
  private String wsUrl;

  private boolean socketOpen = false;
  private long lastEventAt = 0L;

  /**
   * Runs on the main looper and re-posts itself on every pass except when stopping, so one started
   * chain keeps ticking until cancelWatchdog().
   */
  private final Runnable watchdogRunnable = new Runnable() {
    @Override
    public void run() {
      if (stopping || handler == null) return;
      long idle = System.currentTimeMillis() - lastEventAt;
      if (webSocket != null && idle > STALE_MS) {
        Log.w(TAG, "watchdog: no WS envelopes for " + idle + "ms — reconnect");
        socketOpen = false;
        try { webSocket.cancel(); } catch (Exception ignored) {}
        webSocket = null;
        // connect() sees webSocket as null here and opens a fresh socket carrying the ?since=
        // cursor.
        connect();
      }
      handler.postDelayed(this, WATCHDOG_TICK_MS);
    }
  };

  /**
   * A null or empty topic or URL is ignored: nothing is persisted and no service start is
   * attempted.
   */
  static void start(Context context, String topic, String wsUrl) {
    if (topic == null || topic.isEmpty() || wsUrl == null || wsUrl.isEmpty()) {
      return;
    }
    // Persist config so the service can be restarted from prefs when no intent is available.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_OWN_TOPIC, topic)
      .putString(PREF_OWN_WS_URL, wsUrl)
      .apply();

    Intent intent = new Intent(context, PushWebSocketService.class);
    intent.putExtra("topic", topic);
    intent.putExtra("wsUrl", wsUrl);
    try {
      // Exceptions here, such as background-start restrictions, are only logged; callers get no
      // signal.
      ContextCompat.startForegroundService(context, intent);
    } catch (Exception e) {
      Log.e(TAG, "start failed: " + e.getMessage(), e);
    }
  }

  static void stop(Context context) {
    // Prefs are cleared first, so a sticky restart or startFromPrefs() finds no config and the
    // prefs branch in onStartCommand stops the service.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit().remove(PREF_OWN_TOPIC).remove(PREF_OWN_WS_URL).apply();
    Intent intent = new Intent(context, PushWebSocketService.class);
    intent.setAction(ACTION_STOP);
    try {
      ContextCompat.startForegroundService(context, intent);
    } catch (Exception e) {
      Log.w(TAG, "stop: " + e.getMessage());
    }
  }

  /**
   * Start the service from previously-persisted config. No-op if no topic/url
   * was saved.
   */
  public static void startFromPrefs(Context context) {
    var prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String t = prefs.getString(PREF_OWN_TOPIC, null);
    String u = prefs.getString(PREF_OWN_WS_URL, null);
    // Only nulls are screened here; start() rejects empty strings.
    if (t != null && u != null) {
      start(context, t, u);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new Handler(Looper.getMainLooper());
    // OkHttp pings every 30 s and fails the socket through onFailure when a pong is overdue, which
    // feeds scheduleReconnect().
    client = new OkHttpClient.Builder()
      .pingInterval(30, TimeUnit.SECONDS)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // stop() comes through startForegroundService, which needs startForeground even here.
      startForegroundInternal();
      stopping = true;
      cancelWatchdog();
      cancelHealthCheck();
      shutdownSocket();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }

    if (intent != null && intent.hasExtra("topic")) {
      String newTopic = intent.getStringExtra("topic");
      String newWs = intent.getStringExtra("wsUrl");
      // If a different topic or server is supplied, reconnect to it.
      if (newTopic != null && (!newTopic.equals(topic) || !java.util.Objects.equals(newWs, wsUrl))) {
        // Only a topic or server different from the current one tears the socket down; with the
        // same ones, connect() below skips a socket whose traffic is recent.
        shutdownSocket();
        topic = newTopic;
        wsUrl = newWs;
      }
    } else {
      // No topic extra (e.g. sticky restart with a null intent):
      // reload the persisted topic+url.
      var prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      topic = prefs.getString(PREF_OWN_TOPIC, null);
      wsUrl = prefs.getString(PREF_OWN_WS_URL, null);
      if (topic == null) {
        stopSelf();
        return START_NOT_STICKY;
      }
    }

    // startForeground must follow startForegroundService promptly or the system stops the app, so
    // it runs before any network work.
    startForegroundInternal();
    connect();
    ensureWatchdog();
    // Re-armed on every start command; the same request code replaces the pending alarm rather
    // than adding another.
    scheduleHealthCheck();
    // Прогреть TTS заранее.
    PushVoiceAnnouncer.prewarm(this);
    // START_STICKY: after a restart by the system the intent is null and the
    // prefs branch above reloads the config.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    stopping = true;
    // stopping is raised first so the onFailure callback that cancel() triggers does not schedule
    // a reconnect.
    shutdownSocket();
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Swipe-away → запланировать рестарт через ~1.5 с. Пока stopping
    // (явный ACTION_STOP / уничтожение) — не воссоздаём.
    if (!stopping) {
      Log.i(TAG, "task removed — scheduling restart alarm");
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      if (am == null) return;
      Intent ri = new Intent(this, PushRestartReceiver.class);
      PendingIntent pi = PendingIntent.getBroadcast(
        this, 52101, ri,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // setAndAllowWhileIdle: приблизительный, но срабатывает и в Doze.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + 1_500L, pi);
    }
  }

  // ─── WebSocket ───────────────────────────────────────────────────

  private void connect() {
    if (stopping || wsUrl == null) return;
    // Уже подключены и трафик недавно шёл — не трогаем (повторный старт сервиса
    // иначе рвал бы живое соединение).
    long idle = System.currentTimeMillis() - lastEventAt;
    if (webSocket != null && idle < STALE_MS) {
      Log.i(TAG, "already connected — skip");
      return;
    }
    // Есть сокет, но события давно не шли (повис без событий) — сбросить и переоткрыть.
    if (webSocket != null) {
      Log.w(TAG, "socket stale (idle " + idle + "ms) — force reconnect");
      socketOpen = false;
      try { webSocket.cancel(); } catch (Exception ignored) {}
      webSocket = null;
    }
    cancelReconnect();
    // Resetting the clock gives the new socket a full STALE_MS to open and deliver before the
    // watchdog or a repeat connect() treats it as stale.
    lastEventAt = System.currentTimeMillis();

    // Продолжить с последнего принятого id, чтобы получить пропущенное,
    // пока соединения не было. На первом коннекте id нет.
    String url = wsUrl;
    var prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String since = prefs.getString(PREF_LAST_MSG_ID, null);
    if (since != null && !since.isEmpty()) {
      // Example: a URL that already holds "?topic=a" gets "&since=<id>"; one without a query gets
      // "?since=<id>".
      url += (url.contains("?") ? "&" : "?") + "since=" + since;
    }

    Log.i(TAG, "connect " + url);
    Request request = new Request.Builder().url(url).build();
    webSocket = client.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket socket, Response response) {
        socketOpen = true;
        reconnectIndex = 0;
        lastEventAt = System.currentTimeMillis();
        Log.i(TAG, "WS open");
      }

      @Override
      public void onMessage(WebSocket socket, String text) {
        handleEvent(text);
      }

      @Override
      public void onMessage(WebSocket socket, ByteString bytes) {
        handleEvent(bytes.utf8());
      }

      @Override
      public void onFailure(WebSocket socket, Throwable t, Response response) {
        socketOpen = false;
        // Identity check: a late callback from a socket that was already replaced must not clear
        // the newer one. Its reconnect then hits the "already connected" skip while the new socket
        // is fresh.
        if (webSocket == socket) webSocket = null;
        Log.w(TAG, "WS failure: " + (t != null ? t.getMessage() : "?"));
        scheduleReconnect();
      }

      @Override
      public void onClosed(WebSocket socket, int code, String reason) {
        socketOpen = false;
        if (webSocket == socket) webSocket = null;
        Log.i(TAG, "WS closed: " + code);
        scheduleReconnect();
      }
    });
  }

  private void handleEvent(String text) {
    try {
      JSONObject evt = new JSONObject(text);
      // Any parseable JSON envelope counts as liveness, not only "message"; unparseable text lands
      // in the catch and does not.
      lastEventAt = System.currentTimeMillis();
      if ("message".equals(evt.optString("event", ""))) {
        // Продвигаем курсор догона (?since= при переподключении) на id сообщения.
        String evId = evt.optString("id", "");
        if (!evId.isEmpty()) {
          // The cursor is saved before the payload is handed on, and even when the payload is
          // empty.
          getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_LAST_MSG_ID, evId).apply();
        }
        String payload = evt.optString("message", "");
        if (!payload.isEmpty()) {
          Log.i(TAG, "push message on topic=" + topic);
          // id события передаётся как messageId (null, если его нет).
          PushMessageReceiver.handlePayload(this, payload, evId.isEmpty() ? null : evId);
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "bad WS event: " + e.getMessage());
    }
  }

  private void scheduleReconnect() {
    if (stopping || handler == null) return;
    cancelReconnect();
    // Example: failures one to five wait 5 s, 10 s, 30 s, 60 s and 60 s.
    long delay = RECONNECT_DELAYS_MS[Math.min(reconnectIndex, RECONNECT_DELAYS_MS.length - 1)];
    reconnectIndex++;
    Log.i(TAG, "reconnect in " + delay + "ms");
    reconnectRunnable = () -> {
      // Cleared before connect() so its cancelReconnect() has nothing stale to remove.
      reconnectRunnable = null;
      if (!stopping) connect();
    };
    handler.postDelayed(reconnectRunnable, delay);
  }

  private void cancelReconnect() {
    if (handler != null && reconnectRunnable != null) {
      handler.removeCallbacks(reconnectRunnable);
    }
    reconnectRunnable = null;
  }

  /** Сторож соединения: раз в минуту проверяет, не «зависло» ли тихо. */
  private void ensureWatchdog() {
    if (handler == null) return;
    handler.removeCallbacks(watchdogRunnable);
    handler.postDelayed(watchdogRunnable, WATCHDOG_TICK_MS);
  }

  private void cancelWatchdog() {
    if (handler != null) handler.removeCallbacks(watchdogRunnable);
  }

  /** Взводит будильник ОС для health-check через HEALTH_CHECK_MS (срабатывает и в Doze). */
  private void scheduleHealthCheck() {
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    Intent i = new Intent(this, PushRestartReceiver.class);
    PendingIntent pi = PendingIntent.getBroadcast(
      this, HEALTH_ALARM_RC, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Неточный wakeup.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
      System.currentTimeMillis() + HEALTH_CHECK_MS, pi);
  }

  private void cancelHealthCheck() {
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    Intent i = new Intent(this, PushRestartReceiver.class);
    // Must match the PendingIntent built in scheduleHealthCheck (same receiver and request code)
    // for cancel() to find the alarm.
    PendingIntent pi = PendingIntent.getBroadcast(
      this, HEALTH_ALARM_RC, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    am.cancel(pi);
  }

  private void shutdownSocket() {
    socketOpen = false;
    if (webSocket != null) {
      try {
        webSocket.cancel();
      } catch (Exception ignored) {}
      webSocket = null;
    }
    cancelReconnect();
  }

  // ─── Foreground notification ─────────────────────────────────────

  private void startForegroundInternal() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Миграция: старый канал удаляем и создаём новый тихий.
      if (nm.getNotificationChannel(CHANNEL_SERVICE_LEGACY) != null) {
        nm.deleteNotificationChannel(CHANNEL_SERVICE_LEGACY);
      }
      if (nm.getNotificationChannel(CHANNEL_SERVICE) == null) {
        // IMPORTANCE_MIN: без звука/вибрации и минимально заметно. Сервис всё равно foreground.
        NotificationChannel ch = new NotificationChannel(
          CHANNEL_SERVICE, CHANNEL_SERVICE_NAME, NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Постоянная доставка уведомлений сервером sampleapp.example");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
    }

    Intent launch = new Intent(this, MainActivity.class);
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Foreground-уведомление обязательно; делаем его минимально заметным.
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
      .setSmallIcon(R.drawable.ic_stat_eye)
      .setContentTitle("Sampleapp")
      .setOngoing(true)
      // PRIORITY_MIN — в пару к MIN-каналу.
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
      .setShowWhen(false)
      .setContentIntent(pi)
      .build();

    // From API 34 a foreground service type must be passed, and it must be declared for this
    // service in the manifest.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(NOTIF_ID, notification);
    }
  }
}
