package com.calrodor.calllogapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The JavaScript side of the tests: starts the app, calls modules and reads their events. */
final class Js {
  static ActivityController<MainActivity> activity;

  private Js() {}

  /** Starts the app as Android does and waits until React has created its context. */
  static ReactContext start() {
    // A new app process: FileProvider's per-process path cache starts empty.
    ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
        androidx.core.content.FileProvider.class, "sCache")).clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    // What the start itself opened (the notification permission prompt) is not the test's.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    ReactContext context = context();
    assertTrue("React context created", context != null);
    return context;
  }

  static ReactContext context() {
    return ((MainApplication) RuntimeEnvironment.getApplication())
        .getReactHost().getReactInstanceManager().getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  static <T extends NativeModule> T module(String name) {
    return (T) context().getNativeModule(name);
  }

  /** Tears the React context down as React Native does when the app goes away. */
  static void stop() {
    ReactContext context = context();
    if (context != null) {
      for (NativeModule m : context.getNativeModules()) m.invalidate();
    }
    idle();
  }

  /** Lets Android bind SherpaService in this process, as the host would. */
  static SherpaService registerSherpaService() {
    android.app.Application app = RuntimeEnvironment.getApplication();
    SherpaService service = Robolectric.setupService(SherpaService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new android.content.Intent(app, SherpaService.class),
        new android.content.ComponentName(app, SherpaService.class), service.onBind(null));
    return service;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits, running the main looper, until the condition holds. */
  static void waitFor(String what, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      idle();
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Calls a module method from React Native's module thread and waits for its promise. */
  static Result call(Consumer<Promise> method) {
    Result result = new Result();
    Thread thread = new Thread(() -> method.accept(result), "mqt_native_modules");
    thread.start();
    waitFor("promise", () -> result.latch.getCount() == 0);
    return result;
  }

  /** Events of the given name handed to JavaScript so far, in order. */
  static List<Object> events(String name) {
    List<Object> out = new ArrayList<>();
    for (ReactContext.JsEvent e : context().getEmittedEvents()) {
      if (e.name.equals(name)) out.add(e.params);
    }
    return out;
  }

  /** A JavaScript promise. */
  static final class Result implements Promise {
    final CountDownLatch latch = new CountDownLatch(1);
    volatile Object value;
    volatile String code;
    volatile String message;

    @Override
    public void resolve(Object v) {
      value = v;
      latch.countDown();
    }

    @Override
    public void reject(String c, String m) {
      code = c;
      message = m;
      latch.countDown();
    }

    @Override
    public void reject(String c, String m, Throwable t) {
      reject(c, m);
    }

    boolean await(long seconds) throws InterruptedException {
      return latch.await(seconds, TimeUnit.SECONDS);
    }
  }
}
