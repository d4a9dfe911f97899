// Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx), the on-device speech engine, which no registry
// reachable here serves for the JVM, nor any model for it. It keeps the members and parameter names
// SherpaService uses and computes from its input: recognition finds voiced 100 ms frames by their
// energy and names each voiced run with the next token of tokens.txt; synthesis is a 440 Hz tone.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val decodingMethod: String = "greedy_search",
    val enableEndpoint: Boolean = true,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream {
    private val samples = ArrayList<Float>()
    internal var sampleRate = 16000
    internal var finished = false
    internal var decodedUpTo = 0
    internal val voiced = ArrayList<Boolean>()

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        synchronized(this.samples) { samples.forEach { this.samples.add(it) } }
    }

    fun inputFinished() {
        finished = true
    }

    internal fun size() = synchronized(samples) { samples.size }

    internal fun rms(from: Int, to: Int): Double = synchronized(samples) {
        var sum = 0.0
        for (i in from until to) sum += samples[i] * samples[i]
        sqrt(sum / (to - from))
    }

    /**
     * Only drops the buffered samples; the library's release frees the stream's native memory.
     */
    fun release() {
        synchronized(samples) { samples.clear() }
    }
}

class OnlineRecognizer(assetManager: AssetManager, private val config: OnlineRecognizerConfig) {
    private val tokens: List<String>

    init {
        val t = config.modelConfig.transducer
        // Like the engine, fail when a model file is missing.
        for (name in listOf(t.encoder, t.decoder, t.joiner)) assetManager.open(name).close()
        tokens = assetManager.open(config.modelConfig.tokens).bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.map { it.trim().split(Regex("\\s+"))[0] }.filter { it.isNotEmpty() }.toList()
        }
        require(tokens.isNotEmpty()) { "no tokens in ${config.modelConfig.tokens}" }
    }

    fun createStream(): OnlineStream = OnlineStream()

    private fun frameSize(stream: OnlineStream) = stream.sampleRate / 10

    fun isReady(stream: OnlineStream): Boolean {
        val left = stream.size() - stream.decodedUpTo
        return left >= frameSize(stream) || (stream.finished && left > 0)
    }

    fun decode(stream: OnlineStream) {
        val from = stream.decodedUpTo
        val to = minOf(stream.size(), from + frameSize(stream))
        if (to <= from) return
        stream.voiced.add(stream.rms(from, to) > VOICED_RMS)
        stream.decodedUpTo = to
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val lastVoiced = stream.voiced.lastIndexOf(true)
        return lastVoiced >= 0 && stream.voiced.size - 1 - lastVoiced >= ENDPOINT_SILENT_FRAMES
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val words = ArrayList<String>()
        var inRun = false
        for (v in stream.voiced) {
            // With two tokens, three voiced runs are named by the first, the second and the first
            // again.
            if (v && !inRun) words.add(tokens[words.size % tokens.size])
            inRun = v
        }
        return OnlineRecognizerResult(words.joinToString(" "))
    }

    /**
     * Does nothing; the library's release frees the recognizer's native memory.
     */
    fun release() {}

    private companion object {
        const val VOICED_RMS = 0.02
        const val ENDPOINT_SILENT_FRAMES = 8
    }
}

class OfflineTtsVitsModelConfig(val model: String = "", val tokens: String = "", val dataDir: String = "")

class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

class OfflineTtsConfig(
    val model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    val maxNumSentences: Int = 1,
    val silenceScale: Float = 0.2f,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        for (path in listOf(vits.model, vits.tokens, vits.dataDir)) {
            require(File(path).exists()) { "missing $path" }
        }
    }

    /**
     * Fixed at 22050 Hz; the library gives the loaded model's rate.
     */
    fun sampleRate(): Int = SAMPLE_RATE

    /**
     * Fixed at one; the library reports the loaded model's speaker count.
     */
    fun numSpeakers(): Int = 1

    /**
     * Takes no speaker id or speed, unlike the library's generate; five non-blank characters give
     * 5 × 22050 × 60 / 1000 = 6615 samples.
     */
    fun generate(text: String): GeneratedAudio {
        val chars = text.count { !it.isWhitespace() }
        val n = chars * SAMPLE_RATE * 60 / 1000
        val samples = FloatArray(n) { i -> (0.3 * sin(2 * PI * 440.0 * i / SAMPLE_RATE)).toFloat() }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun release() {}

    private companion object {
        const val SAMPLE_RATE = 22050
    }
}
