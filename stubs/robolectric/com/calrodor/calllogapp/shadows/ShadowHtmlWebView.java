// Stand-in for the WebView's renderer under Robolectric, where a load never finishes and
// capturePicture gives null: a load posts onPageFinished, the view measures and lays out to the width it is given,
// and the picture is the HTML's text, tags stripped, wrapped at the view's width.
package com.calrodor.calllogapp.shadows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowHtmlWebView extends ShadowWebView {
  private static final float TEXT_SIZE = 32f;
  private static final float LINE_HEIGHT = TEXT_SIZE * 1.5f;
  @RealObject private WebView webView;
  private String html = "";

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    html = data;
    // Only onPageFinished is called, on a later main-looper turn; a real WebView calls
    // onPageStarted first.
    new Handler(Looper.getMainLooper()).post(() -> {
      WebViewClient client = getWebViewClient();
      if (client != null) client.onPageFinished(webView, baseUrl);
    });
  }

  /** Takes the width it is given, and the height of its text when it may choose. */
  @Implementation
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
        ? (int) Math.ceil(wrap(html, textPaint(), width).size() * LINE_HEIGHT)
        : View.MeasureSpec.getSize(heightMeasureSpec);
    ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
        ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
  }

  /** Takes the frame it is laid out in, as View does. */
  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    Object access = ReflectionHelpers.callConstructor(WebView.PrivateAccess.class, ClassParameter.from(WebView.class, webView));
    return ReflectionHelpers.callInstanceMethod(access, "super_setFrame", ClassParameter.from(int.class, left),
        ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
  }

  private static Paint textPaint() {
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(TEXT_SIZE);
    return paint;
  }

  @Implementation
  protected Picture capturePicture() {
    Paint paint = textPaint();
    int width = webView.getWidth();
    List<String> lines = wrap(html, paint, width);
    Picture picture = new Picture();
    // Three lines make a picture 3 × 48 = 144 pixels high, with the first baseline at 48 − 12.8 =
    // 35.2.
    Canvas canvas = picture.beginRecording(width, (int) Math.ceil(lines.size() * LINE_HEIGHT));
    for (int i = 0; i < lines.size(); i++) canvas.drawText(lines.get(i), 0, (i + 1) * LINE_HEIGHT - TEXT_SIZE * 0.4f, paint);
    picture.endRecording();
    return picture;
  }

  /** Block tags end lines; the text of each is wrapped by words at the given width. */
  private static List<String> wrap(String html, Paint paint, int width) {
    // Entities such as &amp; stay undecoded, and text inside script or style tags stays, where a
    // real renderer decodes the one and hides the other.
    String text = html.replaceAll("(?i)<(br|/p|/div|/h[1-6]|/li|/tr)[^>]*>", "\n").replaceAll("<[^>]*>", "");
    List<String> lines = new ArrayList<>();
    for (String paragraph : text.split("\n")) {
      StringBuilder line = new StringBuilder();
      for (String word : paragraph.trim().split("\\s+")) {
        if (word.isEmpty()) continue;
        if (line.length() > 0 && paint.measureText(line + " " + word) > width) {
          lines.add(line.toString());
          line.setLength(0);
        }
        if (line.length() > 0) line.append(' ');
        line.append(word);
      }
      if (line.length() > 0) lines.add(line.toString());
    }
    return lines;
  }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                           LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                          WriteResultCallback callback) {
        // Reports every page written but writes nothing to the destination, whereas the real
        // adapter writes the page as PDF.
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
      }
    };
  }
}
