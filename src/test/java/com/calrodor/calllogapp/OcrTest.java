/*
 * Tests the PpOcr module on PNG pages drawn with AWT: two bold text lines on a white 900 × 420
 * canvas, with an optional box blur, saved to the app's cache dir. `recognizePage` must return
 * both lines in order, frames inside the image, a positive sharpness, and empty results for a file
 * that is not an image. `sharpnessQuick` must rank a sharp page above its blurred copy. The
 * dictionary test adds an asset of 64-bit word fingerprints to the app's assets and checks which
 * words are found. `setUp` starts the host before the module is fetched, and `tearDown` stops it.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.facebook.react.bridge.WritableNativeArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** OCR of photographed pages through PpOcr, on real PaddleOCR models. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
  private PpOcrModule ocr;
  private File dir;

  @Before
  public void setUp() {
    Js.start();
    ocr = Js.module("PpOcr");
    dir = RuntimeEnvironment.getApplication().getCacheDir();
  }

  @After
  public void tearDown() {
    Js.stop();
  }

  /** Two lines of large black capitals and digits on white. */
  private File page(String name, boolean blurred) throws Exception {
    BufferedImage img = new BufferedImage(900, 420, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 900, 420);
    g.setColor(Color.BLACK);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
    g.drawString("MAP2048", 60, 150);
    g.drawString("WEB1357", 60, 320);
    g.dispose();
    // A 15 × 15 kernel of equal weights, 1/225 each, sums to 1, so it averages without changing
    // brightness. EDGE_NO_OP leaves a 7-pixel border unfiltered.
    if (blurred) {
      float[] box = new float[15 * 15];
      Arrays.fill(box, 1f / box.length);
      img = new ConvolveOp(new Kernel(15, 15, box), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
    }
    File file = new File(dir, name);
    ImageIO.write(img, "png", file);
    return file;
  }

  @Test
  public void recognizesBothLinesOfAPageInOrder() throws Exception {
    // The model is not loaded until the first recognition, as the false before and the true after
    // show.
    assertEquals(false, Js.call(p -> ocr.isModelLoaded(p)).value);
    File png = page("page.png", false);
    Map<?, ?> result = (Map<?, ?>) Js.call(p -> ocr.recognizePage(png.getAbsolutePath(), p)).value;
    assertEquals(true, Js.call(p -> ocr.isModelLoaded(p)).value);

    String text = (String) result.get("text");
    assertEquals("MAP2048\nWEB1357", text);
    List<?> lines = (List<?>) result.get("lines");
    assertEquals(2, lines.size());
    for (Object line : lines) {
      Map<?, ?> frame = (Map<?, ?>) ((Map<?, ?>) line).get("frame");
      double x = (Double) frame.get("x");
      double y = (Double) frame.get("y");
      // Every line frame must lie within the 900 × 420 page.
      assertTrue(x >= 0 && y >= 0 && x + (Double) frame.get("width") <= 900 && y + (Double) frame.get("height") <= 420);
    }
    assertTrue((Double) result.get("sharpness") > 0);

    File notImage = new File(dir, "note.png");
    Files.writeString(notImage.toPath(), "not an image");
    // A file that is not an image resolves with empty text and no lines, not with an error.
    Map<?, ?> empty = (Map<?, ?>) Js.call(p -> ocr.recognizePage(notImage.getAbsolutePath(), p)).value;
    assertEquals("", empty.get("text"));
    assertEquals(List.of(), empty.get("lines"));
  }

  @Test
  public void sharpPageScoresAboveItsBlurredCopy() throws Exception {
    File sharp = page("sharp.png", false);
    File blurred = page("blurred.png", true);
    Map<?, ?> a = (Map<?, ?>) Js.call(p -> ocr.sharpnessQuick("file://" + sharp.getAbsolutePath(), p)).value;
    Map<?, ?> b = (Map<?, ?>) Js.call(p -> ocr.sharpnessQuick(blurred.getAbsolutePath(), p)).value;
    assertEquals(4, ((List<?>) a.get("sharpnessZones")).size());
    assertTrue((Double) a.get("sharpness") > (Double) b.get("sharpness"));
  }

  @Test
  public void dictionaryCheckFindsListedWords() throws Exception {
    // The word list asset, built from a few words and given to the app's assets.
    String[] words = {"привет", "молоко", "город"};
    long[] fps = new long[words.length];
    for (int i = 0; i < words.length; i++) fps[i] = fingerprint(words[i]);
    // Sorting uses Long.compareUnsigned, so a fingerprint with its top bit set comes after the
    // others, not first as a signed sort would put it.
    Long[] sorted = Arrays.stream(fps).boxed().sorted(Long::compareUnsigned).toArray(Long[]::new);
    // Each fingerprint takes 8 little-endian bytes, one after another, with no header.
    ByteBuffer bin = ByteBuffer.allocate(sorted.length * 8).order(ByteOrder.LITTLE_ENDIAN);
    for (long fp : sorted) bin.putLong(fp);
    File overlay = new File(dir, "words.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
      zip.putNextEntry(new ZipEntry("assets/models/ru_words_fp.bin"));
      zip.write(bin.array());
      zip.closeEntry();
    }
    AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    // AssetManager's hidden `addAssetPath` is called by reflection to add the zip. Its entry
    // `assets/models/ru_words_fp.bin` then opens as `models/ru_words_fp.bin`.
    ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, overlay.getAbsolutePath()));

    WritableNativeArray query = new WritableNativeArray();
    query.addAll(List.of("молоко", "молоток", ""));
    // "молоко" is listed and found; "молоток" is not listed, and the empty string is also reported
    // as absent.
    assertEquals(List.of(true, false, false), Js.call(p -> ocr.dictionaryCheck(query, p)).value);
  }

  /** FNV-1a 32-bit of the UTF-8 bytes forwards (high half) and reversed (low half). */
  private static long fingerprint(String word) {
    byte[] b = word.getBytes(StandardCharsets.UTF_8);
    // Both halves start from the FNV offset basis and use the 32-bit FNV prime. The mask keeps
    // each product to 32 bits, one step at a time.
    long forward = 0x811c9dc5L;
    long backward = 0x811c9dc5L;
    for (int i = 0; i < b.length; i++) {
      forward = ((forward ^ (b[i] & 0xFF)) * 16777619L) & 0xFFFFFFFFL;
      backward = ((backward ^ (b[b.length - 1 - i] & 0xFF)) * 16777619L) & 0xFFFFFFFFL;
    }
    // A palindrome such as "шалаш" has equal bytes forwards and backwards, so its two halves
    // match.
    return (forward << 32) | backward;
  }
}
