/*
 * Runs the Kokoro voice end to end through the BpkSherpa module, the way JavaScript calls it,
 * using the `Js` helpers and SherpaTest's list of reported states. Each test starts the host,
 * registers the Sherpa service and writes KokoroBundle's files to `tts/kokoro-ru-v1.0` under the
 * app's files dir before any call. The first test follows preload, voice choice, phonemization,
 * speech, audio output and bundle status. The second breaks the vocab so synthesis fails and the
 * Irina bundle takes over. `tearDown` deletes the kokoro bundle and then stops the host.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrodor.calllogapp.tts.kokoro.KokoroTts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Kokoro voice through BpkSherpa as JavaScript calls it. espeak-ng's JNI library binds to the
 * first class loader that loads it, so every test that reaches it runs in the default sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class KokoroTest {
  @After
  public void tearDown() {
    SherpaModule sherpa = Js.module("BpkSherpa");
    // The bundle is deleted before `Js.stop`, while the module can still handle the call.
    Js.call(p -> sherpa.ttsDeleteBundle("kokoro", p));
    Js.stop();
  }

  @Test
  public void kokoroVoiceSpeaksThroughEspeakPhonemesAndOnnxRuntime() throws Exception {
    Js.start();
    Js.registerSherpaService();
    SherpaModule sherpa = Js.module("BpkSherpa");
    Context app = RuntimeEnvironment.getApplication();
    KokoroBundle.write(new File(app.getFilesDir(), "tts/kokoro-ru-v1.0"));
    AtomicInteger bytes = new AtomicInteger();
    // Counts the bytes written to any AudioTrack. The listener is registered through a static
    // method, so the `finally` block removes it even when an assert fails.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, f) -> bytes.addAndGet(data.length);
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      assertEquals(true, Js.call(p -> sherpa.ttsPreloadVoice("kokoro", "v2", p)).value);
      // The preload reports "loading" and then "idle", the first two of the five states checked
      // below.
      Js.waitFor("loaded", () -> SherpaTest.states().contains("idle"));
      assertEquals("v2", Js.call(p -> sherpa.ttsSetVoice("v2", p)).value);
      // An unknown voice id falls back to "v1", the manifest entry marked as default.
      assertEquals("v1", Js.call(p -> sherpa.ttsSetVoice("unknown", p)).value);

      // Stress marks, real espeak-ng phonemes, then the stressed vowel lengthened.
      KokoroTts kokoro = KokoroTts.Companion.ensure(app.getFilesDir(), "v1", 1);
      // "Привет" gets its stress from the dictionary ("прив+ет"), espeak-ng turns it into
      // phonemes, and the stressed vowel is lengthened to "eː".
      assertEquals("prʲivʲˈeːt", kokoro.phonemize("Привет"));

      assertEquals(true, Js.call(p -> sherpa.ttsSpeak("Привет, мир.", p)).value);
      Js.waitFor("spoken", () -> SherpaTest.states().size() == 5);
      // "preparing", "playing" and "idle" come from the speech call, after the two states from the
      // preload.
      assertEquals(List.of("loading", "idle", "preparing", "playing", "idle"), SherpaTest.states());
      for (Object e : Js.events("sherpa.tts-state")) assertEquals("kokoro", ((Map<?, ?>) e).get("engine"));
      assertTrue(bytes.get() > 0);

      JSONObject status = new JSONObject((String) Js.call(p -> sherpa.ttsBundleStatus(p)).value);
      JSONArray voices = status.getJSONObject("bundles").getJSONObject("kokoro").getJSONArray("voices");
      // Voices are listed in manifest order. v2 shows as downloaded because KokoroBundle wrote
      // `voices/v2.bin`.
      assertEquals("v1", voices.getJSONObject(0).getString("id"));
      assertEquals("v2", voices.getJSONObject(1).getString("id"));
      assertTrue(voices.getJSONObject(1).getBoolean("downloaded"));
      assertEquals("kokoro", status.getString("lastEngine"));
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }

  @Test
  public void kokoroFailingBeforeAnyAudioFallsBackToTheIrinaVoice() throws Exception {
    Js.start();
    Js.registerSherpaService();
    SherpaModule sherpa = Js.module("BpkSherpa");
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    File kokoro = new File(files, "tts/kokoro-ru-v1.0");
    KokoroBundle.write(kokoro);
    // No phoneme has a token id, so the first chunk fails to synthesize.
    java.nio.file.Files.writeString(new File(kokoro, "kokoro-config.json").toPath(), "{\"vocab\":{\"#\":1}}");
    SherpaTest.writeIrinaBundle(new File(files, "tts/irina-v1.0"));
    assertEquals(true, Js.call(p -> sherpa.ttsSpeak("Привет.", p)).value);
    Js.waitFor("spoken", () -> SherpaTest.states().size() == 4);
    // "preparing" appears twice, once for Kokoro and once for the fallback, and the last event
    // (index 3) names the piper engine.
    assertEquals(List.of("preparing", "preparing", "playing", "idle"), SherpaTest.states());
    assertEquals("piper", ((Map<?, ?>) Js.events("sherpa.tts-state").get(3)).get("engine"));
  }
}
