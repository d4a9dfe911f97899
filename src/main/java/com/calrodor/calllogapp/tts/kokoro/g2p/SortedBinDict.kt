/*
 * Memory-maps a file of sorted binary records and answers exact-key lookups by binary search over
 * precomputed record offsets. The init block maps the file, walks it once to count records and
 * again to store their offsets, and fails if the last record runs past the end. Lookups compare
 * keys as unsigned UTF-8 bytes, so the file must be sorted in that order. A match returns the key,
 * with "+" inserted at the stored position unless that byte is 255.
 */
package com.calrodor.calllogapp.tts.kokoro.g2p

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Record layout: uint16 keyLen, keyLen UTF-8 bytes, uint8 pos (255 = none).
 */
class SortedBinDict(file: File) {
    private val buf: ByteBuffer
    private val offsets: IntArray

    init {
        buf = FileInputStream(file).use { stream ->
            stream.channel.use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()).order(ByteOrder.LITTLE_ENDIAN)
            }
        }

        // First pass counts records; the second records their offsets.
        val end = buf.limit()
        var pos = 0
        var n = 0
        while (pos < end) {
            n++
            pos += keyLenAt(pos) + 3
        }
        // A corrupt/truncated dict fails at load.
        require(pos == end) { "corrupt ${file.name}: record overrun at $pos of $end" }
        offsets = IntArray(n)
        pos = 0
        for (i in 0 until n) {
            offsets[i] = pos
            // Each record spans 2 length bytes, the key bytes and 1 position byte, so a key of
            // length 4 advances pos by 7.
            pos += keyLenAt(pos) + 3
        }
    }

    private fun keyLenAt(p: Int) = buf.getShort(p).toInt() and 0xFFFF

    /** Compare key bytes at [p] against [kb] byte-unsigned. */
    private fun cmpKeyAt(p: Int, kb: ByteArray): Int {
        val kl = keyLenAt(p)
        for (i in 0 until minOf(kl, kb.size)) {
            val a = buf.get(p + 2 + i).toInt() and 0xFF
            val b = kb[i].toInt() and 0xFF
            if (a != b) return a - b
        }
        // When one key is a prefix of the other, the shorter sorts first, so "ab" comes before
        // "abc".
        return kl - kb.size
    }

    val size: Int get() = offsets.size

    operator fun get(key: String): String? {
        val kb = key.toByteArray(Charsets.UTF_8)
        var lo = 0
        var hi = offsets.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val p = offsets[mid]
            val c = cmpKeyAt(p, kb)
            when {
                c == 0 -> {
                    val kl = keyLenAt(p)
                    val ps = buf.get(p + 2 + kl).toInt() and 0xFF
                    val s = String(kb, Charsets.UTF_8)
                    // The position byte is used as a character index into the decoded key, so
                    // "hello" with position 2 returns "he+llo".
                    return if (ps == 255) s
                    else s.substring(0, ps) + "+" + s.substring(ps)
                }
                c < 0 -> lo = mid + 1
                else -> hi = mid - 1
            }
        }
        return null
    }

}
