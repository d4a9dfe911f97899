/*
 * Starts the app through Js.start, prints every registered native module with its sorted
 * @ReactMethod names, and checks the module names together with their registration order.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: the app launches under Robolectric as Android launches it, and prints each native
 * module it registered for JavaScript with its @ReactMethod names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @After
  public void tearDown() {
    Js.stop();
  }

  @Test
  public void appStartsAndRegistersTheTwelveModules() {
    ReactContext context = Js.start();
    List<String> names = new ArrayList<>();
    for (NativeModule module : context.getNativeModules()) {
      TreeSet<String> methods = new TreeSet<>();
      for (Method m : module.getClass().getMethods()) {
        // getMethods includes inherited public methods, so annotated methods of a superclass are
        // listed too; the TreeSet sorts names and collapses overloads.
        if (m.isAnnotationPresent(ReactMethod.class)) methods.add(m.getName());
      }
      System.out.println(module.getName() + ": " + String.join(", ", methods));
      names.add(module.getName());
    }
    // List equality also checks order, so a module registered in another position, a missing one
    // or an extra one fails the test.
    assertEquals(List.of("CallLog", "Call", "DefaultDialer", "BpkWhisper", "BpkSherpa", "ApkInstaller",
        "PpOcr", "FileOpener", "PdfRendererModule", "BpkUnifiedPush", "PrintDialog", "ConferenceMedia"), names);
  }
}
