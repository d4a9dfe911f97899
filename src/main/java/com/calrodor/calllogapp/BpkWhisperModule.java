package com.calrodor.calllogapp;

import android.app.ActivityManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.calrodor.calllogapp.whisper.AudioRecorder;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@ReactModule(name = BpkWhisperModule.NAME)
public class BpkWhisperModule extends ReactContextBaseJavaModule {

    public static final String NAME = "BpkWhisper";
    private static final String TEMP_FILENAME = "bpkwhisper_temp.wav";

    private final File tempFile;
    private AudioRecorder audioRecorder;

    // Diagnostic counters for the chunksCallback pipeline.
    // Logged on the first chunk and every 50 chunks so logcat isn't flooded.
    private int chunkDispatchCount = 0;
    private int chunkBinderNullCount = 0;

    public BpkWhisperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.tempFile = new File(reactContext.getCacheDir(), TEMP_FILENAME);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Start recording audio to file.
     * Emits amplitude updates via "bpkwhisper.amplitude" event.
     *
     * @param promise resolves with the WAV file path when recording starts
     */
    @ReactMethod
    public void startRecording(Promise promise) {
        try {
            // Create recorder if needed
            if (audioRecorder == null) {
                audioRecorder = new AudioRecorder();

                audioRecorder.setAmplitudeCallback(amplitude -> {
                    sendEvent("bpkwhisper.amplitude", amplitude);
                });

                audioRecorder.setErrorCallback(error -> {
                    sendEvent("bpkwhisper.error", error.getMessage());
                });
            }

            // Register chunksCallback on every startRecording call, not just
            // when the recorder is created, since the AudioRecorder instance
            // is reused across recordings.
            audioRecorder.setChunksCallback((chunk, bytesWritten) -> {
                // Forward recorded chunks to the Sherpa service binder when it
                // is available. Everything is wrapped in try/catch Throwable so
                // that no exception propagates back into AudioRecorder.
                try {
                    ISherpaService svc = SherpaModule.getCachedBinder();
                    if (svc != null) {
                        svc.feedAudioChunk(chunk, bytesWritten);
                        chunkDispatchCount++;
                        if (chunkDispatchCount == 1 || chunkDispatchCount % 50 == 0) {
                            Log.i(NAME, "chunksCallback dispatch #" + chunkDispatchCount +
                                    " bytes=" + chunk.length);
                        }
                    } else {
                        chunkBinderNullCount++;
                        if (chunkBinderNullCount == 1 || chunkBinderNullCount % 50 == 0) {
                            Log.w(NAME, "chunksCallback binder=null count=" + chunkBinderNullCount);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(NAME, "chunksCallback throwable", t);
                }
            });

            // Clean previous temp file
            if (tempFile.exists()) {
                tempFile.delete();
            }
            chunkDispatchCount = 0;
            chunkBinderNullCount = 0;

            audioRecorder.start(tempFile.getAbsolutePath());
            promise.resolve(tempFile.getAbsolutePath());

        } catch (IOException | IllegalStateException e) {
            promise.reject("START_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Stop recording audio.
     *
     * @param promise resolves with the WAV file path, or null if nothing was recording
     */
    @ReactMethod
    public void stopRecording(Promise promise) {
        try {
            if (audioRecorder == null) {
                promise.resolve(null);
                return;
            }

            File wavFile = audioRecorder.stop();
            promise.resolve(wavFile != null ? wavFile.getAbsolutePath() : null);

        } catch (IOException e) {
            promise.reject("STOP_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Placeholder: transcription is done through the whisper.rn JS API.
     * Always resolves with a fixed notice string.
     */
    @ReactMethod
    public void transcribe(String openaiApiKey, String language, String audioBase64, Promise promise) {
        promise.resolve("[transcribe should be called via whisper.rn JS API]");
    }

    /**
     * Placeholder model check.
     *
     * @param promise always resolves with false
     */
    @ReactMethod
    public void isModelLoaded(Promise promise) {
        promise.resolve(false);
    }

    /**
     * Get the size of a file in bytes without reading the content.
     *
     * @param filePath absolute path to file
     * @param promise resolves with file size in bytes, or -1 if file doesn't exist
     */
    @ReactMethod
    public void getFileSize(String filePath, Promise promise) {
        try {
            if (filePath == null) {
                promise.resolve(-1.0);
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                promise.resolve(-1.0);
                return;
            }
            promise.resolve((double) file.length());
        } catch (Exception e) {
            promise.resolve(-1.0);
        }
    }

    /**
     * Get total device RAM in MB.
     */
    @ReactMethod
    public void getDeviceRamMb(Promise promise) {
        try {
            ActivityManager am = (ActivityManager) getReactApplicationContext()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (am == null) {
                promise.reject("RAM_UNAVAILABLE", "ActivityManager is null");
                return;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            promise.resolve((double) (mi.totalMem / (1024L * 1024L)));
        } catch (Exception e) {
            promise.reject("RAM_UNAVAILABLE", e.getMessage(), e);
        }
    }

    /**
     * Lazy model cache. Idempotent: if the file already exists and is non-empty in
     * `context.getFilesDir()/models/<name>`, resolve its path immediately;
     * otherwise copy it from the bundled asset `assets/models/<name>`.
     *
     * @param modelName asset relative name e.g. "ggml-base-q8_0.bin"
     * @param promise resolves with the absolute file path of the cached model
     */
    @ReactMethod
    public void ensureModelCopied(String modelName, Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            File modelsDir = new File(ctx.getFilesDir(), "models");
            if (!modelsDir.exists() && !modelsDir.mkdirs()) {
                promise.reject("COPY_FAILED", "Could not create models dir");
                return;
            }
            File outFile = new File(modelsDir, modelName);
            if (outFile.exists() && outFile.length() > 0) {
                Log.i(NAME, "ensureModelCopied: cache hit " + outFile.getAbsolutePath()
                        + " len=" + outFile.length());
                promise.resolve(outFile.getAbsolutePath());
                return;
            }
            AssetManager am = ctx.getAssets();
            String assetPath = "models/" + modelName;
            Log.i(NAME, "ensureModelCopied: copying " + assetPath + " → " + outFile.getAbsolutePath());
            long total = 0;
            // The copy goes to a side file and takes the model's name only when whole, so a copy
            // cut short is never taken for a cache hit.
            File partFile = new File(modelsDir, modelName + ".part");
            try (InputStream in = am.open(assetPath);
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            if (total > 0 && !partFile.renameTo(outFile)) {
                throw new IOException("Could not rename " + partFile + " to " + outFile);
            }
            Log.i(NAME, "ensureModelCopied: done, copied=" + total
                    + " bytes, fileLen=" + outFile.length());
            if (total == 0) {
                partFile.delete();
                promise.reject("COPY_FAILED",
                        "Copied 0 bytes from asset " + assetPath);
                return;
            }
            promise.resolve(outFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(NAME, "ensureModelCopied failed", e);
            promise.reject("COPY_FAILED", e.getMessage(), e);
        }
    }

    @Override
    public void invalidate() {
        if (audioRecorder != null && audioRecorder.isRecording()) {
            try {
                audioRecorder.stop();
            } catch (IOException ignored) {
            }
        }
        super.invalidate();
    }

    private void sendEvent(String eventName, Object params) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext != null) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }
}
