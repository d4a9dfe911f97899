// Stand-in for the device's audio output under Robolectric, whose AudioTrack shadow takes byte
// writes only: 16-bit sample writes are handed on as the same bytes, so the written audio can be
// seen and the playback head follows it.
package com.calrodor.calllogapp.shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                   boolean isBlocking) {
    ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < sizeInShorts; i++) bytes.putShort(audioData[offsetInShorts + i]);
    return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
  }
}
