package com.calrodor.calllogapp.tts.kokoro

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads a Kokoro voicepack (.bin) as a float[510][256] style matrix.
 *
 * Binary layout: 510 rows × 256 float32 = 522 240 bytes, little-endian.
 */
object VoicepackLoader {
    const val STYLE_DIM = 256
    const val ROWS = 510
    private const val EXPECTED_BYTES = STYLE_DIM * ROWS * 4  // 522240

    fun load(file: File): Array<FloatArray> {
        require(file.exists()) { "voicepack not found: ${file.absolutePath}" }
        val bytes = file.readBytes()
        // An exact size match guarantees the sequential reads below never underflow the buffer.
        require(bytes.size == EXPECTED_BYTES) {
            "voicepack size ${bytes.size} != $EXPECTED_BYTES (${file.name})"
        }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Rows fill in order, so element (r, c) comes from byte offset (r*256+c)*4. For example,
        // row 1 column 0 is at offset 1024.
        return Array(ROWS) { FloatArray(STYLE_DIM) { buf.float } }
    }
}
