/*
 * A React Native bridge module registered as "BpkUnifiedPush" exposes the push features to JS as
 * promise-based methods. Each method wraps one native call in try/catch. It resolves with the
 * call's result, or with true, and rejects with PUSH_FAILED. The lifecycle hooks attach the React
 * context to PushMessageReceiver on initialize and detach it on invalidate. The own-WebSocket
 * methods delegate to the static start and stop on PushWebSocketService, and the pref setters
 * write into the same "bpk_push" SharedPreferences file that service reads its topic, URL and
 * cursor from.
 */
package com.calrodor.calllogapp.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.unifiedpush.android.connector.UnifiedPush;

/**
 * RN bridge for the native UnifiedPush / own-WS services.
 *
 * Covers UnifiedPush distributor/registration control, the recent-push inbox,
 * the own WebSocket push service, battery-optimization checks and the push
 * prefs stored in SharedPreferences.
 */
@ReactModule(name = "BpkUnifiedPush")
public class UnifiedPushModule extends ReactContextBaseJavaModule {

  /**
   * Every rejection uses this one code, so JS can match on it; the message falls back to
   * toString() when getMessage() is null, so the rejection always carries some text.
   */
  private static final String E_PUSH_FAILED = "PUSH_FAILED";

  public UnifiedPushModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // Must equal the @ReactModule name, because JS looks the module up by this string.
    return "BpkUnifiedPush";
  }

  @Override
  public void initialize() {
    super.initialize();
    // Gives PushMessageReceiver the application context for as long as this module lives;
    // invalidate undoes it.
    PushMessageReceiver.attachReactContext(getReactApplicationContext());
  }

  @Override
  public void invalidate() {
    // Detaching before super.invalidate() means the receiver no longer holds this instance's
    // context once teardown proceeds.
    PushMessageReceiver.detachReactContext();
    super.invalidate();
  }

  @ReactMethod
  public void getDistributors(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      WritableArray distributors = new WritableNativeArray();
      // Copies each distributor package name into a native array; with no distributors installed,
      // the promise resolves an empty array.
      for (String distributor : UnifiedPush.getDistributors(context)) {
        distributors.pushString(distributor);
      }
      promise.resolve(distributors);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void saveDistributor(String packageName, Promise promise) {
    try {
      Context context = getReactApplicationContext();
      UnifiedPush.saveDistributor(context, packageName);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void register(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      // Resolves true as soon as the call returns without throwing; the resolved value carries no
      // endpoint, which getSavedEndpoint reads back from storage instead.
      UnifiedPush.register(context, "", "", null);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void unregister(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      UnifiedPush.unregister(context, "");
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /** Read back the endpoint persisted by the native receiver (no network). */
  @ReactMethod
  public void getSavedEndpoint(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      // The value from readSavedEndpoint is passed straight to JS without conversion.
      promise.resolve(PushMessageReceiver.readSavedEndpoint(context));
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void getRecentPushes(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      JSONArray a = PushMessageReceiver.readInboxArray(context);
      WritableArray result = new WritableNativeArray();
      // Entries that are not JSON objects are skipped, and each key is copied only when present,
      // so JS sees a missing field rather than a default.
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.optJSONObject(i);
        if (o == null) continue;
        WritableMap m = new WritableNativeMap();
        if (o.has("body")) m.putString("body", o.optString("body", ""));
        if (o.has("id")) m.putString("id", o.optString("id", null));
        // JS numbers are doubles, so receivedAt goes over as a double; a millisecond count stays
        // exact as long as it is below 2^53.
        if (o.has("receivedAt")) m.putDouble("receivedAt", o.optDouble("receivedAt"));
        result.pushMap(m);
      }
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void clearRecentPushes(Promise promise) {
    try {
      PushMessageReceiver.clearInbox(getReactApplicationContext());
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  // ─── Own WebSocket push ──────────────────────────────────────────

  @ReactMethod
  public void startOwnPushService(String topic, String wsUrl, Promise promise) {
    try {
      Context context = getReactApplicationContext();
      // start returns silently when topic or wsUrl is null or empty, and it only logs a failed
      // startForegroundService, so a resolved true does not prove the service is running.
      PushWebSocketService.start(context, topic, wsUrl);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void stopOwnPushService(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      // stop removes the persisted topic and URL before sending ACTION_STOP, so a later
      // startFromPrefs finds nothing and does not start the service again.
      PushWebSocketService.stop(context);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /**
   * Open the system "ignore battery optimizations" prompt for this app.
   * Resolves true if the prompt was opened; if the app is already exempt,
   * resolves false (nothing to do).
   */
  @ReactMethod
  public void requestIgnoreBatteryOptimizations(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      String pkg = ctx.getPackageName();
      // An app that is already exempt resolves false without a prompt; a null PowerManager falls
      // through and opens the prompt anyway.
      if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
        promise.resolve(false);
        return;
      }

      // The "package:" URI aims the prompt at this app; FLAG_ACTIVITY_NEW_TASK is needed because
      // the start comes from the application context, not an Activity.
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + pkg));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /** Whether the app is exempt from battery optimizations. */
  @ReactMethod
  public void isIgnoringBatteryOptimizations(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // A null PowerManager is reported as not exempt.
      promise.resolve(pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  // ─── Push voice + in-app notifications ───────────────────────────
  // Prefs are stored in the "bpk_push" SharedPreferences.

  @ReactMethod
  public void setPushVoicePrefs(boolean pushEnabled, boolean notifTitle, boolean notifType,
                                boolean notifGroup, String voiceId, String groupNamesJson,
                                String activeGroupId, boolean simpleSound, boolean vibration,
                                Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      // This file name matches PushWebSocketService.PREFS_NAME, so these keys share one store with
      // the service's topic, URL and message cursor. Null or empty inputs get defaults: voiceId
      // becomes "sveta", groupNamesJson becomes "{}", and a null activeGroupId becomes "".
      ctx.getSharedPreferences("bpk_push", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("pushVoiceEnabled", pushEnabled)
        .putBoolean("pushVoiceTitle", notifTitle)
        .putBoolean("pushVoiceType", notifType)
        .putBoolean("pushVoiceGroup", notifGroup)
        .putString("pushVoiceId", voiceId == null || voiceId.isEmpty() ? "sveta" : voiceId)
        .putBoolean("pushSimpleSound", simpleSound)
        .putBoolean("pushVibration", vibration)
        .putString("pushGroupNames", groupNamesJson == null || groupNamesJson.isEmpty() ? "{}" : groupNamesJson)
        .putString("pushActiveGroup", activeGroupId == null ? "" : activeGroupId)
        .apply();
      // Feature toggled → keep the TTS engine warm/cold in step.
      if (pushEnabled) {
        // The TTS engine follows the enabled flag. It is warmed when the feature is on and shut
        // down when it is off, and this happens after the prefs edit so that the new values are
        // already visible in memory.
        PushVoiceAnnouncer.prewarm(ctx);
      } else {
        PushVoiceAnnouncer.shutdown(ctx);
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @ReactMethod
  public void setOwnConfFilter(String filterJson, Promise promise) {
    try {
      getReactApplicationContext().getSharedPreferences("bpk_push", Context.MODE_PRIVATE)
        .edit()
        .putString("ownConfFilter", filterJson == null || filterJson.isEmpty() ? "{}" : filterJson)
        .apply();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  // The current UI context (kind + id) pushed from JS, stored with the other push prefs.
  @ReactMethod
  public void setUiContext(String kind, String id, Promise promise) {
    try {
      getReactApplicationContext().getSharedPreferences("bpk_push", Context.MODE_PRIVATE)
        .edit()
        .putString("uiContextKind", kind == null ? "" : kind)
        .putString("uiContextId", id == null ? "" : id)
        .apply();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(E_PUSH_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }
}
