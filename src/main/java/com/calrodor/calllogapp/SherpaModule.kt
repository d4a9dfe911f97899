package com.calrodor.calllogapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Sherpa-ONNX on-device speech JS bridge.
 *
 * This module binds to [SherpaService] running in the `:sherpa` process via the
 * AIDL interface [ISherpaService], so engine faults stay in the service process.
 *
 * Bind policy:
 *   BIND_AUTO_CREATE — Android starts the :sherpa process on first bindService and
 *   stops it on last unbind. The module keeps the connection until [invalidate].
 */
@ReactModule(name = SherpaModule.NAME)
class SherpaModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    @ReactMethod
    fun addListener(eventName: String) {
        // RN NativeEventEmitter boilerplate — no-op for SherpaModule.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // RN NativeEventEmitter boilerplate — no-op for SherpaModule.
    }

    /**
     * JS: BpkSherpa.isModelLoaded() -> Promise<boolean>
     * Delegates to ISherpaService.isModelLoaded() on the :sherpa process.
     */
    @ReactMethod
    fun isModelLoaded(promise: Promise) {
        try {
            val service = waitForService()
            promise.resolve(service.isModelLoaded)
        } catch (t: Throwable) {
            Log.e(TAG, "isModelLoaded failed", t)
            // Errors resolve false rather than rejecting, so JS cannot tell a failure apart from a
            // model that is not loaded.
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.preload() -> Promise<boolean>
     * Binds the :sherpa service and calls preload() on the binder.
     * Returns true when the request was dispatched without throwing.
     */
    @ReactMethod
    fun preload(promise: Promise) {
        try {
            val service = waitForService()
            service.preload()
            Log.i(TAG, "preload dispatched to :sherpa process")
            // true means the call crossed the binder without throwing, not that the model has
            // finished loading.
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "preload failed (non-fatal, will lazy-load on first transcribe)", t)
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.transcribe(path) -> Promise<string>
     * Binds the :sherpa service and calls transcribe(audioPath) on the binder.
     * Binder failures are caught here and rejected to JS.
     */
    @ReactMethod
    fun transcribe(audioPath: String, promise: Promise) {
        try {
            // Binding happens before the file check, so a bind timeout is reported even for a
            // missing path. The existence check runs in this process, and the service receives
            // only the path string.
            val service = waitForService()
            val file = File(audioPath)
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "Audio file not found: $audioPath")
                return
            }
            val text = service.transcribe(audioPath)
            Log.i(TAG, "transcribe via IPC: path=$audioPath len=${text.length}")
            promise.resolve(text)
        } catch (t: TimeoutException) {
            Log.e(TAG, "bindService timeout for transcribe", t)
            promise.reject("SERVICE_TIMEOUT", "Sherpa service bind timed out", t)
        } catch (t: Throwable) {
            Log.e(TAG, "transcribe failed for $audioPath", t)
            promise.reject("TRANSCRIBE_FAILED", t.message, t)
        }
    }

    /**
     * JS: BpkSherpa.release() -> Promise<boolean>
     * Releases the recognizer handle inside the service process if a binder is
     * cached. Resolves false when not bound.
     */
    @ReactMethod
    fun release(promise: Promise) {
        try {
            // Uses only the cached binder, so release never starts the :sherpa process just to
            // free it.
            val service = binderRef
            if (service != null) {
                service.release()
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "release failed", t)
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.getFileSize(path) -> Promise<number>
     * Returns file size in bytes, or -1 if file does not exist.
     * Local filesystem operation — no IPC needed.
     */
    @ReactMethod
    fun getFileSize(path: String, promise: Promise) {
        try {
            val f = File(path)
            if (f.exists()) {
                // React Native numbers are doubles. A Long file size is exact up to 2^53 bytes.
                promise.resolve(f.length().toDouble())
            } else {
                promise.resolve(-1.0)
            }
        } catch (_: Exception) {
            // Errors and missing files both report -1.
            promise.resolve(-1.0)
        }
    }

    // ---- TTS lifecycle — delegates to :sherpa via AIDL ----

    /** JS: BpkSherpa.ttsPreload() -> Promise<boolean> — binder.ttsPreload(). */
    @ReactMethod
    fun ttsPreload(promise: Promise) {
        try {
            val service = waitForService()
            service.ttsPreload()
            Log.i(TAG, "ttsPreload dispatched to :sherpa process")
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsPreload failed (non-fatal)", t)
            promise.resolve(false)
        }
    }

    /** JS: BpkSherpa.isTtsLoaded() -> Promise<boolean>. */
    @ReactMethod
    fun isTtsLoaded(promise: Promise) {
        try {
            promise.resolve(waitForService().isTtsLoaded)
        } catch (t: Throwable) {
            Log.e(TAG, "isTtsLoaded failed", t)
            promise.resolve(false)
        }
    }

    /** JS: BpkSherpa.ttsSpeak(text) -> Promise<boolean> — binder.ttsSpeak. */
    @ReactMethod
    fun ttsSpeak(text: String, promise: Promise) {
        try {
            val service = waitForService()
            val ok = service.ttsSpeak(text)
            Log.i(TAG, "ttsSpeak dispatched: text=${text.length} chars ok=$ok")
            promise.resolve(ok)
        } catch (t: Throwable) {
            Log.e(TAG, "ttsSpeak failed", t)
            // Unlike the other TTS calls, failures reject here, so JS callers must catch.
            promise.reject("TTS_FAILED", t.message, t)
        }
    }

    /** JS: BpkSherpa.ttsStop() -> Promise<boolean> — binder.ttsStop(). */
    @ReactMethod
    fun ttsStop(promise: Promise) {
        try {
            val service = waitForService()
            service.ttsStop()
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsStop failed", t)
            promise.resolve(false)
        }
    }

    /** JS: BpkSherpa.ttsRelease() -> Promise<boolean> — tells :sherpa to free TTS handle; false when not bound. */
    @ReactMethod
    fun ttsRelease(promise: Promise) {
        try {
            // Same as release: never binds, so a process that is not running is not started only
            // to be told to free TTS.
            val service = binderRef
            if (service != null) {
                service.ttsRelease()
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "ttsRelease failed", t)
            promise.resolve(false)
        }
    }

    // ---- Multi-engine TTS routing — delegates to :sherpa via AIDL ----

    /**
     * JS: BpkSherpa.ttsPreloadVoice(engine, voiceId) -> Promise<boolean>
     * Pre-warms a specific engine:voice in :sherpa before ttsSpeak.
     */
    @ReactMethod
    fun ttsPreloadVoice(engine: String, voiceId: String, promise: Promise) {
        try {
            val service = waitForService()
            service.ttsPreloadVoice(engine, voiceId)
            Log.i(TAG, "ttsPreloadVoice dispatched: engine=$engine voice=$voiceId")
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsPreloadVoice failed (non-fatal)", t)
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.ttsSetVoice(voiceId) -> Promise<string>
     * Sets and applies the active TTS voice on :sherpa.
     * Returns the applied voiceId (may differ from requested); on failure the requested one.
     */
    @ReactMethod
    fun ttsSetVoice(voiceId: String, promise: Promise) {
        try {
            val service = waitForService()
            val applied = service.setTtsVoice(voiceId)
            Log.i(TAG, "ttsSetVoice: requested=$voiceId applied=$applied")
            promise.resolve(applied)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsSetVoice failed", t)
            // Falls back to the requested id, so on failure JS sees the same value as a successful
            // unchanged apply.
            promise.resolve(voiceId)
        }
    }

    /**
     * JS: BpkSherpa.ttsBundleStatus() -> Promise
     * Returns the bundle status reported by :sherpa, or null on failure.
     */
    @ReactMethod
    fun ttsBundleStatus(promise: Promise) {
        try {
            val service = waitForService()
            promise.resolve(service.ttsBundleStatus())
        } catch (t: Throwable) {
            Log.w(TAG, "ttsBundleStatus failed", t)
            promise.resolve(null)
        }
    }

    /**
     * JS: BpkSherpa.ttsDeleteBundle(which) -> Promise<boolean>
     * Delegates deletion to the :sherpa process.
     */
    @ReactMethod
    fun ttsDeleteBundle(which: String, promise: Promise) {
        try {
            val service = waitForService()
            val ok = service.ttsDeleteBundle(which)
            Log.i(TAG, "ttsDeleteBundle dispatched: which=$which ok=$ok")
            promise.resolve(ok)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsDeleteBundle failed", t)
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.ttsPlayWav(path) -> Promise<boolean>
     * Delegates WAV playback to the `:sherpa` process.
     */
    @ReactMethod
    fun ttsPlayWav(path: String, promise: Promise) {
        try {
            val service = waitForService()
            val playing = service.ttsPlayWav(path)
            Log.i(TAG, "ttsPlayWav dispatched: path=$path ok=$playing")
            promise.resolve(playing)
        } catch (t: Throwable) {
            Log.w(TAG, "ttsPlayWav failed", t)
            promise.resolve(false)
        }
    }

    // ---- Integrity check ----

    /**
     * JS: BpkSherpa.ttsFileSha256(path) -> Promise<string | null>
     *
     * Computes the SHA256 hex digest of the file at [path] on a background
     * thread to keep the RN bridge thread free; the result is forwarded to
     * [promise] on completion. Returns null when the file does not exist or
     * hashing fails.
     */
    @ReactMethod
    fun ttsFileSha256(path: String, promise: Promise) {
        // A new thread per call, so concurrent hashes run in parallel, each with its own 1 MB
        // buffer.
        Thread({
            try {
                val file = File(path)
                if (!file.exists()) {
                    promise.resolve(null)
                    return@Thread
                }
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { stream ->
                    val buf = ByteArray(1_048_576)  // 1 MB read buffer
                    var n: Int
                    // read returns -1 only at end of stream. A zero-length read is skipped and the
                    // loop keeps reading.
                    while (stream.read(buf).also { n = it } >= 0) {
                        if (n > 0) digest.update(buf, 0, n)
                    }
                }
                // The formatter treats a negative Byte as unsigned, so -1 gives "ff". Each of the
                // 32 digest bytes gives two characters, for 64 in all.
                val hexHash = digest.digest().joinToString("") { "%02x".format(it) }
                Log.i(TAG, "ttsFileSha256: ${file.name} (${file.length()} bytes) = ${hexHash.take(12)}…")
                promise.resolve(hexHash)
            } catch (t: Throwable) {
                Log.e(TAG, "ttsFileSha256 failed for $path", t)
                // Guarded so that a second failure while resolving cannot escape and end the
                // worker thread with an uncaught exception.
                try { promise.resolve(null) } catch (_: Throwable) {}
            }
        }, "sherpa-sha256").start()
    }

    // ---- Streaming STT lifecycle — delegates to :sherpa via AIDL ----

    /** JS: BpkSherpa.startStreaming() -> Promise<boolean> — binder.startStreaming(). */
    @ReactMethod
    fun startStreaming(promise: Promise) {
        try {
            val service = waitForService()
            val ok = service.startStreaming()
            Log.i(TAG, "startStreaming dispatched: ok=$ok")
            promise.resolve(ok)
        } catch (t: Throwable) {
            Log.e(TAG, "startStreaming failed", t)
            promise.resolve(false)
        }
    }

    /**
     * JS: BpkSherpa.feedAudioChunk(samples, sampleRate) -> Promise<boolean>
     * Encodes the integer samples as PCM16 LE byte array and passes it to
     * binder.feedAudioChunk(). Resolves false when not bound.
     */
    @ReactMethod
    fun feedAudioChunk(samples: ReadableArray, sampleRate: Int, promise: Promise) {
        try {
            // Reads the cached binder and never binds, so chunks sent before any bind (for example
            // via startStreaming) resolve false and are dropped.
            val service = binderRef ?: run {
                promise.resolve(false)
                return
            }
            // Two bytes per sample, little-endian. For example, 160 samples give 320 bytes, and
            // sample 1 is written as 01 00.
            val size = samples.size()
            val bytes = ByteArray(size * 2)
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until size) {
                // toShort keeps the low 16 bits, so out-of-range values wrap instead of clamping.
                // For example, 40000 becomes -25536.
                bb.putShort((samples.getInt(i)).toShort())
            }
            service.feedAudioChunk(bytes, sampleRate)
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "feedAudioChunk failed", t)
            promise.resolve(false)
        }
    }

    /** JS: BpkSherpa.finishStreaming() -> Promise<string> — binder.finishStreaming(). */
    @ReactMethod
    fun finishStreaming(promise: Promise) {
        try {
            val service = waitForService()
            val text = service.finishStreaming()
            Log.i(TAG, "finishStreaming dispatched: text=${text.length} chars")
            promise.resolve(text)
        } catch (t: Throwable) {
            Log.e(TAG, "finishStreaming failed", t)
            // An empty string stands for both a failure and an empty transcript.
            promise.resolve("")
        }
    }

    override fun initialize() {
        super.initialize()
        // Receivers are registered once per process. The flags live in the companion object and
        // are reset only by invalidate.
        registerTtsStateReceiver()
        registerSttPartialReceiver()
    }

    /*
     * Subscribes to TTS state broadcasts from the :sherpa process and forwards
     * each one to JS as a 'sherpa.tts-state' DeviceEvent.
     */
    private fun registerTtsStateReceiver() {
        if (ttsReceiverRegistered) return
        val ctx = reactApplicationContext ?: return
        val action = SherpaService.TTS_STATE_ACTION
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                // A broadcast without a state is dropped. A missing engine is reported as "piper",
                // and reason is sent only when present.
                val state = intent.getStringExtra(SherpaService.TTS_STATE_EXTRA) ?: return
                val engine = intent.getStringExtra(SherpaService.TTS_STATE_ENGINE_EXTRA) ?: "piper"
                val reason = intent.getStringExtra(SherpaService.TTS_STATE_REASON_EXTRA)
                Log.i(TAG, "tts-state received from :sherpa: $state ($engine${reason?.let { " reason=$it" } ?: ""})")
                val params: WritableMap = Arguments.createMap().apply {
                    putString("state", state)
                    putString("engine", engine)
                    if (reason != null) putString("reason", reason)
                }
                sendEvent("sherpa.tts-state", params)
            }
        }
        try {
            // Intra-app broadcast, so the receiver is not exported.
            ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            ttsReceiver = receiver
            ttsReceiverRegistered = true
            Log.i(TAG, "TTS state BroadcastReceiver registered")
        } catch (t: Throwable) {
            Log.w(TAG, "registerReceiver failed", t)
        }
    }

    /*
     * Subscribes to STT partial result broadcasts from the :sherpa process and
     * forwards them to JS as 'sherpa.stt-partial' DeviceEvents.
     */
    private fun registerSttPartialReceiver() {
        if (sttReceiverRegistered) return
        val ctx = reactApplicationContext ?: return
        val action = SherpaService.STT_PARTIAL_ACTION
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or text still emits an event, with "" and isEndpoint false.
                val text = intent?.getStringExtra("text") ?: ""
                val isEndpoint = intent?.getBooleanExtra("isEndpoint", false) ?: false
                val params: WritableMap = Arguments.createMap().apply {
                    putString("text", text)
                    putBoolean("isEndpoint", isEndpoint)
                }
                sendEvent("sherpa.stt-partial", params)
            }
        }
        try {
            ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            sttReceiver = receiver
            sttReceiverRegistered = true
            Log.i(TAG, "STT partial BroadcastReceiver registered")
        } catch (t: Throwable) {
            Log.w(TAG, "registerSttPartialReceiver failed", t)
        }
    }

    /**
     * Emits whether or not JS has subscribed, because addListener and removeListeners keep no
     * count.
     */
    private fun sendEvent(eventName: String, params: Any?) {
        val ctx = reactApplicationContext ?: return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    override fun invalidate() {
        // Called when the React Native context is about to be destroyed. Unbind the
        // :sherpa service so the remote process can be reclaimed.
        try {
            // Unbinding and receiver cleanup sit in separate try blocks, so a failed unbind does
            // not leave receivers registered.
            unbindIfBound()
        } catch (t: Throwable) {
            Log.w(TAG, "invalidate unbind failed", t)
        }
        try {
            val ctx = reactApplicationContext
            // TTS state receiver cleanup
            val r = ttsReceiver
            // Both the receiver and the flag are cleared, so a later initialize can register
            // again.
            if (r != null && ttsReceiverRegistered) {
                ctx.unregisterReceiver(r)
                ttsReceiverRegistered = false
                ttsReceiver = null
                Log.i(TAG, "TTS state BroadcastReceiver unregistered")
            }
            // STT partial receiver cleanup
            val sr = sttReceiver
            if (sr != null && sttReceiverRegistered) {
                ctx.unregisterReceiver(sr)
                sttReceiverRegistered = false
                sttReceiver = null
                Log.i(TAG, "STT partial BroadcastReceiver unregistered")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "invalidate unregisterReceiver failed", t)
        }
        super.invalidate()
    }

    /**
     * Bind to [SherpaService] and block until the ServiceConnection fires onServiceConnected.
     * Idempotent — returns the cached binder if already bound.
     *
     * Synchronized so only one caller creates the binding.
     */
    @Synchronized
    private fun waitForService(): ISherpaService {
        // The binder lives in the companion object, so every module instance shares it and it
        // survives until invalidate or a disconnect clears it.
        binderRef?.let { return it }
        // A connection whose wait timed out is unbound before the new bind replaces it.
        unbindIfBound()

        // Completing an already-finished future does nothing, so only the first onServiceConnected
        // on this connection delivers a binder. Any later binder comes from a new bind in the next
        // call, after binderRef is cleared.
        val future = CompletableFuture<ISherpaService>()
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val stub = ISherpaService.Stub.asInterface(service)
                future.complete(stub)
                Log.i(TAG, "ServiceConnection.onServiceConnected: $name")
            }

            // Clears the cached binder so the next call re-binds, and unbinds this connection, which
            // the next call replaces, unless a newer one already has.
            private fun dropConnection() {
                binderRef = null
                if (activeConn === this) {
                    activeConn = null
                    try { ctx.unbindService(this) } catch (e: Exception) { Log.w(TAG, "unbindService error", e) }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Service process went away.
                dropConnection()
                Log.w(TAG, "ServiceConnection.onServiceDisconnected: $name")
            }

            // Unlike a plain disconnect, this connection will not reconnect, so any waiter is
            // failed right away instead of waiting out the timeout.
            override fun onBindingDied(name: ComponentName?) {
                dropConnection()
                future.completeExceptionally(
                    IllegalStateException("SherpaService binding died")
                )
                Log.e(TAG, "ServiceConnection.onBindingDied: $name")
            }

            // Reached when the service's onBind returns null. The waiting get then fails with
            // ExecutionException.
            override fun onNullBinding(name: ComponentName?) {
                future.completeExceptionally(
                    IllegalStateException("SherpaService null binding")
                )
                Log.e(TAG, "ServiceConnection.onNullBinding: $name")
            }
        }

        val intent = Intent(ctx, SherpaService::class.java)
        val bound = ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        // No connection was registered, so activeConn stays unset and there is nothing to unbind.
        if (!bound) {
            throw IllegalStateException("bindService returned false")
        }
        // Stored before the wait so that invalidate can still unbind a connection whose wait timed
        // out.
        activeConn = conn

        // Block until the service is connected (or BIND_TIMEOUT_SEC elapses).
        val service = future.get(BIND_TIMEOUT_SEC, TimeUnit.SECONDS)
        binderRef = service
        return service
    }

    /**
     * Unbind from [SherpaService] if currently bound.
     * The :sherpa process becomes eligible for reclamation once no other
     * binding remains. BIND_AUTO_CREATE starts/stops the process automatically.
     */
    @Synchronized
    private fun unbindIfBound() {
        val conn = activeConn ?: return
        try {
            // unbindService throws if this connection is no longer registered. The fields are
            // cleared regardless, so the next call binds anew.
            ctx.unbindService(conn)
        } catch (e: Exception) {
            Log.w(TAG, "unbindService error", e)
        }
        activeConn = null
        binderRef = null
    }

    companion object {
        const val NAME = "BpkSherpa"
        private const val TAG = "BpkSherpa"

        /** Seconds to wait for the ServiceConnection to become connected before timing out. */
        private const val BIND_TIMEOUT_SEC = 60L

        /** Cached IBinder proxy to SherpaService; cleared when the connection drops. */
        @Volatile private var binderRef: ISherpaService? = null

        /** Active ServiceConnection — kept as reference so we can unbindService later. */
        @Volatile private var activeConn: ServiceConnection? = null

        @Volatile private var ttsReceiver: BroadcastReceiver? = null
        @Volatile private var ttsReceiverRegistered = false

        @Volatile private var sttReceiver: BroadcastReceiver? = null
        @Volatile private var sttReceiverRegistered = false

        /**
         * Read-only accessor for cross-module binder reuse. Returns the cached
         * ISherpaService binder if the SherpaService is currently bound, or null
         * if not bound. Callers must handle null.
         */
        @JvmStatic
        fun getCachedBinder(): ISherpaService? = binderRef
    }
}
