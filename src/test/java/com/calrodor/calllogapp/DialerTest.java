/*
 * Tests the DefaultDialer module and the dial screen against Robolectric shadows. For module
 * tests, Js.start builds MainActivity and its React context, Js.module fetches the module, and
 * Js.call runs one method on a worker thread while turning the main looper until the promise
 * settles. Device state (default dialer package, registered activities, permissions) is set
 * through shadows before each call. The dial screen test builds DialerActivity directly, without
 * React.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The default dialer role through the DefaultDialer module, and the dial screen. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
  private Application app;
  private TelecomManager tm;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    tm = app.getSystemService(TelecomManager.class);
  }

  @After
  public void tearDown() {
    // context() is null when the test never called Js.start, as in the dial screen test, so stop
    // is skipped then.
    if (Js.context() != null) Js.stop();
  }

  @Test
  public void isDefaultDialerNeedsTheTelecomRoleAndTheDialIntent() {
    Js.start();
    DefaultDialerModule dialer = Js.module("DefaultDialer");
    // No default dialer package is set yet, so the promise resolves false.
    assertEquals(false, Js.call(p -> dialer.isDefaultDialer(p)).value);
    shadowOf(tm).setDefaultDialerPackage(app.getPackageName());
    assertEquals(true, Js.call(p -> dialer.isDefaultDialer(p)).value);

    // Another app takes ACTION_DIAL first.
    ComponentName other = new ComponentName("org.example.phone", "org.example.phone.Dial");
    // An outside activity with priority 100 now answers ACTION_DIAL. The module answers false even
    // though Telecom still names this app, so its check also depends on who takes the dial intent.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
    IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
    dial.addCategory(Intent.CATEGORY_DEFAULT);
    dial.setPriority(100);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, dial);
    assertEquals(false, Js.call(p -> dialer.isDefaultDialer(p)).value);
  }

  @Test
  public void requestDefaultDialerRoleFromChangeScreenOrRoleManager() throws Exception {
    Js.start();
    DefaultDialerModule dialer = Js.module("DefaultDialer");
    ShadowActivity activity = shadowOf(Js.activity.get());
    // The user cancels the change screen: the app did not become the default.
    Js.Result cancelled = new Js.Result();
    // This runs on a plain thread rather than through Js.call, because Js.call would block until
    // the promise settles, and here the promise only settles after the test delivers the screen's
    // result.
    new Thread(() -> dialer.requestDefaultDialerRole(cancelled)).start();
    // The peek does not consume the started intent, so the next line can still take it.
    Js.waitFor("change screen", () -> activity.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult change = activity.getNextStartedActivityForResult();
    assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, change.intent.getAction());
    assertEquals(app.getPackageName(), change.intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));
    // RESULT_CANCELED on the change screen must resolve the promise with false.
    activity.receiveResult(change.intent, android.app.Activity.RESULT_CANCELED, null);
    Js.waitFor("change result", () -> cancelled.latch.getCount() == 0);
    assertEquals(false, cancelled.value);

    // The change screen is missing here: the RoleManager request goes out instead.
    shadowOf(app).checkActivities(true);
    // The dialer role must be available, and an activity in the permission controller package must
    // handle ACTION_REQUEST_ROLE, or the role request intent would not resolve either.
    shadowOf(Js.activity.get().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
    ComponentName request = new ComponentName(app.getPackageManager().getPermissionControllerPackageName(), "RequestRole");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(request);
    IntentFilter roleFilter = new IntentFilter(RoleManager.ACTION_REQUEST_ROLE);
    roleFilter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(request, roleFilter);
    Js.Result pending = new Js.Result();
    new Thread(() -> dialer.requestDefaultDialerRole(pending)).start();
    ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    // Each poll consumes one started intent, so anything started before the role request is
    // drained and skipped. The one-element array carries the match out of the lambda, whose
    // captured locals must be effectively final.
    Js.waitFor("role request", () -> {
      started[0] = activity.getNextStartedActivityForResult();
      return started[0] != null && RoleManager.ACTION_REQUEST_ROLE.equals(started[0].intent.getAction());
    });
    ShadowActivity.IntentForResult role = started[0];
    assertEquals(RoleManager.ROLE_DIALER, role.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));

    // Telecom names this app before RESULT_OK arrives, matching what a granted role leaves behind;
    // the promise then resolves true.
    shadowOf(tm).setDefaultDialerPackage(app.getPackageName());
    activity.receiveResult(role.intent, android.app.Activity.RESULT_OK, null);
    Js.waitFor("role result", () -> pending.latch.getCount() == 0);
    assertEquals(true, pending.value);

    // Once the app is already the default dialer, the promise settles without opening any screen;
    // Js.call could not return otherwise.
    assertEquals(true, Js.call(p -> dialer.requestDefaultDialerRole(p)).value);
    Js.activity.pause();
    // With the activity paused, the request is rejected with the code ERROR instead of starting a
    // screen.
    assertEquals("ERROR", Js.call(p -> dialer.requestDefaultDialerRole(p)).code);
  }

  @Test
  public void defaultAppsSettingsAndSettingTheDialerDirectly() {
    Js.start();
    DefaultDialerModule dialer = Js.module("DefaultDialer");
    assertEquals(true, Js.call(p -> dialer.openDefaultAppsSettings(p)).value);
    // The settings screen is recorded on the application's shadow, not the activity's.
    assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    // Robolectric's Telecom implements the hidden TelecomManager.setDefaultDialer, so the direct
    // way succeeds here and no change screen is needed.
    assertEquals(true, Js.call(p -> dialer.setDefaultDialerDirectly(p)).value);
    assertEquals(app.getPackageName(), tm.getDefaultDialerPackage());
    // The direct way started no activity at all.
    assertNull(shadowOf(app).getNextStartedActivity());
    // Asking again when already the default still resolves true.
    assertEquals(true, Js.call(p -> dialer.setDefaultDialerDirectly(p)).value);
  }

  @Test
  public void dialScreenFillsNumberCallsAndClears() {
    // The permission is granted first, so the call button places the call instead of asking for
    // permission.
    shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+375291234567"));
    DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, dial).setup().get();
    // The layout is read by child index: title, number field, call button, clear button.
    // Reordering the screen's views breaks these casts.
    ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Набор номера", ((TextView) screen.getChildAt(0)).getText().toString());
    EditText number = (EditText) screen.getChildAt(1);
    Button call = (Button) screen.getChildAt(2);
    Button clear = (Button) screen.getChildAt(3);
    assertEquals("📞 Позвонить", call.getText().toString());
    assertEquals("✕ Очистить", clear.getText().toString());
    assertEquals("+375291234567", number.getText().toString());

    // Surrounding spaces are trimmed, while inner spaces stay in the dialed number.
    number.setText("  +375 29 765 43 21 ");
    call.performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, started.getAction());
    assertEquals("+375 29 765 43 21", started.getData().getSchemeSpecificPart());
    // A service code keeps its '#'.
    number.setText("*100#");
    call.performClick();
    assertEquals("*100#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

    clear.performClick();
    assertEquals("", number.getText().toString());
    // With an empty field, the tap sets an error on the field and starts nothing.
    call.performClick();
    assertEquals("Введите номер", number.getError().toString());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Without the call permission the tap asks for it instead of crashing on the call.
    shadowOf(app).denyPermissions(android.Manifest.permission.CALL_PHONE);
    number.setText("123");
    // The tap starts the system permission request, and CALL_PHONE is the first permission it asks
    // for.
    call.performClick();
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }
}
