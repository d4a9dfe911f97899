/*
 * Tests each stage Kokoro speech passes through on its own: stress marks, respelling, phonemes,
 * chunks, token ids, the binary stress dictionary, vowel reduction and the engine's normalised
 * output. Files come from a TemporaryFolder per test, with the stress dictionary and the ONNX
 * model written by KokoroBundle. The phonemizer test hands EspeakPhonemizer a lambda in place of a
 * real phonemizer.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.calrodor.calllogapp.tts.kokoro.KokoroEngine;
import com.calrodor.calllogapp.tts.kokoro.g2p.EspeakPhonemizer;
import com.calrodor.calllogapp.tts.kokoro.g2p.OrthoepicRespeller;
import com.calrodor.calllogapp.tts.kokoro.g2p.PhonemeChunker;
import com.calrodor.calllogapp.tts.kokoro.g2p.SortedBinDict;
import com.calrodor.calllogapp.tts.kokoro.g2p.StressAssigner;
import com.calrodor.calllogapp.tts.kokoro.g2p.Tokenizer;
import com.calrodor.calllogapp.tts.kokoro.g2p.VowelReducer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The rules the Kokoro voice rests on, from text to normalised audio. */
@RunWith(RobolectricTestRunner.class)
public class KokoroRulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * TemporaryFolder throws when a folder name is reused, so each test may call this only once.
   */
  private File stressDir() throws Exception {
    File dir = tmp.newFolder("stress-dict");
    KokoroBundle.stressDict(dir);
    return dir;
  }

  @Test
  public void stressAssignerSpellsYoPicksOmographsAndStressesFromTheDictionary() throws Exception {
    StressAssigner stress = new StressAssigner(stressDir(), 0);
    assertEquals("Ещё ёлка", stress.process("Еще елка"));
    assertEquals("з+амок", stress.process("замок"));
    assertEquals("уж+е", stress.process("уже"));
    assertEquals("Молок+о", stress.process("Молоко"));
    assertEquals("в", stress.process("в"));
    assertEquals("сеть", stress.process("сеть"));
    // `accentuate` puts a combining acute after the stressed vowel, where `process` puts a "+"
    // before it, and it leaves punctuation and "в" as they are.
    assertEquals("уже\u0301 молоко\u0301, в го\u0301род!", stress.accentuate("уже молоко, в город!"));
  }

  @Test
  public void orthoepicRespellerRewritesWholeWordsEndingsAndClusters() {
    assertEquals("до\u0301рога", OrthoepicRespeller.INSTANCE.respell("до\u0301рого"));
    assertEquals("хоро\u0301шево", OrthoepicRespeller.INSTANCE.respell("хоро\u0301шего"));
    assertEquals("много", OrthoepicRespeller.INSTANCE.respell("много"));
    assertEquals("Много", OrthoepicRespeller.INSTANCE.respell("Много"));
    assertEquals("со\u0301нце", OrthoepicRespeller.INSTANCE.respell("со\u0301лнце"));
    assertEquals("чуство и скушно", OrthoepicRespeller.INSTANCE.respell("чувство и скучно"));
  }

  @Test
  public void espeakPhonemizerKeepsPunctuationAndFoldsTiedDigraphs() {
    // The lambda rewrites ц and ч as tie-bar sequences, so the asserts show the phonemizer folding
    // t͡s into ʦ and t͡ʃ into ʧ while punctuation, brackets and "3.50" pass through.
    EspeakPhonemizer phonemizer = new EspeakPhonemizer(text -> text.trim().replace("ц", "t\u0361s").replace("ч", "t\u0361ʃ"));
    assertEquals("да, нет.", phonemizer.phonemize("да, нет."));
    assertEquals("ʦar (ʧas)!", phonemizer.phonemize("цar (чas)!"));
    assertEquals("ʦena 3.50.", phonemizer.phonemize("цena 3.50."));
  }

  @Test
  public void chunkerTokenizerAndDictionaryLimits() throws Exception {
    PhonemeChunker chunker = new PhonemeChunker(10);
    // With a limit of 10, "abc defg" is 8 characters, and adding " hij" would make 12, so "hij"
    // starts a new chunk.
    assertEquals(List.of("abc defg", "hij"), chunker.chunk(List.of("abc", "defg", "hij")));
    // "aaaa bbbb cccc" is 14 characters, over the limit on its own, so it is split at a space into
    // "aaaa bbbb" (9) and "cccc".
    assertEquals(List.of("ab", "aaaa bbbb", "cccc"), chunker.chunk(List.of("ab", "aaaa bbbb cccc")));

    Tokenizer tokenizer = new Tokenizer(new JSONObject("{\"a\":1,\"ˈ\":2,\"\uD835\uDC00\":3}"));
    // Tokens are whole code points: the surrogate pair for 𝐀 gives one id, 3, and "x" has no id,
    // so it is dropped.
    assertArrayEquals(new int[] {1, 2, 1, 3}, tokenizer.tokenize("aˈxa\uD835\uDC00"));
    File config = tmp.newFile("config.json");
    Files.writeString(config.toPath(), "{\"n_token\":178,\"vocab\":{\"a\":5}}");
    // A config file with a nested "vocab" object is read the same way; "b" is unknown, so "aba"
    // gives two 5s.
    assertArrayEquals(new int[] {5, 5}, new Tokenizer(config).tokenize("aba"));

    File bin = new File(stressDir(), "accents.bin");
    SortedBinDict dict = new SortedBinDict(bin);
    // Counts the seven records that `KokoroBundle.stressDict` writes.
    assertEquals(7, dict.getSize());
    assertEquals("молок+о", dict.get("молоко"));
    assertEquals("сеть", dict.get("сеть"));
    assertNull(dict.get("нет"));
    byte[] bytes = Files.readAllBytes(bin.toPath());
    File corrupt = tmp.newFile("corrupt.bin");
    // Cutting the last two bytes leaves the final record incomplete, which the constructor must
    // reject.
    Files.write(corrupt.toPath(), Arrays.copyOf(bytes, bytes.length - 2));
    assertThrows(IllegalArgumentException.class, () -> new SortedBinDict(corrupt));
  }

  @Test
  public void vowelReducerLengthensStressedAndReducesUnstressedVowels() {
    // Stressed vowels gain "ː" unless they already have it (the last "ˈdoːm"). Unstressed ones
    // reduce: in "moloˈko" the o before the stress becomes ɐ and the earlier one ə, and "e" before
    // a stress becomes ɪ.
    assertEquals("məlɐˈkoː, ˈdoːmə rɪˈkaː i , ˈdoːm",
        VowelReducer.INSTANCE.reduceAndLengthen("moloˈko, ˈdoma reˈka i , ˈdoːm"));
  }

  @Test
  public void kokoroEngineNormalisesPeakWithCappedGain() throws Exception {
    File model = tmp.newFile("model.onnx");
    Files.write(model.toPath(), KokoroBundle.model());
    try (KokoroEngine engine = new KokoroEngine(model.getAbsolutePath(), 1)) {
      // The model gives ids × mean(style), and each expected array is two samples longer than the
      // ids, with zero at both ends. {1,2,3} at style 1 peaks at 3 and is scaled to 0.9.
      assertArrayEquals(new float[] {0f, 0.3f, 0.6f, 0.9f, 0f}, engine.synthesize(new int[] {1, 2, 3}, style(1f)), 1e-5f);
      // {1,2} at style 0.05 peaks at 0.1. Reaching 0.9 would need a gain of 9, but the output
      // stops at 0.4, a gain of 4.
      assertArrayEquals(new float[] {0f, 0.2f, 0.4f, 0f}, engine.synthesize(new int[] {1, 2}, style(0.05f)), 1e-5f);
      // All-zero output stays zero, compared with no tolerance.
      assertArrayEquals(new float[] {0f, 0f, 0f}, engine.synthesize(new int[] {4}, style(0f)), 0f);
    }
  }

  private static float[][] style(float value) {
    // Every row holds the same value, so the mean is that value whichever row the engine picks.
    float[][] rows = new float[510][256];
    for (float[] row : rows) Arrays.fill(row, value);
    return rows;
  }
}
