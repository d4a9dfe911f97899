/*
 * Checks the speech modules through their public methods: file and streamed transcription,
 * recorder audio joining the streaming recognizer, voice synthesis from a bundle on disk, and WAV
 * recording with model copying. Input comes from Wav tones and from RecorderSource, and AudioTrack
 * output is caught with Robolectric's listener. Assertions cover both returned values and emitted
 * events.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.bridge.WritableNativeArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Speech through BpkSherpa as JavaScript calls it, with SherpaService behind its binder. */
@RunWith(RobolectricTestRunner.class)
public class SherpaTest {
  private SherpaModule sherpa;
  private Context app;

  @Before
  public void setUp() {
    Js.start();
    Js.registerSherpaService();
    sherpa = Js.module("BpkSherpa");
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // Releases both the recognizer and the voice, even after a failed test, so the next test
    // starts with nothing loaded.
    Js.call(p -> sherpa.release(p));
    Js.call(p -> sherpa.ttsRelease(p));
    Js.stop();
  }

  @Test
  public void transcribesWavFileIntoOneTokenPerVoicedRun() throws Exception {
    File wav = new File(app.getCacheDir(), "two-bursts.wav");
    // 300 ms of silence, two 400 ms bursts split by 500 ms, then 300 ms of silence, giving 30400
    // samples with two voiced runs against the two-word text expected.
    Wav.write(wav, Wav.bursts(16000, 300, 400, 500, 400, 300), 16000);

    // Transcribing loads the model on demand: it is unloaded before and loaded after.
    assertEquals(false, Js.call(p -> sherpa.isModelLoaded(p)).value);
    assertEquals("привет мир", Js.call(p -> sherpa.transcribe(wav.getAbsolutePath(), p)).value);
    assertEquals(true, Js.call(p -> sherpa.isModelLoaded(p)).value);

    assertEquals("FILE_NOT_FOUND", Js.call(p -> sherpa.transcribe("/no/such.wav", p)).code);
    // A truncated WAV whose header still counts the lost audio.
    try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(wav, "rw")) {
      // Offset 40 holds the data-chunk size, and these little-endian bytes set it to 0x10000000,
      // far beyond the 60800 data bytes present; the same text is still expected.
      raf.seek(40);
      raf.write(new byte[] {0, 0, 0, 0x10});
    }
    assertEquals("привет мир", Js.call(p -> sherpa.transcribe(wav.getAbsolutePath(), p)).value);

    assertEquals(true, Js.call(p -> sherpa.release(p)).value);
    assertEquals(false, Js.call(p -> sherpa.isModelLoaded(p)).value);
    // Preload returns true before loading ends, so the test polls until the model reports loaded.
    assertEquals(true, Js.call(p -> sherpa.preload(p)).value);
    Js.waitFor("model loaded", () -> Boolean.TRUE.equals(Js.call(p -> sherpa.isModelLoaded(p)).value));
  }

  @Test
  public void streamsChunksFromJavaScriptAndTheRecorderWithPartialEvents() throws Exception {
    assertEquals(true, Js.call(p -> sherpa.startStreaming(p)).value);
    // 200 ms of silence, a 300 ms burst and 1000 ms of silence make 24000 samples, sent as fifteen
    // 1600-sample chunks.
    short[] signal = Wav.bursts(16000, 200, 300, 1000);
    for (int off = 0; off < signal.length; off += 1600) {
      WritableNativeArray chunk = new WritableNativeArray();
      for (int i = off; i < off + 1600; i++) chunk.add((int) signal[i]);
      assertEquals(true, Js.call(p -> sherpa.feedAudioChunk(chunk, 16000, p)).value);
    }
    Js.idle();
    List<Object> partials = Js.events("sherpa.stt-partial");
    // One partial event is expected per chunk (24000 / 1600 = 15), and the last is flagged as an
    // endpoint.
    assertEquals(signal.length / 1600, partials.size());
    Map<?, ?> last = (Map<?, ?>) partials.get(partials.size() - 1);
    assertEquals("привет", last.get("text"));
    assertEquals(true, last.get("isEndpoint"));

    // The recorder's chunks reach the same stream through the cached binder.
    AtomicInteger reads = new AtomicInteger();
    // Amplitude is 0.5 until the lambda's own counter reaches 10, which covers nine reads, and
    // silence after that.
    RecorderSource.feed(n -> reads.incrementAndGet() < 10 ? 0.5 : 0.0);
    BpkWhisperModule whisper = Js.module("BpkWhisper");
    Js.call(p -> whisper.startRecording(p));
    Js.waitFor("recorder reads", () -> reads.get() > 30);
    Js.call(p -> whisper.stopRecording(p));

    // Finishing returns the whole text, then emits a last partial with empty text flagged as an
    // endpoint.
    assertEquals("привет мир", Js.call(p -> sherpa.finishStreaming(p)).value);
    Js.idle();
    partials = Js.events("sherpa.stt-partial");
    Map<?, ?> fin = (Map<?, ?>) partials.get(partials.size() - 1);
    assertEquals("", fin.get("text"));
    assertEquals(true, fin.get("isEndpoint"));
  }

  @Test
  public void irinaVoiceSpeaksFromItsBundleAndReportsItsStates() throws Exception {
    List<byte[]> written = new ArrayList<>();
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      // With no bundle on disk, preload still returns true but emits an error state with reason
      // no_bundle.
      assertEquals(true, Js.call(p -> sherpa.ttsPreload(p)).value);
      Js.waitFor("error", () -> states().contains("error"));
      assertEquals("no_bundle", ((Map<?, ?>) Js.events("sherpa.tts-state").get(0)).get("reason"));

      File root = new File(app.getFilesDir(), "tts/irina-v1.0");
      writeIrinaBundle(root);
      // Clearing earlier events lets states() see only the load and speech that follow.
      Js.context().getEmittedEvents().clear();
      assertEquals(true, Js.call(p -> sherpa.ttsPreload(p)).value);
      Js.waitFor("loaded", () -> states().contains("idle"));
      assertEquals("irina", Js.call(p -> sherpa.ttsSetVoice("irina", p)).value);
      assertEquals(true, Js.call(p -> sherpa.ttsSpeak("Привет", p)).value);
      Js.waitFor("spoken", () -> states().size() == 5);
      // Loading ends in idle, then the utterance runs preparing, playing and idle; every event
      // names the piper engine.
      assertEquals(List.of("loading", "idle", "preparing", "playing", "idle"), states());
      for (Object e : Js.events("sherpa.tts-state")) assertEquals("piper", ((Map<?, ?>) e).get("engine"));
      int bytes = 0;
      for (byte[] b : written) bytes += b.length;
      // 16-bit output at 22050 Hz for 360 ms: 22050*6*60/1000 = 7938 samples, times 2 bytes =
      // 15876 bytes.
      assertEquals(22050 * 6 * 60 / 1000 * 2, bytes);
      assertEquals(true, Js.call(p -> sherpa.ttsStop(p)).value);

      JSONObject irina = new JSONObject((String) Js.call(p -> sherpa.ttsBundleStatus(p)).value)
          .getJSONObject("bundles").getJSONObject("irina");
      assertTrue(irina.getBoolean("present") && irina.getBoolean("ready"));
      assertEquals("irina", irina.getJSONArray("voices").getJSONObject(0).getString("id"));
      assertTrue(irina.getJSONArray("voices").getJSONObject(0).getBoolean("downloaded"));

      File wav = new File(app.getCacheDir(), "preview.wav");
      // A 0 ms silence then a 100 ms burst gives 1600 samples, so playback writes 3200 bytes.
      Wav.write(wav, Wav.bursts(16000, 0, 100), 16000);
      written.clear();
      Js.context().getEmittedEvents().clear();
      assertEquals(true, Js.call(p -> sherpa.ttsPlayWav(wav.getAbsolutePath(), p)).value);
      Js.waitFor("preview", () -> states().size() == 2);
      // WAV preview skips loading and preparing, and emits only playing then idle.
      assertEquals(List.of("playing", "idle"), states());
      assertEquals(3200, written.stream().mapToInt(b -> b.length).sum());

      byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(wav.toPath()));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02x", b));
      // The module's hash must equal the lowercase hex SHA-256 of the file's bytes.
      assertEquals(hex.toString(), Js.call(p -> sherpa.ttsFileSha256(wav.getAbsolutePath(), p)).value);

      assertEquals(true, Js.call(p -> sherpa.ttsDeleteBundle("irina", p)).value);
      assertFalse(root.exists());
      // The first delete removes the bundle folder; the second finds nothing and returns false.
      assertEquals(false, Js.call(p -> sherpa.ttsDeleteBundle("irina", p)).value);
    } finally {
      // The listener is static Robolectric state, so it is removed even when an assertion fails.
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }

  @Test
  public void recordsWavWithAmplitudeEventsAndCachesModels() throws Exception {
    RecorderSource.feed(n -> 0.25);
    BpkWhisperModule whisper = Js.module("BpkWhisper");
    String path = (String) Js.call(p -> whisper.startRecording(p)).value;
    Js.waitFor("amplitude events", () -> Js.events("bpkwhisper.amplitude").size() >= 3);
    assertEquals(path, Js.call(p -> whisper.stopRecording(p)).value);

    byte[] wav = Files.readAllBytes(new File(path).toPath());
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    assertTrue(wav.length > 44);
    // The header must match the final file: RIFF size at offset 4 is length minus 8, data size at
    // 40 is length minus 44, and the rate at 24 is 16000.
    assertEquals(wav.length - 8, b.getInt(4));
    assertEquals(wav.length - 44, b.getInt(40));
    assertEquals(16000, b.getInt(24));
    double rms = (Double) Js.events("bpkwhisper.amplitude").get(0);
    // A sine's RMS is its peak over √2: 0.25 * 32767 / 1.414 ≈ 5792, allowed to be off by 300.
    assertEquals(0.25 * 32767 / Math.sqrt(2), rms, 300);
    assertEquals((double) wav.length, Js.call(p -> whisper.getFileSize(path, p)).value);
    // A missing file gives a size of -1.0.
    assertEquals(-1.0, Js.call(p -> whisper.getFileSize("/no/such", p)).value);
    assertTrue((Double) Js.call(p -> whisper.getDeviceRamMb(p)).value >= 0);

    String model = (String) Js.call(p -> whisper.ensureModelCopied("ggml-tiny.bin", p)).value;
    assertEquals("stand-in whisper model bytes\n", new String(Files.readAllBytes(new File(model).toPath())));
    Files.write(new File(model).toPath(), "cached".getBytes());
    // After the copy is overwritten, a second call returns the same path and keeps the new
    // content, so an existing copy is reused rather than copied again.
    assertEquals(model, Js.call(p -> whisper.ensureModelCopied("ggml-tiny.bin", p)).value);
    assertEquals("cached", new String(Files.readAllBytes(new File(model).toPath())));
    new File(model).delete();
    assertEquals("COPY_FAILED", Js.call(p -> whisper.ensureModelCopied("missing.bin", p)).code);
  }

  /**
   * Collects the state field of each tts-state event, in the order emitted.
   */
  static List<String> states() {
    List<String> out = new ArrayList<>();
    for (Object e : Js.events("sherpa.tts-state")) out.add((String) ((Map<?, ?>) e).get("state"));
    return out;
  }

  /**
   * Lays out a bundle with a manifest naming the model file and voice irina, a .ready marker, the
   * model, tokens and an espeak-data zip holding one phontab entry.
   */
  static void writeIrinaBundle(File root) throws Exception {
    root.mkdirs();
    Files.writeString(new File(root, "manifest.json").toPath(),
        "{\"version\":\"1.0\",\"model\":{\"file\":\"ru_RU-irina-medium.onnx\"},\"voices\":[{\"id\":\"irina\",\"label\":\"Ирина\"}]}");
    Files.writeString(new File(root, ".ready").toPath(), "");
    Files.writeString(new File(root, "ru_RU-irina-medium.onnx").toPath(), "stand-in piper model");
    Files.writeString(new File(root, "tokens.txt").toPath(), "_ 0\na 1\n");
    try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(new File(root, "espeak-data.zip")))) {
      zip.putNextEntry(new ZipEntry("espeak-data/"));
      zip.closeEntry();
      zip.putNextEntry(new ZipEntry("espeak-data/phontab"));
      zip.write("stand-in".getBytes());
      zip.closeEntry();
    }
  }
}
