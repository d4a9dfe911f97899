package com.calrodor.calllogapp

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * On-device OCR for photographed pages (PaddleOCR det + rec ONNX models,
 * Cyrillic dictionary):
 *
 *   1) Full-page DB text detection at a large input size.
 *   2) Dedup of detection boxes that mostly cover a larger or better box.
 *   3) Per-line CRNN recognition with CTC greedy decode.
 *   4) Band splitting: a detection much taller than the median box is divided
 *      at low-ink rows before recognition.
 *   5) Shifted-duplicate removal by overlap geometry: of two substantially
 *      overlapping lines keep only the one with the higher recognition
 *      confidence.
 *
 * No rotation. No skew correction. Confidence + sharpness are returned with
 * the result.
 *
 * Models ship as APK assets under assets/models/ and are loaded once per
 * process (lazily), then reused for every page. A single dedicated thread runs
 * inference so OCR does not block the RN bridge.
 */
@ReactModule(name = PpOcrModule.NAME)
class PpOcrModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    companion object {
        const val NAME = "PpOcr"
        const val TAG = "PpOcrModule"
        const val ASSET_DIR = "models"
    }

    override fun getName() = NAME

    private var env: OrtEnvironment? = null
    private var detSession: OrtSession? = null
    private var recSession: OrtSession? = null
    private var dict: List<String>? = null
    private var recInputHeight = 48 // CRNN input height; replaced by the model's own when it exposes one

    // Only one source-sized bitmap is alive at a time: every call is queued on
    // this single worker, which decodes and recycles its bitmap.
    private val inferExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ppocr-infer").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    // A reloaded React context builds a new module: this one's worker and, after its queued
    // work, its model sessions go.
    override fun invalidate() {
        inferExecutor.execute { detSession?.close(); recSession?.close() }
        inferExecutor.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun isModelLoaded(promise: Promise) {
        promise.resolve(detSession != null && recSession != null && dict != null)
    }

    /**
     * Full per-page OCR: sharpness + detect + recognize, in one pass.
     * Returns { text, sharpness, sharpnessZones, lines: [{ text, conf, frame:{x,y,width,height} }] }
     */
    @ReactMethod
    fun recognizePage(uriStr: String, promise: Promise) {
        // Every call runs on the single inference thread, so models load lazily on first use and
        // calls never overlap.
        inferExecutor.execute {
            try {
                val t0 = System.currentTimeMillis()
                ensureSessions()
                val bmp = decodeBitmap(uriStr) ?: throw IllegalStateException("cannot decode bitmap: $uriStr")
                val result = recognizeInternal(bmp)
                bmp.recycle()
                Log.i(
                    TAG,
                    "recognizePage: ${result.lines.size} lines, ${result.text.length} chars, " +
                        "${bmp.width}x${bmp.height} src, sharp=${"%.0f".format(result.sharpness)}, " +
                        "${System.currentTimeMillis() - t0}ms"
                )
                promise.resolve(toWritable(result))
            } catch (t: Throwable) {
                Log.e(TAG, "recognizePage failed", t)
                // On failure the promise still resolves, with empty text and no lines and without
                // sharpness keys, rather than rejecting.
                promise.resolve(Arguments.createMap().apply {
                    putString("text", "")
                    putArray("lines", Arguments.createArray())
                })
            }
        }
    }

    /**
     * Cheap sharpness-only check without running detection or recognition.
     * Returns { sharpness, sharpnessZones } — zones = [whole, top, middle,
     * bottom third], or null on failure.
     */
    @ReactMethod
    fun sharpnessQuick(uriStr: String, promise: Promise) {
        inferExecutor.execute {
            try {
                val bmp = decodeBitmap(uriStr) ?: throw IllegalStateException("cannot decode bitmap: $uriStr")
                val zones = sharpnessScore(bmp)
                bmp.recycle()
                promise.resolve(Arguments.createMap().apply {
                    putDouble("sharpness", zones[0])
                    putArray("sharpnessZones", Arguments.createArray().also { a ->
                        zones.forEach { a.pushDouble(it) }
                    })
                })
            } catch (t: Throwable) {
                Log.e(TAG, "sharpnessQuick failed", t)
                // Resolves null instead of rejecting when the image cannot be read.
                promise.resolve(null)
            }
        }
    }

    /**
     * Which of the given words have an exact entry in the bundled word list?
     * Words are matched by 64-bit fingerprints
     * (fnv32(bytes) << 32 | fnv32(reversed bytes)) against the sorted
     * assets/models/ru_words_fp.bin. Returns boolean[] aligned with the input
     * words, or null on failure.
     */
    @ReactMethod
    fun dictionaryCheck(words: ReadableArray, promise: Promise) {
        inferExecutor.execute {
            try {
                val fps = ensureDictFingerprints()
                val out = Arguments.createArray()
                for (i in 0 until words.size()) {
                    val w = words.getString(i) ?: ""
                    // Empty or null entries are reported as false without a lookup; the result
                    // stays aligned one-to-one with the input.
                    out.pushBoolean(w.isNotEmpty() && containsFp(fps, fnvPair(w)))
                }
                promise.resolve(out)
            } catch (t: Throwable) {
                Log.e(TAG, "dictionaryCheck failed", t)
                promise.resolve(null)
            }
        }
    }

    private var dictFingerprints: LongArray? = null

    @Synchronized
    private fun ensureDictFingerprints(): LongArray {
        dictFingerprints?.let { return it }
        val bytes = ctx.assets.open("$ASSET_DIR/ru_words_fp.bin").use { it.readBytes() }
        // Any trailing bytes beyond a multiple of 8 are ignored; each fingerprint is read as a
        // little-endian 64-bit value.
        val arr = LongArray(bytes.size / 8)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().get(arr)
        dictFingerprints = arr
        Log.i(TAG, "spellfix dict loaded: ${arr.size} fingerprints")
        return arr
    }

    private fun containsFp(fps: LongArray, key: Long): Boolean {
        var lo = 0
        var hi = fps.size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // The fingerprint file must be sorted as unsigned 64-bit values, because the high half
            // comes from a 32-bit hash and often sets the sign bit, which would put it out of
            // place in signed order.
            val cmp = java.lang.Long.compareUnsigned(fps[mid], key)
            if (cmp < 0) lo = mid + 1 else if (cmp > 0) hi = mid - 1 else return true
        }
        return false
    }

    private fun fnvPair(s: String): Long {
        var h1 = 0x811c9dc5L
        var h2 = 0x811c9dc5L
        val bytes = s.toByteArray(Charsets.UTF_8)
        for (i in bytes.indices) {
            // FNV-1a over the UTF-8 bytes, masked back to 32 bits after each multiply. h2 runs the
            // same hash over the bytes in reverse, so a word and its mirror image rarely share a
            // fingerprint.
            h1 = ((h1 xor (bytes[i].toLong() and 0xFF)) * 16777619L) and 0xFFFFFFFFL
            h2 = ((h2 xor (bytes[bytes.size - 1 - i].toLong() and 0xFF)) * 16777619L) and 0xFFFFFFFFL
        }
        return (h1 shl 32) or h2
    }

    // ───────────────────────── model loading ─────────────────────────

    @Synchronized
    private fun ensureSessions() {
        if (detSession != null && recSession != null && dict != null) return
        val e = OrtEnvironment.getEnvironment()
        env = e
        val detBytes = ctx.assets.open("$ASSET_DIR/ppocr_det.onnx").use { it.readBytes() }
        val recBytes = ctx.assets.open("$ASSET_DIR/ppocr_rec.onnx").use { it.readBytes() }
        detSession = e.createSession(detBytes, OrtSession.SessionOptions().apply {
            // If the thread count cannot be set, the session keeps ONNX Runtime's default
            // threading.
            try { setIntraOpNumThreads(2) } catch (_: Throwable) {}
        })
        recSession = e.createSession(recBytes, OrtSession.SessionOptions().apply {
            try { setIntraOpNumThreads(2) } catch (_: Throwable) {}
        })
        // Dictionary: one char per line; its order defines class indices 1..N.
        dict = ctx.assets.open("$ASSET_DIR/cyrillic_dict.txt")
            .bufferedReader(Charsets.UTF_8).readLines()
            .map { it.trimEnd('\r', '\n') }
            .filter { it.isNotEmpty() || it == "" }
            .let { list ->
                // Keep all entries; drop a trailing empty artifact.
                if (list.lastOrNull() == "") list.dropLast(1) else list
            }
        // Use the rec model's fixed input height when it exposes one.
        recInputHeight = detectRecHeight()
        Log.i(TAG, "models loaded: dict=${dict!!.size} chars, recInputH=$recInputHeight, " +
            "det in=${detSession!!.inputNames}, rec in=${recSession!!.inputNames}")
    }

    private fun detectRecHeight(): Int {
        return try {
            val info = recSession!!.inputInfo.values.firstOrNull()
            val shape = info?.let { (it.info as TensorInfo).shape }
            // rec input is [N, 3, H, W]
            val h = shape?.getOrNull(2)
            // A dynamic or unknown height dimension (non-positive or missing) falls back to
            // recHeight.
            if (h != null && h > 0) h.toInt() else recHeight
        } catch (_: Throwable) {
            recHeight
        }
    }

    private val recHeight = 48
    private val detMaxSide = 1600
    private val detThresh = 0.3f
    private val detBoxThresh = 0.5f
    private val detMinArea = 8        // map cells
    private val detUnclipRatio = 1.6f
    // Vertical cap on DB unclip padding, as a fraction of the box height.
    private val padVCapFrac = 0.35f
    private val recMaxWidth = 2560
    private val srcMaxSide = 3200

    private val detMean = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val detStd = floatArrayOf(0.229f, 0.224f, 0.225f)

    // ───────────────────────── bitmap decode ─────────────────────────

    private fun decodeBitmap(uriStr: String): Bitmap? {
        val uri = if (uriStr.startsWith("content://") || uriStr.startsWith("file://")) {
            Uri.parse(uriStr)
        } else {
            // Bare filesystem path.
            Uri.parse("file://$uriStr")
        }
        val resolver = ctx.contentResolver

        // Pass 1: bounds only.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and returns
        // no bitmap.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val w0 = opts.outWidth
        val h0 = opts.outHeight
        // A stream that cannot be opened or decoded leaves the sizes non-positive; the caller then
        // throws.
        if (w0 <= 0 || h0 <= 0) return null

        // Pick a power-of-two sample so the longer side stays below srcMaxSide.
        var sample = 1
        val maxSide = max(w0, h0)
        // Doubles the sample only while the next halving still leaves the longer side at or above
        // srcMaxSide. For example, 8000 px gives sample 2 (about 4000 px decoded), and 6000 px
        // gives sample 1.
        while (maxSide / (sample * 2) >= srcMaxSide) sample *= 2

        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
    }

// ───────────────────────── detection (DB) ─────────────────────────

    private fun runDetection(bmp: Bitmap): Triple<Int, Int, Array<FloatArray>> {
        val ratio = detMaxSide.toFloat() / max(bmp.width, bmp.height).toFloat()
        // Both sides are rounded up to a multiple of 32 with a minimum of 32. Example: 4000x3000
        // gives ratio 0.4, so 1600x1200, which becomes 1600x1216. The two axes scale slightly
        // differently, which is why recognizeInternal maps back with separate mapX and mapY.
        val dstW = max(32, ((bmp.width * ratio).toInt() + 31) / 32 * 32)
        val dstH = max(32, ((bmp.height * ratio).toInt() + 31) / 32 * 32)

        val scaled = Bitmap.createScaledBitmap(bmp, dstW, dstH, true)
        val plane = FloatArray(3 * dstW * dstH)
        val pixels = IntArray(dstW * dstH)
        scaled.getPixels(pixels, 0, dstW, 0, 0, dstW, dstH)
        scaled.recycle()
        for (i in pixels.indices) {
            val px = pixels[i]
            // Reads R, G and B from the ARGB pixel; alpha is ignored.
            val r = ((px shr 16) and 0xFF) / 255.0f
            val g = ((px shr 8) and 0xFF) / 255.0f
            val b = (px and 0xFF) / 255.0f
            plane[i] = (r - detMean[0]) / detStd[0]
            plane[dstW * dstH + i] = (g - detMean[1]) / detStd[1]
            plane[2 * dstW * dstH + i] = (b - detMean[2]) / detStd[2]
        }

        val sess = detSession!!
        val inputName = sess.inputNames.first()
        val tensor = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(plane),
            longArrayOf(1, 3, dstH.toLong(), dstW.toLong())
        )
        // Closing the tensor and the results frees native memory after every page.
        tensor.use {
            val out = sess.run(mapOf(inputName to it))
            out.use {
                @Suppress("UNCHECKED_CAST")
                val raw = it.get(0).value as Array<Array<Array<FloatArray>>>
                // raw: [1, 1, H', W']
                val prob = raw[0][0]
                return Triple(dstW, dstH, prob)
            }
        }
    }

    /** DB post-processing without OpenCV: binarize → 8-connectivity connected
     *  components → axis-aligned boxes with unclip padding. */
    private fun dbPostprocess(prob: Array<FloatArray>, w: Int, h: Int): List<DetBox> {
        val boxes = ArrayList<DetBox>()
        val label = Array(h) { IntArray(w) }
        var lbl = 0
        // Every pixel is labelled before it is pushed, so it enters the stack at most once and w*h
        // slots always suffice.
        val stackX = IntArray(w * h)
        val stackY = IntArray(w * h)

        for (y0 in 0 until h) {
            val prow = prob[y0]
            for (x0 in 0 until w) {
                if (prow[x0] <= detThresh || label[y0][x0] != 0) continue
                // Stack-based flood fill.
                var sp = 0
                stackX[sp] = x0; stackY[sp] = y0; sp++
                lbl++
                label[y0][x0] = lbl
                var minX = x0; var maxX = x0; var minY = y0; var maxY = y0
                var sumProb = 0f
                var cnt = 0
                while (sp > 0) {
                    sp--
                    val cx = stackX[sp]; val cy = stackY[sp]
                    if (cx < minX) minX = cx
                    if (cx > maxX) maxX = cx
                    if (cy < minY) minY = cy
                    if (cy > maxY) maxY = cy
                    sumProb += prob[cy][cx]
                    cnt++
                    for (dy in -1..1) for (dx in -1..1) {
                        val nx = cx + dx; val ny = cy + dy
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                        if (label[ny][nx] != 0 || prob[ny][nx] <= detThresh) continue
                        label[ny][nx] = lbl
                        stackX[sp] = nx; stackY[sp] = ny; sp++
                    }
                }
                if (cnt < detMinArea) continue
                val meanProb = sumProb / cnt
                if (meanProb < detBoxThresh) continue
                // Unclip: expand by ratio * area / perimeter.
                val bw = maxX - minX + 1
                val bh = maxY - minY + 1
                val area = (bw * bh).toFloat()
                val perim = 2f * (bw + bh)
                // Example: a 100x20 cell component has area 2000 and perimeter 240, so pad =
                // 2000*1.6/240 = 13. padV is capped at 20*0.35 = 7 rows, so tall padding cannot
                // swallow neighbouring lines.
                val pad = (area * detUnclipRatio / perim).toInt().coerceAtLeast(1)
                val padV = pad.coerceAtMost((bh * padVCapFrac).toInt().coerceAtLeast(1))
                val l = (minX - pad).toFloat()
                val t = (minY - padV).toFloat()
                val r = (maxX + pad + 1).toFloat()
                val b = (maxY + padV + 1).toFloat()
                // Padded boxes may extend past the map edges or go negative; recognizeInternal
                // clamps them after mapping to source space.
                boxes.add(DetBox(RectF(l, t, r, b), meanProb))
            }
        }
        // Drop any box whose intersection with a larger (or equal-size,
        // higher-scoring) box exceeds 65% of its own area.
        return dedupOverlapping(boxes)
    }

    private fun dedupOverlapping(boxes: List<DetBox>): List<DetBox> {
        val kept = ArrayList<DetBox>(boxes.size)
        outer@ for (b in boxes) {
            val area = b.rect.width() * b.rect.height()
            for (o in boxes) {
                if (o === b) continue
                val iw = min(b.rect.right, o.rect.right) - max(b.rect.left, o.rect.left)
                if (iw <= 0) continue
                val ih = min(b.rect.bottom, o.rect.bottom) - max(b.rect.top, o.rect.top)
                if (ih <= 0) continue
                val inter = iw * ih
                // Each box is compared against every input box, including ones that are themselves
                // dropped. Two equal-area, equal-score boxes both survive.
                if (inter > 0.65f * area) {
                    val oArea = o.rect.width() * o.rect.height()
                    if (oArea > area || (oArea == area && o.score > b.score)) continue@outer
                }
            }
            kept.add(b)
        }
        return kept
    }

    private class DetBox(val rect: RectF, val score: Float)

    // ───────────────────────── recognition (CRNN) ─────────────────────────

    /** Scale a line image to the rec input height (keep aspect, cap width),
     *  normalize to (x-0.5)/0.5, run rec, CTC greedy decode. */
    private fun recognizeLine(lineBmp: Bitmap): CtcResult {
        val rh = recInputHeight
        /**
         * Example: a 600x60 crop at height 48 becomes 480 wide, and a 100x30 crop becomes 160
         * wide. The width is never below 8, and never above 2560 before alignment.
         */
        val targetW = max(8, (lineBmp.width.toFloat() * rh / lineBmp.height).toInt())
            .coerceAtMost(recMaxWidth)
        // Round the width up to a multiple of 8.
        val alignedW = ((targetW + 7) / 8) * 8
        val scaled = Bitmap.createScaledBitmap(lineBmp, alignedW, rh, true)

        val plane = FloatArray(3 * alignedW * rh)
        val pixels = IntArray(alignedW * rh)
        scaled.getPixels(pixels, 0, alignedW, 0, 0, alignedW, rh)
        scaled.recycle()
        for (i in pixels.indices) {
            val px = pixels[i]
            val r = ((px shr 16) and 0xFF) / 255.0f
            val g = ((px shr 8) and 0xFF) / 255.0f
            val b = (px and 0xFF) / 255.0f
            plane[i] = (r - 0.5f) / 0.5f
            plane[alignedW * rh + i] = (g - 0.5f) / 0.5f
            plane[2 * alignedW * rh + i] = (b - 0.5f) / 0.5f
        }

        val sess = recSession!!
        val inputName = sess.inputNames.first()
        val tensor = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(plane),
            longArrayOf(1, 3, rh.toLong(), alignedW.toLong())
        )
        tensor.use {
            val out = sess.run(mapOf(inputName to it))
            out.use {
                @Suppress("UNCHECKED_CAST")
                val logits = it.get(0).value as Array<Array<FloatArray>> // [1, T, classes]
                val seq = logits[0]
                return ctcDecode(logits, seq.size, seq[0].size)
            }
        }
    }

    /** CTC greedy: argmax per timestep, collapse repeats, drop blank (idx 0). */
    private fun ctcDecode(logits: Array<Array<FloatArray>>, T: Int, C: Int): CtcResult {
        val d = dict!!
        val sb = StringBuilder()
        var confSum = 0f
        var confCnt = 0
        var prev = -1
        val seq = logits[0]
        for (t in 0 until T) {
            val row = seq[t]
            var best = Float.NEGATIVE_INFINITY
            var bi = 0
            // Strict > keeps the lower class index on ties.
            for (c in 0 until C) if (row[c] > best) { best = row[c]; bi = c }
            // prev tracks the last argmax, blank included. A repeated class is collapsed only on
            // consecutive steps, so the same character separated by a blank is emitted twice.
            if (bi != 0 && bi != prev) {
                // conf is the mean winning score over the emitted steps only; blanks and collapsed
                // repeats do not count.
                confSum += best
                confCnt++
                // Classes 1..N map to dict[bi-1]; the last class (C-1) beyond the dict → ' '.
                if (bi <= d.size) sb.append(d[bi - 1]) else if (bi == C - 1) sb.append(' ')
            }
            prev = bi
        }
        return CtcResult(sb.toString().trim().replace(Regex("\\s+"), " "), if (confCnt > 0) confSum / confCnt else 0f)
    }

    private class CtcResult(val text: String, val conf: Float)

    // ───────────────────────── band splitting ─────────────────────────

    /** A detected "line" may merge several text rows. Split it at rows where
     *  the smoothed dark-pixel profile is a local minimum well below the local
     *  peak; returns the resulting [top, bottom) bands, or the whole box when
     *  it is too small or no usable split exists. */
    private fun splitBandTops(bmp: Bitmap, x0: Int, x1: Int, y0: Int, y1: Int): List<IntArray> {
        val w = x1 - x0
        val h = y1 - y0
        if (h < 30 || w < 8) return listOf(intArrayOf(y0, y1))
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, x0, y0, w, h)
        val rowInk = FloatArray(h)
        for (y in 0 until h) {
            var dk = 0
            val base = y * w
            for (x in 0 until w) {
                val p = pixels[base + x]
                // Integer luma with weights scaled by 1000; below 165000 means a gray level under
                // 165 counts as ink.
                if (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114 < 165000) dk++
            }
            rowInk[y] = dk.toFloat()
        }
        // Smooth over a small window so single noisy rows don't split.
        val sm = FloatArray(h)
        for (y in 0 until h) {
            var s = 0f
            // Rows near the edges sum fewer than 5 samples but still divide by 5, which damps the
            // profile there.
            for (k in -2..2) if (y + k in 0 until h) s += rowInk[y + k]
            sm[y] = s / 5f
        }
        // A split row must be the minimum of the smoothed profile within ±20
        // rows and below half of that neighbourhood's peak; a candidate closer
        // than 12 rows to the previous one is skipped, and bands under 10 rows
        // are dropped.
        val cand = ArrayList<Int>()
        /**
         * The first and last 6 rows are never split candidates.
         */
        for (y in 6 until h - 6) {
            var lo = Float.MAX_VALUE; var hi = Float.MIN_VALUE
            for (yy in maxOf(0, y - 20)..minOf(h - 1, y + 20)) {
                if (sm[yy] < lo) lo = sm[yy]
                if (sm[yy] > hi) hi = sm[yy]
            }
            if (sm[y] == lo && lo < hi * 0.5f &&
                (cand.isEmpty() || y - cand.last() >= 12)
            ) cand.add(y)
        }
        if (cand.isEmpty()) return listOf(intArrayOf(y0, y1))
        val segs = ArrayList<IntArray>()
        var prev = 0
        for (r in cand) {
            // Example: for h = 60 and candidates 25 and 40, the bands are [0,25), [25,40) and
            // [40,60). A piece under 10 rows is discarded, but the next band still starts at its
            // cut.
            if (r - prev >= 10) segs.add(intArrayOf(y0 + prev, y0 + r))
            prev = r
        }
        if (h - prev >= 10) segs.add(intArrayOf(y0 + prev, y1))
        /**
         * Zero or one surviving band means no real split, so the whole box is returned.
         */
        return if (segs.size <= 1) listOf(intArrayOf(y0, y1)) else segs
    }

    // ───────────────────────── sharpness ─────────────────────────

    /** Laplacian variance on a downscaled grayscale + per-vertical-third
     *  breakdown [whole, top, middle, bottom]. Higher = sharper. */
    private fun sharpnessScore(bmp: Bitmap): DoubleArray {
        val target = 512
        val ratio = target.toFloat() / max(bmp.width, bmp.height).toFloat()
        val w = (bmp.width * ratio).toInt().coerceAtLeast(32)
        val h = (bmp.height * ratio).toInt().coerceAtLeast(32)
        val gray = Bitmap.createScaledBitmap(bmp, w, h, true).let { scaled ->
            val pixels = IntArray(w * h)
            scaled.getPixels(pixels, 0, w, 0, 0, w, h)
            scaled.recycle()
            IntArray(w * h) { i ->
                val px = pixels[i]
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                (r * 299 + g * 587 + b * 114) / 1000
            }
        }
        val blurred = IntArray(w * h)
        // 3x3 box blur to suppress noise-induced false edges.
        for (y in 1 until h - 1) {
            val r0 = y * w
            for (x in 1 until w - 1) {
                val i = r0 + x
                blurred[i] = (
                    gray[i - 1] + gray[i] + gray[i + 1] +
                        gray[i - w - 1] + gray[i - w] + gray[i - w + 1] +
                        gray[i + w - 1] + gray[i + w] + gray[i + w + 1]
                    ) / 9
            }
        }
        for (x in 0 until w) {
            blurred[x] = gray[x]
            blurred[(h - 1) * w + x] = gray[(h - 1) * w + x]
        }
        for (y in 0 until h) {
            // Border pixels keep their unblurred gray values, because the 3x3 kernel needs all
            // neighbours.
            blurred[y * w] = gray[y * w]
            blurred[y * w + w - 1] = gray[y * w + w - 1]
        }
        // Laplacian over the interior; variance overall and per vertical third.
        val lapCount = (h - 2) * (w - 2)
        val lap = DoubleArray(lapCount)
        var k = 0
        for (y in 1 until h - 1) {
            val r = y * w
            for (x in 1 until w - 1) {
                val i = r + x
                // 4-neighbour Laplacian on the blurred image; its variance rises with edge
                // contrast.
                lap[k++] = (4 * blurred[i] - blurred[i - 1] - blurred[i + 1] -
                    blurred[i - w] - blurred[i + w]).toDouble()
            }
        }
        if (lapCount == 0) return doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        fun variance(from: Int, to: Int): Double {
            var s = 0.0
            for (i in from until to) s += lap[i]
            val mean = s / (to - from)
            var v = 0.0
            for (i in from until to) { val d = lap[i] - mean; v += d * d }
            return v / (to - from)
        }
        val rows = h - 2
        // Example: h = 384 gives 382 interior rows and t3 = 127. The top and middle zones each
        // take 127 rows, and the bottom zone takes the remaining 128.
        val t3 = max(1, rows / 3)
        val b2 = t3 * (w - 2)
        val b3 = min(lapCount, 2 * t3 * (w - 2))
        return doubleArrayOf(
            variance(0, lapCount),
            variance(0, b2),
            variance(b2, b3),
            variance(b3, lapCount),
        )
    }

    // ───────────────────────── full-page recognize ─────────────────────────

    private class OcrResult(val text: String, val lines: List<Line>, val sharpness: Double, val sharpnessZones: DoubleArray)
    /**
     * frame is in source-bitmap pixels, not detection-map cells.
     */
    private class Line(val text: String, val frame: RectF, val conf: Float)

    private fun recognizeInternal(bmp: Bitmap): OcrResult {
        val sharpZones = sharpnessScore(bmp)

        val (detW, detH, prob) = runDetection(bmp)
        var boxes = dbPostprocess(prob, detW, detH)
        if (boxes.isEmpty()) return OcrResult("", emptyList(), sharpZones[0], sharpZones)

        // Reading order: top-to-bottom by box centre in 16-cell rows, then left-to-right.
        boxes = boxes.sortedWith(compareBy<DetBox> { ((it.rect.top + it.rect.bottom) / 2f / 16f).toInt() }.thenBy { it.rect.left })

        // Detection-space → source-space scale.
        val mapX = bmp.width.toFloat() / detW
        val mapY = bmp.height.toFloat() / detH
        val lines = ArrayList<Line>(boxes.size)
        // Median box height gates band splitting.
        val hsList = boxes.map { it.rect.height() }.sorted()
        /**
         * For an even count this takes the upper of the two middle heights.
         */
        val medianH = if (hsList.isEmpty()) 0f else hsList[hsList.size / 2]

        for (b in boxes) {
            val l = (b.rect.left * mapX).toInt().coerceIn(0, bmp.width - 1)
            val t = (b.rect.top * mapY).toInt().coerceIn(0, bmp.height - 1)
            // The lower bound l + 1 guarantees a width of at least 1 inside the bitmap; l is
            // already at most width - 1, so the range is never empty.
            val r = (b.rect.right * mapX).toInt().coerceIn(l + 1, bmp.width)
            val bo = (b.rect.bottom * mapY).toInt().coerceIn(t + 1, bmp.height)
            val sw = r - l
            val sh = bo - t
            if (sw < 4 || sh < 4) continue
            // Split detections much taller than the median box into row bands,
            // then crop + recognize each band; bands under 4px tall or with
            // empty text are skipped.
            val bands = if (b.rect.height() > medianH * 1.7f) splitBandTops(bmp, l, r, t, bo) else listOf(intArrayOf(t, bo))
            for (band in bands) {
                val bt = band[0]
                val bb = band[1]
                val bh = bb - bt
                if (bh < 4) continue
                val bandBmp = Bitmap.createBitmap(bmp, l, bt, sw, bh)
                val r2 = recognizeLine(bandBmp)
                bandBmp.recycle()
                if (r2.text.isEmpty()) continue
                lines.add(Line(r2.text, RectF(l.toFloat(), bt.toFloat(), (l + sw).toFloat(), (bt + bh).toFloat()), r2.conf))
            }
        }

        // Shifted-duplicate removal by OVERLAP GEOMETRY: two lines whose boxes
        // overlap vertically by more than 60% of the shorter height and
        // horizontally by more than 15% of the narrower width are treated as
        // one line read twice. Keep the higher-confidence read; when the union
        // of both boxes is wider than the winner's box, re-read the union and
        // use that read if it is about as confident.
        val kept = dropShiftedTwins(lines, bmp)
        return OcrResult(kept.joinToString("\n") { it.text }, kept, sharpZones[0], sharpZones)
    }

    private fun dropShiftedTwins(lines: ArrayList<Line>, bmp: Bitmap): List<Line> {
        val drop = BooleanArray(lines.size) { false }
        for (i in lines.indices) {
            if (drop[i]) continue
            val a = lines[i]
            for (j in i + 1 until lines.size) {
                if (drop[j]) continue
                val c = lines[j]
                val oy = min(a.frame.bottom, c.frame.bottom) - max(a.frame.top, c.frame.top)
                // Example: for 40 px and 30 px tall lines, the vertical overlap must exceed 18 px
                // before the horizontal test is applied.
                if (oy <= min(a.frame.height(), c.frame.height()) * 0.6f) continue
                val ox = min(a.frame.right, c.frame.right) - max(a.frame.left, c.frame.left)
                if (ox <= min(a.frame.width(), c.frame.width()) * 0.15f) continue
                // Same text line read twice: keep the higher-confidence read.
                val (winner, loser) = if (a.conf >= c.conf) Pair(i, j) else Pair(j, i)
                drop[loser] = true
                val lu = lines[winner]
                // A wider re-read of the union box may recover characters only
                // the dropped copy covered; keep it only if it is at least
                // about as confident as the original read.
                val ux0 = min(a.frame.left, c.frame.left).toInt().coerceAtLeast(0)
                val ux1 = max(a.frame.right, c.frame.right).toInt().coerceAtMost(bmp.width)
                var reRead = false
                // The re-read is attempted only when the union is more than 2% wider than the
                // winner, which avoids recognizing nearly identical crops again.
                if (ux1 - ux0 > lu.frame.width() * 1.02f) {
                    val y0 = lu.frame.top.toInt().coerceAtLeast(0)
                    val y1 = lu.frame.bottom.toInt().coerceAtMost(bmp.height)
                    if (y1 - y0 >= 4 && (ux1 - ux0) >= 8) {
                        val ub = Bitmap.createBitmap(bmp, ux0, y0, ux1 - ux0, y1 - y0)
                        val ur = recognizeLine(ub)
                        ub.recycle()
                        // The wider read replaces the winner only if its confidence is at least
                        // 98% of the original.
                        if (ur.text.isNotEmpty() && ur.conf >= lu.conf * 0.98f) {
                            lines[winner] = Line(ur.text, RectF(ux0.toFloat(), y0.toFloat(), ux1.toFloat(), y1.toFloat()), ur.conf)
                            reRead = true
                        }
                    }
                }
                Log.i(
                    TAG,
                    "twinDrop: win(conf=${"%.2f".format(lu.conf)} [${lu.text.take(24)}]) " +
                        "lose(conf=${"%.2f".format(lines[loser].conf)} [${lines[loser].text.take(24)}]) " +
                        "dx=$ox dy=$oy${if (reRead) " unionRe" else ""}"
                )
                // Once line i is dropped, it must not be used to drop later lines.
                if (winner != i) break // current anchor itself lost
            }
        }
        return lines.filterIndexed { idx, _ -> !drop[idx] }
    }

    // ───────────────────────── helpers ─────────────────────────

    private fun toWritable(r: OcrResult): WritableMap {
        val m = Arguments.createMap()
        m.putString("text", r.text)
        m.putDouble("sharpness", r.sharpness)
        m.putArray("sharpnessZones", Arguments.createArray().also { a -> r.sharpnessZones.forEach { a.pushDouble(it) } })
        val arr = Arguments.createArray()
        for (l in r.lines) {
            val ln = Arguments.createMap()
            ln.putString("text", l.text)
            ln.putDouble("conf", l.conf.toDouble())
            ln.putMap("frame", Arguments.createMap().apply {
                putDouble("x", l.frame.left.toDouble())
                putDouble("y", l.frame.top.toDouble())
                putDouble("width", (l.frame.right - l.frame.left).toDouble())
                putDouble("height", (l.frame.bottom - l.frame.top).toDouble())
            })
            arr.pushMap(ln)
        }
        m.putArray("lines", arr)
        return m
    }
}
