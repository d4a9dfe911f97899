/*
 * Loads the native library espeakjni at most once per process flag, initializes it with a data
 * path and voice, then converts text to phonemes through it; init must complete before
 * textToPhonemes is called.
 */
package com.calrodor.calllogapp

object EspeakJni {
    @Volatile
    private var loaded = false

    private external fun nativeInit(dataPath: String, voice: String): String

    private external fun nativeTextToPhonemes(text: String): String

    @Volatile
    private var initialized = false

    fun ensureLibraryLoaded() {
        if (loaded) return
        System.loadLibrary("espeakjni")
        loaded = true
    }

    fun init(dataPath: String, voice: String = "ru"): String {
        ensureLibraryLoaded()
        val r = nativeInit(dataPath, voice)
        // Set only after nativeInit returns without throwing, so a failed init leaves
        // textToPhonemes blocked.
        initialized = true
        return r
    }

    fun isInitialized(): Boolean = initialized

    fun textToPhonemes(text: String): String {
        // Throws IllegalStateException until init has succeeded once.
        check(initialized) { "espeak not initialized" }
        return nativeTextToPhonemes(text)
    }
}
