package com.calrodor.calllogapp.tts.kokoro.g2p

import java.io.File
import org.json.JSONObject

/**
 * Phoneme -> token-id tokenizer.
 *
 * Each code point of the input is looked up in the vocabulary;
 * code points without an id are dropped.
 */
class Tokenizer(vocabJson: JSONObject) {

    val vocab: Map<String, Int> = buildMap {
        val keys = vocabJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, vocabJson.getInt(key))
        }
    }

    constructor(configFile: File) : this(JSONObject(configFile.readText()).getJSONObject("vocab"))

    fun tokenize(ps: String): IntArray {
        // Upper bound: each code point takes at least one char and adds at most one id.
        val ids = IntArray(ps.length)
        var n = 0
        var i = 0
        while (i < ps.length) {
            val cp = ps.codePointAt(i)
            // Lookup is per code point, so a surrogate pair is one key.
            val ch = String(Character.toChars(cp))
            vocab[ch]?.let { ids[n++] = it }
            i += Character.charCount(cp)
        }
        return ids.copyOf(n)
    }
}
