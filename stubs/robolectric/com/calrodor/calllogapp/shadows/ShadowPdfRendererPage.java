// Stand-in for a page of Android's PdfRenderer under Robolectric, rendered by Apache PDFBox into
// the given Bitmap, scaled to the bitmap's width.
package com.calrodor.calllogapp.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Each page reads its media box from the renderer shadow's PDFBox document.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  private ShadowPdfRenderer renderer;
  private int index;

  @Implementation
  protected void __constructor__(PdfRenderer outer, int index) {
    this.renderer = Shadow.extract(outer);
    this.index = index;
  }

  private PDRectangle box() {
    return renderer.document.getPage(index).getMediaBox();
  }

  @Implementation
  protected int getIndex() {
    return index;
  }

  @Implementation
  protected int getWidth() {
    return (int) box().getWidth();
  }

  @Implementation
  protected int getHeight() {
    return (int) box().getHeight();
  }

  /**
   * Ignores destClip, transform and renderMode, scaling to the bitmap's width and cropping to its
   * height.
   */
  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
    float scale = destination.getWidth() / box().getWidth();
    BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, scale);
    int w = Math.min(image.getWidth(), destination.getWidth());
    int h = Math.min(image.getHeight(), destination.getHeight());
    int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
    destination.setPixels(pixels, 0, w, 0, 0, w, h);
  }

  @Implementation
  protected void close() {}
}
