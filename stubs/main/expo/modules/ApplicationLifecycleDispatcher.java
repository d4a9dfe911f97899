// Stand-in for Expo's Android modules (expo.modules), which no registry serves: the host part only,
// for the members this app calls.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

/** Forwards application callbacks to Expo modules; no Expo module is part of this build. */
public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {}

  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
