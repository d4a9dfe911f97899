package com.calrodor.calllogapp.tts.kokoro

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Log

/**
 * Движок Kokoro на ONNX Runtime Android.
 *
 * Контракт модели: три входа в порядке сессии — ids int64 [1, N+2],
 * style float32 [1, D], speed float32 [1]; первый выход — waveform float32 @ 24 кГц.
 */
class KokoroEngine(modelPath: String, numThreads: Int = 4) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputNames: Array<String>

    @Volatile var isClosed = false
        private set

    init {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(numThreads)
        }
        val t0 = System.nanoTime()
        session = opts.use { env.createSession(modelPath, it) }
        inputNames = session.inputNames.toTypedArray()
        require(inputNames.size == 3) { "unexpected inputs: ${inputNames.toList()}" }
        Log.i(TAG, "loaded in ${(System.nanoTime() - t0) / 1e6}ms, inputs=${inputNames.toList()}")
    }

    /**
     * Синтез одного чанка. [ids] без граничных токенов (по краям добавляются нули).
     * @param voice тензор стилей; берётся строка voice[min(ids.size, voice.size) - 1].
     * @return float waveform @24kHz, уже нормализованный (пик ≤ 0.9, усиление не более 4×).
     */
    @Synchronized
    fun synthesize(ids: IntArray, voice: Array<FloatArray>): FloatArray {
        check(!isClosed) { "engine closed" }
        require(ids.isNotEmpty()) { "empty phoneme ids" }
        // 510 ids plus the two boundary zeros give at most 512 tokens.
        require(ids.size <= MAX_IDS) {
            "chunk ${ids.size} ids > $MAX_IDS — чанкер обязан резать до 500"
        }
        // Row index grows with chunk length and clamps to the last row, e.g. 20 ids with 511 rows
        // selects row 19. The non-empty check keeps the index at 0 or above.
        val s = voice[minOf(ids.size, voice.size) - 1]

        val tokens = LongArray(ids.size + 2) // нулевые граничные токены по краям
        tokens[0] = 0L
        tokens[tokens.size - 1] = 0L
        for (i in ids.indices) tokens[i + 1] = ids[i].toLong()

        OnnxTensor.createTensor(env, arrayOf(tokens)).use { tIds -> // long[1][N+2]
            OnnxTensor.createTensor(env, arrayOf(s)).use { tStyle -> // float[1][D]
                OnnxTensor.createTensor(env, floatArrayOf(1f)).use { tSpeed -> // float[1]
                    val feeds = LinkedHashMap<String, OnnxTensor>(3)
                    // Tensors are bound by session input position, so the model's inputs must come
                    // in the order ids, style, speed.
                    feeds[inputNames[0]] = tIds
                    feeds[inputNames[1]] = tStyle
                    feeds[inputNames[2]] = tSpeed

                    session.run(feeds).use { result ->
                        val iterator = result.iterator()
                        if (!iterator.hasNext()) throw IllegalStateException("no outputs")
                        val out = iterator.next()
                        val value = out.value.value
                        // The output may be flat or batched as [1][samples]; only batch row 0 is
                        // used.
                        val raw = when (value) {
                            is FloatArray -> value
                            is Array<*> -> value[0] as FloatArray
                            else -> error("output type ${value?.javaClass}")
                        }
                        return normalize(raw)
                    }
                }
            }
        }
    }

    private fun normalize(a: FloatArray): FloatArray {
        // Example: peak 0.3 gives scale 3; peak 0.1 would need 9, so it is capped at 4 and the
        // peak becomes 0.4.
        var peak = 0f
        for (v in a) { val x = if (v < 0f) -v else v; if (x > peak) peak = x }
        // Почти тишину не усиливаем; иначе подтягиваем пик к 0.9, но не более чем в 4 раза
        val scale = if (peak > 1e-4f) (0.9f / peak).coerceAtMost(4f) else 1f
        // At unit scale the input array itself is returned, with no copy and no clipping.
        if (scale == 1f) return a
        val out = FloatArray(a.size)
        for (i in a.indices) {
            val v = a[i] * scale
            out[i] = when { v > 1f -> 1f; v < -1f -> -1f; else -> v }
        }
        return out
    }

    // Synchronized with synthesize, so the session is never closed under a running chunk.
    @Synchronized
    override fun close() {
        // Repeated calls are no-ops; only the session is closed, never env.
        if (!isClosed) {
            isClosed = true
            session.close()
        }
    }

    companion object {
        const val SAMPLE_RATE = 24_000
        const val MAX_IDS = 510
        private const val TAG = "KokoroEngine"
    }
}
