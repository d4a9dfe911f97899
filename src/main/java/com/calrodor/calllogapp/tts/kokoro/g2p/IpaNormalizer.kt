package com.calrodor.calllogapp.tts.kokoro.g2p

/**
 * Cleanup passes applied to the raw IPA emitted by the phonemizer: fixed string replacements
 * that fold phonemes into simpler equivalents.
 */
object IpaNormalizer {

    val REPLACEMENTS: List<Pair<String, String>> = listOf(
        // normalize u"
        "u\"" to "u",

        "\u026d" to "l",

        "\u0275" to "o",

        // Fold ʑ and ʐ to ʒ, drop palatalization on ʧ
        "\u0291" to "\u0292",
        "\u0290" to "\u0292",
        "\u02a7\u02b2" to "\u02a7",
    )

    /**
     * Apply the normalization passes in fixed order to [ps].
     */
    fun normalize(ps: String): String {
        var out = ps
        // Passes run in list order, each on the previous output; ʧʲ becomes ʧ by removing only the
        // palatal modifier.
        for ((pattern, replacement) in REPLACEMENTS) {
            out = out.replace(pattern, replacement)
        }
        return out
    }
}
