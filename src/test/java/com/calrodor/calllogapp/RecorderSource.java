/*
 * Swaps Robolectric's recorder input for a 440 Hz sine at 16 kHz. A function picks the amplitude
 * for each read index, as a fraction of the full 16-bit range. The sample counter keeps the phase
 * continuous across reads.
 */
package com.calrodor.calllogapp;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.IntToDoubleFunction;

/** The microphone: a 440 Hz signal whose amplitude per read the test chooses, in real time. */
final class RecorderSource {
  private RecorderSource() {}

  static void feed(IntToDoubleFunction amplitudeOfRead) {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      int reads;
      long sample;

      @Override
      public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
        double amp = amplitudeOfRead.applyAsDouble(reads++);
        for (int i = 0; i < size; i++, sample++) {
          buf[offset + i] = (short) (amp * 32767 * Math.sin(2 * Math.PI * 440 * sample / 16000));
        }
        try {
          // Paces reads like a live microphone, so 1600 samples sleep for 100 ms.
          Thread.sleep(size * 1000L / 16000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
  }
}
