package com.calrodor.calllogapp

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream

/**
 * PdfRendererModule — PDF 의 각 페이지를 정적 이미지(PNG)로 렌더한다.
 * 안드로이드 네이티브 [PdfRenderer] 만 사용.
 *
 * 메서드:
 *  - [getPageCount] — 페이지 수
 *  - [renderPage] — 0-based 페이지를 target 폭 PNG 로 렌더해 경로 반환
 */
class PdfRendererModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PdfRendererModule"

    private fun resolveFile(p: String): File {
        val pathStr = if (p.startsWith("file://")) {
            Uri.parse(p).path ?: p.removePrefix("file://")
        } else p
        return File(pathStr)
    }

    @ReactMethod
    fun getPageCount(path: String, promise: Promise) {
        val file = resolveFile(path)
        var desc: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        try {
            desc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(desc)
            // The count is read while the renderer is still open, before finally closes it.
            promise.resolve(renderer.pageCount)
        } catch (e: Exception) {
            promise.reject(E_PDF_FAILED, e.message ?: e.toString())
        } finally {
            // Close errors are swallowed so they cannot escape after the promise is settled. The
            // renderer is closed before the descriptor it reads from.
            try { renderer?.close() } catch (_: Exception) {}
            try { desc?.close() } catch (_: Exception) {}
        }
    }

    /**
     * PDF 의 [pageIndex](0-based) 페이지를 [targetWidth]px 폭 PNG 로 렌더해 [outPath] 에 저장.
     * 세로 비율은 원본 페이지 비율을 유지. 반환: 저장된 PNG 절대경로.
     */
    @ReactMethod
    fun renderPage(path: String, pageIndex: Int, outPath: String, targetWidth: Int, promise: Promise) {
        val file = resolveFile(path)
        var desc: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        try {
            desc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(desc)
            if (pageIndex < 0 || pageIndex >= renderer.pageCount) {
                promise.reject(E_PDF_FAILED, "page index out of range: $pageIndex / ${renderer.pageCount}")
                // Returning here still runs finally, which closes the renderer and descriptor.
                return
            }
            page = renderer.openPage(pageIndex)
            // A zero or negative targetWidth falls back to 1080 px.
            val width = if (targetWidth > 0) targetWidth else 1080
            val scale = width.toFloat() / page.width.toFloat()
            // Height keeps the page's aspect ratio. For example, a 612x792 page at width 1080
            // gives scale ≈1.7647 and height 1397. coerceAtLeast(1) keeps createBitmap from
            // receiving zero for very flat pages.
            val height = (page.height * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // A new ARGB bitmap starts transparent. Filling it white makes areas with no drawn
            // content white in the PNG.
            bmp.eraseColor(0xFFFFFFFF.toInt()) // 흰 배경
            // A null clip and null transform render the whole page scaled to fill the bitmap.
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val out = File(outPath)
            // The mkdirs result is ignored. If the directory still does not exist,
            // FileOutputStream throws and the promise is rejected.
            out.parentFile?.mkdirs()
            // PNG is lossless, so the quality value has no effect. use closes the stream even if
            // compress throws.
            FileOutputStream(out).use { os -> bmp.compress(Bitmap.CompressFormat.PNG, 100, os) }
            bmp.recycle()
            promise.resolve(out.absolutePath)
        } catch (e: Exception) {
            promise.reject(E_PDF_FAILED, e.message ?: e.toString())
        } finally {
            try { page?.close() } catch (_: Exception) {}
            try { renderer?.close() } catch (_: Exception) {}
            try { desc?.close() } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * This single error code is shared by every rejection in both methods.
         */
        const val E_PDF_FAILED = "E_PDF_FAILED"
    }
}
