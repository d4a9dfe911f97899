// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the React context once, asynchronously on the main looper as React Native does, with the
 * native modules of every package, and follows the host activity's lifecycle.
 */
public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean started;
  private volatile ReactApplicationContext currentReactContext;
  private Activity resumedActivity;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public boolean hasStartedCreatingInitialContext() {
    return started;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  void createReactContextInBackground() {
    if (started) return;
    started = true;
    // Builds the context on a later turn of the main looper; React Native builds it on a
    // background thread and loads the JavaScript bundle first, which this stub never does.
    new Handler(Looper.getMainLooper()).post(this::setupReactContext);
  }

  private void setupReactContext() {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      reactContext.getNativeModules().addAll(reactPackage.createNativeModules(reactContext));
    }
    for (NativeModule module : reactContext.getNativeModules()) module.initialize();
    if (resumedActivity != null) reactContext.onHostResume(resumedActivity);
    currentReactContext = reactContext;
    for (ReactInstanceEventListener listener : listeners) listener.onReactContextInitialized(reactContext);
  }

  void onHostResume(Activity activity) {
    resumedActivity = activity;
    if (currentReactContext != null) currentReactContext.onHostResume(activity);
  }

  void onHostPause(Activity activity) {
    if (resumedActivity == activity) resumedActivity = null;
    if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
      currentReactContext.onHostPause();
    }
  }

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (currentReactContext != null) currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  void onNewIntent(Intent intent) {
    if (currentReactContext != null) currentReactContext.onNewIntent(intent);
  }
}
