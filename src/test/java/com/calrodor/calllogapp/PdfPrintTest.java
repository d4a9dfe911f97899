/*
 * Tests PDF page counting, PNG rendering and HTML printing through the PdfRendererModule and
 * PrintDialog modules, called as from JavaScript with native graphics. The first test builds a
 * two-page PDF with PDFBox and checks page count, render sizes, pixel colours and the error codes.
 * The second writes HTML to PDF files in `docx_pdf` under the cache dir, checks old-file cleanup,
 * page count and width, sends a job to the print manager shadow, and expects E_NO_ACTIVITY once
 * the activity is paused. `setUp` starts the host and `tearDown` stops it.
 */
package com.calrodor.calllogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calrodor.calllogapp.shadows.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** PDF pages to PNG and printing, as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPrintTest {
  private File cache;

  @Before
  public void setUp() {
    Js.start();
    cache = RuntimeEnvironment.getApplication().getCacheDir();
  }

  @After
  public void tearDown() {
    Js.stop();
  }

  @Test
  public void countsPagesAndRendersOneAsPng() throws Exception {
    File pdf = new File(cache, "two-pages.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage letter = new PDPage(PDRectangle.LETTER);
      doc.addPage(letter);
      try (PDPageContentStream content = new PDPageContentStream(doc, letter)) {
        // A letter page is 612 × 792 points, so a 306 × 396 rectangle starting at y = 396 fills
        // the top-left quarter.
        content.addRect(0, 396, 306, 396); // the top left quarter, in PDF points from the bottom
        content.fill();
      }
      doc.addPage(new PDPage(new PDRectangle(300, 300)));
      doc.save(pdf);
    }
    PdfRendererModule module = Js.module("PdfRendererModule");
    assertEquals(2, Js.call(p -> module.getPageCount("file://" + pdf.getAbsolutePath(), p)).value);

    File png = new File(cache, "pages/0.png");
    // A 306-pixel width halves the 612-point page, giving 396 pixels of height.
    assertEquals(png.getAbsolutePath(), Js.call(p -> module.renderPage(pdf.getAbsolutePath(), 0, png.getAbsolutePath(), 306, p)).value);
    Bitmap page = BitmapFactory.decodeFile(png.getAbsolutePath());
    assertEquals(306, page.getWidth());
    assertEquals(396, page.getHeight());
    // (70, 90) lies in the top-left quarter (x < 153, y < 198), so it is black; (230, 300) lies in
    // the bottom right, so it is white.
    assertEquals(Color.BLACK, page.getPixel(70, 90));
    assertEquals(Color.WHITE, page.getPixel(230, 300));

    File second = new File(cache, "pages/1.png");
    // A width of 0 gives a 1080-pixel render, and the page is square, so the height is also 1080.
    Js.call(p -> module.renderPage(pdf.getAbsolutePath(), 1, second.getAbsolutePath(), 0, p));
    Bitmap square = BitmapFactory.decodeFile(second.getAbsolutePath());
    assertEquals(1080, square.getWidth());
    assertEquals(1080, square.getHeight());

    // Page index 2 is out of range for a two-page file; a missing file fails with the same code.
    assertEquals("E_PDF_FAILED", Js.call(p -> module.renderPage(pdf.getAbsolutePath(), 2, second.getAbsolutePath(), 100, p)).code);
    assertEquals("E_PDF_FAILED", Js.call(p -> module.getPageCount(new File(cache, "none.pdf").getAbsolutePath(), p)).code);
  }

  @Test
  public void printsHtmlToPdfFilesAndToThePrintManager() throws Exception {
    PrintModule print = Js.module("PrintDialog");
    File dir = new File(cache, "docx_pdf");
    dir.mkdirs();
    File stale = new File(dir, "old.pdf");
    Files.writeString(stale.toPath(), "old");
    // Backdated two days, this file must be deleted by the export, while the fresh `recent.pdf` is
    // kept.
    stale.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
    File recent = new File(dir, "recent.pdf");
    Files.writeString(recent.toPath(), "recent");

    String shortPath = (String) toFile(print, "<h1>Акт</h1><p>Одна строка</p>", "short.pdf").value;
    StringBuilder longHtml = new StringBuilder("<h1>Отчёт</h1>");
    // Eighty paragraphs are more than one page holds, so the long export must span at least two
    // pages.
    for (int i = 1; i <= 80; i++) longHtml.append("<p>Строка номер ").append(i).append("</p>");
    String longPath = (String) toFile(print, longHtml.toString(), "long.pdf").value;

    assertEquals(new File(dir, "short.pdf").getAbsolutePath(), shortPath);
    assertFalse(stale.exists());
    assertTrue(recent.exists());
    try (PDDocument one = Loader.loadPDF(new File(shortPath)); PDDocument many = Loader.loadPDF(new File(longPath))) {
      assertEquals(1, one.getNumberOfPages());
      assertTrue(many.getNumberOfPages() >= 2);
      // A width of 595 points is A4.
      assertEquals(595f, many.getPage(0).getMediaBox().getWidth(), 0.5f);
    }

    Js.Result printed = new Js.Result();
    // The call runs on its own thread, and the test polls the Result latch through `Js.waitFor`
    // until it resolves.
    new Thread(() -> print.printHtml("Счёт", "<p>Итого</p>", printed)).start();
    Js.waitFor("print job", () -> printed.latch.getCount() == 0);
    assertEquals(true, printed.value);
    assertEquals("Счёт", ShadowPrintManager.getJobs().get(0).name);

    // With the activity paused, both print calls reject with E_NO_ACTIVITY.
    Js.activity.pause();
    assertEquals("E_NO_ACTIVITY", Js.call(p -> print.printHtml("x", "<p/>", p)).code);
    assertEquals("E_NO_ACTIVITY", Js.call(p -> print.printHtmlToFile("x", "<p/>", "x.pdf", p)).code);
  }

  /** printHtmlToFile waits 150 ms after the load before it draws. */
  private static Js.Result toFile(PrintModule print, String html, String name) {
    Js.Result result = new Js.Result();
    new Thread(() -> print.printHtmlToFile("job", html, name, result)).start();
    Js.waitFor(name, () -> {
      // Each poll advances the main looper by 50 ms, so the 150 ms delay passes in simulated time
      // over a few polls.
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      return result.latch.getCount() == 0;
    });
    // Fails with the rejection message when the export rejects; a successful export leaves the
    // code null.
    assertEquals(result.message, null, result.code);
    return result;
  }
}
