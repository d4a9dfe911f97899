package com.calrodor.calllogapp.tts.kokoro

import android.util.Log
import com.calrodor.calllogapp.EspeakJni
import com.calrodor.calllogapp.tts.kokoro.g2p.EspeakPhonemizer
import com.calrodor.calllogapp.tts.kokoro.g2p.IpaNormalizer
import com.calrodor.calllogapp.tts.kokoro.g2p.OrthoepicRespeller
import com.calrodor.calllogapp.tts.kokoro.g2p.PhonemeChunker
import com.calrodor.calllogapp.tts.kokoro.g2p.StressAssigner
import com.calrodor.calllogapp.tts.kokoro.g2p.Tokenizer
import com.calrodor.calllogapp.tts.kokoro.g2p.VowelReducer
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Ties together the stress dictionary (accentuate), espeak-ng (phonemize),
 * Tokenizer (ids), VoicepackLoader (style) and KokoroEngine (audio). Owns a
 * single engine instance; loaded voicepacks are cached per voice id.
 *
 * Thread model: synth happens on whatever thread calls [synthesizeChunk].
 * The voicepack cache is guarded by a lock.
 */
class KokoroTts private constructor(
    val bundleDir: File,
    private val engine: KokoroEngine,
    private val tokenizer: Tokenizer,
    private val stress: StressAssigner,
    private val phonemizer: EspeakPhonemizer,
    private val chunker: PhonemeChunker,
    val manifest: JSONObject,
) : AutoCloseable {

    data class VoiceMeta(val id: String, val label: String, val file: String)

    val voices: List<VoiceMeta> by lazy {
        /**
         * A missing "voices" array yields an empty list.
         */
        val arr = manifest.optJSONArray("voices") ?: return@lazy emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            VoiceMeta(
                id = o.getString("id"),
                label = o.optString("label", o.getString("id")),
                file = o.getString("file"),
            )
        }
    }

    /**
     * The first entry flagged default wins. This is null when none is flagged.
     */
    private val defaultVoiceId: String? by lazy {
        val arr = manifest.optJSONArray("voices") ?: return@lazy null
        (0 until arr.length()).firstOrNull { arr.getJSONObject(it).optBoolean("default") }
            ?.let { arr.getJSONObject(it).getString("id") }
    }

    private val voicePacks = HashMap<String, Array<FloatArray>>()
    @Volatile private var currentPack: Array<FloatArray>? = null

    @Volatile var voiceId: String = DEFAULT_VOICE
        private set

    /**
     * Swap active voicepack. Unknown ids fall back to the manifest default,
     * then to the first voice. Returns the active voice id.
     */
    fun setVoice(id: String): String {
        // Fallback order is the requested id, then the manifest default, then the first listed
        // voice. With no voices at all nothing loads and currentPack stays null.
        val target = voices.firstOrNull { it.id == id }
            ?: voices.firstOrNull { it.id == defaultVoiceId }
            ?: voices.firstOrNull()
            ?: return voiceId  // no-op, nothing to load
        // The file loads outside the lock, so two concurrent callers may both read the same
        // voicepack. The later put replaces the earlier one.
        val pack = synchronized(voicePacks) { voicePacks[target.id] }
            ?: VoicepackLoader.load(File(bundleDir, target.file))
                .also { synchronized(voicePacks) { voicePacks[target.id] = it } }
        // The pack is published before voiceId, so a reader may briefly see the new pack under the
        // old id.
        currentPack = pack
        voiceId = target.id
        Log.i(TAG, "setVoice: ${target.id} (${target.label})")
        return voiceId
    }

    /**
     * Full stack for one sentence: stress marks from the dictionary, lowercase,
     * orthoepic respelling, espeak G2P, IPA normalization, then vowel
     * reduction and lengthening.
     */
    fun phonemize(sentence: String): String {
        val accentuated = stress.accentuate(sentence)
        val orthoepic = OrthoepicRespeller.respell(accentuated.lowercase())
        val raw = phonemizer.phonemize(orthoepic)
        val normalized = IpaNormalizer.normalize(raw)
        return VowelReducer.reduceAndLengthen(normalized)
    }

    /** Slice sentence phonemes into model-sized chunks. */
    fun chunk(sentencePhonemes: List<String>): List<String> = chunker.chunk(sentencePhonemes)

    /** Synthesize ONE ready-to-feed chunk with the current voice. */
    fun synthesizeChunk(chunkPhonemes: String): FloatArray {
        val ids = tokenizer.tokenize(chunkPhonemes)
        // The message shows at most 40 characters of the chunk.
        require(ids.isNotEmpty()) { "empty ids for chunk '${chunkPhonemes.take(40)}…'" }
        // currentPack is null after close, or when the manifest lists no voices.
        val pack = currentPack ?: error("voice not loaded")
        return engine.synthesize(ids, pack)
    }

    override fun close() {
        // runCatching keeps a failing engine close from skipping the cache clear and the pack
        // reset.
        runCatching { engine.close() }.onFailure { Log.w(TAG, "engine close failed", it) }
        synchronized(voicePacks) { voicePacks.clear() }
        currentPack = null
    }

    companion object {
        private const val TAG = "KokoroTts"
        const val DEFAULT_VOICE = "sveta"
        const val BUNDLE_ROOT = "tts/kokoro-ru-v1.0"
        const val READY_SENTINEL = ".ready"
        private const val ESPEAK_SENTINEL = ".espeak-unzipped"

        @Volatile private var instance: KokoroTts? = null

        fun bundleDir(filesDir: File) = File(filesDir, BUNDLE_ROOT)

        fun isBundleReady(filesDir: File): Boolean =
            File(bundleDir(filesDir), "manifest.json").exists() &&
                File(bundleDir(filesDir), READY_SENTINEL).exists()

        /**
         * Returns the singleton, creating it if needed. Heavy when cold
         * (ORT session build + espeak-data unzip).
         * Returns null if bundle not ready.
         */
        fun ensure(filesDir: File, voiceId: String, numThreads: Int): KokoroTts? {
            synchronized(Companion) {
                // An existing instance is returned as is, so voiceId and numThreads only take
                // effect on the first build after a release.
                instance?.let { return it }
                val dir = bundleDir(filesDir)
                if (!isBundleReady(filesDir)) return null

                val t0 = System.currentTimeMillis()
                val manifest = JSONObject(File(dir, "manifest.json").readText())

                // espeak-data: unzip once into the bundle dir.
                unzipEspeakData(dir)

                // espeak state is process-wide and is never torn down by releaseInstance. A failed
                // init throws out of ensure; its message is only logged on success.
                if (!EspeakJni.isInitialized()) {
                    val ok = EspeakJni.init(File(dir, "espeak-data").absolutePath, "ru")
                    Log.i(TAG, "espeak init: $ok")
                }

                val kcfg = JSONObject(File(dir, "kokoro-config.json").readText())
                val vocab = kcfg.getJSONObject("vocab")
                val tokenizer = Tokenizer(vocab)

                // StressAssigner reads the stress dict dir; EspeakPhonemizer takes a G2P lambda.
                val stress = StressAssigner(File(dir, "stress-dict"), 0)
                val phonemizer = EspeakPhonemizer { EspeakJni.textToPhonemes(it) }

                val chunker = PhonemeChunker()
                // Built last, and closed again if the voice fails to load, so no session is left open.
                val engine = KokoroEngine(File(dir, "model.onnx").absolutePath, numThreads)
                val tts = KokoroTts(dir, engine, tokenizer, stress, phonemizer, chunker, manifest)
                // A blank id maps to DEFAULT_VOICE. Unknown ids then follow the fallbacks in
                // setVoice.
                try { tts.setVoice(voiceId.ifBlank { DEFAULT_VOICE }) } catch (e: Exception) { tts.close(); throw e }
                instance = tts
                val rt = Runtime.getRuntime()
                val used = (rt.totalMemory() - rt.freeMemory()) / 1_000_000.0
                Log.i(TAG, "ready in ${System.currentTimeMillis() - t0}ms, voice=${tts.voiceId}, " +
                    "threads=$numThreads; heap used=${used}MB free=${rt.freeMemory()/1_000_000.0}MB max=${rt.maxMemory()/1_000_000.0}MB")
                return tts
            }
        }

        /** Tear down the singleton. */
        fun releaseInstance() {
            synchronized(Companion) {
                instance?.close()
                instance = null
                Log.i(TAG, "released")
            }
        }

        private fun unzipEspeakData(bundleDir: File) {
            val out = File(bundleDir, "espeak-data")
            val sentinel = File(bundleDir, ESPEAK_SENTINEL)
            // Both the sentinel and ru_dict must exist, so a deleted dictionary triggers a full
            // re-extraction over the existing files.
            if (sentinel.exists() && File(out, "ru_dict").exists()) return
            val t0 = System.currentTimeMillis()
            out.mkdirs()
            // The trailing separator stops a sibling such as a directory named with the bundle
            // name plus a suffix from passing the prefix check.
            val rootPath = bundleDir.canonicalPath + File.separator
            ZipInputStream(File(bundleDir, "espeak-data.zip").inputStream()).use { zis ->
                var e = zis.nextEntry
                while (e != null) {
                    // Entries resolve against the bundle dir, not against out, so archive paths
                    // are expected to start with espeak-data/.
                    val dest = File(bundleDir, e.name)
                    // Skip entries that would land outside the bundle dir.
                    if (dest.canonicalPath.startsWith(rootPath)) {
                        if (e.isDirectory) {
                            dest.mkdirs()
                        } else {
                            dest.parentFile?.mkdirs()
                            dest.outputStream().use { zis.copyTo(it) }
                        }
                    }
                    zis.closeEntry()
                    e = zis.nextEntry
                }
            }
            // The sentinel is written only after every entry is copied. An exception mid-way
            // leaves no sentinel, so the next ensure extracts again.
            sentinel.createNewFile()
            Log.i(TAG, "espeak-data unzipped in ${System.currentTimeMillis() - t0}ms")
        }
    }
}
