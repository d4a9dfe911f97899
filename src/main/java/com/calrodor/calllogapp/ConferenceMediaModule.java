/*
 * Exposes the current activity's top or bottom system-window inset, in pixels, to JavaScript under
 * the module name ConferenceMedia, and resolves 0 instead of rejecting when the value cannot be
 * read.
 */
package com.calrodor.calllogapp;

import android.util.Log;
import android.view.WindowInsets;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class ConferenceMediaModule extends ReactContextBaseJavaModule {

  public ConferenceMediaModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "ConferenceMedia";
  }

  @ReactMethod
  public void getBottomSafeInset(Promise promise) {
    readInset(promise, false);
  }

  @ReactMethod
  public void getTopSafeInset(Promise promise) {
    readInset(promise, true);
  }

  /**
   * Both getters share this method: top selects getSystemWindowInsetTop, otherwise
   * getSystemWindowInsetBottom. The read is posted to the UI thread, which owns the activity's
   * window and decor view, and the promise is resolved from there.
   */
  private void readInset(Promise promise, boolean top) {
    try {
      UiThreadUtil.runOnUiThread(() -> {
        try {
          if (getCurrentActivity() == null) {
            promise.resolve(0);
            return;
          }

          WindowInsets insets = getCurrentActivity()
            .getWindow()
            .getDecorView()
            .getRootWindowInsets();

          // getRootWindowInsets returns null while the decor view is not attached to a window.
          if (insets == null) {
            promise.resolve(0);
            return;
          }

          promise.resolve(
              top
                  ? insets.getSystemWindowInsetTop()
                  : insets.getSystemWindowInsetBottom());
        } catch (Throwable ignored) {
          // Any failure in the UI-thread work is reported as 0, so the JavaScript caller is not
          // left waiting.
          promise.resolve(0);
        }
      });
    } catch (Throwable e) {
      Log.w("ConferenceMedia", "readInset failed", e);
      promise.resolve(0);
    }
  }
}
