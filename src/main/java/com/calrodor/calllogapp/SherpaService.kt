/*
 * Runs as a bound service that turns speech into text, either from a WAV file or from PCM chunks
 * streamed over IPC, and speaks text aloud with one of two engines: Piper for the irina voice, and
 * Kokoro for every other voice, with Piper as the fallback. Binder calls either block in the do*
 * methods or start named background threads. Engines, the active stream and the playback flags
 * live in the companion object, so every instance in the process shares them. Loading goes through
 * @Synchronized ensure* methods on the service monitor, which the releases also take, and the
 * streaming calls hold streamLock as well, so startStreaming must come before feeds and
 * finishStreaming. Speech playback pairs a producer thread that synthesizes into a bounded queue
 * with a consumer that writes to an AudioTrack, and state changes are broadcast to this app's own
 * package.
 */
package com.calrodor.calllogapp

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calrodor.calllogapp.tts.kokoro.KokoroEngine
import com.calrodor.calllogapp.tts.kokoro.KokoroTts
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sherpa-ONNX speech recognition (file-based and streaming) and text-to-speech
 * (Piper/Irina and Kokoro) service, exposed through [ISherpaService].
 */

class SherpaService : Service() {

    /**
     * IPC entry points, each running on a binder thread. transcribe and the three streaming calls
     * do their work on the caller's thread and block it. Loading and playback move to new threads,
     * so those calls return at once and report their progress through broadcasts.
     */
    private val binder = object : ISherpaService.Stub() {
        override fun transcribe(audioPath: String?): String {
            // A null path gives the same empty string that doTranscribe returns for every failure,
            // so the caller cannot tell "no speech" from "failed".
            if (audioPath == null) return ""
            return doTranscribe(audioPath)
        }

        override fun preload() {
            // Skips when a recognizer exists or a preload thread is running. The flag is cleared
            // in finally, so a failed load can be retried by a later call. ensureRecognizer is
            // synchronized, so a transcribe arriving during the preload waits for this load rather
            // than starting a second one.
            if (recognizer != null || preloading) {
                Log.i(TAG, "preload: already loaded or in progress, skipping")
                return
            }
            preloading = true
            Thread({
                try {
                    val t0 = System.currentTimeMillis()
                    ensureRecognizer()
                    val dt = System.currentTimeMillis() - t0
                    Log.i(TAG, "preload: model load completed in ${dt}ms")
                } catch (e: Throwable) {
                    Log.e(TAG, "preload: model load failed", e)
                } finally {
                    preloading = false
                }
            }, "sherpa-preload").start()
        }

        // Reads only the field, so it stays false until a running preload has finished.
        override fun isModelLoaded(): Boolean = recognizer != null

        override fun release() {
            // This uses the same monitor as the @Synchronized ensure* methods, so a release cannot
            // interleave with a load, and streamLock, so it cannot free the model under a feed.
            synchronized(streamLock) { synchronized(this@SherpaService) {
                try {
                    recognizer?.release()
                } catch (e: Exception) {
                    Log.w(TAG, "release failed", e)
                }
                // Cleared even when the native release threw, so the next ensureRecognizer builds
                // a fresh recognizer instead of handing back the old one.
                recognizer = null
                Log.i(TAG, "recognizer released via IPC")
            } }
        }

        // ─────────────────────────── TTS (Piper / Irina) ───────────────────────────

        override fun ttsPreload() {
            // Checks the bundle before starting a thread, so a missing bundle is reported at once
            // with reason no_bundle and no loading state is sent.
            if (tts != null || ttsPreloading) {
                Log.i(TAG, "ttsPreload: already loaded or in progress, skipping")
                return
            }
            if (!isIrinaBundleReady()) {
                Log.w(TAG, "ttsPreload: irina bundle not ready")
                sendTtsState("error", engine = "piper", reason = "no_bundle")
                return
            }
            ttsPreloading = true
            sendTtsState("loading", engine = "piper")
            Thread({
                try {
                    val t0 = System.currentTimeMillis()
                    // ensureTts returns null both when the bundle has disappeared since the check
                    // above and when construction threw, so both cases are broadcast as error with
                    // reason no_bundle.
                    val loaded = ensureTts()
                    val dt = System.currentTimeMillis() - t0
                    Log.i(TAG, "ttsPreload: TTS model load ${if (loaded != null) "ok" else "failed"} in ${dt}ms")
                    sendTtsState(
                        if (loaded != null) "idle" else "error",
                        engine = "piper",
                        reason = if (loaded == null) "no_bundle" else null
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, "ttsPreload: TTS model load failed", e)
                    sendTtsState("error", engine = "piper")
                } finally {
                    ttsPreloading = false
                }
            }, "sherpa-tts-preload").start()
        }

        // Reflects only the Piper engine; a loaded Kokoro engine does not make this true.
        override fun isTtsLoaded(): Boolean = tts != null

        // Returns true as soon as the playback thread is started. Success or failure of the
        // synthesis is reported only through the state broadcasts.
        override fun ttsSpeak(text: String?): Boolean {
            if (text == null || text.isBlank()) {
                Log.w(TAG, "ttsSpeak: empty text")
                return false
            }
            diagLog("ttsSpeak: textLen=${text.length}")
            // Force-stop existing
            if (ttsPlaying.get()) {
                Log.i(TAG, "ttsSpeak: already playing, force-stopping first")
                // Stops the previous playback and polls 30 times at 50 ms, about 1.5 s. If it is
                // still running after that, this call goes on anyway. Because activeTtsAbort is
                // replaced below, the older playback's endPlayback then leaves the busy flag
                // alone.
                activeTtsAbort?.set(true)
                // Wait up to ~1.5s for the previous playback to stop.
                for (i in 1..30) {
                    if (!ttsPlaying.get()) break
                    try { Thread.sleep(50) } catch (_: InterruptedException) {}
                }
            }
            // A new flag for each call. ttsStop and later speak or preview calls reach it only
            // through activeTtsAbort.
            val abort = AtomicBoolean(false)
            activeTtsAbort = abort
            ttsPlaying.set(true)
            Thread({
                // Irina is played by the Piper engine; every other voice id goes
                // through Kokoro, falling back to Piper.
                val startMs = System.currentTimeMillis()
                var engine = "piper"
                try {
                    // The voice is read once, when the thread starts, so a setTtsVoice during
                    // playback affects only the next speak.
                    if (kokoroVoiceId == IRINA_VOICE_ID) {
                        // Only one engine is kept for a normal speak: the irina path frees Kokoro
                        // here, and the Kokoro path frees Piper before loading Kokoro.
                        releaseKokoroInstance()
                        val t = ensureTts()
                        if (t == null) {
                            Log.e(TAG, "ttsSpeak: irina bundle not ready")
                            engine = "piper"
                            sendTtsState("error", engine, "no_bundle")
                        } else {
                            engine = "piper"
                            sendTtsState("preparing", engine)
                            // playTtsPiper also returns normally after an abort, so a stopped
                            // playback is still followed by idle.
                            playTtsPiper(t, text, abort, engine, startMs)
                            sendTtsState("idle", engine)
                        }
                    } else {
                        // Kokoro voice: try the Kokoro bundle first, fall back to
                        // Piper if Kokoro is missing or fails before any audio.
                        var kokoroDone = false
                        // The bundle check comes first, so a missing Kokoro bundle falls straight
                        // through to Piper without releasing a loaded Piper engine.
                        if (KokoroTts.isBundleReady(this@SherpaService.filesDir)) {
                            diagLog("ttsSpeak: bundle ready, ensureKokoro...")
                            releaseTtsInstance()
                            val k = ensureKokoro()
                            if (k == null) {
                                diagLog("ttsSpeak: ensureKokoro returned null")
                                Log.w(TAG, "ttsSpeak: kokoro init failed, falling back to piper")
                            } else {
                                engine = "kokoro"
                                sendTtsState("preparing", engine)
                                // false means nothing was queued, so Piper can start over with the
                                // same abort flag. On that fallback the Kokoro instance stays
                                // loaded while Piper is loaded too.
                                val ok = playTtsKokoro(k, text, abort, engine, startMs)
                                diagLog("ttsSpeak: playTtsKokoro returned $ok")
                                if (ok) {
                                    sendTtsState("idle", engine)
                                    kokoroDone = true
                                } else {
                                    Log.w(TAG, "ttsSpeak: kokoro failed before audio, falling back to piper")
                                }
                            }
                        }
                        // Reached when the Kokoro bundle is missing, its engine failed to load, or
                        // it played nothing.
                        if (!kokoroDone) {
                            val t = ensureTts()
                            if (t == null) {
                                Log.e(TAG, "ttsSpeak: TTS init failed (no engine installed)")
                                // engine is still "kokoro" here when Kokoro loaded but produced
                                // nothing, so the error names the last engine that was tried.
                                sendTtsState("error", engine, "no_bundle")
                            } else {
                                engine = "piper"
                                sendTtsState("preparing", engine)
                                playTtsPiper(t, text, abort, engine, startMs)
                                sendTtsState("idle", engine)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Also catches a Kokoro failure after audio had started, which playTtsKokoro
                    // rethrows instead of falling back.
                    diagLog("ttsSpeak EXCEPTION engine=$engine", e)
                    Log.e(TAG, "ttsSpeak failed (engine=$engine)", e)
                    sendTtsState("error", engine = engine)
                } finally {
                    // Runs on every exit path, so the newest playback always clears the busy flag
                    // when it ends.
                    endPlayback(abort)
                }
            }, "sherpa-tts-play").start()
            return true
        }

        // Only sets the flag and returns. The producer and the track writer notice it at their
        // next check, and the playback thread then broadcasts its own final state.
        override fun ttsStop() {
            activeTtsAbort?.set(true)
            Log.i(TAG, "ttsStop: abort flag set")
        }

        override fun ttsIsBusy(): Boolean = ttsPlaying.get()

        // Releases only Piper. A playTtsPiper still running sees that the engine is no longer the
        // service's, stops generating, and ends after playing what was already queued.
        override fun ttsRelease() {
            synchronized(this@SherpaService) {
                try {
                    tts?.release()
                } catch (e: Exception) {
                    Log.w(TAG, "ttsRelease failed", e)
                }
                tts = null
                Log.i(TAG, "tts released via IPC")
            }
        }

        // ─────────────────────────── TTS voices, bundles, previews ────────────

        override fun ttsPreloadVoice(engine: String?, voiceId: String?) {
            // Pre-warm the requested engine in the background.
            if (!voiceId.isNullOrBlank()) setTtsVoice(voiceId)
            // The voice is stored before loading, so ensureKokoro builds the engine with the
            // requested voice.
            when (engine) {
                "kokoro" -> {
                    // When Kokoro is already loaded, the new voice has already been applied to it
                    // by setTtsVoice above.
                    if (kokoro != null || kokoroPreloading) {
                        Log.i(TAG, "ttsPreloadVoice: kokoro already loaded or in progress")
                        return
                    }
                    val bundleReady = KokoroTts.isBundleReady(this@SherpaService.filesDir)
                    if (!bundleReady) {
                        Log.w(TAG, "ttsPreloadVoice: kokoro bundle not ready")
                        sendTtsState("error", engine = "kokoro", reason = "no_bundle")
                        return
                    }
                    kokoroPreloading = true
                    sendTtsState("loading", engine = "kokoro")
                    Thread({
                        try {
                            val t0 = System.currentTimeMillis()
                            val t = ensureKokoro()
                            // Unlike the Piper preload, a failed Kokoro load is broadcast without
                            // a reason.
                            sendTtsState(if (t != null) "idle" else "error", engine = "kokoro")
                            val dt = System.currentTimeMillis() - t0
                            Log.i(TAG, "ttsPreloadVoice: kokoro load ${if (t != null) "ok" else "failed"} in ${dt}ms")
                        } catch (e: Throwable) {
                            Log.e(TAG, "ttsPreloadVoice: kokoro load failed", e)
                            sendTtsState("error", engine = "kokoro")
                        } finally {
                            kokoroPreloading = false
                        }
                    }, "sherpa-kokoro-preload").start()
                }
                "piper" -> ttsPreload()
                else -> {
                    // "irina" and any unknown engine name preload the Piper engine.
                    ttsPreload()
                }
            }
        }

        // A blank id keeps the current voice and applies it again. The return value is what the
        // loaded Kokoro engine reports it applied, or the request unchanged when no Kokoro is
        // loaded. For example, setTtsVoice(null) with the default voice and no engine returns
        // "sveta".
        override fun setTtsVoice(voiceId: String?): String {
            val target = if (voiceId.isNullOrBlank()) kokoroVoiceId else voiceId
            kokoroVoiceId = target
            // Selecting irina leaves any loaded Kokoro engine as it is; the switch to Piper
            // happens in ttsSpeak.
            if (target == IRINA_VOICE_ID) {
                Log.i(TAG, "setTtsVoice: irina selected (piper engine routing)")
                return target
            }
            val k = kokoro
            val applied = if (k != null) k.setVoice(target) else target
            Log.i(TAG, "setTtsVoice: requested=$target applied=$applied (engine loaded: ${k != null})")
            return applied
        }

        // Produces
        // {"bundles":{"kokoro":{…},"irina":{…}},"currentVoice":…,"firstChunkMs":…,"lastEngine":…}.
        // firstChunkMs is the latency of the latest playback that queued audio, and stays 0 until
        // the first one.
        override fun ttsBundleStatus(): String {
            val out = JSONObject()
            val kokoroRoot = KokoroTts.bundleDir(this@SherpaService.filesDir)
            val irinaRoot = File(this@SherpaService.filesDir, IRINA_BUNDLE_ROOT)
            val bundles = JSONObject()
            bundles.put("kokoro", bundleStatusJson(kokoroRoot, hasInstance = kokoro != null))
            bundles.put("irina", bundleStatusJson(irinaRoot, hasInstance = tts != null))
            out.put("bundles", bundles)
            out.put("currentVoice", kokoroVoiceId)
            out.put("firstChunkMs", lastFirstChunkMs)
            out.put("lastEngine", lastEngine)
            return out.toString()
        }

        // Aborts the current playback but does not wait for it. The release takes the service
        // monitor, so it waits for a running Piper generate to finish. Any value other than
        // "irina", null included, deletes the Kokoro bundle.
        override fun ttsDeleteBundle(which: String?): Boolean {
            activeTtsAbort?.set(true)
            return when (which) {
                "irina" -> {
                    synchronized(this@SherpaService) {
                        try { tts?.release() } catch (e: Throwable) { Log.w(TAG, "ttsRelease failed", e) }
                        tts = null
                    }
                    // Moves the selection to the default voice, so the next speak does not route
                    // to the bundle being deleted.
                    if (kokoroVoiceId == IRINA_VOICE_ID) kokoroVoiceId = "sveta"
                    // Returns true only when the directory existed and was removed completely.
                    deleteBundleDir(File(this@SherpaService.filesDir, IRINA_BUNDLE_ROOT))
                }
                else -> {
                    synchronized(this@SherpaService) {
                        KokoroTts.releaseInstance()
                        kokoro = null
                    }
                    deleteBundleDir(KokoroTts.bundleDir(this@SherpaService.filesDir))
                }
            }
        }

        // Plays a preview WAV through the same queue and track path and the same busy flag as
        // speech. It returns false only for a blank path or a missing file; an unreadable file is
        // reported by an error broadcast instead.
        override fun ttsPlayWav(path: String?): Boolean {
            if (path.isNullOrBlank()) return false
            val wav = File(path)
            if (!wav.exists()) {
                Log.w(TAG, "ttsPlayWav: not found $path")
                return false
            }
            if (ttsPlaying.get()) {
                activeTtsAbort?.set(true)
                // Same stop-and-wait as in ttsSpeak, with the same 1.5 s limit.
                for (i in 1..30) {
                    if (!ttsPlaying.get()) break
                    try { Thread.sleep(50) } catch (_: InterruptedException) {}
                }
            }
            val abort = AtomicBoolean(false)
            activeTtsAbort = abort
            ttsPlaying.set(true)
            Thread({
                try {
                    sendTtsState("playing", engine = "preview")
                    playWavFile(wav, abort)
                    sendTtsState("idle", engine = "preview")
                } catch (e: Throwable) {
                    Log.e(TAG, "ttsPlayWav failed", e)
                    sendTtsState("error", engine = "preview")
                } finally {
                    endPlayback(abort)
                }
            }, "sherpa-wav-preview").start()
            return true
        }

        // ─────────────────────────── Streaming STT ───────────────────────

        override fun startStreaming(): Boolean = doStartStreaming()

        // Chunks are ignored unless a successful startStreaming left a stream in place.
        override fun feedAudioChunk(pcmBytes: ByteArray, sampleRate: Int) {
            doFeedAudioChunk(pcmBytes, sampleRate)
        }

        override fun finishStreaming(): String = doFinishStreaming()
    }

    /**
     * Every client gets the same binder object.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Only the newest playback clears the busy flag: an older one that outlived the wait in a
     * later call leaves the flag to that call's playback.
     */
    private fun endPlayback(abort: AtomicBoolean) {
        // For example: speak A is still running after B's 1.5 s wait, and B installs its own flag.
        // A's finally then finds a different flag and leaves ttsPlaying true until B ends.
        if (activeTtsAbort === abort) { activeTtsAbort = null; ttsPlaying.set(false) }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SherpaService onCreate in process: ${getProcessName()}")
        ensureNotificationChannel()
    }

    /** Создаёт тихий (IMPORTANCE_LOW) канал уведомлений для STT, если его ещё нет. */
    private fun ensureNotificationChannel() {
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // Created only when absent, so a later onCreate leaves the existing channel and any user
        // changes to it untouched.
        if (nm.getNotificationChannel(STT_CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                STT_CHANNEL_ID,
                "Голосовой ввод (STT)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Активный распознаватель речи"
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Ongoing and low priority, since it must stay visible for as long as the service runs in the
     * foreground for the microphone.
     */
    private fun buildSttNotification(): Notification {
        val builder = NotificationCompat.Builder(this, STT_CHANNEL_ID)
            .setContentTitle("Идёт голосовой ввод")
            .setContentText("aiProm Mobile слушает микрофон")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        return builder.build()
    }

    /**
     * From Q the microphone type is passed with the notification. Any refusal by the platform is
     * logged and streaming goes on in the background. The flag is set only on success, so
     * stopSttForeground does nothing otherwise.
     */
    private fun startSttForeground() {
        try {
            val notif = buildSttNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(STT_NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(STT_NOTIFICATION_ID, notif)
            }
            sttInForeground.set(true)
            Log.i(TAG, "sttStreaming: foreground service started")
        } catch (e: Throwable) {
            // Не критично — продолжаем без foreground-режима.
            Log.w(TAG, "startSttForeground failed (non-fatal): ${e.message}")
        }
    }

    private fun stopSttForeground() {
        // compareAndSet lets finishStreaming and onDestroy both call this, and only the first call
        // leaves the foreground.
        if (!sttInForeground.compareAndSet(true, false)) return
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Throwable) {
            Log.w(TAG, "stopSttForeground failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Frees all three engines and clears the shared references, so a later service instance in the
     * same process loads them again on first use.
     */
    override fun onDestroy() {
        try {
            recognizer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "onDestroy release failed", e)
        }
        recognizer = null
        // TTS releases — best-effort
        try { tts?.release() } catch (e: Exception) { Log.w(TAG, "onDestroy tts release failed", e) }
        tts = null
        try { KokoroTts.releaseInstance() } catch (e: Throwable) { Log.w(TAG, "onDestroy kokoro release failed", e) }
        kokoro = null
        stopSttForeground()
        super.onDestroy()
        Log.i(TAG, "SherpaService onDestroy")
    }

    /**
     * Reads the whole file, feeds it to a new stream in one acceptWaveform, marks the input
     * finished, decodes until nothing is ready and returns the trimmed text. It runs on the binder
     * thread, so the IPC call waits for the full decode, and every failure yields "".
     */
    private fun doTranscribe(audioPath: String): String {
        if (audioPath.isEmpty()) return ""
        val wavFile = File(audioPath)
        if (!wavFile.exists()) {
            Log.w(TAG, "audio file not found: $audioPath")
            return ""
        }

        // Loads the model on first use, so a transcribe without an earlier preload also pays the
        // load time.
        val recognizerInstance = ensureRecognizer() ?: run {
            Log.e(TAG, "recognizer init failed")
            return ""
        }

        // Читаем WAV → PCM16 mono 16 kHz. Sherpa ожидает FloatArray.
        val pcmSamples = readWavPcm16Floats(wavFile)
        if (pcmSamples.isEmpty()) {
            Log.w(TAG, "empty samples for $audioPath")
            return ""
        }

        return try {
            val stream = recognizerInstance.createStream()
            try {
                stream.acceptWaveform(pcmSamples, SAMPLE_RATE)
                // Marking the end of input lets the recognizer process the trailing frames, which
                // would otherwise wait for more audio.
                stream.inputFinished()
                // Decode until the recognizer has no more ready frames.
                var iters = 0
                // Each decode consumes the frames that are ready. With the input finished no new
                // frames arrive, so the loop ends.
                while (recognizerInstance.isReady(stream)) {
                    recognizerInstance.decode(stream)
                    iters++
                }
                Log.i(TAG, "decode loop ran $iters times for ${pcmSamples.size} samples")
                // getResult has its own catch, so its failure still gives "" while the finally
                // releases the stream.
                val text = try {
                    val result = recognizerInstance.getResult(stream)
                    val resultText = result?.text?.trim().orEmpty()
                    if (resultText.isEmpty()) {
                        Log.i(TAG, "getResult returned empty (r=${if (result == null) "null" else "non-null"})")
                    }
                    resultText
                } catch (e: Throwable) {
                    Log.w(TAG, "getResult threw ${e.javaClass.simpleName}: ${e.message}")
                    ""
                }
                Log.i(TAG, "transcribe: ${pcmSamples.size} samples → ${text.length} chars")
                text
            } finally {
                // The stream is freed on every path; the recognizer is kept for later calls.
                stream.release()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "transcribe failed", e)
            ""
        }
    }

    // ─────────────────────────── TTS playback ───────────────────────────

    /** Strip common Markdown formatting before TTS so the model doesn't
     *  speak symbols like "звездочка-звездочка-текст-звездочка". */
    private fun sanitizeTtsText(raw: String): String {
        // The order matters. Code fences go before inline code, or the backtick rule would pair
        // fence backticks. Images go before links, or "![a](x)" would become "!a". Trace:
        // "**Итог**: см. [док](x)" becomes "**Итог**: см. док" after the link rule and "Итог: см.
        // док" after the bold rule.
        var t = raw
        // Fenced code blocks → drop content
        t = t.replace(Regex("(?s)```.*?```"), " ")
        // Inline code → keep content
        t = t.replace(Regex("`([^`]+)`"), "$1")
        // Links: [text](url) → text
        t = t.replace(Regex("!\\[([^]]*)]\\([^)]*\\)"), "$1")
        t = t.replace(Regex("\\[([^]]+)]\\([^)]*\\)"), "$1")
        // Headings / bullet markers at start of line
        t = t.replace(Regex("(?m)^#{1,6}\\s+"), "")
        // Bullet markers are removed after headings, each only at the start of a line with
        // following whitespace, so "-5" inside text stays.
        t = t.replace(Regex("(?m)^\\s*[-*+•]\\s+"), "")
        // Ordered list markers at start of line ("1. Текст")
        t = t.replace(Regex("(?m)^\\s*\\d+\\.\\s+"), "")
        // Blockquote markers
        t = t.replace(Regex("(?m)^\\s*>+\\s*"), "")
        // Bold/italic markdown: keep only inner text, drop the markup pairs.
        t = t.replace(Regex("\\*{1,3}([^*]+)\\*{1,3}"), "$1")
        t = t.replace(Regex("_{1,3}([^_]+)_{1,3}"), "$1")
        // Stray leading/trailing asterisks/backticks/hashes left over
        t = t.replace(Regex("[*_`#]"), " ")
        // Collapse whitespace
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    /**
     * Synthesizes the text sentence by sentence with Piper and streams each
     * sentence to playback as soon as it is generated.
     */
    private fun playTtsPiper(
        tts: OfflineTts,
        text: String,
        myAbort: AtomicBoolean,
        engine: String = "piper",
        speakStartMs: Long = System.currentTimeMillis()
    ) {
        val sampleRate = tts.sampleRate()
        val sanitized = sanitizeTtsText(text)
        if (sanitized.length < text.length) {
            Log.i(TAG, "playTtsPiper: sanitized ${text.length}→${sanitized.length} chars")
        }
        // Sentences longer than MAX_SENTENCE_CHARS are cut, and the rest is not spoken. For
        // example, a 950-character sentence is spoken as its first 400 characters.
        val rawSentences = splitSentences(sanitized)
        val sentences = rawSentences.map { s ->
            if (s.length > MAX_SENTENCE_CHARS) {
                Log.w(TAG, "playTtsPiper: sentence truncated ${s.length}→$MAX_SENTENCE_CHARS chars")
                s.substring(0, MAX_SENTENCE_CHARS)
            } else s
        }
        val totalIn = sentences.sumOf { it.length }
        // The list is empty when every fragment was shorter than 2 characters, or when sanitizing
        // left nothing.
        if (sentences.isEmpty()) {
            Log.w(TAG, "playTtsPiper: no sentences after split")
            return
        }
        Log.i(TAG, "playTtsPiper: ${sentences.size} sentences, $totalIn chars (orig ${text.length}, sanitized ${sanitized.length})")
        // 150 ms inter-sentence silence.
        val gapSamples = (sampleRate * 0.15).toInt()
        val firstChunkSent = AtomicBoolean(false)
        // The lambda runs on the sherpa-tts-gen producer thread, while this thread plays from the
        // queue.
        playPcmStream(sampleRate, myAbort) { queue ->
            var producedSentences = 0
            try {
                for ((i, sentence) in sentences.withIndex()) {
                    if (myAbort.get()) {
                        Log.i(TAG, "playTtsPiper producer: abort at sentence ${i + 1}/${sentences.size}")
                        break
                    }
                    val t0 = System.currentTimeMillis()
                    // Under the monitor that every release holds, and only while this engine is
                    // still the service's, so it is never freed under a running generate.
                    val audio = synchronized(this@SherpaService) {
                        // The parameter is also named tts, so Companion.tts is needed to reach the
                        // shared field. A null result, meaning the engine was released or
                        // replaced, ends generation through the elvis break, and the end sentinel
                        // still follows.
                        if (Companion.tts === tts) tts.generate(sentence) else null
                    } ?: break
                    val dt = System.currentTimeMillis() - t0
                    // Convert float samples to PCM16, tracking the peak amplitude.
                    val pcm = audio.samples
                    val pcmShorts = ShortArray(pcm.size)
                    var maxAbs = 0
                    for (j in pcm.indices) {
                        // For example, 0.5f becomes 16383, 1.2f becomes 39320 and is clamped to
                        // 32767, and -1.0f becomes -32767.
                        val v = (pcm[j] * 32767.0f).toInt().coerceIn(-32768, 32767)
                        val a = kotlin.math.abs(v)
                        if (a > maxAbs) maxAbs = a
                        pcmShorts[j] = v.toShort()
                    }
                    // Also counts a sentence that is then thrown away because of an abort.
                    producedSentences++
                    if (myAbort.get()) {
                        Log.i(TAG, "playTtsPiper producer: abort after gen sentence ${i + 1}, discarding")
                        break
                    }
                    Log.i(TAG, "playTtsPiper producer: sentence ${i + 1}/${sentences.size} ${audio.samples.size} samples in ${dt}ms (${sentence.length} chars, maxAbs=$maxAbs)")
                    // put blocks while 4 arrays are queued, so generation runs at most about two
                    // sentences, with their gaps, ahead of playback.
                    queue.put(pcmShorts)
                    // Fires once per speak() call, right after the first PCM is enqueued.
                    if (firstChunkSent.compareAndSet(false, true)) {
                        onFirstAudioChunk(engine, speakStartMs)
                    }
                    if (i < sentences.size - 1) {
                        // The gap goes only between sentences, never after the last one.
                        queue.put(ShortArray(gapSamples))
                    }
                }
            } catch (_: InterruptedException) {
                Log.i(TAG, "playTtsPiper producer interrupted")
            } finally {
                Log.i(TAG, "playTtsPiper producer: done, produced $producedSentences sentences")
            }
        }
    }

    /**
     * Kokoro synthesis path: split the text into sentences, phonemize each one,
     * group the phonemes with KokoroTts.chunk and stream every synthesized chunk
     * into the shared playPcmStream helper.
     *
     * @return false if there was nothing to split or synthesis failed before any
     *         audio was enqueued (the caller may fall back to Piper); true
     *         otherwise. A failure after audio was already enqueued is rethrown.
     */
    private fun playTtsKokoro(
        k: KokoroTts,
        text: String,
        myAbort: AtomicBoolean,
        engine: String = "kokoro",
        speakStartMs: Long = System.currentTimeMillis()
    ): Boolean {
        // DIGIT_DOT_FIX turns "версия 3.5 готова" into "версия 3 5 готова" before splitting.
        val sanitized = sanitizeTtsText(text)
        val cleaned = sanitized.replace(DIGIT_DOT_FIX, " ")
        // For example, "Привет! Как дела?" becomes ["Привет!", "Как дела?"], keeping the
        // punctuation that Piper's splitter removes.
        val rawSentences = splitSentencesKokoro(cleaned)
        diagLog("playTtsKokoro: sentences=${rawSentences.size} first='${rawSentences.firstOrNull()?.take(60)}'")
        // This happens only when the text is empty after cleaning, so the caller tries Piper.
        if (rawSentences.isEmpty()) {
            Log.w(TAG, "playTtsKokoro: no sentences after split")
            return false
        }
        // Kokoro's fixed output rate, 24000 Hz, so the gap is 3600 samples.
        val kokoroSampleRate = KokoroEngine.SAMPLE_RATE
        val gapSamples = (kokoroSampleRate * 0.15).toInt()
        // Decides the failure outcome: with no audio queued the caller may fall back to Piper, and
        // after audio the error is rethrown.
        val anyAudio = AtomicBoolean(false)
        return try {
            playPcmStream(kokoroSampleRate, myAbort) { queue ->
                // Phonemize ALL on producer thread + log any blank outputs
                val phonemes = ArrayList<String>(rawSentences.size)
                for (s in rawSentences) {
                    if (myAbort.get()) break
                    val p = k.phonemize(s)
                    if (p.isNotBlank()) phonemes.add(p)
                    else diagLog("playTtsKokoro: BLANK phonemes for '${s.take(50)}'")
                }
                Log.i(TAG, "playTtsKokoro: ${phonemes.size}/${rawSentences.size} sentences phonemized")
                diagLog("playTtsKokoro: phonemized ${phonemes.size}/${rawSentences.size}, firstLen=${phonemes.firstOrNull()?.length}")
                // With no phonemes the producer ends without audio. playPcmStream then returns
                // normally, so this method returns true and no Piper fallback follows.
                if (phonemes.isEmpty()) return@playPcmStream
                // k.chunk groups the phoneme strings into the units the loop below synthesizes one
                // by one, in order.
                val chunks = k.chunk(phonemes)
                diagLog("playTtsKokoro: chunks=${chunks.size}")
                for ((i, chunk) in chunks.withIndex()) {
                    if (myAbort.get()) break
                    val t0 = System.currentTimeMillis()
                    val samples = k.synthesizeChunk(chunk)
                    val dt = System.currentTimeMillis() - t0
                    diagLog("playTtsKokoro: chunk ${i + 1}/${chunks.size} ${samples.size} samples in ${dt}ms")
                    // Checked again after synthesis, so a stop that arrives during a long chunk
                    // drops its audio instead of playing it.
                    if (myAbort.get()) break
                    queue.put(floatsToPcm16(samples))
                    // First-audio event: fires once, after the first chunk is enqueued.
                    if (anyAudio.compareAndSet(false, true)) {
                        onFirstAudioChunk(engine, speakStartMs)
                    }
                    Log.i(TAG, "playTtsKokoro: chunk ${i + 1}/${chunks.size} ${samples.size} samples in ${dt}ms")
                    if (i < chunks.size - 1) queue.put(ShortArray(gapSamples))
                }
            }
            true
        } catch (t: Throwable) {
            diagLog("playTtsKokoro EXCEPTION anyAudio=${anyAudio.get()}", t)
            Log.e(TAG, "playTtsKokoro failed (anyAudio=${anyAudio.get()})", t)
            // Once audio has been queued, the error is rethrown instead of returning false, so
            // ttsSpeak reports an error rather than starting the text again with Piper.
            if (anyAudio.get()) throw t
            false
        }
    }

    /**
     * Shared AudioTrack writer. Runs [producerBody] on a background thread
     * that feeds a bounded queue, then consumes the queue here and writes
     * to an MODE_STREAM AudioTrack.
     */
    private fun playPcmStream(
        sampleRate: Int,
        myAbort: AtomicBoolean,
        producerBody: (LinkedBlockingQueue<ShortArray>) -> Unit
    ) {
        // The capacity of 4 limits how far the producer can run ahead, and a full queue blocks its
        // put.
        val queue = LinkedBlockingQueue<ShortArray>(4)

        // Producer exception, rethrown to the caller after a normal drain.
        val producerErrorRef = arrayOfNulls<Throwable>(1)
        val producerThread = Thread({
            try {
                producerBody(queue)
            } catch (t: Throwable) {
                diagLog("playPcmStream PRODUCER EXCEPTION", t)
                producerErrorRef[0] = t
            }
            // Always emit the end-of-stream sentinel, even on abort/exception.
            try { queue.put(END_CHUNK) } catch (_: InterruptedException) { /* ignore */ }
        }, "sherpa-tts-gen")
        producerThread.start()

        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Four times the platform minimum, but at least 8192 bytes. For example, a minimum of 3840
        // gives 15360.
        val bufSize = maxOf(minBuf * 4, 8192)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
            .build()

        // The producer is stopped by setting its abort flag and clearing the queue, which frees a
        // producer blocked in put. Then the join waits at most 2 s. The thread is never
        // interrupted. A producer that already sent the end sentinel leaves the flag unset, so a
        // fallback after a failed producer can still play.
        var producerEnded = false
        fun stopProducer() {
            if (!producerEnded) myAbort.set(true)
            queue.clear()
            try { producerThread.join(2000) } catch (_: InterruptedException) { /* ignore */ }
        }

        fun releaseTrack() {
            try { track.stop() } catch (e: Exception) { Log.w(TAG, "track.stop failed", e) }
            try { track.release() } catch (e: Exception) { Log.w(TAG, "track.release failed", e) }
        }

        try {
            // An early return still runs the finally. Since producerEnded is false there, it sets
            // the shared abort flag and stops the producer.
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                diagLog("playPcmStream: AudioTrack not initialized, state=${track.state}")
                Log.e(TAG, "playPcmStream: AudioTrack not initialized, state=${track.state}")
                return
            }

            // 1. Wait until the first chunk arrives.
            val firstChunk: ShortArray? = run {
                // The long deadline leaves room for model work before the first chunk. Polling in
                // 200 ms steps lets an abort end the wait within about 200 ms.
                val deadline = System.currentTimeMillis() + 900_000L // 15 min
                var polled: ShortArray? = null
                while (System.currentTimeMillis() < deadline) {
                    if (myAbort.get()) {
                        Log.i(TAG, "playPcmStream: abort while waiting for first chunk")
                        // run is inline, so this return leaves playPcmStream itself, and the
                        // finally still runs.
                        return
                    }
                    polled = queue.poll(200, TimeUnit.MILLISECONDS)
                    if (polled != null) break
                }
                polled
            }
            // firstChunk can be null only when the deadline has passed.
            if (firstChunk == null) {
                diagLog("playPcmStream: TIMEOUT waiting for first chunk (60s)")
                Log.e(TAG, "playPcmStream: timeout waiting for first chunk")
                return
            }
            // An empty array is the END_CHUNK sentinel: the producer finished without audio. A
            // stored error is rethrown here, so playTtsKokoro can fall back. Setting producerEnded
            // keeps stopProducer from setting the abort flag, which a Piper fallback still needs
            // clear.
            if (firstChunk.isEmpty()) {
                diagLog("playPcmStream: producer signaled end before first chunk (empty sentinel)")
                Log.i(TAG, "playPcmStream: producer signaled end before first chunk")
                producerEnded = true
                producerErrorRef[0]?.let { throw it }
                return
            }

            // 2. Start playback, then write the first chunk.
            track.play()
            diagLog("playPcmStream: track.play() called, first chunk ${firstChunk.size} samples")
            Log.i(TAG, "playPcmStream: track.play() called, first chunk ready (${firstChunk.size} samples)")

            // 3. Stream the rest from the queue until the end sentinel.
            var totalWritten = 0
            var chunkCount = 0
            // Writes in slices of 8192 samples so that abort is checked between them. In stream
            // mode a write blocks until the track has room.
            totalWritten += writePcmToTrack(track, firstChunk, 8192, myAbort)
            chunkCount++

            while (true) {
                if (myAbort.get()) {
                    Log.i(TAG, "playPcmStream: abort, $totalWritten samples written so far")
                    break
                }
                // There is no overall timeout here. An empty poll just loops back to check abort,
                // for as long as the producer keeps working.
                val chunk = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                // Real chunks are never empty: gaps have more than zero samples for any rate of 7
                // Hz or more, and a sentence or chunk with no samples would end playback early.
                if (chunk.isEmpty()) {
                    Log.i(TAG, "playPcmStream: end-of-stream sentinel")
                    producerEnded = true
                    break
                }
                totalWritten += writePcmToTrack(track, chunk, 8192, myAbort)
                chunkCount++
            }
            Log.i(TAG, "playPcmStream: write done, totalWritten=$totalWritten across $chunkCount chunks")
            diagLog("playPcmStream: write done, totalWritten=$totalWritten across $chunkCount chunks")

            // Wait for playback to finish (accounting for audio buffer delay).
            if (!myAbort.get() && totalWritten > 0) {
                val expectedMs = 1000L * totalWritten / sampleRate
                val waitUntil = System.currentTimeMillis() + expectedMs + 2000L
                while (System.currentTimeMillis() < waitUntil) {
                    val head = track.playbackHeadPosition
                    if (head >= totalWritten - 1) break
                    try { Thread.sleep(50) } catch (_: InterruptedException) { break }
                }
                val finalHead = track.playbackHeadPosition
                Log.i(TAG, "playPcmStream: drained, head=$finalHead/$totalWritten")
            }
        } finally {
            // Runs on every exit. The producer is stopped before the track is released, and
            // releasing the track cuts off any audio still buffered.
            stopProducer()
            releaseTrack()
        }

        // Rethrow producer exception AFTER resources are cleaned up,
        // so the caller's catch block sees it (not just a log line).
        producerErrorRef[0]?.let { throw it }
    }

    private fun playWavFile(file: File, myAbort: AtomicBoolean) {
        // An unreadable file becomes an exception, so ttsPlayWav broadcasts an error for it.
        val (sampleRate, pcm) = readWavPcm16(file) ?: throw IllegalArgumentException("unreadable WAV: ${file.absolutePath}")
        Log.i(TAG, "playWavFile: ${file.name} ${pcm.size} samples @${sampleRate}Hz")
        // The whole file goes in as one chunk, and the producer ends after that single put.
        playPcmStream(sampleRate, myAbort) { queue ->
            queue.put(pcm)
        }
    }

    /**
     * Returns null for any failure, I/O errors included, and use closes the file on every path.
     */
    private fun readWavPcm16(file: File): Pair<Int, ShortArray>? {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                parseWav(raf)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readWavPcm16 failed for ${file.absolutePath}", t)
            null
        }
    }

    /**
     * Checks the RIFF/WAVE header, then walks the chunks in order. The sample rate comes from the
     * fmt chunk, and the method returns at the first data chunk.
     */
    @Throws(IOException::class)
    private fun parseWav(raf: RandomAccessFile): Pair<Int, ShortArray>? {
        // RIFF header: "RIFF" + size + "WAVE"
        val header = ByteArray(12)
        // A file shorter than 12 bytes returns null.
        if (raf.read(header) != 12) return null
        if (String(header, 0, 4, Charsets.UTF_8) != "RIFF" || String(header, 8, 4, Charsets.UTF_8) != "WAVE") return null

        var sampleRate = 0

        while (true) {
            val chunkHeader = ByteArray(8)
            if (raf.read(chunkHeader) != 8) return null
            val chunkId = String(chunkHeader, 0, 4, Charsets.UTF_8)
            // The chunk size is read as a signed little-endian int, so a size with the top bit set
            // is negative and rejected.
            val chunkSize = ByteBuffer.wrap(chunkHeader, 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).int
            if (chunkSize < 0) return null

            when (chunkId) {
                "fmt " -> {
                    // Reads at most 16 bytes. A fmt chunk shorter than 16 makes the reads below
                    // run past the buffer, and readWavPcm16 turns the resulting exception into
                    // null.
                    val fmt = ByteArray(minOf(chunkSize, 16))
                    raf.readFully(fmt)
                    if (chunkSize > 16) raf.skipBytes(chunkSize - 16)
                    val bb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    val audioFormat = bb.short.toInt()
                    bb.short // channels
                    sampleRate = bb.int
                    bb.int // byte rate
                    bb.short // block align
                    val bitsPerSample = bb.short.toInt()
                    // Accepts only format tag 1 (integer PCM) at 16 bits with a positive rate. The
                    // channel count is read but not checked.
                    if (audioFormat != 1 || bitsPerSample != 16 || sampleRate <= 0) {
                        Log.w(TAG, "readWavPcm16: not PCM16 (fmt=$audioFormat bits=$bitsPerSample rate=$sampleRate)")
                        return null
                    }
                }
                "data" -> {
                    // An odd trailing byte is dropped by the division below. For example,
                    // chunkSize 48001 gives 24000 samples.
                    val raw = ByteArray(chunkSize)
                    raf.readFully(raw)
                    val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                    val total = chunkSize / 2
                    val out = ShortArray(total)
                    for (i in 0 until total) out[i] = bb.short
                    return sampleRate to out
                }
                else -> raf.skipBytes(chunkSize + (chunkSize and 1))
            }
        }
    }

    /**
     * Same scaling and clamping as the Piper loop, without tracking the peak.
     */
    private fun floatsToPcm16(samples: FloatArray): ShortArray {
        val out = ShortArray(samples.size)
        for (i in samples.indices) {
            val v = (samples[i] * 32767.0f).toInt().coerceIn(-32768, 32767)
            out[i] = v.toShort()
        }
        return out
    }

    /** Splits after sentence-ending punctuation, keeping it, and drops empty parts. */
    private fun splitSentencesKokoro(text: String): List<String> {
        // Splits only where whitespace follows ., ! or ?, so "3.5" and "…" or ";" do not split
        // here.
        return text.split(Regex("(?<=[.!?])\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /** Write [pcm] в AudioTrack чанками, проверяя abort-флаг между. */
    private fun writePcmToTrack(track: AudioTrack, pcm: ShortArray, chunkSize: Int, abort: AtomicBoolean): Int {
        // Returns the number of samples actually written. It stops early on abort or on a write
        // result of zero or below, so the running total can be less than what was queued.
        var written = 0
        while (written < pcm.size) {
            if (abort.get()) {
                Log.i(TAG, "writePcmToTrack: abort at $written/${pcm.size}")
                break
            }
            val end = minOf(written + chunkSize, pcm.size)
            val w = track.write(pcm, written, end - written)
            if (w <= 0) {
                Log.w(TAG, "writePcmToTrack: write returned $w at offset $written")
                break
            }
            written += w
        }
        return written
    }

    /**
     * The punctuation itself is dropped. For example, "Да. Нет! А" gives ["Да", "Нет"], and "А" is
     * discarded as shorter than 2 characters.
     */
    private fun splitSentences(text: String): List<String> {
        // Split on punctuation marks and newlines, keep fragments of at least 2 chars.
        return text.split(Regex("[.!?…;:\\n]+"))
            .map { it.trim() }
            .filter { it.length >= 2 }
    }

    // ──────────────────────────── helpers ────────────────────────────

    /**
     * Broadcasts a TTS state change to this app's package. `state` ∈ { loading,
     * idle, preparing, playing, error }. [engine] is the engine that produced the
     * audio (for errors, the last attempted one). [reason] is an optional short
     * tag explaining the state.
     */
    private fun sendTtsState(state: String, engine: String = "piper", reason: String? = null) {
        // setPackage limits delivery to receivers in this app.
        val intent = Intent(TTS_STATE_ACTION).apply {
            setPackage(packageName)
            putExtra(TTS_STATE_EXTRA, state)
            putExtra(TTS_STATE_ENGINE_EXTRA, engine)
            if (reason != null) putExtra(TTS_STATE_REASON_EXTRA, reason)
        }
        sendBroadcast(intent)
        Log.i(TAG, "tts state broadcast: $state ($engine${if (reason != null) " reason=$reason" else ""})")
    }

    /** First-audio hook. Records latency + engine and fires playing state. */
    private fun onFirstAudioChunk(engine: String, startMs: Long) {
        // Measured from the start of the speak thread to the first put, so it includes engine
        // loading and synthesis, not audible output.
        lastFirstChunkMs = System.currentTimeMillis() - startMs
        lastEngine = engine
        sendTtsState("playing", engine)
    }

    /** Appends a line to tts-diag.log in the app's external files directory. */
    private fun diagLog(msg: String) {
        // Opens and appends on every call. Any failure is swallowed, including getExternalFilesDir
        // returning null when shared storage is unavailable.
        try {
            val f = File(getExternalFilesDir(null), "tts-diag.log")
            val ts = System.currentTimeMillis()
            val thread = Thread.currentThread().name
            f.appendText("$ts [$thread] $msg\n")
        } catch (_: Throwable) {
            // diagnostic must never crash production path
        }
    }

    /** Full stack trace via StringWriter. */
    private fun diagLog(msg: String, t: Throwable) {
        // Writes the message and the full stack trace as one diagnostic entry.
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        diagLog("$msg\n$sw")
    }

    // ────── Streaming STT ──────

    private fun doStartStreaming(): Boolean {
        // An earlier stream is released without finishing, so its text is lost and no final
        // broadcast is sent for it. Each failure below broadcasts an empty partial that is not an
        // endpoint before returning false.
        synchronized(streamLock) {
            if (activeStream != null) {
                Log.w(TAG, "startStreaming: stream already active, replacing")
                try { activeStream?.release() } catch (_: Throwable) {}
                activeStream = null
            }
            // Takes the service monitor while holding streamLock, the same order release uses, so
            // the two cannot deadlock each other.
            val rec = ensureRecognizer() ?: run {
                Log.e(TAG, "startStreaming: recognizer init failed")
                sendPartialText("", false)
                return false
            }
            // createStream может бросить (например, native-исключение).
            val stream = try {
                rec.createStream()
            } catch (e: Throwable) {
                Log.e(TAG, "startStreaming: createStream threw", e)
                sendPartialText("", false)
                return false
            }
            if (stream == null) {
                Log.e(TAG, "startStreaming: createStream returned null")
                sendPartialText("", false)
                return false
            }
            activeStream = stream
            // The counter is reset for each new stream.
            feedChunkCount = 0
            // Foreground-режим с типом MICROPHONE на время стриминга.
            startSttForeground()
            Log.i(TAG, "sttStreaming: stream created")
            return true
        }
    }

    private fun doFeedAudioChunk(pcmBytes: ByteArray, sampleRate: Int) {
        synchronized(streamLock) {
            // Feeds are dropped without notice when no stream is active or the recognizer has been
            // released.
            val stream = activeStream ?: return
            val rec = recognizer ?: return
            // Convert PCM16 LE → float32 [-1..1]
            val n = pcmBytes.size / 2
            if (n == 0) return
            val floats = FloatArray(n)
            val bb = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            for (i in 0 until n) floats[i] = bb.get() / 32768f

            // Ошибки декодирования не должны уходить в IPC.
            try {
                // The caller's rate is passed unchanged, while the recognizer's features are set
                // up for SAMPLE_RATE.
                stream.acceptWaveform(floats, sampleRate)
                // Один шаг decode, если фичи готовы; партиал отправляется только тогда.
                if (rec.isReady(stream)) {
                    // At most one decode per feed, so ready frames can pile up; finishStreaming
                    // drains what is left.
                    rec.decode(stream)
                    // A failed endpoint check is treated as "no endpoint" so that the partial can
                    // still be sent.
                    val isEndpoint = try { rec.isEndpoint(stream) } catch (_: Throwable) { false }
                    val text = try { rec.getResult(stream)?.text?.trim().orEmpty() } catch (e: Throwable) {
                        Log.w(TAG, "sttStreaming: getResult threw ${e.javaClass.simpleName}"); ""
                    }
                    feedChunkCount++
                    if (feedChunkCount % 10 == 1) {
                        // Периодически логируем прогресс (каждые 10 чанков)
                        Log.i(TAG, "sttStreaming chunk #$feedChunkCount decoded, " +
                            "isEndpoint=$isEndpoint, text='${text.take(60)}'")
                    }
                    sendPartialText(text, isEndpoint)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "sttStreaming: feed/decode threw ${e.javaClass.simpleName}: ${e.message}")
                // Не пробрасываем дальше в IPC.
            }
        }
    }

    private fun doFinishStreaming(): String {
        synchronized(streamLock) {
            // Without an active stream, the call returns "" and sends no broadcast.
            val stream = activeStream ?: return ""
            val rec = recognizer
            var result = ""
            var drainIters = 0
            try {
                if (rec != null) {
                    try {
                        stream.inputFinished()
                        // Drain at most 200 decode iterations.
                        while (rec.isReady(stream) && drainIters < 200) {
                            rec.decode(stream)
                            drainIters++
                        }
                        result = try { rec.getResult(stream)?.text?.trim().orEmpty() } catch (e: Throwable) {
                            Log.w(TAG, "sttStreaming finish: getResult threw ${e.javaClass.simpleName}"); ""
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "sttStreaming finish: decode threw", e)
                    }
                }
                try { stream.release() } catch (_: Throwable) {}
                activeStream = null
                stopSttForeground()
                Log.i(TAG, "sttStreaming: finished (feedChunkCount=$feedChunkCount, " +
                    "drainIters=$drainIters), final text: '${result.take(80)}' (${result.length} chars)")
                // Финальное событие для UI
                sendPartialText("", true)
                return result
            } catch (e: Throwable) {
                Log.e(TAG, "sttStreaming finish error", e)
                try { stream.release() } catch (_: Throwable) {}
                activeStream = null
                stopSttForeground()
                return ""
            }
        }
    }

    /**
     * The "text" and "isEndpoint" extras go only to receivers in this app's package.
     */
    private fun sendPartialText(text: String, isEndpoint: Boolean) {
        val intent = Intent(STT_PARTIAL_ACTION).apply {
            setPackage(packageName)
            putExtra("text", text)
            putExtra("isEndpoint", isEndpoint)
        }
        sendBroadcast(intent)
    }

    /** Число потоков для ONNX Runtime: число ядер, но не больше 4. */
    private fun inferThreadCount(): Int {
        // For example, 8 cores give 4 threads and 2 cores give 2.
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        return cores.coerceAtMost(4).coerceAtLeast(1)
    }

    /**
     * The recognizer is checked again inside the monitor, so concurrent first calls build only
     * one. A failure returns null without caching it, so the next call tries again.
     */
    @Synchronized
    private fun ensureRecognizer(): OnlineRecognizer? {
        if (recognizer != null) return recognizer
        return try {
            val threads = inferThreadCount()
            val config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "models/sherpa-ru/encoder.onnx",
                        decoder = "models/sherpa-ru/decoder.onnx",
                        joiner  = "models/sherpa-ru/joiner.onnx",
                    ),
                    tokens = "models/sherpa-ru/tokens.txt",
                    numThreads = threads,
                    provider = "cpu",
                ),
                decodingMethod = "greedy_search",
                enableEndpoint = true,
            )
            // The paths above are read from the app's assets through the AssetManager passed here.
            val rec = OnlineRecognizer(assets, config)
            recognizer = rec
            Log.i(TAG, "ensureRecognizer: OnlineRecognizer created (threads=$threads)")
            rec
        } catch (t: Throwable) {
            Log.e(TAG, "ensureRecognizer failed", t)
            null
        }
    }

    // ─────────────────────────── TTS lifecycle ───────────────────────────

    @Synchronized
    private fun ensureTts(): OfflineTts? {
        // A missing bundle returns null without touching files. The first successful load also
        // unpacks the eSpeak data, while holding the service monitor.
        if (tts != null) return tts
        return try {
            val root = File(filesDir, IRINA_BUNDLE_ROOT)
            if (!isIrinaBundleReady()) {
                Log.w(TAG, "ensureTts: irina bundle not ready -> ${root.absolutePath}")
                return null
            }
            unzipIrinaEspeak(root)

            val threads = inferThreadCount()
            // maxNumSentences = 1 matches playTtsPiper, which already hands generate a single
            // sentence at a time.
            val config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(
                        model = File(root, "ru_RU-irina-medium.onnx").absolutePath,
                        tokens = File(root, "tokens.txt").absolutePath,
                        dataDir = File(root, "espeak-data").absolutePath,
                    ),
                    numThreads = threads,
                    debug = false,
                    provider = "cpu",
                ),
                maxNumSentences = 1,
                silenceScale = 0.2f,
            )
            val t = OfflineTts(config = config)
            tts = t
            Log.i(TAG, "ensureTts: OfflineTts created from irina bundle (sampleRate=${t.sampleRate()} speakers=${t.numSpeakers()} threads=$threads)")
            t
        } catch (t: Throwable) {
            Log.e(TAG, "ensureTts failed", t)
            null
        }
    }

    /**
     * The bundle counts as ready only when both manifest.json and the .ready marker exist.
     */
    private fun isIrinaBundleReady(): Boolean {
        val root = File(filesDir, IRINA_BUNDLE_ROOT)
        return File(root, "manifest.json").exists() && File(root, ".ready").exists()
    }

    @Throws(IOException::class)
    private fun unzipIrinaEspeak(root: File) {
        val espeakDir = File(root, "espeak-data")
        val sentinel = File(root, IRINA_ESPEAK_SENTINEL)
        // Needs both the sentinel and the directory. The sentinel is created only after the last
        // entry is written, so an interrupted unpack runs again next time and overwrites what it
        // had written.
        if (sentinel.exists() && espeakDir.exists()) return

        val t0 = System.currentTimeMillis()
        espeakDir.mkdirs()
        // The trailing separator keeps a sibling such as "irina-v1.0x" from passing the prefix
        // test.
        val rootPath = root.canonicalPath + File.separator
        ZipInputStream(FileInputStream(File(root, "espeak-data.zip"))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(root, entry.name)
                // Skip entries that would be written outside the bundle directory.
                if (!outFile.canonicalPath.startsWith(rootPath)) {
                    Log.w(TAG, "irina espeak-data: skipping entry outside bundle: ${entry.name}")
                } else if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { out -> zis.copyTo(out) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        sentinel.createNewFile()
        Log.i(TAG, "irina espeak-data unzipped in ${System.currentTimeMillis() - t0}ms")
    }

    /**
     * The null check before the lock is a shortcut. Releasing under the monitor waits for a
     * running generate to finish first.
     */
    private fun releaseTtsInstance() {
        if (tts == null) return
        synchronized(this) {
            try { tts?.release() } catch (e: Throwable) { Log.w(TAG, "tts release failed", e) }
            tts = null
        }
        Log.i(TAG, "piper engine released")
    }

    /**
     * Same pattern for Kokoro: the shared instance is released under the service monitor.
     */
    private fun releaseKokoroInstance() {
        if (kokoro == null) return
        synchronized(this) {
            KokoroTts.releaseInstance()
            kokoro = null
        }
    }

    /**
     * The engine is built with the voice selected at that moment. A null from KokoroTts.ensure is
     * stored as null, so the next call tries again.
     */
    @Synchronized
    private fun ensureKokoro(): KokoroTts? {
        kokoro?.let { return it }
        return try {
            val t0 = System.currentTimeMillis()
            val t = KokoroTts.ensure(filesDir, kokoroVoiceId, inferThreadCount())
            val dt = System.currentTimeMillis() - t0
            diagLog("ensureKokoro: ${if (t != null) "ok" else "null"} in ${dt}ms voice=$kokoroVoiceId threads=${inferThreadCount()}")
            kokoro = t
            t
        } catch (t: Throwable) {
            diagLog("ensureKokoro EXCEPTION", t)
            Log.e(TAG, "ensureKokoro failed", t)
            null
        }
    }

    /**
     * Looks this pid up among the running processes and gives "unknown" when the list is null, the
     * pid is not there, or the lookup throws.
     */
    private fun getProcessName(): String {
        try {
            val myPid = android.os.Process.myPid()
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses
            if (processes != null) {
                return processes.firstOrNull { it.pid == myPid }?.processName ?: "unknown"
            }
        } catch (_: Exception) {
        }
        return "unknown"
    }

    /**
     * Always reports present, ready and engineLoaded. A readable manifest adds version and voices.
     * A voice is "downloaded" when its own file exists, or, if it names none, when the manifest's
     * model file exists.
     */
    private fun bundleStatusJson(root: File, hasInstance: Boolean): JSONObject {
        val manifest = File(root, "manifest.json")
        val present = manifest.exists()
        val ready = present && File(root, ".ready").exists()
        val out = JSONObject()
        out.put("present", present)
        out.put("ready", ready)
        if (present) try {
            val j = JSONObject(manifest.readText())
            out.put("version", j.optString("version", ""))
            val modelFile = j.optJSONObject("model")?.optString("file")?.takeIf { it.isNotBlank() }
            val modelPresent = modelFile != null && File(root, modelFile).exists()
            val voices = j.optJSONArray("voices") ?: JSONArray()
            val vList = JSONArray()
            for (i in 0 until voices.length()) {
                // A voice without an id makes getString throw, which the catch below turns into a
                // missing voices list while the version already written stays.
                val v = voices.getJSONObject(i)
                val previewFile = v.optString("preview", "")
                val vFile = v.optString("file", "")
                vList.put(JSONObject()
                    .put("id", v.getString("id"))
                    .put("label", v.optString("label", v.getString("id")))
                    .put("downloaded", if (vFile.isNotBlank()) File(root, vFile).exists() else modelPresent)
                    .put("previewReady", previewFile.isNotBlank() && File(root, previewFile).exists())
                    .put("previewPath", if (previewFile.isNotBlank()) File(root, previewFile).absolutePath else ""))
            }
            out.put("voices", vList)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsBundleStatus: manifest unreadable", t)
        }
        out.put("engineLoaded", hasInstance)
        return out
    }

    /**
     * A directory that did not exist counts as false, so the caller can tell that nothing was
     * deleted.
     */
    private fun deleteBundleDir(root: File): Boolean {
        val existed = root.exists()
        val deleted = if (existed) root.deleteRecursively() else true
        Log.i(TAG, "ttsDeleteBundle: existed=$existed deleted=$deleted -> ${root.absolutePath}")
        return existed && deleted
    }

    /**
     * Static state shared by every service instance in the process; only the volatile fields and
     * the atomics are made visible across threads.
     */
    companion object {
        private const val TAG = "BpkSherpaSvc"
        /**
         * Used both for the recognizer's feature config and for every file passed to transcribe.
         */
        private const val SAMPLE_RATE = 16000

        /** Irina bundle layout under filesDir. */
        private const val IRINA_BUNDLE_ROOT = "tts/irina-v1.0"
        private const val IRINA_ESPEAK_SENTINEL = ".espeak-unzipped"

        /** Voice id that is routed to the Piper (Irina) engine. */
        const val IRINA_VOICE_ID = "irina"

        // ─── TTS state broadcast ───────────────────────────
        const val TTS_STATE_ACTION = "com.calrodor.calllogapp.TTS_STATE"
        const val TTS_STATE_EXTRA = "state"
        const val TTS_STATE_ENGINE_EXTRA = "engine"
        /** Optional extra explaining why the state was reached. */
        const val TTS_STATE_REASON_EXTRA = "reason"

        // ─── TTS lifecycle (static so they survive service re-creations) ──
        @Volatile private var tts: OfflineTts? = null
        /**
         * Set by preload before its thread starts and cleared when that thread ends, which keeps a
         * second preload from starting.
         */
        @Volatile private var preloading: Boolean = false
        @Volatile private var ttsPreloading: Boolean = false
        @Volatile private var kokoroPreloading: Boolean = false
        /**
         * The default voice, and the one ttsDeleteBundle switches to when the irina bundle goes
         * away.
         */
        @Volatile private var kokoroVoiceId: String = "sveta"
        @Volatile private var kokoro: KokoroTts? = null
        /**
         * True from a speak or preview call until the newest playback ends, and read by ttsIsBusy.
         */
        private val ttsPlaying = AtomicBoolean(false)
        /** Abort flag of the current playback; setting it to true stops the
         *  producer and the track writer at their next check. */
        @Volatile private var activeTtsAbort: AtomicBoolean? = null
        /**
         * Shared by file transcription and streaming, and freed by release and onDestroy.
         */
        @Volatile private var recognizer: OnlineRecognizer? = null

        // Streaming STT — живёт вместе с recognizer.
        @Volatile private var activeStream: OnlineStream? = null
        /**
         * Changed only while streamLock is held.
         */
        @Volatile private var feedChunkCount: Int = 0

        // Foreground-уведомление на время STT-стриминга.
        private const val STT_CHANNEL_ID = "bpk_stt_streaming"
        private const val STT_NOTIFICATION_ID = 47110
        /** True, пока сервис в foreground-режиме для STT. */
        private val sttInForeground = AtomicBoolean(false)
        /**
         * Guards activeStream, feedChunkCount and the recognizer during streaming. release takes
         * it before the service monitor.
         */
        private val streamLock = Any()
        const val STT_PARTIAL_ACTION = "com.calrodor.calllogapp.STT_PARTIAL"

        // Последние измеренные значения TTS-пайплайна, возвращаемые
        // ttsBundleStatus(). Обновляются в onFirstAudioChunk.
        @Volatile private var lastFirstChunkMs: Long = 0L
        /**
         * Changed only by onFirstAudioChunk, so a playback that never queues audio leaves the
         * previous value.
         */
        @Volatile private var lastEngine: String = "piper"

        // End-of-stream sentinel for playPcmStream.
        private val END_CHUNK = ShortArray(0)
        // Dot between digits (e.g. "3.5"), replaced with a space before Kokoro splitting.
        private val DIGIT_DOT_FIX = Regex("(?<=[0-9])\\.(?=[0-9])")
        // Per-sentence character cap for Piper.
        private const val MAX_SENTENCE_CHARS = 400

        /**
         * Unlike parseWav, this checks no format fields and reads whatever the chunk holds as
         * 16-bit little-endian samples. Files shorter than 44 bytes, a full canonical header, give
         * an empty array.
         */
        private fun readWavPcm16Floats(file: File): FloatArray {
            val raf = RandomAccessFile(file, "r")
            try {
                val totalLen = raf.length()
                if (totalLen < 44) return floatArrayOf()
                raf.seek(0)
                // Read RIFF header
                val header = ByteArray(12)
                raf.readFully(header)
                if (!(header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() && header[3] == 0x46.toByte()
                    && header[8] == 0x57.toByte() && header[9] == 0x41.toByte() && header[10] == 0x56.toByte() && header[11] == 0x45.toByte())) {
                    Log.w(TAG, "Not RIFF/WAVE format")
                    return floatArrayOf()
                }
                // Walk chunks until "data"
                var pos = 12L
                var dataOffset = 0L
                var dataSize = 0L
                // Loops while a full 8-byte chunk header still fits in the file.
                while (pos + 8 <= totalLen) {
                    raf.seek(pos)
                    val chunkId = ByteArray(4); raf.readFully(chunkId)
                    // The size is built as an unsigned 32-bit little-endian value in a Long, so
                    // large sizes never read as negative.
                    val sz = (raf.readByte().toLong() and 0xff) or
                        ((raf.readByte().toLong() and 0xff) shl 8) or
                        ((raf.readByte().toLong() and 0xff) shl 16) or
                        ((raf.readByte().toLong() and 0xff) shl 24)
                    if (chunkId[0] == 0x64.toByte() && chunkId[1] == 0x61.toByte() && chunkId[2] == 0x74.toByte() && chunkId[3] == 0x61.toByte()) {
                        dataOffset = pos + 8
                        dataSize = sz
                        break
                    }
                    // Adds the pad byte after odd sizes. For example, a 13-byte chunk at position
                    // 12 moves to 12 + 8 + 13 + 1 = 34.
                    pos += 8 + sz + (if (sz % 2 == 1L) 1 else 0)
                }
                // A data chunk of size zero is treated the same as a missing one.
                if (dataSize == 0L) {
                    Log.w(TAG, "No data chunk in WAV")
                    return floatArrayOf()
                }
                // A size past the end of the file (a truncated WAV) is cut to what the file holds.
                val nSamples = (minOf(dataSize, totalLen - dataOffset) / 2).toInt()
                if (nSamples <= 0) return floatArrayOf()
                raf.seek(dataOffset)
                val raw = ByteArray(nSamples * 2)
                raf.readFully(raw)
                val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                val out = FloatArray(nSamples)
                for (i in 0 until nSamples) {
                    val v = bb.short.toInt()
                    out[i] = v / 32768.0f
                }
                return out
            } finally {
                // The file is closed on every path, early returns included.
                raf.close()
            }
        }
    }
}
