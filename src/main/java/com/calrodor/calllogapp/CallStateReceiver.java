/*
 * Reacts to system phone-state broadcasts and maps each call state to an app action: ringing
 * brings MainActivity forward with the caller's number, off-hook only logs timings, and idle
 * broadcasts MainActivity's close action so that a screen listening for it can dismiss itself.
 * onReceive filters the broadcast, then hands off to launchMainActivity or sendCloseEvent. No
 * state is kept between broadcasts, so each call-state change is handled on its own.
 */
package com.calrodor.calllogapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = "CallStateReceiver";
    /**
     * Tag passed to newWakeLock; it only labels the lock in system power diagnostics.
     */
    private static final String WAKE_LOCK_TAG = "CallLogApp:CallStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action leaves nothing to dispatch, and returning early also keeps the
        // equals call below from running on a null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Only ACTION_PHONE_STATE_CHANGED is handled; any other action delivered to this receiver
        // is ignored.
        if (!intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            return;
        }

        // ✅ Записываем время получения broadcast
        long broadcastReceivedTime = System.currentTimeMillis();
        
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // The incoming number can be missing from the extras, so number may be null;
        // launchMainActivity replaces null with an empty string.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        Log.d(TAG, "[CallStateReceiver] ⏱️ PHONE_STATE_CHANGED at: " + broadcastReceivedTime);
        Log.d(TAG, "[CallStateReceiver] State: " + state + ", Number: " + number);

        // Putting the constant first in equals keeps a missing EXTRA_STATE (null) from throwing;
        // such a broadcast matches none of the three branches and does nothing.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // ✅ Incoming call detected - launch MainActivity IMMEDIATELY
            long ringingTime = System.currentTimeMillis();
            Log.d(TAG, "[CallStateReceiver] ⏱️ RINGING started at: " + ringingTime);
            Log.d(TAG, "[CallStateReceiver] ⏱️ Time from receive to RINGING: " + (ringingTime - broadcastReceivedTime) + "ms");
            PowerManager.WakeLock wakeLock = null;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running while the activity launch is issued,
                // even with the screen off.
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG
                );
                // The 3000 ms timeout makes the system drop the lock by itself if execution never
                // reaches the release below.
                wakeLock.acquire(3000); // 3 секунды
                Log.d(TAG, "[CallStateReceiver] WakeLock acquired for 3s");
            }

            Log.d(TAG, "[CallStateReceiver] Incoming call - launching MainActivity IMMEDIATELY");
            
            // ✅ Запускаем MainActivity с incomingCall параметрами СРАЗУ
            launchMainActivity(context, number, true);

            // isHeld is checked because the timed lock may already have expired, and releasing a
            // wake lock that is not held throws a RuntimeException.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // ✅ Call answered - OFFHOOK state
            long offhookTime = System.currentTimeMillis();
            Log.d(TAG, "[CallStateReceiver] ⏱️ OFFHOOK (call answered) at: " + offhookTime);
            Log.d(TAG, "[CallStateReceiver] ⏱️ Time from receive to OFFHOOK: " + (offhookTime - broadcastReceivedTime) + "ms");
            Log.d(TAG, "[CallStateReceiver] Call started");

        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // ✅ Call ended - send CLOSE event
            Log.d(TAG, "[CallStateReceiver] Call ended - sending close event");
            // IDLE also arrives after an outgoing call or a ring that was not answered, so the
            // close broadcast goes out at every call end, not only after answered calls.
            sendCloseEvent(context);
        }
    }

    /**
     * Launch MainActivity with appropriate parameters
     * @param incomingCall true для входящего звонка (показать IncomingCallScreen)
     *                     false для активного звонка (показать ConnectedCallScreen)
     */
    private void launchMainActivity(Context context, String phoneNumber, boolean incomingCall) {
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        
        // The two branches write different extra keys, incomingCall/phoneNumber versus
        // show_connected_call_screen/phone_number/is_incoming, so MainActivity has to read the key
        // set that matches the screen it is to show.
        if (incomingCall) {
            // ✅ Incoming call - показываем IncomingCallScreen
            mainActivityIntent.putExtra("incomingCall", true);
            mainActivityIntent.putExtra("phoneNumber", phoneNumber != null ? phoneNumber : "");
            Log.d(TAG, "[CallStateReceiver] Started MainActivity with incomingCall params (will show IncomingCallScreen)");
        } else {
            // ✅ Active call - показываем ConnectedCallScreen
            mainActivityIntent.putExtra("show_connected_call_screen", true);
            mainActivityIntent.putExtra("phone_number", phoneNumber != null ? phoneNumber : "");
            mainActivityIntent.putExtra("is_incoming", false);
            Log.d(TAG, "[CallStateReceiver] Started MainActivity with ConnectedCallScreen params (will show ConnectedCallScreen)");
        }
        
        // FLAG_ACTIVITY_NEW_TASK is REQUIRED when starting from BroadcastReceiver (not Activity)
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // CLEAR_TOP finishes any activities stacked above an existing MainActivity in its task, so
        // it ends up on top instead of under them; NO_ANIMATION skips the transition.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        // This runs on the receiver's thread, and onReceive releases the wake lock as soon as this
        // call returns.
        context.startActivity(mainActivityIntent);
    }

    /**
     * Send CLOSE_CONNECTED_CALL broadcast
     */
    private void sendCloseEvent(Context context) {
        // The intent carries only the action string, with no component or package, so it reaches
        // whichever receivers are registered for that action.
        Intent broadcastIntent = new Intent(MainActivity.ACTION_CLOSE_CONNECTED_CALL);
        context.sendBroadcast(broadcastIntent);
        Log.d(TAG, "[CallStateReceiver] Sent CLOSE_CONNECTED_CALL broadcast");
    }
}
