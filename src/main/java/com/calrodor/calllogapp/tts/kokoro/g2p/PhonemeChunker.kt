package com.calrodor.calllogapp.tts.kokoro.g2p

/**
 * Slices a list of per-word phoneme strings into chunks whose estimated size
 * stays within [maxTokens].
 *
 * Size is estimated from character length: each word counts its length plus
 * one for the separating space. Words are grouped greedily; a word longer than
 * [maxTokens] on its own is split on spaces into separate chunks.
 */
class PhonemeChunker(private val maxTokens: Int = 500) {

    fun chunk(
        sentencePhonemes: List<String>,
    ): List<String> {
        val result = ArrayList<String>()
        val cur = ArrayList<String>()
        var curEstTokens = 0

        fun flush() {
            if (cur.isNotEmpty()) {
                result.add(cur.joinToString(" "))
                cur.clear()
                curEstTokens = 0
            }
        }

        for (w in sentencePhonemes) {
            val wEst = w.length + 1   // +1 for the separating space
            // The non-empty check admits the first word of any chunk whatever its size; with
            // maxTokens 10, a chunk at 5 plus a 6-char word (estimate 7) reaches 12, so it flushes
            // first.
            if (cur.isNotEmpty() && curEstTokens + wEst > maxTokens) flush()

            // A word that exceeds the window on its own: re-split it on spaces,
            // packing pieces greedily under the raw limit.
            if (w.length > maxTokens) {
                // Only words longer than maxTokens are split; one of exactly maxTokens characters
                // stays whole, alone in its chunk.
                flush()
                result.addAll(hardSplit(w))
                continue
            }
            cur.add(w)
            curEstTokens += wEst
        }
        flush()
        return result
    }

    /** Split one oversized "word" (itself space-separated tokens) into
     *  pieces packed greedily under [maxTokens] characters. */
    private fun hardSplit(ps: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (t in ps.split(" ")) {
            // A single token longer than maxTokens is not cut further and becomes its own piece.
            if (sb.isNotEmpty() && sb.length + 1 + t.length > maxTokens) {
                out.add(sb.toString())
                sb.setLength(0)
            }
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(t)
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }
}
