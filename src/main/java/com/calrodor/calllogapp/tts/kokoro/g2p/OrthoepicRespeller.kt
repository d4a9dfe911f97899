package com.calrodor.calllogapp.tts.kokoro.g2p

/**
 * Объект для преподготовки текста на русском языке.
 *
 * Перед подачей текста в Espeak переписывает слова, которые произносятся иначе,
 * чем написаны, на фонетически правильное написание.
 *
 * Пример переписывания слов:
 *   "хорошего" -> "хорошево" (слово пишется "хорошего", но произносится как "хорошево")
 *   "скучно" -> "скушно" (слово пишется "скучно", но произносится как "скушно")
 */
object OrthoepicRespeller {

    private const val ACUTE = "\u0301"

    private val RESPELL_WORD: Map<String, String> = mapOf(
        "дорого"     to "дорога",
        "недорого"   to "недорога",
        "настрого"   to "настрога",
        "конечно"    to "конешно",
        "скучно"     to "скушно",
        "скучный"    to "скушный",
        "нарочно"    to "нарошно",
        "яичница"    to "яишница",
        "скворечник" to "скворешник",
        "девичник"   to "девишник",
        "двоечник"   to "двоешник",
        "троечник"   to "троешник",
        "прачечная"  to "прашечная",
        "горчичник"  to "горчишник",
        "пустячный"  to "пустяшный",
    )

    private val RESPELL_SUBSTR: List<Pair<String, String>> = listOf(
        "солнц"      to "сонц",
        "чувств"     to "чуств",
        "здравств"   to "здраств",
        "счастлив"   to "счаслив",
        "завистлив"  to "завислив",
        "участлив"   to "учаслив",
        "совестлив"  to "совеслив",
    )

    /**
     * Words whose "-ого" is left unchanged by the -ово rewrite.
     */
    private val OGO_BLACKLIST: Set<String> = setOf(
        "много", "немного", "намного", "ненамного", "строго", "нестрого", "настрого",
        "дорого", "недорого", "полого", "убого", "лего", "диего", "ого", "огого",
    )

    /**
     * Регулярное выражение, которое находит в тексте слова на русском (буквы и диакритический знак
     * ударения) и прогоняет каждое слово через [respellWord].
     */
    private val WORD_RE = Regex("(?iu)[а-яё\u0301]+")

    // хорошего -> хорошево
    private val OGO_RE = Regex("([а-яё\u0301]*?[ое]\u0301?)го(\u0301?)\$")

    private val VOWELS = "аеёиоуыэюя"

    fun respell(text: String): String {
        return WORD_RE.replace(text) { m -> respellWord(m.value) }
    }

    private fun respellWord(input: String): String {
        var w = input
        val stripped = w.replace(ACUTE, "").lowercase()

        // Полное пересоздание слова для "дорого" -> "дорога"
        val full = RESPELL_WORD[stripped]
        if (full != null) {
            // Carries the stress over: count the vowels before the acute, which follows the
            // stressed vowel, then reseat it after that vowel in full. "до́рого" gives 1, so the
            // result is "до́рога".
            val accentPos = w.indexOf(ACUTE)
            if (accentPos > 0) {
                var nv = 0
                for (ch in w.substring(0, accentPos)) if (ch in VOWELS) nv++
                val reseated = reseatAcute(full, nv)
                if (reseated != null) return reseated
            }
            return full
        }

        // Исправление окончания "-ОГО" -> "-ОВО".
        if (stripped !in OGO_BLACKLIST) {
            // Group 1 keeps everything up to the о/е before "го", with any acute on it; group 2
            // keeps an acute on the final о. "хорошего" becomes "хорошево".
            val m = OGO_RE.find(w)
            if (m != null) {
                w = w.substring(0, m.range.first) + m.groupValues[1] + "во" + m.groupValues[2]
            }
        }

        // Исправление непроизносимых согласных.
        if (RESPELL_SUBSTR.isEmpty()) return w
        // Substrings are matched on the acute-free word, since an acute inside a pattern would
        // hide the match.
        val stripped1 = w.replace(ACUTE, "")
        if (RESPELL_SUBSTR.none { stripped1.contains(it.first) }) return w

        // запоминаем номер ударного слога
        var nv = 0
        val accentPos = w.indexOf(ACUTE)
        if (accentPos > 0) {
            for (ch in w.substring(0, accentPos)) if (ch in VOWELS) nv++
        }

        var out = stripped1
        // Every replacement drops consonants only, so the vowel count is unchanged. The stressed
        // vowel's index therefore stays valid for the reseat below.
        for ((pat, rep) in RESPELL_SUBSTR) out = out.replace(pat, rep)

        if (nv > 0) {
            return reseatAcute(out, nv) ?: out
        }
        return out
    }

    /**
     * Вставляет в [target] знак ударения после [vowelN]-й гласной.
     */
    private fun reseatAcute(target: String, vowelN: Int): String? {
        val sb = StringBuilder(target.length + 1)
        var seen = 0
        for (ch in target) {
            sb.append(ch)
            if (ch in VOWELS && ++seen == vowelN) sb.append(ACUTE)
        }
        // null when target has fewer than vowelN vowels; callers then fall back to the unstressed
        // word.
        return if (seen >= vowelN) sb.toString() else null
    }
}
