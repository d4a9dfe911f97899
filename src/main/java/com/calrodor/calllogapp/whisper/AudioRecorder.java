package com.calrodor.calllogapp.whisper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 녹음기 (AudioRecord 기반).
 *
 * - MediaRecorder 대신 AudioRecord 사용: 녹음 중 PCM 버퍼를 ChunksCallback 으로
 *   실시간 전달하기 위해 (MediaRecorder 는 frame 단위 데이터 접근 불가).
 * - 동시에 WAV 파일도 백그라운드에 저장 (최종 분석용).
 * - onAmplitude 콜백으로 진폭(RMS) 전달 (UI 시각화용).
 *
 * 카카오보이스톡 등 외부 통화앱 녹음 시도 시 보안 정책에 따라 privileged
 * AudioSource 를 거부당할 수 있으므로 try/catch 로 안전하게 처리한다.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /** 실시간 PCM chunk 콜백. */
    public interface ChunksCallback {
        /** 16kHz mono PCM16LE chunk + sample rate 전달. */
        void onChunks(byte[] chunkPcm16, int sampleRate);
    }

    /** 녹음 중 에러 발생 시 콜백. */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /** 녹음 중 진폭 (RMS) 콜백. UI 시각화 용. */
    public interface AmplitudeCallback {
        void onAmplitude(double rms);
    }

    private AudioRecord audioRecord;
    private FileOutputStream fos;
    private File outputFile;
    private Thread recordingThread;
    /**
     * This flag is written by start(), stop() and the loop itself, and read by the background loop
     * on every pass.
     */
    private volatile boolean isRecording = false;
    /** volatile: recordLoop(백그라운드) 에서 읽고 UI/처리 스레드에서 set → happens-before 보장. */
    private volatile ChunksCallback chunksCallback;
    private ErrorCallback errorCallback;
    private AmplitudeCallback amplitudeCallback;

    private final int bufferSize;
    /** AudioRecord 네이티브 인터널 최소 버퍼(byte). buffer 크기 산정에 사용. */
    private final int minBufSize;

    public AudioRecorder() {
        // getMinBufferSize 가 0 또는 음수 반환 시 fail-fast (이 기기는 16kHz mono 16-bit PCM 미지원).
        int rawMin = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (rawMin <= 0) {
            throw new IllegalStateException("AudioRecord.getMinBufferSize returned " + rawMin);
        }
        this.minBufSize = rawMin;
        // 최소 100ms (16000 * 2 * 0.1 = 3200 byte) 확보 + minBufSize 의 2배 (인터널 queue overrun 방지)
        this.bufferSize = Math.max(this.minBufSize * 2, 3200);
    }

    public void setChunksCallback(ChunksCallback cb) {
        this.chunksCallback = cb;
    }

    public void setErrorCallback(ErrorCallback cb) {
        this.errorCallback = cb;
    }

    public void setAmplitudeCallback(AmplitudeCallback cb) {
        this.amplitudeCallback = cb;
    }

    /**
     * AudioSource fallback 체인.
     *
     * - VOICE_RECOGNITION: 첫 후보.
     * - MIC: 위 source 가 보안 정책으로 거부될 경우 최종 fallback.
     *
     * @return 최초로 initialized 상태가 된 AudioRecord. 모두 실패 시 IOException.
     */
    private AudioRecord createAudioRecordWithFallback() throws IOException {
        int[] sources = {
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
        };

        for (int src : sources) {
            AudioRecord ar;
            try {
                ar = new AudioRecord(src, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
                if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.i(TAG, "AudioSource=" + src + " initialized");
                    return ar;
                }
                Log.w(TAG, "AudioSource=" + src + " not initialized, trying next");
            } catch (Exception e) {
                Log.w(TAG, "AudioSource=" + src + " threw: " + e.getMessage());
                // The continue is required here because ar is not assigned when the constructor
                // throws, so the release() call below cannot be reached for that case.
                continue;
            }
            // Only reached for an instance that was constructed but never initialized; it is
            // released before the next source is tried.
            try { ar.release(); } catch (Exception ignored) {}
        }
        throw new IOException("No AudioSource initialized (VOICE_RECOGNITION + MIC both failed)");
    }

    /**
     * 녹음 시작. 기존 녹음 중이면 무시.
     * @param filePath 저장할 WAV 파일 절대 경로
     * @throws IOException 파일 열기 실패 또는 AudioRecord 초기화 실패 시
     */
    public void start(String filePath) throws IOException {
        if (isRecording) {
            Log.w(TAG, "Already recording, ignoring start()");
            return;
        }
        outputFile = new File(filePath);
        FileOutputStream tmpFos = null;
        AudioRecord tmpRecord = null;
        boolean ok = false;
        try {
            tmpFos = new FileOutputStream(outputFile);
            // 44바이트 WAV 헤더 자리 예약 (stop 시 patchWavHeader 가 실데이터 길이로 채움).
            writeWavHeader(tmpFos, 0);
            tmpRecord = createAudioRecordWithFallback();
            if (tmpRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord failed to initialize");
            }
            tmpRecord.startRecording();
            fos = tmpFos;
            audioRecord = tmpRecord;
            // isRecording is set before the thread starts so the loop does not exit on its first
            // check. The fields are assigned only after startRecording() succeeds.
            isRecording = true;
            ok = true;
            recordingThread = new Thread(this::recordLoop, "AudioRecorder");
            recordingThread.setPriority(Thread.MAX_PRIORITY);
            recordingThread.start();
        } finally {
            if (!ok) {
                // 예외 발생 시 native resource 누수 방지
                if (tmpRecord != null) {
                    try { tmpRecord.release(); } catch (Exception e) { Log.w(TAG, "release() during cleanup failed", e); }
                }
                if (tmpFos != null) {
                    try { tmpFos.close(); } catch (Exception e) { Log.w(TAG, "close() during cleanup failed", e); }
                }
                // These are cleared so that stop() after a failed start finds nothing to stop.
                audioRecord = null;
                fos = null;
            }
        }
    }

    /** 녹음 루프 (백그라운드 스레드). 진단 로그 중심. */
    private void recordLoop() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Throwable t) {
            Log.w(TAG, "setThreadPriority URGENT_AUDIO failed (non-fatal)", t);
        }
        // bufferSize(byte) 를 short 샘플 수로 환산.
        short[] buffer = new short[bufferSize / 2];
        ByteBuffer bb = ByteBuffer.allocate(bufferSize);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        long startMs = System.currentTimeMillis();
        int iterations = 0;
        int totalSamples = 0;
        int zeroReads = 0;
        int errorReads = 0;

        Log.i(TAG, "recordLoop start: bufferSize=" + bufferSize
                + " minBufSize=" + minBufSize + " buffer.length=" + buffer.length
                + " recordingState=" + audioRecord.getRecordingState());

        while (isRecording) {
            // short[]에 직접 읽기
            int read = audioRecord.read(buffer, 0, buffer.length);
            iterations++;

            if (read > 0) {
                totalSamples += read;

                // 진폭 계산: RMS
                if (amplitudeCallback != null) {
                    double sum = 0;
                    for (int i = 0; i < read; i++) {
                        // The int product is at most 32768 * 32768 = 1,073,741,824, which fits in
                        // an int. The sum is kept in a double so long buffers cannot overflow.
                        sum += buffer[i] * buffer[i];
                    }
                    // The result ranges from 0 for silence to 32768 for a full-scale signal.
                    double rms = Math.sqrt(sum / read);
                    amplitudeCallback.onAmplitude(rms);
                }

                // PCM16 LE chunk: ByteBuffer 재사용 + putShort
                ((Buffer) bb).clear();
                // read is at most buffer.length = bufferSize / 2, so read * 2 bytes always fit in
                // bb.
                for (int i = 0; i < read; i++) {
                    bb.putShort(buffer[i]);
                }

                // 콜백 호출 (UI 스레드 마샬링은 호출자 책임)
                ChunksCallback cb = chunksCallback;
                if (cb != null) {
                    // A fresh copy is needed because bb is reused on the next pass, while the
                    // listener may keep the array.
                    byte[] audioCopy = new byte[read * 2];
                    System.arraycopy(bb.array(), 0, audioCopy, 0, read * 2);
                    try {
                        cb.onChunks(audioCopy, SAMPLE_RATE);
                    } catch (Throwable t) {
                        Log.w(TAG, "chunksCallback threw", t);
                    }
                }

                try {
                    // bb.array() 를 offset 0 부터 정확히 read*2 바이트만 쓴다.
                    fos.write(bb.array(), 0, read * 2);
                } catch (IOException e) {
                    Log.e(TAG, "Write failed", e);
                    // Clearing the flag ends the loop. stop() still has to be called to close the
                    // file and patch the header.
                    isRecording = false;
                    ErrorCallback errCb = errorCallback;
                    if (errCb != null) {
                        try { errCb.onError(e); } catch (Exception cbErr) {
                            Log.w(TAG, "errorCallback threw", cbErr);
                        }
                    }
                    break;
                }
            } else if (read == 0) {
                // Zero-length reads are only counted, and the loop keeps polling.
                zeroReads++;
            } else {
                Log.e(TAG, "audioRecord.read returned error code " + read
                        + " (ERROR_INVALID_OPERATION=-3, ERROR_BAD_VALUE=-2, ERROR_DEAD_OBJECT=-6)");
                errorReads++;
                isRecording = false;
                ErrorCallback errCb = errorCallback;
                if (errCb != null) {
                    try {
                        errCb.onError(new IOException("AudioRecord.read returned " + read));
                    } catch (Exception cbErr) {
                        Log.w(TAG, "errorCallback threw", cbErr);
                    }
                }
                break;
            }
        }

        Log.i(TAG, "recordLoop end: iterations=" + iterations
                + " totalSamples=" + totalSamples
                + " zeroReads=" + zeroReads
                + " errorReads=" + errorReads);
    }

    /**
     * 녹음 종료 및 리소스 해제.
     * @return 저장된 WAV 파일
     */
    public File stop() throws IOException {
        // A second stop(), or a stop() without a start, returns null instead of a file.
        if (!isRecording && audioRecord == null && fos == null) {
            Log.w(TAG, "stop(): nothing to stop (not recording)");
            return null;
        }
        Log.i(TAG, "stop(): start. outputFile=" + (outputFile != null ? outputFile.getAbsolutePath() : "null")
                + " currentLen=" + (outputFile != null ? outputFile.length() : -1)
                + " fos=" + (fos != null ? "set" : "null"));
        isRecording = false;
        // recordLoop 가 fos 를 쓰는 중일 수 있으므로 thread.join() 으로 종료를 기다린 뒤에 자원을 해제한다.
        chunksCallback = null;
        final Thread t = recordingThread;
        if (t != null) {
            // join 은 최대 2s 대기.
            try { t.join(2000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
        Log.i(TAG, "stop(): after thread.join. fileLen=" + (outputFile != null ? outputFile.length() : -1));

        // try/finally 로 감싸서 중간 예외 발생 시에도 fos.close + patchWavHeader 가 실행되도록 한다.
        AudioRecord rec = audioRecord;
        boolean completed = false;
        try {
            if (rec != null) {
                try {
                    rec.stop();
                } catch (IllegalStateException e) {
                    // 녹음 중 상태 아닌데 stop() 호출된 경우 — 로그만 남기고 release 진행
                    Log.w(TAG, "audioRecord.stop() on non-recording state", e);
                }
                rec.release();
                audioRecord = null;
            }
            completed = true;
        } finally {
            // recordingThread 가 종료됐으므로 fos 접근 안전.
            FileOutputStream f = fos;
            fos = null;
            IOException toThrow = null;
            if (f != null) {
                try {
                    f.flush();
                    // fsync 로 flush 데이터를 디스크에 확정. sync 가 예외를 던질 수 있으므로 별도 try.
                    try { f.getFD().sync(); } catch (Exception syncErr) {
                        Log.w(TAG, "fsync failed (non-fatal)", syncErr);
                    }
                    f.close();
                    Log.i(TAG, "stop(): after fos.close. fileLen=" + outputFile.length());
                    // WAV 헤더 크기 패치
                    patchWavHeader(outputFile);
                    Log.i(TAG, "stop(): after patchWavHeader. fileLen=" + outputFile.length());
                } catch (IOException e) {
                    // close/patch 실패는 데이터 손실 의심 신호 — 예외를 호출자에게 전파한다.
                    toThrow = e;
                }
            }
            // 앞선 예외가 있으면 그 예외를 그대로 전파한다.
            if (completed && toThrow != null) throw toThrow;
        }
        return outputFile;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /** WAV 헤더 기록. dataSize 는 실제 오디오 데이터 바이트 수 (녹음 시작 시점엔 0 placeholder). */
    private void writeWavHeader(FileOutputStream out, long dataSize) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44);
        header.order(ByteOrder.LITTLE_ENDIAN);

        header.put("RIFF".getBytes());
        // Both size fields are 32-bit. At 32000 bytes/s, sizes above 2^31 - 1, about 18.6 hours of
        // audio, wrap when cast.
        header.putInt((int)(36 + dataSize));
        header.put("WAVE".getBytes());
        header.put("fmt ".getBytes());
        // 16 is the fmt chunk length for plain PCM. The fields that follow are format 1 (PCM) and
        // 1 channel.
        header.putInt(16);
        header.putShort((short)1);
        header.putShort((short)1);
        header.putInt(SAMPLE_RATE);
        // Byte rate = 16000 samples/s * 2 bytes = 32000.
        header.putInt(SAMPLE_RATE * 2);
        // Block align is 1 channel * 2 bytes per sample.
        header.putShort((short)2);
        header.putShort((short)16);
        header.put("data".getBytes());
        header.putInt((int)dataSize);

        out.write(header.array());
    }

    /** 녹음 완료 후 WAV 헤더의 chunk size 필드만 실데이터 길이로 패치. */
    private void patchWavHeader(File file) throws IOException {
        long fileSize = file.length();
        // The data size is the file length minus the 44 header bytes. For example, 1 s of audio
        // gives a 32044-byte file and 32000 data bytes.
        long dataSize = fileSize - 44;

        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // fileSize - 8 equals the 36 + dataSize value that writeWavHeader stores, for example
        // 32036.
        sizeBuffer.putInt((int)(fileSize - 8));

        // RandomAccessFile 을 try-with-resources 로 감싸 예외 발생 시에도 fd 가 정상 해제되도록.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Offset 4 holds the RIFF chunk size.
            raf.seek(4);
            raf.write(sizeBuffer.array());

            ((Buffer) sizeBuffer).clear();
            sizeBuffer.putInt((int) dataSize);
            // Offset 40 holds the data chunk size.
            raf.seek(40);
            raf.write(sizeBuffer.array());
        }
    }
}
