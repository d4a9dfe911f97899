package com.calrodor.calllogapp.tts.kokoro.g2p

/**
 * Last pass over espeak-ng's Russian IPA: vowel reduction and lengthening, word by word.
 *
 * In a word with the primary stress mark ˈ, the first vowel after the mark is lengthened with ː
 * (unless it already has it); unstressed o and a become ɐ in the syllable just before the stressed
 * one and ə elsewhere; unstressed e becomes ɪ. Words without ˈ, punctuation included, are left as
 * they are.
 */
object VowelReducer {

    private const val STRESS = 'ˈ'
    private const val LENGTH = 'ː'
    private const val VOWELS = "aeiouyɐəɪʊɨɛɔæɑʉɵ"

    fun reduceAndLengthen(ps: String): String =
        ps.split(" ").joinToString(" ") { reduceWord(it) }

    private fun reduceWord(word: String): String {
        val mark = word.indexOf(STRESS)
        if (mark < 0) return word
        val vowels = word.indices.filter { word[it] in VOWELS }
        val stressed = vowels.firstOrNull { it > mark } ?: return word
        val pretonic = vowels.lastOrNull { it < stressed }
        val out = StringBuilder(word.length + 1)
        for ((i, c) in word.withIndex()) {
            out.append(
                when {
                    i == stressed -> c
                    c == 'o' || c == 'a' -> if (i == pretonic) 'ɐ' else 'ə'
                    c == 'e' -> 'ɪ'
                    else -> c
                }
            )
            if (i == stressed && word.getOrNull(i + 1) != LENGTH) out.append(LENGTH)
        }
        return out.toString()
    }
}
