/*
 * Builds test audio: bursts lays out alternating silence and tone spans as 16-bit samples, and
 * write wraps samples in a 44-byte mono PCM WAV header and saves them.
 */
package com.calrodor.calllogapp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Mono PCM16 WAV files and signals for the tests. */
final class Wav {
  private Wav() {}

  static void write(File file, short[] samples, int rate) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts the bytes after its field: 36 header bytes plus 2 per sample.
    b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
    // Format 1 (PCM), one channel, byte rate of rate times 2, block align 2, 16 bits.
    b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
        .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes()).putInt(samples.length * 2);
    for (short s : samples) b.putShort(s);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), b.array());
  }

  /** Silence and 440 Hz bursts: each entry is a span in ms, odd entries are bursts. */
  static short[] bursts(int rate, int... spansMs) {
    int total = 0;
    // Spans round down to whole samples, so 300 ms at 16000 Hz is 4800.
    for (int ms : spansMs) total += rate * ms / 1000;
    short[] out = new short[total];
    int pos = 0;
    for (int i = 0; i < spansMs.length; i++) {
      int n = rate * spansMs[i] / 1000;
      for (int k = 0; k < n; k++, pos++) {
        // k restarts for each span, so every burst begins at phase zero with peak 16000.
        out[pos] = i % 2 == 1 ? (short) (16000 * Math.sin(2 * Math.PI * 440 * k / rate)) : 0;
      }
    }
    return out;
  }
}
