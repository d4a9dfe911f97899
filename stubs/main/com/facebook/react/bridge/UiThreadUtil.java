// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main looper. */
public final class UiThreadUtil {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private UiThreadUtil() {}

  public static void runOnUiThread(Runnable runnable) {
    MAIN.post(runnable);
  }
}
