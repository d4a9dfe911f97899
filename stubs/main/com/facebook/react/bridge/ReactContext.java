// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the modules live in. Events emitted to JavaScript are handed over here, in order;
 * the JavaScript side reads them with {@link #getEmittedEvents()}.
 */
public class ReactContext extends ContextWrapper {
  /** One event handed to JavaScript. */
  public static final class JsEvent {
    public final String name;
    public final Object params;

    JsEvent(String name, Object params) {
      this.name = name;
      this.params = params;
    }
  }

  private final List<JsEvent> emittedEvents = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this::emitDeviceEvent;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  public void emitDeviceEvent(String eventName, Object params) {
    emittedEvents.add(new JsEvent(eventName, params));
  }

  public List<JsEvent> getEmittedEvents() {
    return emittedEvents;
  }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(name)) return module;
    }
    return null;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostPause() {
    currentActivity = null;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityEventListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener l : activityEventListeners) l.onNewIntent(intent);
  }
}
