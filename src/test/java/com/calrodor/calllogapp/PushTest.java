/*
 * Tests the push path through the BpkUnifiedPush module. A distributor is registered through the
 * shadow package manager, and its broadcasts are delivered to the app. The tests check the
 * notifications, the debounced summary (id 999999), the inbox and the JavaScript events;
 * suppression for the user's own conferences and the open chat; and the app's own WebSocket
 * service through a MockWebServer behind a TCP relay that can drop sockets. They also cover
 * battery-optimisation prompts and spoken announcements, recorded by a proxy on the SherpaService
 * binder. `setUp` installs the keystore provider before the host starts.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IInterface;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.calrodor.calllogapp.push.PushDismissReceiver;
import com.calrodor.calllogapp.push.PushRestartReceiver;
import com.calrodor.calllogapp.push.PushWebSocketService;
import com.calrodor.calllogapp.push.UnifiedPushModule;
import com.calrodor.calllogapp.shadows.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Push through the UnifiedPush connector, the own WebSocket service and BpkUnifiedPush. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String DISTRIBUTOR = "org.example.distributor";
  private Application app;
  private UnifiedPushModule push;
  private NotificationManager nm;

  @Before
  public void setUp() {
    AndroidKeyStoreProvider.install();
    Js.start();
    app = RuntimeEnvironment.getApplication();
    push = Js.module("BpkUnifiedPush");
    nm = app.getSystemService(NotificationManager.class);
  }

  @After
  public void tearDown() {
    Js.stop();
  }

  /** The distributor app: installed with its REGISTER receiver, and the app registered with it. */
  private String registerWithDistributor() {
    ComponentName receiver = new ComponentName(DISTRIBUTOR, DISTRIBUTOR + ".Receiver");
    // The receiver must be exported and carry the REGISTER filter, or `getDistributors` does not
    // list it.
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver).exported = true;
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
        new IntentFilter("org.unifiedpush.android.distributor.REGISTER"));
    assertEquals(List.of(DISTRIBUTOR), Js.call(p -> push.getDistributors(p)).value);
    assertEquals(true, Js.call(p -> push.saveDistributor(DISTRIBUTOR, p)).value);
    Js.Result registered = Js.call(p -> push.register(p));
    assertEquals(registered.message, true, registered.value);
    Intent registration = null;
    // Keeps the last REGISTER broadcast. Its token must accompany every later delivery for the app
    // to accept it.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if ("org.unifiedpush.android.distributor.REGISTER".equals(i.getAction())) registration = i;
    }
    assertNotNull(registration);
    assertEquals(DISTRIBUTOR, registration.getPackage());
    return registration.getStringExtra("token");
  }

  /** What the distributor sends to the app. */
  private void deliver(String action, String token, String body) {
    Intent intent = new Intent("org.unifiedpush.android.connector." + action).setPackage(app.getPackageName());
    intent.putExtra("token", token);
    // The body is sent as UTF-8 bytes under "bytesMessage" and left out when null. Only
    // NEW_ENDPOINT carries an endpoint.
    if (body != null) intent.putExtra("bytesMessage", body.getBytes(StandardCharsets.UTF_8));
    if (action.equals("NEW_ENDPOINT")) intent.putExtra("endpoint", "https://push.example/up/abc");
    app.sendBroadcast(intent);
    Js.idle();
  }

  private List<StatusBarNotification> pushNotifications() {
    List<StatusBarNotification> out = new ArrayList<>();
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      // Leaves out the summary (id 999999) and anything off the "push" channel.
      if (n.getId() != 999999 && "push".equals(n.getNotification().getChannelId())) out.add(n);
    }
    return out;
  }

  private StatusBarNotification summary() {
    for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == 999999) return n;
    return null;
  }

  @Test
  public void unifiedPushShowsNotificationFillsInboxAndTellsJavaScript() throws Exception {
    String token = registerWithDistributor();
    deliver("NEW_ENDPOINT", token, null);
    assertEquals("https://push.example/up/abc", Js.call(p -> push.getSavedEndpoint(p)).value);

    deliver("MESSAGE", token, "{\"title\":\"Иван\",\"message\":\"Привет\",\"dialogId\":42,\"group\":\"g1\",\"priority\":5}");
    deliver("MESSAGE", token, "просто текст");
    // The empty body shows nothing, so three deliveries give two notifications.
    deliver("MESSAGE", token, "");

    List<StatusBarNotification> shown = pushNotifications();
    assertEquals(2, shown.size());
    // The lower id is taken as the JSON message, which was delivered first.
    Notification json = shown.get(0).getId() < shown.get(1).getId() ? shown.get(0).getNotification() : shown.get(1).getNotification();
    Notification text = json == shown.get(0).getNotification() ? shown.get(1).getNotification() : shown.get(0).getNotification();
    assertEquals("push", json.getChannelId());
    assertEquals("Иван", json.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Привет", json.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent open = shadowOf(json.contentIntent).getSavedIntent();
    // The deep link is built from the payload's dialogId and group and opens MainActivity.
    assertEquals("aiprom://chat?dialogId=42&group=g1", open.getDataString());
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // A plain-text body gets a fixed title and the whole body as its text.
    assertEquals("pushapp.example", text.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("просто текст", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    assertNull(summary());
    // The summary appears only after the debounce, so it is absent right after delivery and counts
    // 2 after 500 ms.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(2, summary().getNotification().number);

    List<Object> messages = Js.events("BpkPush.message");
    assertEquals(2, messages.size());
    assertEquals("просто текст", ((Map<?, ?>) messages.get(1)).get("body"));
    List<?> inbox = (List<?>) Js.call(p -> push.getRecentPushes(p)).value;
    assertEquals(2, inbox.size());
    assertEquals("просто текст", ((Map<?, ?>) inbox.get(1)).get("body"));

    // Swiping one away recounts the summary after the debounce.
    nm.cancel(shown.get(0).getId());
    // The receiver runs with an empty intent; after the debounce the summary counts only the
    // notification still active.
    new PushDismissReceiver().onReceive(app, new Intent());
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(1, summary().getNotification().number);

    assertEquals(true, Js.call(p -> push.clearRecentPushes(p)).value);
    assertEquals(0, ((List<?>) Js.call(p -> push.getRecentPushes(p)).value).size());

    // UNREGISTERED clears the saved endpoint.
    deliver("UNREGISTERED", token, null);
    assertNull(Js.call(p -> push.getSavedEndpoint(p)).value);
    assertEquals(true, Js.call(p -> push.unregister(p)).value);
  }

  @Test
  public void ownConferenceAndViewedEntityPushesAreSuppressed() {
    String token = registerWithDistributor();
    Js.call(p -> push.setOwnConfFilter("{\"own\":[\"c7\"],\"global\":false}", p));
    deliver("MESSAGE", token, "{\"category\":\"conferences\",\"conferenceId\":\"c7\",\"message\":\"Началась\"}");
    // The conference is in the "own" list, so its message shows nothing.
    assertEquals(0, pushNotifications().size());

    Js.call(p -> push.setUiContext("chat", "42", p));
    deliver("MESSAGE", token, "{\"dialogId\":42,\"message\":\"Уже открыт\"}");
    // The same dialog is open in the foreground, so its message is suppressed.
    assertEquals(0, pushNotifications().size());

    // The same chat while the app is in the background is shown.
    Js.activity.pause();
    deliver("MESSAGE", token, "{\"dialogId\":42,\"message\":\"В фоне\"}");
    assertEquals(1, pushNotifications().size());
    // The inbox holds one entry, the message shown in the background; the two suppressed ones were
    // not stored.
    assertEquals(0, ((List<?>) Js.call(p -> push.getRecentPushes(p)).value).size() - 1);
  }

  @Test
  public void ownWebSocketServiceDeliversReconnectsWithCursorAndRestarts() throws Exception {
    MockWebServer server = new MockWebServer();
    // Three upgrades are queued: the first sends message m1, the second answers the reconnect
    // after the drop, and the third answers the move to the new path.
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override
      public void onOpen(WebSocket ws, Response response) {
        ws.send("{\"event\":\"message\",\"id\":\"m1\",\"message\":\"{\\\"title\\\":\\\"WS\\\",\\\"message\\\":\\\"По сокету\\\"}\"}");
      }
    }));
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {}));
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {}));
    server.start(0);
    // The service connects through the relay, so `drop()` cuts its socket while the server keeps
    // running.
    try (Relay relay = new Relay(server.getPort())) {
      String url = "ws://127.0.0.1:" + relay.port() + "/ws?topic=t1";
      assertEquals(true, Js.call(p -> push.startOwnPushService("t1", url, p)).value);
      Intent start = shadowOf(app).getNextStartedService();
      ServiceController<PushWebSocketService> service =
          Robolectric.buildService(PushWebSocketService.class, start).create().startCommand(0, 1);
      assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

      assertEquals("/ws?topic=t1", server.takeRequest(10, TimeUnit.SECONDS).getPath());
      Js.waitFor("pushed message", () -> Js.events("BpkPush.message").size() == 1);
      assertEquals("m1", ((Map<?, ?>) Js.events("BpkPush.message").get(0)).get("id"));
      assertEquals(1, pushNotifications().size());

      // The server drops the socket: the reconnect after the backoff carries the cursor.
      relay.drop();
      Js.waitFor("reconnect", () -> {
        // Each poll advances the main looper by 5 s, so the reconnect backoff passes in simulated
        // time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return server.getRequestCount() >= 2;
      });
      // The reconnect adds `since=m1`, the id of the last message received.
      assertEquals("/ws?topic=t1&since=m1", server.takeRequest(10, TimeUnit.SECONDS).getPath());

      // The same topic on a new server address moves the socket there.
      String moved = "ws://127.0.0.1:" + relay.port() + "/v2?topic=t1";
      assertEquals(true, Js.call(p -> push.startOwnPushService("t1", moved, p)).value);
      service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
      // The new URL keeps the cursor: the socket moves to the "/v2" path with `since=m1`.
      assertEquals("/v2?topic=t1&since=m1", server.takeRequest(10, TimeUnit.SECONDS).getPath());

      // The restart alarm starts the service again from the saved settings.
      new PushRestartReceiver().onReceive(app, new Intent());
      Intent restart = shadowOf(app).getNextStartedService();
      assertEquals("t1", restart.getStringExtra("topic"));
      assertEquals(moved, restart.getStringExtra("wsUrl"));

      assertEquals(true, Js.call(p -> push.stopOwnPushService(p)).value);
      Intent stop = shadowOf(app).getNextStartedService();
      assertEquals(PushWebSocketService.ACTION_STOP, stop.getAction());
      service.withIntent(stop).startCommand(0, 2);
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      // A stop reaching a service that is not in the foreground yet still enters it first.
      PushWebSocketService fresh = Robolectric.buildService(PushWebSocketService.class, stop).create().startCommand(0, 1).get();
      assertTrue(shadowOf(fresh).getLastForegroundNotificationId() != 0);
      assertTrue(shadowOf(fresh).isStoppedBySelf());
      new PushRestartReceiver().onReceive(app, new Intent());
      // After the stop, the restart receiver starts nothing.
      assertNull(shadowOf(app).getNextStartedService());
      service.destroy();
    } finally {
      server.shutdown();
    }
  }

  /** A TCP relay in front of the push server; dropping it cuts the open sockets. */
  private static final class Relay implements java.io.Closeable {
    /**
     * Listens on a free loopback port with a backlog of 50. Closing it makes `accept` throw, which
     * ends the accept thread.
     */
    private final java.net.ServerSocket listen = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    /**
     * Copy-on-write, because the accept thread adds sockets while `drop` iterates over them on the
     * test thread.
     */
    private final List<java.net.Socket> open = new java.util.concurrent.CopyOnWriteArrayList<>();

    Relay(int target) throws java.io.IOException {
      // Each client gets its own upstream socket and one pipe thread for each direction.
      new Thread(() -> {
        try {
          while (true) {
            java.net.Socket client = listen.accept();
            java.net.Socket upstream = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), target);
            open.add(client);
            open.add(upstream);
            pipe(client, upstream);
            pipe(upstream, client);
          }
        } catch (java.io.IOException closed) {
          // The relay was closed.
        }
      }, "relay").start();
    }

    int port() {
      return listen.getLocalPort();
    }

    private void pipe(java.net.Socket from, java.net.Socket to) {
      new Thread(() -> {
        try {
          from.getInputStream().transferTo(to.getOutputStream());
        } catch (java.io.IOException cut) {
          // Dropped.
        }
        // When either direction ends, both sockets are closed, which also ends the opposite pipe.
        quietly(from);
        quietly(to);
      }, "relay-pipe").start();
    }

    void drop() {
      for (java.net.Socket s : open) quietly(s);
      open.clear();
    }

    @Override
    public void close() {
      quietly(listen);
      drop();
    }

    private static void quietly(java.io.Closeable c) {
      try {
        c.close();
      } catch (java.io.IOException ignored) {
        // Already closed.
      }
    }
  }

  @Test
  public void batteryOptimizationChecksAndRequest() {
    assertEquals(false, Js.call(p -> push.isIgnoringBatteryOptimizations(p)).value);
    // Not yet exempt, so the request opens the system prompt and returns true.
    assertEquals(true, Js.call(p -> push.requestIgnoreBatteryOptimizations(p)).value);
    Intent prompt = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
    assertEquals("package:" + app.getPackageName(), prompt.getDataString());

    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertEquals(true, Js.call(p -> push.isIgnoringBatteryOptimizations(p)).value);
    // Once exempt, the request opens nothing and returns false.
    assertEquals(false, Js.call(p -> push.requestIgnoreBatteryOptimizations(p)).value);
  }

  @Test
  public void voiceAnnouncesComposedPhraseThroughSherpaService() throws Exception {
    // The spy must be bound before registering, so every later call to SherpaService goes through
    // it.
    List<String> calls = spyOnSherpaService();
    String token = registerWithDistributor();
    assertEquals(true, Js.call(p -> push.setPushVoicePrefs(true, false, true, true, "irina",
        "{\"g1\":\"Отдел продаж\"}", "g0", true, true, p)).value);
    Js.idle();
    // Enabling voice preferences only preloads the "irina" voice on the piper engine.
    assertEquals(List.of("ttsPreloadVoice piper irina"), calls);

    Js.activity.pause();
    deliver("MESSAGE", token, "{\"category\":\"chats\",\"title\":\"Иван\",\"message\":\"Привет\",\"dialogId\":1,\"group\":\"g1\"}");
    // The spoken phrase joins "Сообщение" for a chats push, the name mapped to group g1, and the
    // message text, leaving out the title. The voice is set just before speaking.
    assertEquals("ttsSpeak Сообщение. Отдел продаж. Привет", calls.get(calls.size() - 1));
    assertEquals("setTtsVoice irina", calls.get(calls.size() - 2));

    assertEquals(true, Js.call(p -> push.setPushVoicePrefs(false, true, false, false, "irina", "", null, true, false, p)).value);
    // Turning voice off releases the text-to-speech engine.
    assertEquals("ttsRelease", calls.get(calls.size() - 1));

    // Vibration turned off once the channel exists: later pushes go to a channel that does not
    // vibrate, and it stays.
    deliver("MESSAGE", token, "{\"message\":\"Тихо\"}");
    String channel = newestChannel();
    assertFalse(nm.getNotificationChannel(channel).shouldVibrate());
    deliver("MESSAGE", token, "{\"message\":\"Ещё\"}");
    assertEquals(channel, newestChannel());
  }

  private String newestChannel() {
    StatusBarNotification newest = null;
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      // Picks the highest id other than the summary, which is taken to be the latest push.
      if (n.getId() != 999999 && (newest == null || n.getId() > newest.getId())) newest = n;
    }
    return newest.getNotification().getChannelId();
  }

  /** Binds SherpaService for the host and records the calls that reach its binder. */
  private static List<String> spyOnSherpaService() {
    SherpaService service = Robolectric.setupService(SherpaService.class);
    ISherpaService real = ISherpaService.Stub.asInterface(service.onBind(null));
    List<String> calls = new ArrayList<>();
    // Records each tts call and `setTtsVoice` as its name followed by its arguments; `trim` drops
    // the trailing space when there are none. Every call is then forwarded to the real binder
    // interface.
    ISherpaService spy = (ISherpaService) Proxy.newProxyInstance(ISherpaService.class.getClassLoader(),
        new Class<?>[] {ISherpaService.class}, (proxy, method, args) -> {
          if (method.getName().startsWith("tts") || method.getName().equals("setTtsVoice")) {
            calls.add((method.getName() + " " + String.join(" ", args == null ? new String[0]
                : java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new))).trim());
          }
          return method.invoke(real, args);
        });
    // AIDL's `asInterface` returns what `queryLocalInterface` gives, so clients of this binder get
    // the spy directly, with no IPC.
    Binder binder = new Binder() {
      @Override
      public IInterface queryLocalInterface(String descriptor) {
        return spy;
      }
    };
    Application app = RuntimeEnvironment.getApplication();
    // Any bind to SherpaService with this intent is routed to the spying binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SherpaService.class),
        new ComponentName(app, SherpaService.class), binder);
    return calls;
  }
}
