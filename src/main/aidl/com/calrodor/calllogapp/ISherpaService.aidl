package com.calrodor.calllogapp;

// Binder interface of SherpaService (process :sherpa), called by SherpaModule, BpkWhisperModule
// and PushVoiceAnnouncer.
interface ISherpaService {
    String transcribe(String audioPath);
    void preload();
    boolean isModelLoaded();
    void release();

    void ttsPreload();
    boolean isTtsLoaded();
    boolean ttsSpeak(String text);
    void ttsStop();
    boolean ttsIsBusy();
    void ttsRelease();
    void ttsPreloadVoice(String engine, String voiceId);
    String setTtsVoice(String voiceId);
    String ttsBundleStatus();
    boolean ttsDeleteBundle(String which);
    boolean ttsPlayWav(String path);

    boolean startStreaming();
    void feedAudioChunk(in byte[] pcmBytes, int sampleRate);
    String finishStreaming();
}
