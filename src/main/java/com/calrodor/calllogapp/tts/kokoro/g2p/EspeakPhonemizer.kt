package com.calrodor.calllogapp.tts.kokoro.g2p

/**
 * Turns text into phonemes. It does not call espeak-ng itself: instead it takes a raw phoneme
 * function `rawPhonemes(text): String` that does the actual conversion.
 *
 * Pipeline: swap parentheses for guillemets, split the text on punctuation runs so punctuation
 * survives, call [rawPhonemes] on each de-punctuated chunk, clean up the result (collapse
 * underscores, strip parenthesised flags, retag the IPA combining tie-bar U+0361 as '^'),
 * re-insert the punctuation, then apply the E2M digraph substitutions and drop '^' and '-'.
 */
class EspeakPhonemizer(private val rawPhonemes: (String) -> String) {

    fun phonemize(textIn: String): String {
        // Swap parentheses for guillemets before splitting so they are preserved as marks.
        val normalized = textIn
            .replace("«", "“")
            .replace("»", "”")
            .replace("(", "«")
            .replace(")", "»")

        val (texts, marks) = preserve(normalized)
        val phonemized = texts.map { phonemizeLine(it) }
        // Only the first entry of the restored list is kept; an empty list yields "".
        var out = (restore(phonemized, marks).firstOrNull() ?: "").trim()
        // Apply the E2M digraph substitutions in key-sorted order.
        for ((key, value) in e2m) {
            // Order matters only where keys overlap: in "t^s^s" the earlier-sorted "s^s" wins,
            // giving "t^S". Values never contain '^', so no substitution creates a new key.
            out = out.replace(key, value)
        }
        // '^' and '-' are removed only after the E2M pass, so tie marks on pairs that E2M did not
        // fold are dropped here.
        return out.replace("^", "").replace("-", "").replace("«", "(").replace("»", ")")
    }

    /**
     * position: 'A' means the whole line is punctuation, 'B' a run at the start, 'E' a run at the
     * end, 'I' anything else.
     */
    private class Mark(val mark: String, val position: Char)

    private val e2m: List<Pair<String, String>> = listOf(
        "a^ɪ" to "I", "a^ʊ" to "W", "d^z" to "ʣ", "d^ʒ" to "ʤ", "e^ɪ" to "A", "o^ʊ" to "O",
        "ə^ʊ" to "Q", "s^s" to "S", "t^s" to "ʦ", "t^ʃ" to "ʧ", "ɔ^ɪ" to "Y",
    ).sortedBy { it.first }

    // Punctuation runs to preserve, including brackets and the guillemets that stand in for
    // parentheses, so they survive into the phoneme string.
    private val marksRe = Regex("(\\s*(?:[;:!?¡¿—…«»“”(){}\\[\\]]|(?<![0-9])[,.]|[,.](?![0-9]))+\\s*)+")

    /** Splits [line] into the text chunks between punctuation runs and the runs themselves. */
    private fun preserve(line: String): Pair<List<String>, List<Mark>> {
        // A comma or period counts as a mark unless it has a digit on both sides, so "3.5" stays
        // inside its chunk.
        val found = marksRe.findAll(line).toList()
        if (found.isEmpty()) return Pair(listOf(line), emptyList())
        if (found.size == 1 && found[0].value == line) return Pair(emptyList(), listOf(Mark(line, 'A')))

        val marks = found.mapIndexed { i, m ->
            val pos = when {
                i == 0 && line.startsWith(m.value) -> 'B'
                i == found.size - 1 && line.endsWith(m.value) -> 'E'
                else -> 'I'
            }
            Mark(m.value, pos)
        }
        val texts = mutableListOf<String>()
        var rest = 0
        for ((k, m) in marks.withIndex()) {
            // Cut at the run's own place: its text may also stand earlier between digits, as the
            // period of "3.50" before a closing period.
            texts.add(line.substring(rest, found[k].range.first))
            rest = found[k].range.first + m.mark.length
        }
        texts.add(line.substring(rest))
        // Empty chunks, such as the one before a 'B' run, are dropped, so texts and marks need not
        // alternate.
        return Pair(texts.filter { it.isNotEmpty() }, marks)
    }

    // Strips parenthesised flags from the raw phonemes.
    private val flagsRe = Regex("\\(.+?\\)")

    private val underscoreRun = Regex("_+")

    /** Runs [rawPhonemes] on a chunk and cleans up its output. */
    private fun phonemizeLine(line: String): String {
        var s = rawPhonemes(line).trim()
            .replace("\n", " ")
            .replace("  ", " ")
        s = underscoreRun.replace(s, "_")
            .replace("_ ", " ")
        s = flagsRe.replace(s, "")
        if (s.isEmpty()) return ""
        val sb = StringBuilder()
        for (part in s.split(" ")) {
            // U+0361 (combining double inverted breve, "tie-bar") -> '^'.
            val retagged = part.trim().replace('\u0361', '^')
            sb.append(retagged).append(' ')
        }
        // Every non-empty result ends in a space; restore strips it before gluing on a mark.
        return sb.toString()
    }

    /** Re-inserts preserved punctuation at its marked position. */
    private fun restore(phonemized: List<String>, marksIn: List<Mark>): List<String> {
        // Example: texts ["x ", "y "] with marks ", " ('I') then "." ('E') give ["x, y. "]. The
        // 'I' mark merges both chunks and the 'E' mark closes them.
        val texts = phonemized.toMutableList()
        val marks = marksIn.toMutableList()
        val result = mutableListOf<String>()
        var i = 0
        while (texts.isNotEmpty() || marks.isNotEmpty()) {
            when {
                marks.isEmpty() -> result.addAll(texts.map { if (it.endsWith(" ")) it else "$it " })
                    .also { texts.clear() }
                texts.isEmpty() -> result.add(marks.joinToString("") { it.mark })
                    .also { marks.clear() }
                else -> {
                    val m = marks.first()
                    // Marks are attached only while i is 0; 'A', 'E' and emitting a plain chunk
                    // all advance i.
                    if (markAtPosition(marks, i)) {
                        marks.removeAt(0)
                        val mk = m.mark
                        val t0 = texts[0]
                        texts[0] = if (t0.endsWith(" ")) t0.dropLast(" ".length) else t0
                        when (m.position) {
                            'A' -> {
                                result.add(mk + if (mk.endsWith(" ")) "" else " ")
                                i++
                            }
                            'B' -> texts[0] = mk + texts[0]
                            'E' -> {
                                result.add(texts.removeAt(0) + mk + if (mk.endsWith(" ")) "" else " ")
                                i++
                            }
                            else -> if (texts.size == 1) texts[0] = texts[0] + mk
                            else texts[0] = texts.removeAt(0) + mk + texts[0]
                        }
                    } else {
                        result.add(texts.removeAt(0))
                        i++
                    }
                }
            }
        }
        return result
    }

    private fun markAtPosition(marks: List<Mark>, pos: Int): Boolean = pos == 0 && marks.isNotEmpty()
}
