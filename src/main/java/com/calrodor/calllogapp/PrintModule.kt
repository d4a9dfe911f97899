/*
 * Exposes two React Native methods that turn an HTML string into printed output through a WebView.
 * printHtml loads the HTML into a detached WebView and, once the page finishes, hands its print
 * adapter to the system print dialog. printHtmlToFile instead attaches an invisible WebView to the
 * activity window, captures the page as a Picture, and slices it into A4 PDF pages on a background
 * thread, resolving with the file path. Both need a current Activity and do their WebView work on
 * the UI thread. A local resolved flag keeps the page callbacks from settling a promise twice, and
 * detachWebView cleans up the file path's WebView on every outcome.
 */
package com.calrodor.calllogapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream

/**
 * Нативная штатная печать через android.print.PrintManager.
 */
class PrintModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Error codes passed to promise.reject, so the JS side can tell a missing Activity from any
   * other failure.
   */
  companion object {
    const val E_NO_ACTIVITY = "E_NO_ACTIVITY"
    const val E_PRINT_FAILED = "E_PRINT_FAILED"
  }

  /**
   * The name under which React Native exposes this module to JS.
   */
  override fun getName(): String = "PrintDialog"

  // Holds printHtml's detached WebView, which nothing else references, until its page has loaded
  // and its print adapter is done.
  private var printWebView: WebView? = null

  init {
    // Lets capturePicture draw the whole document, not only the visible part.
    try {
      // Called from init so it runs before this module creates any WebView. Exceptions are
      // swallowed, so a failure here only limits what capturePicture can draw.
      WebView.enableSlowWholeDocumentDraw()
    } catch (_: Exception) {
    }
  }

  @ReactMethod
  fun printHtml(jobName: String, html: String, promise: Promise) {
    // A WebView and the print service both need an Activity, so the promise fails immediately
    // without one.
    val activity = currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "Нет активной Activity")
      return
    }

    // WebView must be created and driven on the UI thread.
    activity.runOnUiThread {
      try {
        val webView = WebView(activity)
        printWebView = webView
        webView.settings.javaScriptEnabled = false

        // Печать запускается только один раз.
        var resolved = false
        webView.webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView, url: String?) {
            if (resolved) return
            resolved = true
            try {
              val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
              val printAdapter = view.createPrintDocumentAdapter(jobName)
              // The promise resolves as soon as the print dialog is requested, not when printing
              // ends. A user cancelling the dialog still yields true.
              printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
              promise.resolve(true)
            } catch (e: Exception) {
              promise.reject(E_PRINT_FAILED, e.message ?: "print failed")
            }
          }
        }
        // Loading starts here. The print job itself starts later, from onPageFinished.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
      } catch (e: Exception) {
        promise.reject(E_PRINT_FAILED, e.message ?: "print failed")
      }
    }
  }

  /**
   * Рендерит html во временный невидимый WebView, ждёт onPageFinished и рисует Picture
   * постранично в PdfDocument. Страницы режутся по печатной высоте A4.
   * Возвращает путь к файлу через promise.
   */
  @ReactMethod
  fun printHtmlToFile(jobName: String, html: String, fileName: String, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "Нет активной Activity")
      return
    }

    activity.runOnUiThread {
      try {
        // Each call prunes files in this cache subfolder last modified more than 24 hours ago
        // (86,400,000 ms). A fileName that already exists is overwritten.
        val cacheDir = File(activity.cacheDir, "docx_pdf").apply { mkdirs() }
        val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        cacheDir.listFiles()?.forEach { f ->
          if (f.lastModified() < dayAgo) f.delete()
        }
        val outFile = File(cacheDir, fileName)

        // A4 with a 0.5-inch margin on every side.
        val pageWidthPt = 595f
        val pageHeightPt = 842f
        val marginPt = 36f
        val printWidthPt = pageWidthPt - marginPt * 2
        val printHeightPt = pageHeightPt - marginPt * 2

        // Converts the printable width from points to pixels at the screen density. For example,
        // at 440 dpi this is 523 / 72 × 440 ≈ 3196 px, and it is never below 320.
        val renderWidthPx = ((printWidthPt / 72f) * activity.resources.displayMetrics.densityDpi).toInt().coerceAtLeast(320)

        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = false
        // Fixes the width exactly and leaves the height unconstrained, so the page lays out at the
        // render width.
        webView.measure(
          View.MeasureSpec.makeMeasureSpec(renderWidthPx, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        webView.layout(0, 0, renderWidthPx, webView.measuredHeight)

        // Attach the WebView to the host window (invisible) for the whole load + capture.
        val decorView = activity.window.decorView as? ViewGroup
        webView.alpha = 0f
        // Falls back to a 1280 px height when there is no decor view or it has not been laid out
        // yet. If the decor view is not a ViewGroup, the WebView is never attached.
        val dh = if (decorView != null && decorView.height > 0) decorView.height else 1280
        decorView?.addView(webView, FrameLayout.LayoutParams(renderWidthPx, dh))

        var resolved = false
        val mainHandler = Handler(activity.mainLooper)
        // Fails the call if the page has neither finished nor errored within 10 seconds. Both
        // callbacks remove this runnable first.
        val timeoutRunnable = Runnable {
          if (resolved) return@Runnable
          resolved = true
          detachWebView(decorView, webView)
          promise.reject(E_PRINT_FAILED, "превышено время подготовки страницы")
        }
        mainHandler.postDelayed(timeoutRunnable, 10000L)

        // Render pages from a Picture on a background thread, one bitmap slice per page.
        webView.webViewClient = object : WebViewClient() {
          override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            // Only a main-frame failure rejects. Errors on subresources such as images are
            // ignored, and the load continues.
            if (request?.isForMainFrame == true) {
              if (resolved) return
              resolved = true
              mainHandler.removeCallbacks(timeoutRunnable)
              detachWebView(decorView, webView)
              promise.reject(E_PRINT_FAILED, error?.description?.toString() ?: "page error")
            }
          }

          override fun onPageFinished(view: WebView, url: String?) {
            if (resolved) return
            resolved = true
            mainHandler.removeCallbacks(timeoutRunnable)
            // Waits 150 ms after onPageFinished before capturing the Picture.
            view.postDelayed({
              try {
                val pic = view.capturePicture()
                if (pic.width <= 0 || pic.height <= 0) {
                  detachWebView(decorView, webView)
                  promise.reject(E_PRINT_FAILED, "пустая страница")
                  return@postDelayed
                }
                // Bitmap slicing and PDF writing run off the UI thread. Only the detach and the
                // promise settling are posted back.
                Thread {
                  try {
                    // s maps picture pixels to points. For example, with a 1000×3000 px picture, s
                    // = 0.523, and the content is 1569 pt tall. That gives ceil(1569 / 770) = 3
                    // pages, each ceil(770 / 0.523) = 1473 px tall.
                    val s = printWidthPt / pic.width.toFloat()
                    val totalPages = Math.ceil((pic.height * s / printHeightPt).toDouble()).toInt().coerceAtLeast(1)
                    val pageHpx = Math.ceil((printHeightPt / s).toDouble()).toInt().coerceAtLeast(1)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    val pdf = PdfDocument()
                    try {
                      for (index in 0 until totalPages) {
                        val top = index * pageHpx
                        // The last slice is only what remains. In the example above it is 3000 −
                        // 2946 = 54 px, which is drawn 54 × 0.523 ≈ 28 pt tall instead of a full
                        // page.
                        val sliceHpx = (pic.height - top).coerceAtMost(pageHpx).coerceAtLeast(1)
                        val bmp = Bitmap.createBitmap(pic.width, sliceHpx, Bitmap.Config.ARGB_8888)
                        try {
                          val c = Canvas(bmp)
                          // Shifts the canvas up by top, so this slice's part of the picture lands
                          // at the bitmap's origin.
                          c.translate(0f, -top.toFloat())
                          c.drawPicture(pic)
                          val pageInfo = PdfDocument.PageInfo.Builder(pageWidthPt.toInt(), pageHeightPt.toInt(), index + 1).create()
                          val page = pdf.startPage(pageInfo)
                          // Places the slice inside the 36 pt margins, scaled to the printable
                          // width.
                          val dest = RectF(marginPt, marginPt, marginPt + printWidthPt, sliceHpx * s + marginPt)
                          page.canvas.drawBitmap(bmp, null, dest, paint)
                          pdf.finishPage(page)
                        } finally {
                          bmp.recycle()
                        }
                      }
                      // The file is written only after every page is finished. The finally block
                      // then closes the PdfDocument even if writing fails.
                      FileOutputStream(outFile).use { pdf.writeTo(it) }
                    } finally {
                      pdf.close()
                    }
                    activity.runOnUiThread {
                      detachWebView(decorView, webView)
                      promise.resolve(outFile.absolutePath)
                    }
                  } catch (e: Exception) {
                    // Removes any partially written file before rejecting.
                    try { outFile.delete() } catch (_: Exception) {}
                    activity.runOnUiThread {
                      detachWebView(decorView, webView)
                      promise.reject(E_PRINT_FAILED, e.message ?: "pdf failed")
                    }
                  }
                }.start()
              } catch (e: Exception) {
                try { outFile.delete() } catch (_: Exception) {}
                detachWebView(decorView, webView)
                promise.reject(E_PRINT_FAILED, e.message ?: "pdf failed")
              }
            }, 150)
          }
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
      } catch (e: Exception) {
        promise.reject(E_PRINT_FAILED, e.message ?: "print failed")
      }
    }
  }

  /**
   * Removes the WebView from the decor view before destroying it. Any exception is swallowed, so
   * cleanup never overrides the promise outcome.
   */
  private fun detachWebView(decorView: ViewGroup?, webView: WebView) {
    try {
      decorView?.removeView(webView)
      webView.destroy()
    } catch (_: Exception) {
    }
  }
}
