/*
 * Tests the call flow under Robolectric: MyInCallService reacting to calls the Telecom helper adds
 * and updates, the Call module's methods called from JavaScript, MainActivity's call-back and
 * connected-call-screen handling, the phone-state and boot broadcasts, and MyConnectionService.
 * Most tests start the app with start(), drive it through Telecom, intents, broadcasts or Js.call,
 * and then check notifications by id or channel, events collected by Js.events, commands recorded
 * by Telecom and static fields read by reflection. Js.idle and ShadowLooper advance queued and
 * delayed work, so an assertion placed before an advance sees the state before that work ran.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.Map;

/** Calls: Telecom's calls in MyInCallService, the call module, the call screens' events, boot. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  /**
   * Telecom URI form of NUMBER, with the plus sign percent-encoded as %2B.
   */
  private static final String HANDLE = "tel:%2B375291234567";
  private static final String NUMBER = "+375291234567";
  private Application app;
  private NotificationManager nm;
  private TelecomManager tm;
  private CallModule call;

  @Before
  public void setUp() {
    // Robolectric's application and its system services; their shadows record what the code posts,
    // starts and registers.
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    tm = app.getSystemService(TelecomManager.class);
  }

  @After
  public void tearDown() {
    Js.stop();
  }

  /**
   * Used by the tests that need React; the connected-screen, boot and connection-service tests set
   * up without it.
   */
  private void start() {
    Js.start();
    call = Js.module("Call");
  }

  private StatusBarNotification notification(int id) {
    // Returns the first active notification with this id, or null when none is shown; these tests
    // read the incoming-call notification as id 1.
    for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return n;
    return null;
  }

  /** The device's ringtone. */
  private void deviceRingtone() {
    // ShadowMediaPlayer only plays sources it has media info for, so this registers 30 s of audio
    // with no preparation delay at the default ringtone URI before ringing is checked.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
        new ShadowMediaPlayer.MediaInfo(30_000, 0));
  }

  private static String phoneNumber(Object params) {
    // Events carry their params as a map; this reads its phoneNumber entry.
    return (String) ((Map<?, ?>) params).get("phoneNumber");
  }

  @Test
  public void incomingCallRingsNotifiesAndIsAnsweredOrDeclinedFromTheNotification() throws Exception {
    start();
    deviceRingtone();
    Telecom telecom = new Telecom();
    // No idle is needed before the checks below: adding the ringing call has already started the
    // ringtone, emitted incomingCall and posted notification 1.
    telecom.add(Call.STATE_RINGING, HANDLE);

    // currentRingtone is read by reflection; non-null means ringing has started.
    assertNotNull("ringing", ReflectionHelpers.getStaticField(MyInCallService.class, "currentRingtone"));
    assertEquals(NUMBER, phoneNumber(Js.events("incomingCall").get(0)));
    Notification incoming = notification(1).getNotification();
    assertEquals("Входящий звонок", incoming.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NUMBER, incoming.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Action order matters: index 0 answers and index 1 declines.
    assertEquals("Ответить", incoming.actions[0].title.toString());
    assertEquals("Отклонить", incoming.actions[1].title.toString());

    // Sending the PendingIntent runs its target; Js.idle lets the queued work finish before the
    // checks.
    incoming.actions[0].actionIntent.send();
    Js.idle();
    // Commands are recorded as name[arguments]; answerCall's second argument is the video state,
    // and 0 is audio only.
    assertTrue(telecom.commands.contains("answerCall[1, 0]"));
    assertNull("ringing stopped", ReflectionHelpers.getStaticField(MyInCallService.class, "currentRingtone"));
    assertNull(notification(1));
    assertEquals(1, Js.events("CallAnswered").size());

    // The decline action is sent from the same notification object after answering and still
    // disconnects the call.
    incoming.actions[1].actionIntent.send();
    Js.idle();
    assertTrue(telecom.commands.contains("disconnectCall[1]"));
  }

  @Test
  public void missedCallEndsWithEventNotificationAndCallBack() throws Exception {
    start();
    Telecom telecom = new Telecom();
    Call ringing = telecom.add(Call.STATE_RINGING, HANDLE);
    // The MISSED disconnect cause is what makes this ended call count as missed.
    telecom.update(ringing, Call.STATE_DISCONNECTED, HANDLE, new DisconnectCause(DisconnectCause.MISSED));

    // The last callEnded event is checked, whatever events came before it.
    Object ended = Js.events("callEnded").get(Js.events("callEnded").size() - 1);
    assertEquals(NUMBER, phoneNumber(ended));
    Notification missed = missedCall(NUMBER);
    assertNotNull(missed);
    assertEquals("Пропущенный звонок", missed.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NUMBER, missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Позвонить", missed.actions[0].title.toString());
    // getSavedIntent exposes the Intent wrapped in the PendingIntent, so its component and extras
    // can be checked.
    Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
    // The call-back action targets MainActivity's call-back component, the only entry that places
    // a call, as the call-back test shows.
    assertEquals(MainActivity.CALL_BACK_COMPONENT, callBack.getComponent().getClassName());
    assertEquals(NUMBER, callBack.getStringExtra("call_back_number"));
    String missedNumber = null;
    // Scans every broadcast sent so far; the last CALL_MISSED one sets the number checked.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if ("com.calrodor.calllogapp.CALL_MISSED".equals(i.getAction())) missedNumber = i.getStringExtra("phoneNumber");
    }
    assertEquals(NUMBER, missedNumber);

    // Telecom removed the ended call: the incoming notification went with it.
    assertNull(notification(1));

    // A later missed call and a ringing call leave this notification's number and intents alone.
    Call other = telecom.add(Call.STATE_RINGING, "tel:%2B375297654321");
    telecom.update(other, Call.STATE_DISCONNECTED, "tel:%2B375297654321", new DisconnectCause(DisconnectCause.MISSED));
    telecom.add(Call.STATE_RINGING, "tel:%2B375290000000");
    // Read again from the first notification: it must still carry NUMBER after another number's
    // missed call, which would fail if both shared one PendingIntent updated in place.
    assertEquals(NUMBER, shadowOf(missed.actions[0].actionIntent).getSavedIntent().getStringExtra("call_back_number"));
    Intent open = shadowOf(missed.contentIntent).getSavedIntent();
    assertEquals(NUMBER, open.getStringExtra("phoneNumber"));
    // The content intent opens the app for this number without the incomingCall flag.
    assertFalse(open.getBooleanExtra("incomingCall", false));
    assertEquals("+375297654321", shadowOf(missedCall("+375297654321").actions[0].actionIntent)
        .getSavedIntent().getStringExtra("call_back_number"));
  }

  /**
   * Matches the missed-call channel and the number in the text, since missed-call notifications
   * for several numbers can be shown at once.
   */
  private Notification missedCall(String number) {
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      Notification notification = n.getNotification();
      if ("missed_calls_v2".equals(notification.getChannelId())
          && number.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return notification;
    }
    return null;
  }

  @Test
  public void anOlderCallEndingLeavesTheRingingCallRinging() throws Exception {
    start();
    deviceRingtone();
    Telecom telecom = new Telecom();
    // An active older call plus a ringing newer one; ending the older call must leave the newer
    // call's ringtone and notification 1 in place.
    Call older = telecom.add(Call.STATE_ACTIVE, HANDLE);
    telecom.add(Call.STATE_RINGING, "tel:%2B375297654321");
    telecom.update(older, Call.STATE_DISCONNECTED, HANDLE, new DisconnectCause(DisconnectCause.REMOTE));
    assertNotNull("ringing", ReflectionHelpers.getStaticField(MyInCallService.class, "currentRingtone"));
    assertNotNull(notification(1));
  }

  @Test
  public void callBackPlacesTheCallAndLeavesThePendingCallScreenForJavaScript() {
    start();
    // CALL_PHONE is granted so ACTION_CALL can be started.
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    // Another app's intent to the exported activity places no call; the notification's alias does.
    Js.activity.newIntent(new Intent(app, MainActivity.class).putExtra("call_back_number", NUMBER));
    // Null: the plain MainActivity intent started no activity despite carrying the call-back
    // extra.
    assertNull(shadowOf(app).getNextStartedActivity());
    // The intent names the call-back component; newIntent hands it to the already running
    // activity.
    Intent callBack = new Intent().setClassName(app, MainActivity.CALL_BACK_COMPONENT);
    Js.activity.newIntent(new Intent(callBack).putExtra("call_back_number", NUMBER));
    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    // The number is Uri-encoded into the tel: URI so the plus sign survives.
    assertEquals("tel:" + Uri.encode(NUMBER), dial.getDataString());

    // Placing the call leaves a pending connected-call screen: the first check emits one outgoing
    // event and resolves true, the second finds nothing and resolves false.
    assertEquals(true, Js.call(p -> call.checkPendingConnectedCallScreen(p)).value);
    assertEquals(1, Js.events("ConnectedCallScreen").size());
    assertEquals(NUMBER, phoneNumber(Js.events("ConnectedCallScreen").get(0)));
    assertEquals(false, ((Map<?, ?>) Js.events("ConnectedCallScreen").get(0)).get("isIncoming"));
    assertEquals(false, Js.call(p -> call.checkPendingConnectedCallScreen(p)).value);

    // As the default dialer the call goes through Telecom.
    shadowOf(tm).setDefaultDialerPackage(app.getPackageName());
    Js.activity.newIntent(new Intent(callBack).putExtra("call_back_number", NUMBER));
    // getLastOutgoingCall records the address the app passed to TelecomManager.
    assertEquals(Uri.parse("tel:" + Uri.encode(NUMBER)), shadowOf(tm).getLastOutgoingCall().address);

    // A pending screen older than 10 s is dropped.
    app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
        .putLong("pending_connected_call_timestamp", System.currentTimeMillis() - 11_000).commit();
    // The timestamp written above is 11 000 ms old, past the 10 s limit, so the check resolves
    // false and no second event appears.
    assertEquals(false, Js.call(p -> call.checkPendingConnectedCallScreen(p)).value);
    assertEquals(1, Js.events("ConnectedCallScreen").size());
  }

  @Test
  public void callControlsFromJavaScript() throws Exception {
    start();
    // Without CALL_PHONE, makeCall rejects with PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", Js.call(p -> call.makeCall(NUMBER, p)).code);
    assertEquals(false, Js.call(p -> call.checkCallPermission(p)).value);
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    assertEquals(true, Js.call(p -> call.checkCallPermission(p)).value);
    assertEquals(true, Js.call(p -> call.makeCall(NUMBER, p)).value);
    assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

    Telecom telecom = new Telecom();
    // A ringing call gives the control methods a call to act on.
    telecom.add(Call.STATE_RINGING, HANDLE);
    assertEquals(true, Js.call(p -> call.answerCall(p)).value);
    assertEquals(true, Js.call(p -> call.setMuted(true, p)).value);
    assertEquals(true, Js.call(p -> call.holdCall(p)).value);
    assertEquals(true, Js.call(p -> call.unholdCall(p)).value);
    assertEquals(true, Js.call(p -> call.setSpeakerphoneOn(true, p)).value);
    assertEquals(true, Js.call(p -> call.playDtmfTone("5", p)).value);
    // playDtmfTone stops the tone later: stopDtmfTone is absent right after the call and present
    // after 150 ms of main-looper time.
    assertFalse(telecom.commands.contains("stopDtmfTone[1]"));
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    // Only a single DTMF character is accepted; x and 12 reject with INVALID_TONE and add no
    // command.
    assertEquals("INVALID_TONE", Js.call(p -> call.playDtmfTone("x", p)).code);
    assertEquals("INVALID_TONE", Js.call(p -> call.playDtmfTone("12", p)).code);
    assertEquals(true, Js.call(p -> call.endCall(p)).value);
    // Answering also routes to the earpiece, from the main looper, whenever that runs.
    java.util.List<String> sent = new java.util.ArrayList<>(telecom.commands);
    // The earpiece route is removed once, wherever it landed, so the remaining commands can be
    // compared in exact order.
    assertTrue(sent.remove("setAudioRoute[" + CallAudioState.ROUTE_EARPIECE + ", null]"));
    assertEquals(java.util.List.of("answerCall[1, 0]", "mute[true]", "holdCall[1]", "unholdCall[1]",
        "setAudioRoute[" + CallAudioState.ROUTE_SPEAKER + ", null]", "playDtmfTone[1, 5]", "stopDtmfTone[1]",
        "disconnectCall[1]"), sent);

    assertEquals(false, Js.call(p -> call.isDefaultDialer(p)).value);
    shadowOf(tm).setDefaultDialerPackage(app.getPackageName());
    assertEquals(true, Js.call(p -> call.isDefaultDialer(p)).value);

    assertEquals(true, Js.call(p -> call.startActivity(Intent.ACTION_DIAL, "tel:123", p)).value);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, started.getAction());
    assertEquals("tel:123", started.getDataString());
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
    // is checked.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void phoneStateRingingOpensTheAppAndIdleClosesTheCallScreen() {
    start();
    // The phone-state broadcast carries the RINGING state and the caller's number.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
    Js.idle();
    // RINGING opens MainActivity with incomingCall true and the number as extras.
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra("incomingCall", false));
    assertEquals(NUMBER, opened.getStringExtra("phoneNumber"));

    // IDLE needs no number; it yields one CallEnded event, a name separate from the lower-case
    // callEnded read in the missed-call test.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    Js.idle();
    assertEquals(1, Js.events("CallEnded").size());
  }

  @Test
  public void connectedCallScreenEventWaitsForReactAndFollowsTheBroadcast() {
    // Clears the companion's static pending event so a value left by an earlier test cannot be
    // delivered here.
    MainActivity.Companion.setPendingEventName(null);
    Intent screen = new Intent(app, MainActivity.class)
        .putExtra("show_connected_call_screen", true).putExtra("phone_number", NUMBER).putExtra("is_incoming", true);
    // The activity is built directly with the screen extras instead of start(), so the event stays
    // pending until React is ready; 4 s of main-looper time lets it go out.
    Js.activity = Robolectric.buildActivity(MainActivity.class, screen).setup();
    Js.idle();
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(1, Js.events("ConnectedCallScreen").size());
    assertEquals(true, ((Map<?, ?>) Js.events("ConnectedCallScreen").get(0)).get("isIncoming"));

    // An empty phone_number produces no event.
    Js.activity.newIntent(new Intent(app, MainActivity.class)
        .putExtra("show_connected_call_screen", true).putExtra("phone_number", ""));
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(1, Js.events("ConnectedCallScreen").size());

    // The broadcast path delivers after a delay: nothing at 499 ms, the event at 500 ms.
    app.sendBroadcast(new Intent(MainActivity.ACTION_SHOW_CONNECTED_CALL).putExtra("phone_number", "+375297654321"));
    Js.idle();
    ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
    assertEquals(1, Js.events("ConnectedCallScreen").size());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals("+375297654321", phoneNumber(Js.events("ConnectedCallScreen").get(1)));
    // Sent once: the later attempts and a resume find nothing pending.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    // Pausing and resuming runs the resume path, which must find nothing pending either.
    Js.activity.pause().resume();
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(2, Js.events("ConnectedCallScreen").size());
  }

  @Test
  public void bootRegistersThePhoneAccountOnlyWhenMissing() {
    // The handle must match the one the boot handling registers: MyConnectionService's component
    // and the same account id.
    PhoneAccountHandle handle = new PhoneAccountHandle(
        new ComponentName(app, "com.calrodor.calllogapp.MyConnectionService"), "BPKMobile_PhoneAccount");
    // MY_PACKAGE_REPLACED leaves the account unregistered.
    app.sendBroadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
    Js.idle();
    assertNull(tm.getPhoneAccount(handle));

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Js.idle();
    PhoneAccount account = tm.getPhoneAccount(handle);
    assertEquals("aiProm Mobile", account.getLabel().toString());
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER));

    // An account already registered under the handle is kept: its label stays "kept" after another
    // boot.
    tm.registerPhoneAccount(PhoneAccount.builder(handle, "kept").build());
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Js.idle();
    assertEquals("kept", tm.getPhoneAccount(handle).getLabel().toString());
  }

  @Test
  public void connectionServiceMakesConnectionsThatTheInCallServiceAnswers() throws Exception {
    // The service is built on its own; it needs no React context.
    MyConnectionService service = Robolectric.buildService(MyConnectionService.class).create().get();
    PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), "BPKMobile_PhoneAccount");
    Connection outgoing = service.onCreateOutgoingConnection(handle,
        new ConnectionRequest(handle, Uri.parse("tel:" + NUMBER), new Bundle()));
    assertEquals(Connection.STATE_DIALING, outgoing.getState());
    assertEquals(Uri.parse("tel:" + NUMBER), outgoing.getAddress());
    // Creating a connection makes it MyInCallService's current connection.
    assertSame(outgoing, MyInCallService.getCurrentConnection());

    Telecom telecom = new Telecom();
    telecom.add(Call.STATE_RINGING, HANDLE);
    // With a ringing call present the method reports true, and after idle the current connection,
    // the outgoing one, is ACTIVE.
    assertTrue(MyInCallService.answerActiveCallIfNeeded());
    Js.idle();
    assertEquals(Connection.STATE_ACTIVE, outgoing.getState());

    Connection incoming = service.onCreateIncomingConnection(handle,
        new ConnectionRequest(handle, Uri.parse("tel:" + NUMBER), new Bundle()));
    assertEquals(Connection.STATE_RINGING, incoming.getState());
    // onReject is called directly, as Telecom would, and leaves the connection disconnected with
    // the REJECTED code.
    incoming.onReject();
    assertEquals(Connection.STATE_DISCONNECTED, incoming.getState());
    assertEquals(DisconnectCause.REJECTED, incoming.getDisconnectCause().getCode());
  }
}
