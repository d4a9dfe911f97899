/*
 * Turns a push notification into one spoken phrase and tells callers whether the user is already
 * viewing the notified chat, document or conference. Settings are read from shared preferences on
 * every call, so changes apply without a restart. All speech work goes through withService: while
 * no binder is held, calls queue in pending and the first of them starts a bind through the
 * application context; onServiceConnected then runs the queue in order. LOCK guards pending,
 * service, connection and boundContext, and shutdown clears all four and unbinds, so the next call
 * binds again.
 */
package com.calrodor.calllogapp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.calrodor.calllogapp.ISherpaService;
import com.calrodor.calllogapp.SherpaService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Голосовое оповещение о push и анти-дубль «пользователь уже смотрит это».
 *
 * Настройки — из "bpk_push" (UnifiedPushModule.setPushVoicePrefs / setUiContext). Речь идёт через
 * SherpaService, привязанный через контекст приложения, чтобы связь пережила приёмник.
 */
public final class PushVoiceAnnouncer {
  private static final String TAG = "PushVoice";
  private static final String PREFS_NAME = "bpk_push";

  /** Работа, ждущая привязки сервиса. */
  private interface ServiceCall {
    /**
     * Declared to throw Exception so binder failures reach run, which logs them instead of letting
     * them propagate.
     */
    void run(ISherpaService service) throws Exception;
  }

  /**
   * Every read and write of pending, service, connection and boundContext in this class happens
   * inside synchronized (LOCK).
   */
  private static final Object LOCK = new Object();
  /**
   * Calls waiting for the binder; emptied when the service connects, when a bind fails, and on
   * shutdown.
   */
  private static final List<ServiceCall> pending = new ArrayList<>();
  /**
   * Volatile because setAppResumed writes it without LOCK; false until the app reports a resume,
   * so nothing counts as viewed before that.
   */
  private static volatile boolean appResumed = false;
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected or shutdown.
   */
  private static ISherpaService service;
  /**
   * Non-null once bindService succeeded; non-null together with a null service means a bind is in
   * flight, so withService only queues.
   */
  private static ServiceConnection connection;
  /**
   * The context the bind was made on, kept so shutdown unbinds from that same context.
   */
  private static Context boundContext;

  private PushVoiceAnnouncer() {}

  public static void setAppResumed(boolean resumed) {
    appResumed = resumed;
  }

  /** true, пока приложение на экране и JS-контекст UI указывает на ту же сущность. */
  static boolean isViewingEntity(Context context, String dialogId, String documentId, String conferenceId) {
    // Checked first so a UI context saved before the app went to the background never counts as
    // viewing.
    if (!appResumed) return false;
    SharedPreferences prefs = prefs(context);
    // Missing keys read as empty; an empty or unknown kind falls to the default branch and gives
    // false.
    String kind = prefs.getString("uiContextKind", "");
    String id = prefs.getString("uiContextId", "");
    switch (kind) {
      // Each kind compares only its own id: with kind "chat" and stored id "42", dialogId "42"
      // matches but documentId "42" does not; a null id never matches.
      case "chat": return dialogId != null && dialogId.equals(id);
      case "document": return documentId != null && documentId.equals(id);
      case "conference": return conferenceId != null && conferenceId.equals(id);
      default: return false;
    }
  }

  /** Произносит одну фразу: тип, группа, затем заголовок или текст — по настройкам. */
  static void announce(Context context, String category, String title, String message, String group,
                       String dialogId, String documentId, String conferenceId) {
    SharedPreferences prefs = prefs(context);
    // Off by default: nothing is spoken until pushVoiceEnabled has been stored as true.
    if (!prefs.getBoolean("pushVoiceEnabled", false)) return;
    List<String> parts = new ArrayList<>();
    // categoryWord gives null for an unknown category; the join loop below drops that null part.
    if (prefs.getBoolean("pushVoiceType", false)) parts.add(categoryWord(category));
    // The group is spoken only when it is present and differs from the stored pushActiveGroup.
    if (prefs.getBoolean("pushVoiceGroup", false) && group != null && !group.isEmpty()
        && !group.equals(prefs.getString("pushActiveGroup", ""))) {
      parts.add(groupName(prefs, group));
    }
    // Exactly one of the two is added: the title when pushVoiceTitle is true, otherwise the
    // message.
    parts.add(prefs.getBoolean("pushVoiceTitle", false) ? title : message);
    StringBuilder phrase = new StringBuilder();
    for (String part : parts) {
      // Null or blank parts are dropped, the rest trimmed and joined with ". "; e.g. type on,
      // group off, category "chats", message " hi " gives "Сообщение. hi".
      if (part == null || part.trim().isEmpty()) continue;
      if (phrase.length() > 0) phrase.append(". ");
      phrase.append(part.trim());
    }
    // Returns before any binding when every part was empty, e.g. voice on but a null message and
    // no other parts.
    if (phrase.length() == 0) return;
    String text = phrase.toString();
    String voiceId = prefs.getString("pushVoiceId", "sveta");
    // Voice and text go in one queued call, so this voice is set right before this text even if
    // other queued calls set another voice.
    withService(context, s -> {
      s.setTtsVoice(voiceId);
      s.ttsSpeak(text);
    });
  }

  /** Прогревает движок выбранного голоса, если озвучка включена. */
  public static void prewarm(Context context) {
    SharedPreferences prefs = prefs(context);
    if (!prefs.getBoolean("pushVoiceEnabled", false)) return;
    String voiceId = prefs.getString("pushVoiceId", "sveta");
    // Only the IRINA_VOICE_ID voice preloads on piper; every other id, the default included,
    // preloads on kokoro.
    String engine = SherpaService.IRINA_VOICE_ID.equals(voiceId) ? "piper" : "kokoro";
    withService(context, s -> s.ttsPreloadVoice(engine, voiceId));
  }

  /** Освобождает TTS в сервисе и отвязывается от него. */
  public static void shutdown(Context context) {
    synchronized (LOCK) {
      // Queued calls are dropped rather than run against a service that is about to be released.
      pending.clear();
      if (service != null) {
        try {
          // A release failure is only logged so the unbind below still happens.
          service.ttsRelease();
        } catch (Exception e) {
          Log.w(TAG, "ttsRelease failed: " + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          // bind sets boundContext together with connection, so it is non-null whenever connection
          // is.
          boundContext.unbindService(connection);
        } catch (Exception e) {
          Log.w(TAG, "unbind failed: " + e.getMessage());
        }
      }
      // Reset even after failures above, so the next withService starts a fresh bind.
      service = null;
      connection = null;
      boundContext = null;
    }
  }

  private static String categoryWord(String category) {
    if ("chats".equals(category)) return "Сообщение";
    if ("documents".equals(category)) return "Документ";
    if ("conferences".equals(category)) return "Конференция";
    return null;
  }

  private static String groupName(SharedPreferences prefs, String group) {
    try {
      // pushGroupNames maps group id to display name; {"g1":"Sales"} gives "Sales" for g1 and "g2"
      // for g2, and unparsable JSON also gives the raw id.
      String name = new JSONObject(prefs.getString("pushGroupNames", "{}")).optString(group, "");
      return name.isEmpty() ? group : name;
    } catch (Exception e) {
      return group;
    }
  }

  private static void withService(Context context, ServiceCall call) {
    ISherpaService bound;
    synchronized (LOCK) {
      // The binder is read under LOCK but the call runs outside it, so a slow binder call never
      // holds the lock.
      bound = service;
      if (bound == null) {
        pending.add(call);
        // Binds only when no bind is in flight; otherwise the call waits for the existing
        // connection.
        if (connection == null) bind(context.getApplicationContext());
        return;
      }
    }
    run(bound, call);
  }

  private static void bind(Context app) {
    ServiceConnection conn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        ISherpaService s = ISherpaService.Stub.asInterface(binder);
        List<ServiceCall> calls;
        synchronized (LOCK) {
          // A callback from a connection that shutdown has dropped is ignored, so it neither sets
          // service nor drains a later queue.
          if (connection != this) return;
          service = s;
          // Copied and cleared under LOCK, then run outside it in queue order; calls arriving
          // meanwhile see service set and run directly.
          calls = new ArrayList<>(pending);
          pending.clear();
        }
        for (ServiceCall call : calls) run(s, call);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        synchronized (LOCK) {
          // Only the binder is cleared; connection stays, so later calls queue without a new bind
          // until the system reconnects under BIND_AUTO_CREATE and onServiceConnected drains them.
          if (connection == this) service = null;
        }
      }
    };
    try {
      // bind is only called from withService's synchronized block, so these writes happen under
      // LOCK.
      if (app.bindService(new Intent(app, SherpaService.class), conn, Context.BIND_AUTO_CREATE)) {
        connection = conn;
        boundContext = app;
      } else {
        // A failed bind drops every queued call, including the one just added; connection stays
        // null, so the next call tries again.
        pending.clear();
        Log.w(TAG, "bindService returned false");
      }
    } catch (Exception e) {
      pending.clear();
      Log.w(TAG, "bindService failed: " + e.getMessage());
    }
  }

  private static void run(ISherpaService s, ServiceCall call) {
    try {
      // Each call's exception is logged and swallowed so the rest of a drained queue still runs.
      call.run(s);
    } catch (Exception e) {
      Log.w(TAG, "voice call failed: " + e.getMessage());
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }
}
