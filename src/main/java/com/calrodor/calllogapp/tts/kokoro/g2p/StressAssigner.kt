package com.calrodor.calllogapp.tts.kokoro.g2p

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Russian stress assigner.
 *
 * Steps per word:
 *   1. yo_words.json.gz     → apply known ё spelling, keeping the source case
 *   2. omographs.json.gz    → pick a variant by OMOGRAPH_PREFERRED or the default index
 *   3. words that already have '+', nostress function words and words with ё → skip
 *   4. accents.bin          → general dictionary stress marks
 *
 * Format of accents.bin / omographs.json.gz:
 *   '+' marks the stressed vowel, e.g. "адре+налин"
 */
class StressAssigner(dictDir: File, private val omographDefaultIndex: Int = 0) {

    /**
     * All three dictionaries are read in the constructor, so a missing file fails construction
     * rather than the first call.
     */
    private val accents: SortedBinDict = SortedBinDict(File(dictDir, "accents.bin"))
    private val omographs: Map<String, List<String>> = loadGzJsonList(File(dictDir, "omographs.json.gz"))
    private val yoWords: Map<String, String> = loadGzJson(File(dictDir, "yo_words.json.gz"))

    private fun loadGzJson(f: File): Map<String, String> =
        GZIPInputStream(FileInputStream(f)).use { gz ->
            InputStreamReader(gz, Charsets.UTF_8).use { reader ->
                val obj = JSONObject(reader.readText())
                val map = HashMap<String, String>(obj.length())
                val it = obj.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    map[k] = obj.getString(k)
                }
                map
            }
        }

    private fun loadGzJsonList(f: File): Map<String, List<String>> =
        GZIPInputStream(FileInputStream(f)).use { gz ->
            InputStreamReader(gz, Charsets.UTF_8).use { reader ->
                val obj = JSONObject(reader.readText())
                val map = HashMap<String, List<String>>(obj.length())
                val it = obj.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    val arr = obj.getJSONArray(k)
                    map[k] = List(arr.length()) { i -> arr.getString(i) }
                }
                map
            }
        }

    /**
     * Apply stress + ё accentuation to a Russian sentence.
     */
    fun process(sentence: String): String {
        // Drop characters outside the supported letters and punctuation.
        val normalized = NORMALIZE_RE.replace(sentence, "")

        // Punctuation runs count as words too. pieces has one more entry than words: text before,
        // between and after them.
        val (words, pieces) = splitByWords(normalized)
        // Only reached with pieces ["", ""], so text with no token, such as only spaces, yields
        // "".
        if (words.isEmpty()) return pieces.joinToString("")

        val processed = words.map { word ->
            val lword = word.lowercase(Locale.ROOT)

            // Known ё spelling of the word, if any.
            val yoCandidate = yoWords[lword]

            // capitalise result to match the source token's case.
            var result: String = fixCapital(word, yoCandidate ?: word)

            // omographs — context-free: preferred index or the default one.
            val omographKey = result.lowercase(Locale.ROOT)
            val omographCandidates = omographs[omographKey]
            if (omographCandidates != null) {
                val idx = OMOGRAPH_PREFERRED[omographKey]
                    ?: omographDefaultIndex
                // Clamps to the last variant, so index 3 with two variants picks index 1.
                result = omographCandidates[minOf(idx, omographCandidates.size - 1)]
            }

            // Dictionary stress only for words without '+', outside the
            // nostress list and without ё.
            val key = result.lowercase(Locale.ROOT)
            // NORMALIZE_RE strips '+' from the input, so a '+' here can only come from an omograph
            // variant.
            if (!result.contains('+') && key !in NOSTRESS_WORDS && !key.contains('ё')) {
                val stressedForm = accents.get(key)
                if (stressedForm != null) {
                    // The '+' goes into result, so the source case is kept: "Адреналин" with
                    // "адре+налин" gives "Адре+налин".
                    result = applyStress(result, stressedForm)
                }
            }
            result
        }

        // Reconstruct with punctuation/separation preserved
        return deleteSpacesBeforePunc(
            pieces.zip(processed).joinToString("") { (piece, word) -> piece + word } + pieces.last()
        )
    }

    /**
     * Full pipeline: process(), then '+' before a vowel is turned into an acute accent.
     */
    fun accentuate(text: String): String {
        return plusToAcute(process(text))
    }

    private fun splitByWords(stringIn: String): Pair<List<String>, List<String>> {
        // NORMALIZE_RE strips '~', so every '~' here is a spaced dash. It is split off as its own
        // token and turned back into '-' at the end.
        val str = stringIn.replace(" - ", " ~ ")
        // Matches are found in the lowercased copy; words and separators are
        // cut from the original string so their case is kept.
        val lower = str.lowercase(Locale.ROOT)
        // These ranges also index str, because the letters NORMALIZE_RE keeps do not change length
        // when lowercased.
        val matches = WORD_RE.findAll(lower).toList()

        val pieces = ArrayList<String>()
        // WORD_RE can match the empty string, so findAll also yields empty matches. pieces[k] is
        // the gap between match k and k+1.
        for (i in 1 until matches.size) {
            val start = matches[i - 1].range.last + 1
            val end = matches[i].range.first
            pieces.add(str.substring(start, end))
        }

        val wordsRaw = matches.map { str.substring(it.range) }
        val nonempty = wordsRaw.indices.filter { wordsRaw[it].isNotEmpty() }

        if (nonempty.isEmpty()) return Pair(emptyList(), listOf("", ""))

        val allPieces = ArrayList<String>(nonempty.size + 1)
        allPieces.add(pieces.subList(0, nonempty[0]).joinToString(""))
        // The gap right after a non-empty match is always empty, because findAll resumes at its
        // end with an empty match. Skipping it loses nothing and keeps the last start within
        // pieces.size.
        for (i in 0 until nonempty.lastIndex) {
            allPieces.add(pieces.subList(nonempty[i] + 1, nonempty[i + 1]).joinToString(""))
        }
        allPieces.add(pieces.subList(nonempty.last() + 1, pieces.size).joinToString(""))

        val words = nonempty.map { wordsRaw[it] }
        return Pair(words, allPieces)
    }

    /** Apply a stress pattern: for each '+' in stressed, insert '+' into word */
    private fun applyStress(word: String, stressed: String): String {
        var chars: List<Char> = word.toList()
        var offset = 0
        for (match in Regex("\\+").findAll(stressed)) {
            val pos = match.range.first
            // Assumes stressed without its '+' marks has the same letters as word. A position past
            // word.length throws.
            chars = chars.subList(0, pos + offset) + listOf('+') + word.toList().subList(pos, word.length)
            offset++
        }
        return chars.joinToString("")
    }

    /** Match the capitalisation pattern of source to target. */
    private fun fixCapital(source: String, target: String): String {
        // Case can only be copied letter by letter for equal lengths. A ё spelling keeps the
        // length, e.g. "Еще" becomes "Ещё".
        if (source.length != target.length) return target
        return source.zip(target).map { (s, t) ->
            if (s.isUpperCase()) t.uppercaseChar() else t.lowercaseChar()
        }.joinToString("")
    }

    /** Remove spaces before punctuation marks (and after '-'); '~' becomes '-'. */
    private fun deleteSpacesBeforePunc(textIn: String): String {
        val puncs = "!\"#\$%&'()*,./:;<=>?@[\\]^_`{|}~-"
        var text = textIn
        for (idx in puncs.indices) {
            val p = puncs[idx].toString()
            // A dash loses the spaces on both sides. A '~' only loses the space before it, then
            // becomes '-'.
            if (puncs[idx] == '-') {
                text = text.replace(" $p", p).replace("$p ", p)
            }
            text = text.replace(" $p", p)
        }
        return text.replace("~", "-")
    }

    companion object {
        // Function words that are never stressed
        val NOSTRESS_WORDS: Set<String> = setOf(
            "в", "во", "на", "по", "из", "изо", "за", "к", "ко", "с", "со", "о", "об", "обо",
            "от", "ото", "до", "для", "при", "под", "подо", "над", "без", "безо",
            "через", "у", "про", "меж",
            "а", "и", "но", "да", "же", "бы", "б", "ли", "ль", "не", "ни", "уж",
            "ведь", "вот", "то", "или", "либо", "как", "что", "чтобы", "чем",
            "все", "было", "были", "быть", "был",
        )

        // Preferred omograph variant index for specific words
        val OMOGRAPH_PREFERRED: Map<String, Int> = mapOf(
            "договор" to 1,
            "уже" to 1,
            "дорога" to 1,
            "стекла" to 1,
            "мука" to 1,
            "орган" to 1,
            "двери" to 1,
            "была" to 1,
            "году" to 1,
            "слова" to 1,
        )

        private val NORMALIZE_RE = Regex("[^a-zA-Z0-9\\sа-яА-ЯёЁ\\u2014.,!?:;«»„“”(){}\\[\\]-]")
        private val WORD_RE = Regex("[\\p{L}\\p{N}_]*(?:\\+[\\p{L}\\p{N}_]+)*|[^\\p{L}\\p{N}_\\s]+")
        private val VOWELS = "аеёиоуыэюя"

        /** '+' immediately before a vowel → Unicode acute (U+0301). */
        private val PLUS_BEFORE_VOWEL = Regex(
            "\\+([аеёиоуыэюяАЕЁИОУЫЭЮЯ])"
        )

        /**
         * U+0301 is a combining mark, so it follows the vowel. '+' before a consonant stays.
         */
        fun plusToAcute(text: String): String = PLUS_BEFORE_VOWEL.replace(text) { m ->
            m.groupValues[1] + '\u0301'
        }
    }
}
