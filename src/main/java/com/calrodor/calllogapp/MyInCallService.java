/*
 * Acts as the device's Telecom in-call service and keeps the most recently added call, the service
 * object, the ringtone, the proximity wake lock and an externally supplied Connection in static
 * fields, so other components can answer, disconnect, mute, route audio, hold and send DTMF
 * through static methods without holding the service. When a call arrives ringing, onCallAdded
 * plays the default ringtone in a loop, passes the decoded number to CallModule and posts a
 * full-screen notification with answer and decline actions; dialing, connecting or active calls
 * instead take the proximity wake lock. On API 26 and later a Call.Callback follows state changes:
 * a disconnect stops the ringtone, releases the lock, reports callEnded to CallModule and, for a
 * missed call, posts a missed-call notification and a CALL_MISSED broadcast. onCallRemoved clears
 * the static references and tears everything down only once no tracked call remains.
 */
package com.calrodor.calllogapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.URLDecoder;

public class MyInCallService extends InCallService {
    private static final String TAG = "MyInCallService";
    /**
     * The most recently added call. Each onCallAdded replaces it, and onCallRemoved clears it only
     * when the removed call is this one. Every call-control method below does nothing while it is
     * null.
     */
    private static Call activeCall;
    static final int NOTIFICATION_ID = 1;
    /**
     * A channel's sound and importance can't be changed once the channel exists on a device, so
     * the silent settings in createNotificationChannel apply only under an ID that hasn't been
     * created there yet.
     */
    private static final String CHANNEL_ID = "incoming_calls_v4";
    /**
     * Set at the start of onCallAdded and cleared in onCallRemoved once no call is tracked. Static
     * methods that need a Context, setAudioRoute or setMuted check it and log or return when it is
     * null.
     */
    private static MyInCallService instance;
    /**
     * Written only by setCurrentConnection and never cleared in this class, so it keeps the last
     * Connection across calls until replaced.
     */
    private static Connection currentConnection;
    /**
     * Non-null means a ringtone was started and not yet stopped. startRingtone uses it as its
     * guard, and stopRingtone resets it to null.
     */
    private static android.media.Ringtone currentRingtone;
    /**
     * A non-null value also stops acquireProximityWakeLock from creating a second lock.
     */
    private static PowerManager.WakeLock proximityWakeLock; // Wake lock для выключения экрана при приближении к уху
    /**
     * Refreshed on each onCallAdded. It is read only by the fallback in setSpeakerphoneOn.
     */
    private static AudioManager audioManager;

    /**
     * Stores the Connection that both answer paths mark active. Nothing in this class clears it.
     */
    public static void setCurrentConnection(Connection connection) {
        currentConnection = connection;
        Log.d(TAG, "[InCallService] Connection set: " + connection);
    }

    /**
     * Does nothing when a ringtone is already held or no service instance exists, so repeated
     * ringing events start at most one ringtone. It needs the instance as a Context, which
     * onCallAdded sets before calling it.
     */
    private static void startRingtone() {
        try {
            if (instance == null) {
                Log.w(TAG, "[InCallService] Cannot start ringtone — instance is null");
                return;
            }
            if (currentRingtone != null) {
                Log.d(TAG, "[InCallService] Ringtone already playing, skipping start");
                return;
            }
            Uri ringtoneUri = android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_RINGTONE
            );
            // Returning here leaves currentRingtone null, so a later call tries again.
            if (ringtoneUri == null) {
                Log.w(TAG, "[InCallService] Default ringtone URI is null");
                return;
            }

            // If getRingtone returns null the field stays null, and the guard above will not block
            // a retry.
            currentRingtone = android.media.RingtoneManager.getRingtone(instance, ringtoneUri);
            if (currentRingtone != null) {
                // Looping keeps the ringtone playing until stopRingtone runs, on answer,
                // disconnect or removal of the tracked call.
                currentRingtone.setLooping(true);
                currentRingtone.play();
                Log.d(TAG, "[InCallService] 🔔 Ringtone STARTED: " + ringtoneUri);
            } else {
                Log.w(TAG, "[InCallService] Ringtone instance is null for URI: " + ringtoneUri);
            }
        } catch (Exception e) {
            Log.e(TAG, "[InCallService] Error starting ringtone: " + e.getMessage());
            // Cleared on failure so the non-null guard above does not block the next attempt.
            currentRingtone = null;
        }
    }

    /**
     * Clears the field even when the ringtone had already finished, so the next startRingtone
     * creates a fresh one. With nothing stored it does nothing, which lets the answer, disconnect
     * and removal paths all call it.
     */
    private static void stopRingtone() {
        try {
            if (currentRingtone != null) {
                if (currentRingtone.isPlaying()) {
                    currentRingtone.stop();
                }
                Log.d(TAG, "[InCallService] 🔕 Ringtone STOPPED");
                currentRingtone = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "[InCallService] Error stopping ringtone: " + e.getMessage());
            currentRingtone = null;
        }
    }

    public static Connection getCurrentConnection() {
        return currentConnection;
    }

    public static Call getActiveCall() {
        return activeCall;
    }

    // Static method to disconnect the active call
    public static void disconnectActiveCall() {
        // Does nothing without a tracked call. The ringtone and wake lock are released right after
        // the disconnect request, before the call reaches STATE_DISCONNECTED. The callback's later
        // stop and release calls then find nothing left to do.
        if (activeCall != null) {
            try {
                activeCall.disconnect();
                Log.d(TAG, "[InCallService] Disconnected active call");
                stopRingtone(); // Останавливаем мелодию при завершении звонка
                releaseProximityWakeLock(); // Освобождаем wake lock при завершении звонка
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error disconnecting call: " + e.getMessage());
            }
        }
    }

    // Static method to disconnect call immediately and return status
    public static boolean disconnectActiveCallIfNeeded() {
        // Returns true once disconnect() has been requested without throwing. It returns false
        // when no call is tracked or the request threw; the log below names that case as needing a
        // fallback.
        if (activeCall != null) {
            try {
                activeCall.disconnect();
                Log.d(TAG, "[InCallService] Disconnected active call via ConnectionService (IMMEDIATE)");
                stopRingtone(); // Останавливаем мелодию при завершении звонка
                
                // Wake lock освобождаем асинхронно
                Handler handler = new Handler(Looper.getMainLooper());
                // The posted release runs only after this method has returned, on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseProximityWakeLock();
                    }
                });
                
                return true;
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error disconnecting call: " + e.getMessage());
            }
        }
        Log.d(TAG, "[InCallService] No active call in ConnectionService, fallback needed");
        return false;
    }

    // Static method to answer the active call
    public static void answerActiveCall() {
        // Order: answer audio-only, stop the ringtone, mark the stored Connection active, cancel
        // the incoming notification, route to the earpiece, then take the proximity lock. Any
        // exception from answer() skips all later steps.
        if (activeCall != null) {
            try {
                activeCall.answer(VideoProfile.STATE_AUDIO_ONLY);
                Log.d(TAG, "[InCallService] Answered active call");
                
                // Останавливаем мелодию при ответе
                stopRingtone();
                
                // Устанавливаем connection как ACTIVE
                if (currentConnection != null) {
                    // Has its own try so a failing setActive still lets the notification and
                    // audio-route steps run.
                    try {
                        currentConnection.setActive();
                        Log.d(TAG, "[InCallService] Connection set to ACTIVE - ringtone should stop");
                    } catch (Exception e) {
                        Log.e(TAG, "[InCallService] Error setting connection active: " + e.getMessage());
                    }
                }
                
                if (instance != null) {
                    // 1. Отменяем уведомление входящего звонка
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(instance);
                    // Same ID that showIncomingCallNotification posts under, so this removes the
                    // ringing notification.
                    notificationManager.cancel(NOTIFICATION_ID); // ID уведомления входящего звонка
                    Log.d(TAG, "[InCallService] Incoming call notification cancelled");
                    
                    // 2. Используем setAudioRoute для установки EARPIECE
                    instance.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                    Log.d(TAG, "[InCallService] Audio route set to EARPIECE (attempt 1)");
                    
                    // Через небольшую задержку снова устанавливаем EARPIECE
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Applies the earpiece route a second time 1.5 s later. The runnable checks
                    // instance again because onCallRemoved may have cleared it during the delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                instance.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                                Log.d(TAG, "[InCallService] Audio route set to EARPIECE (attempt 2 - delayed)");
                            }
                        }
                    }, 1500); // Через 1.5 секунды снова установим EARPIECE
                }
                
                // Sits outside the instance check, but acquireProximityWakeLock itself returns
                // when instance is null.
                acquireProximityWakeLock(); // Убеждаемся, что wake lock активен
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error answering call: " + e.getMessage());
            }
        }
    }

    // Static method to answer call immediately and return status
    public static boolean answerActiveCallIfNeeded() {
        // Only the answer, the ringtone stop and the broadcast run before returning; the rest is
        // posted. t0 and t1 appear only in the logs, to measure how long answer() took.
        long t0 = System.currentTimeMillis();
        Log.d(TAG, "[InCallService] ⏱️ answerActiveCallIfNeeded() called at: " + t0);
        
        // Returns true as soon as answer() has not thrown, before the posted work has run. It
        // returns false when no call is tracked or answer() threw.
        if (activeCall != null) {
            try {
                // Ответить на звонок (это должно быть быстро)
                activeCall.answer(VideoProfile.STATE_AUDIO_ONLY);
                long t1 = System.currentTimeMillis();
                Log.d(TAG, "[InCallService] ⏱️ ANSWERED active call via ConnectionService in: " + (t1 - t0) + "ms");
                
                // КРИТИЧНО: остановить рингтон немедленно (синхронно)
                stopRingtone();
                
                if (instance != null) {
                    try {
                        // Отправляем широковещательное сообщение о принятии звонка
                        Intent callAnsweredIntent = new Intent(MainActivity.ACTION_CALL_ANSWERED);
                        instance.sendBroadcast(callAnsweredIntent);
                        long t3 = System.currentTimeMillis();
                        Log.d(TAG, "[InCallService] ✅ Sent CALL_ANSWERED broadcast at: " + t3);
                    } catch (Exception e) {
                        Log.e(TAG, "[InCallService] Error sending CALL_ANSWERED broadcast: " + e.getMessage());
                    }
                }
                
                // ОТЛОЖИТЬ остальные операции асинхронно, чтобы не задерживать ответ
                Handler handler = new Handler(Looper.getMainLooper());
                // Runs after this method returns, in this order: setActive, cancel the
                // notification, earpiece route, then the wake lock. One try covers all steps, so
                // an exception from setActive skips the notification cancel, the route change and
                // the wake lock.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 1. Убеждаемся, что connection установлен как ACTIVE (асинхронно)
                            if (currentConnection != null) {
                                currentConnection.setActive();
                                Log.d(TAG, "[InCallService] Connection set to ACTIVE - ringtone stopped");
                            }
                            
                            // 2. Отменяем уведомления и переключаем на earpiece
                            if (instance != null) {
                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(instance);
                                notificationManager.cancel(NOTIFICATION_ID); // Отменяем уведомление входящего звонка
                                Log.d(TAG, "[InCallService] Incoming call notification cancelled");
                                
                                // Переключаем на earpiece
                                instance.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                                Log.d(TAG, "[InCallService] Audio route set to EARPIECE");
                                
                                // Включаем wake lock для скрытия экрана при приближении
                                acquireProximityWakeLock();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[InCallService] Error in async cleanup: " + e.getMessage());
                        }
                    }
                });
                
                return true;
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error answering call: " + e.getMessage());
            }
        }
        Log.d(TAG, "[InCallService] No active call in ConnectionService, fallback needed");
        return false;
    }

    // Static method to mute the call
    public static void muteCall(boolean mute) {
        if (instance != null) {
            try {
                // Use InCallService.setMuted() to mute/unmute microphone
                instance.setMuted(mute);
                Log.d(TAG, "[InCallService] Call muted via setMuted(): " + mute);
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error muting call: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "[InCallService] InCallService instance is null, cannot mute");
        }
    }

    // Static method to switch the speakerphone
    public static void setSpeakerphoneOn(boolean on) {
        // true selects ROUTE_SPEAKER and false selects ROUTE_EARPIECE, so turning the speaker off
        // never picks Bluetooth or a wired headset. The AudioManager fallback runs only when
        // setAudioRoute throws and onCallAdded has stored an AudioManager.
        if (instance != null) {
            try {
                // Use InCallService.setAudioRoute() to control audio output
                // ROUTE_SPEAKER enables hands-free mode
                // ROUTE_EARPIECE disables hands-free mode
                Log.d(TAG, "[InCallService] setSpeakerphoneOn called: " + on);
                if (on) {
                    instance.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                    Log.d(TAG, "[InCallService] Audio route set to SPEAKER");
                } else {
                    instance.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                    Log.d(TAG, "[InCallService] Audio route set to EARPIECE");
                }
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error setting audio route: " + e.getMessage());
                e.printStackTrace();
                // Fallback: try using audioManager
                if (audioManager != null) {
                    try {
                        audioManager.setSpeakerphoneOn(on);
                        Log.d(TAG, "[InCallService] Fallback: used AudioManager.setSpeakerphoneOn");
                    } catch (Exception e2) {
                        Log.e(TAG, "[InCallService] Fallback also failed: " + e2.getMessage());
                    }
                }
            }
        } else {
            Log.e(TAG, "[InCallService] InCallService instance is null, cannot set audio route");
        }
    }

    /**
     * Returns early when a lock is already stored, so the many state callbacks that call it create
     * and acquire at most one lock between releases.
     */
    private static void acquireProximityWakeLock() {
        if (instance == null || proximityWakeLock != null) {
            return; // Already acquired or no instance
        }
        try {
            PowerManager powerManager = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK доступен только на некоторых устройствах
            if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, 
                    "SampleApp:InCallProximity");
                // setReferenceCounted(false) означает, что wake lock не считается со счетчиком
                proximityWakeLock.setReferenceCounted(false);
                // Acquired with no timeout, so the lock stays held until releaseProximityWakeLock
                // runs on disconnect, removal or the disconnect methods.
                proximityWakeLock.acquire();
                Log.d(TAG, "[InCallService] ✅ Proximity wake lock ACQUIRED - screen will turn off when near ear");
            } else {
                Log.w(TAG, "[InCallService] ⚠️ PROXIMITY_SCREEN_OFF_WAKE_LOCK not supported on this device");
            }
        } catch (Exception e) {
            Log.e(TAG, "[InCallService] Error acquiring proximity wake lock: " + e.getMessage());
        }
    }

    private static void releaseProximityWakeLock() {
        // Does nothing when no lock is stored or it is not held. The field is cleared after a
        // release attempt even if release() threw.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            try {
                proximityWakeLock.release();
                Log.d(TAG, "[InCallService] ✅ Proximity wake lock RELEASED - screen behavior restored");
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error releasing proximity wake lock: " + e.getMessage());
            }
            proximityWakeLock = null;
        }
    }

    // Static method to put the call on hold
    public static void holdCall() {
        // Does nothing without a tracked call; the request goes to Telecom, and any exception is
        // only logged.
        if (activeCall != null) {
            try {
                activeCall.hold();
                Log.d(TAG, "[InCallService] Call placed on hold");
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error holding call: " + e.getMessage());
            }
        }
    }

    // Static method to take the call off hold
    public static void unholdCall() {
        // Same behaviour as holdCall, in the other direction.
        if (activeCall != null) {
            try {
                activeCall.unhold();
                Log.d(TAG, "[InCallService] Call unheld");
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error unholding call: " + e.getMessage());
            }
        }
    }

    // Static method to play a DTMF tone
    public static void playDtmfTone(char digit) {
        // Both the tracked call and the service must exist, even though the ToneGenerator branch
        // below uses neither the call nor the instance.
        if (activeCall != null && instance != null) {
            try {
                // Use Call.playDtmfTone() on API 26+
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Each key press posts its own stop after 150 ms. The stop goes to whatever
                    // call is tracked at that moment, which may have changed in the meantime.
                    activeCall.playDtmfTone(digit);
                    Log.d(TAG, "[InCallService] DTMF tone started via Call.playDtmfTone(): " + digit);
                    
                    // Stop DTMF tone after 150ms
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (activeCall != null) {
                                    activeCall.stopDtmfTone();
                                    Log.d(TAG, "[InCallService] DTMF tone stopped");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "[InCallService] Error stopping DTMF tone: " + e.getMessage());
                            }
                        }
                    }, 150); // 150ms duration
                } else {
                    // Fallback: Use ToneGenerator
                    android.media.ToneGenerator toneGenerator = new android.media.ToneGenerator(
                        AudioManager.STREAM_MUSIC, 
                        100 // Volume (0-100)
                    );
                    
                    int toneType;
                    // The DTMF digit constants are consecutive, so '7' gives TONE_DTMF_0 + ('7' -
                    // '0') = TONE_DTMF_0 + 7, which is TONE_DTMF_7.
                    if (digit >= '0' && digit <= '9') {
                        toneType = android.media.ToneGenerator.TONE_DTMF_0 + (digit - '0');
                    } else if (digit == '*') {
                        toneType = android.media.ToneGenerator.TONE_DTMF_S;
                    } else if (digit == '#') {
                        toneType = android.media.ToneGenerator.TONE_DTMF_P;
                    } else {
                        // Any other character, such as 'A' or a space, plays the tone for 0.
                        toneType = android.media.ToneGenerator.TONE_DTMF_0; // Default to 0
                    }
                    
                    // The 150 ms duration already ends the tone. The posted runnable then frees
                    // the generator's native resources, which would otherwise stay held after
                    // every key press.
                    toneGenerator.startTone(toneType, 150); // 150ms duration
                    Log.d(TAG, "[InCallService] DTMF tone played via ToneGenerator fallback: " + digit);
                    
                    // Stop the tone after playing
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toneGenerator.stopTone();
                            toneGenerator.release();
                        }
                    }, 150);
                }
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error playing DTMF tone: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "[InCallService] Cannot play DTMF - activeCall or instance is null");
        }
    }

    /**
     * Отправляет событие в JavaScript через CallModule
     * 
     * Использует прямую связь с CallModule через статический метод sendCallEndedEvent.
     * 
     * @param eventName Название события (например, "callEnded")
     * @param phoneNumber Номер телефона для события (опционально)
     */
    private void sendEventToJS(String eventName, Object phoneNumber) {
        // Only "callEnded" forwards the number. Every other event name, including the "callEnding"
        // sent on DISCONNECTING, calls the same CallModule.sendCallEndedEvent with an empty
        // string. A non-String phoneNumber makes the cast throw, and the catch only logs it.
        try {
            // Отправляем событие через CallModule если это событие callEnded
            if ("callEnded".equals(eventName)) {
                String phoneStr = phoneNumber != null ? (String) phoneNumber : "";
                CallModule.sendCallEndedEvent(phoneStr);
            } else {
                // Для других событий просто вызываем sendCallEndedEvent с пустым номером
                CallModule.sendCallEndedEvent("");
            }
            Log.d(TAG, "[InCallService] Event sent to JS via CallModule: " + eventName + ", data: " + phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "[InCallService] Error sending event to JS: " + e.getMessage());
        }
    }

    /**
     * Отправляет событие входящего вызова в JavaScript
     * Вызывает CallModule.sendIncomingCallEvent(phoneNumber)
     * 
     * @param phoneNumber Номер телефона входящего вызова
     */
    private void sendIncomingCallEvent(String phoneNumber) {
        // Wraps CallModule.sendIncomingCallEvent so a failure there is logged and does not stop
        // onCallAdded from posting the notification.
        try {
            CallModule.sendIncomingCallEvent(phoneNumber);
            Log.d(TAG, "[InCallService] Incoming call event sent for: " + phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "[InCallService] Error sending incoming call event: " + e.getMessage());
        }
    }

    @Override
    public void onCallAdded(Call call) {
        // instance is set before anything else because startRingtone, the notification and the
        // wake lock all depend on it.
        super.onCallAdded(call);
        Log.d(TAG, "[InCallService] Call added");
        
        // Set instance for static access
        instance = this;
        
        // Initialize audioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "[InCallService] AudioManager initialized");
        }
        
        // Replaces any earlier tracked call. The earlier call keeps its own callback but is no
        // longer the target of the static controls.
        activeCall = call;
        Call.Details details = call.getDetails();
        if (details != null) {
            Log.d(TAG, "[InCallService] Call details: " + details);
            int state = details.getState();
            Log.d(TAG, "[InCallService] Call state: " + state);
            // Only a call that is still ringing at the moment it is added gets the ringtone, the
            // incomingCall event and the notification.
            if (state == Call.STATE_RINGING) {
                Log.d(TAG, "[InCallService] Incoming call detected!");
                // Запускаем системную мелодию вызова
                startRingtone();
                
                // Get phone number from handle and decode URL encoding if present
                String phoneNumber = "";
                if (details.getHandle() != null) {
                    String handleStr = details.getHandle().toString();
                    // Strips the scheme. For example, a handle of "tel:%2B123" becomes "%2B123".
                    if (handleStr.startsWith("tel:")) {
                        phoneNumber = handleStr.substring(4);
                    } else {
                        phoneNumber = handleStr;
                    }
                    // Decode URL encoding if present (%2B for +, %20 for space, etc.)
                    try {
                        // Continuing the example, "%2B123" decodes to "+123". If decoding throws,
                        // the undecoded string is kept.
                        phoneNumber = URLDecoder.decode(phoneNumber, "UTF-8");
                    } catch (Exception e) {
                        Log.e(TAG, "[InCallService] Error decoding phone number: " + e.getMessage());
                        // Keep original if decode fails
                    }
                }
                
                // Отправляем incomingCall в JS через CallModule
                sendIncomingCallEvent(phoneNumber);
                Log.d(TAG, "[InCallService] incomingCall event sent for: " + phoneNumber);
                
                // Show notification
                showIncomingCallNotification(phoneNumber);
                // Proximity wake lock for answered calls is handled in Call.Callback.onStateChanged (STATE_ACTIVE).
            } else if (state == Call.STATE_DIALING || state == Call.STATE_CONNECTING || state == Call.STATE_ACTIVE) {
                // Исходящий звонок: включаем датчик уха сразу при старте/активности вызова.
                Log.d(TAG, "[InCallService] Outgoing/Active call detected (state=" + state + "), acquiring proximity wake lock");
                acquireProximityWakeLock();
            }
            
            // Use React Native UI via MainActivity
            Log.d(TAG, "[InCallService] Using React Native UI via MainActivity");
        }
        
        // Add callback to detect state changes and ending
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Registered only on API 26 and later; below that an empty callback is registered, so
            // no state change is handled and cleanup rests on onCallRemoved.
            activeCall.registerCallback(new Call.Callback() {
                @Override
                public void onStateChanged(Call call, int state) {
                    Log.d(TAG, "[InCallService] Call state changed: " + state);
                    if (state == Call.STATE_DISCONNECTED) {
                        // Останавливаем мелодию при отключении звонка. A newer call that is still
                        // tracked keeps its ringtone and wake lock.
                        boolean tracked = activeCall == null || call == activeCall;
                        if (tracked) stopRingtone();
                        
                        // Call ended - determine if missed
                        boolean isMissed = false;
                        Call.Details details = call.getDetails();
                        if (details != null && details.getDisconnectCause() != null) {
                            Log.d(TAG, "[InCallService] Call disconnected, reason: " + details.getDisconnectCause().toString());
                            
                            DisconnectCause cause = details.getDisconnectCause();
                            if (cause != null) {
                                // Only DisconnectCause.MISSED counts. A declined call (REJECTED)
                                // or one ended by either side (LOCAL, REMOTE) gets no missed-call
                                // notification.
                                isMissed = cause.getCode() == DisconnectCause.MISSED;
                                Log.d(TAG, "[InCallService] Is missed call: " + isMissed);
                            }
                        }
                        
                        // Get phone number
                        String phoneNumber = "";
                        if (details != null && details.getHandle() != null) {
                            String handleStr = details.getHandle().toString();
                            if (handleStr.startsWith("tel:")) {
                                phoneNumber = handleStr.substring(4);
                            } else {
                                phoneNumber = handleStr;
                            }
                            // Decoded as in onCallAdded, so incomingCall and callEnded carry the same number.
                            try {
                                phoneNumber = URLDecoder.decode(phoneNumber, "UTF-8");
                            } catch (Exception e) {
                                Log.e(TAG, "[InCallService] Error decoding phone number: " + e.getMessage());
                            }
                        }
                        
                        Log.d(TAG, "[InCallService] Call ended for: " + phoneNumber + ", sending event to JS");
                        
                        // Отправляем callEnded в JS через CallModule
                        sendEventToJS("callEnded", phoneNumber);
                        
                        // Показываем уведомление для пропущенных звонков
                        if (isMissed && !phoneNumber.isEmpty()) {
                            Log.d(TAG, "[InCallService] Showing missed call notification for: " + phoneNumber);
                            // Passes the static instance, which is null once onCallRemoved has
                            // cleared it; showMissedCallNotification then returns without posting.
                            showMissedCallNotification(instance, phoneNumber);
                            
                            // Отправляем broadcast для закрытия MainActivity
                            Intent missedCallIntent = new Intent("com.calrodor.calllogapp.CALL_MISSED");
                            missedCallIntent.putExtra("phoneNumber", phoneNumber);
                            if (instance != null) {
                                instance.sendBroadcast(missedCallIntent);
                                Log.d(TAG, "[InCallService] Sent CALL_MISSED broadcast - MainActivity should close");
                            }
                        }
                        
                        // Освобождаем wake lock при окончании звонка
                        if (tracked) releaseProximityWakeLock();
                    } else if (state == Call.STATE_DISCONNECTING) {
                        Log.d(TAG, "[InCallService] Call disconnecting...");
                        // This reaches CallModule.sendCallEndedEvent with an empty number before
                        // the DISCONNECTED branch sends it again with the real number.
                        sendEventToJS("callEnding", null);
                    } else if (state == Call.STATE_ACTIVE) {
                        // Убеждаемся, что proximity wake lock активен
                        Log.d(TAG, "[InCallService] Call is now ACTIVE, acquiring proximity wake lock");
                        // The ACTIVE, DIALING, CONNECTING and PULLING branches all only call
                        // acquireProximityWakeLock, which does nothing when a lock is already
                        // stored.
                        acquireProximityWakeLock();
                    } else if (state == Call.STATE_DIALING) {
                        // Включаем датчик уха во время набора, а не после ответа
                        Log.d(TAG, "[InCallService] Call is DIALING - acquiring proximity wake lock NOW");
                        acquireProximityWakeLock();
                    } else if (state == Call.STATE_CONNECTING) {
                        // Убеждаемся, что wake lock захвачен
                        Log.d(TAG, "[InCallService] Call is CONNECTING - ensuring proximity wake lock is held");
                        acquireProximityWakeLock();
                    } else if (state == Call.STATE_PULLING_CALL) {
                        // Включаем wake lock при PULLING (переходной фазе)
                        Log.d(TAG, "[InCallService] Call is PULLING - ensuring proximity wake lock");
                        acquireProximityWakeLock();
                    }
                }
            });
        } else {
            // For older versions, just register a basic callback
            activeCall.registerCallback(new Call.Callback() {});
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        // Clears activeCall only when the removed call is the tracked one, so removing an older
        // call leaves a newer call's state alone.
        super.onCallRemoved(call);
        Log.d(TAG, "[InCallService] Call removed");
        if (call == activeCall) {
            activeCall = null; // Clear static reference
        }
        if (activeCall == null) {
            // After this, every static control that needs instance logs an error or returns
            // without acting.
            instance = null; // Clear instance
        }
        // The tracked call still rings or runs: its ringtone, wake lock and notification stay.
        if (activeCall != null) return;
        // Останавливаем мелодию при удалении вызова
        stopRingtone();
        
        // Освобождаем wake lock при удалении вызова
        releaseProximityWakeLock();
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Cancels only the incoming-call notification under ID 1; missed-call notifications use
        // IDs 2 to 2000 and stay.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void createNotificationChannel() {
        // Runs before each incoming notification. Creating a channel whose ID already exists
        // leaves its sound and importance as they were. Below API 26 nothing is created, and the
        // builder's priority and vibration apply instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Создаем канал БЕЗ звука - рингтон воспроизводится отдельно через RingtoneManager
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Incoming Calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications for incoming calls");
            channel.enableVibration(true);
            // Явно указываем отсутствие звука
            channel.setSound(null, null);
            Log.d(TAG, "[InCallService] NotificationChannel created WITHOUT sound - using system ringtone");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Tapping the body, the full-screen intent, and the two actions are wired here. The
     * notification's ID and its request codes matter to the cancels elsewhere in this class.
     */
    private void showIncomingCallNotification(String phoneNumber) {
        createNotificationChannel();

        // Create intent for MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
        // existing MainActivity to the top instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("incomingCall", true);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later ringing call rewrites this
        // PendingIntent's extras to the new number rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Create Answer action PendingIntent - use BroadcastReceiver instead of direct Activity
        Intent answerIntent = new Intent(this, CallNotificationReceiver.class);
        answerIntent.setAction(CallNotificationReceiver.ACTION_ANSWER);
        answerIntent.putExtra("phoneNumber", phoneNumber);
        // The answer and decline intents go to the same receiver. Their different actions keep
        // them distinct PendingIntents even though answer shares request code 0 with the activity
        // intent.
        PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Create Decline action PendingIntent - use BroadcastReceiver instead of direct Activity
        Intent declineIntent = new Intent(this, CallNotificationReceiver.class);
        declineIntent.setAction(CallNotificationReceiver.ACTION_DECLINE);
        declineIntent.putExtra("phoneNumber", phoneNumber);
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                this,
                1,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing and not auto-cancelling, so it stays until one of the answer methods or
        // onCallRemoved cancels ID 1.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Входящий звонок")
                .setContentText(phoneNumber)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false) // Don't auto-cancel for incoming calls
                .setContentIntent(pendingIntent) // Add contentIntent for tap action
                .setOngoing(true) // Make notification non-dismissible
                .setVibrate(new long[]{0, 1000, 500})
                .addAction(android.R.drawable.ic_menu_call, "Ответить", answerPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", declinePendingIntent);

        // Reuses the content PendingIntent, so the full-screen launch opens MainActivity with the
        // same "incomingCall" extras as a tap.
        builder.setFullScreenIntent(pendingIntent, true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posted under NOTIFICATION_ID, the ID both answer methods and onCallRemoved cancel.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        Log.d(TAG, "[InCallService] Notification shown for: " + phoneNumber);
    }

    /**
     * Показывает системное уведомление о пропущенном звонке
     * Вызывается из MyInCallService когда звонок заканчивается без ответа
     */
    public static void showMissedCallNotification(Context context, String phoneNumber) {
        if (context == null) {
            return;
        }

        // Обрабатываем случаи когда номер может быть URL-закодирован (например, %2B вместо +)
        String decodedNumber = phoneNumber;
        // Decodes only when a '%' remains, so a number onStateChanged has already decoded, such as
        // "+123", passes through unchanged.
        if (phoneNumber != null && phoneNumber.contains("%")) {
            try {
                decodedNumber = URLDecoder.decode(phoneNumber, "UTF-8");
                Log.d(TAG, "[InCallService] URL decoded phone number: " + decodedNumber);
            } catch (Exception e) {
                Log.e(TAG, "[InCallService] Error decoding phone number: " + e.getMessage());
                // Use original if decode fails
            }
        }

        // Create notification channel for missed calls
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A separate channel from the incoming one, created on every call; after the first
            // creation its settings stay as first set.
            NotificationChannel channel = new NotificationChannel(
                    "missed_calls_v2",
                    "Missed Calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications for missed calls");
            channel.enableVibration(true);
            // In ms: wait 0, vibrate 300, pause 200, vibrate 300.
            channel.setVibrationPattern(new long[]{0, 300, 200, 300});
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // Generate ID based on phone number
        int notificationId = (decodedNumber != null ? decodedNumber.hashCode() % 1000 : 0) + 1001;
        

        // Intent to open MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("phoneNumber", decodedNumber);
        intent.putExtra("missedCall", true);

        // Extras do not tell PendingIntents apart, so each notification's ID is its request code:
        // FLAG_UPDATE_CURRENT then rewrites neither the incoming-call intent (code 0) nor another
        // number's missed-call intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent to call back
        Intent callIntent = new Intent().setClassName(context, MainActivity.CALL_BACK_COMPONENT);
        callIntent.setAction(Intent.ACTION_MAIN);
        callIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callIntent.putExtra("call_back_number", decodedNumber);
        Log.d(TAG, "[InCallService] Creating call back PendingIntent for: " + decodedNumber);

        // The call-back alias plus the MAIN/LAUNCHER action and category keep this separate from the
        // content intent above. The number travels as "call_back_number", not "phoneNumber".
        PendingIntent callBackPendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancels on tap, unlike the ongoing incoming-call notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "missed_calls_v2")
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Пропущенный звонок")
                .setContentText(decodedNumber)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_menu_call, "Позвонить", callBackPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting under an ID already in use replaces that notification, so repeated missed calls
        // from one number show as one entry.
        notificationManager.notify(notificationId, builder.build());
        Log.d(TAG, "[InCallService] Missed call notification shown for: " + decodedNumber);
    }
}
