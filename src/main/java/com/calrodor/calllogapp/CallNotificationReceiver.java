/*
 * Handles a call notification's action buttons by switching on the broadcast intent's action. A
 * call-back opens MainActivity, then 500 ms later on the main thread places a call through
 * TelecomManager and broadcasts MainActivity.ACTION_SHOW_CONNECTED_CALL with the number and
 * is_incoming set to false. Answer and decline hand off to MyInCallService and then cancel the
 * notification with MyInCallService.NOTIFICATION_ID. Intents with a null action, or with an action
 * other than the three constants, are ignored.
 */
package com.calrodor.calllogapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.net.URLDecoder;

/**
 * BroadcastReceiver to handle notification action button clicks.
 * Handles CALL BACK, ANSWER, and DECLINE actions from call notifications.
 */
public class CallNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "CallNotificationReceiver";
    
    /**
     * onReceive matches the incoming action against these strings by equality, so senders must use
     * exactly these values.
     */
    public static final String ACTION_CALL_BACK = "com.calrodor.calllogapp.ACTION_CALL_BACK";
    public static final String ACTION_ANSWER = "com.calrodor.calllogapp.ACTION_ANSWER";
    public static final String ACTION_DECLINE = "com.calrodor.calllogapp.ACTION_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The number arrives in the "phoneNumber" extra and is checked only in the call-back
        // branch, so answer and decline work without it.
        String phoneNumber = intent.getStringExtra("phoneNumber");
        
        Log.d(TAG, "[Notification] Action received: " + action + ", phone: " + phoneNumber);
        
        if (action == null) return;
        
        switch (action) {
            case ACTION_CALL_BACK:
                Log.d(TAG, "[Notification] CALL BACK button pressed for: " + phoneNumber);
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    try {
                        // Decode URL-encoded phone number if needed
                        String decodedPhoneNumber = phoneNumber;
                        // Decoding runs only when '%' appears, so "%2B15551234" becomes
                        // "+15551234", while a number with no escapes, including one with a
                        // literal '+', is used unchanged.
                        if (phoneNumber.contains("%")) {
                            decodedPhoneNumber = URLDecoder.decode(phoneNumber, "UTF-8");
                            Log.d(TAG, "[Notification] URL decoded phone number: " + decodedPhoneNumber);
                        }
                        
                        // First, bring the app to foreground
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
                        // an Activity; the ACTION_MAIN and LAUNCHER settings make the intent look
                        // like a normal app launch.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.setAction(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        context.startActivity(launchIntent);
                        Log.d(TAG, "[Notification] ✅ Opened app");
                        
                        // Wait a moment for app to come to foreground, then place call
                        final String finalNumber = decodedPhoneNumber; // Final copy for the inner class
                        // The call is scheduled on the main looper 500 ms later; onReceive returns
                        // first, so exceptions thrown inside run are handled by the inner catch,
                        // not the outer one.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                if (tm != null) {
                                    // Unlike CallModule, the number is not passed through
                                    // Uri.encode here, so it enters the tel: URI exactly as
                                    // decoded.
                                    Uri uri = Uri.parse("tel:" + finalNumber);
                                    Bundle extras = new Bundle();
                                    try {
                                        tm.placeCall(uri, extras);
                                        Log.d(TAG, "[Notification] ✅ Direct call initiated via TelecomManager for: " + finalNumber);
                                        
                                        // Broadcast a request to show the connected call screen
                                        Intent showCallIntent = new Intent(MainActivity.ACTION_SHOW_CONNECTED_CALL);
                                        // The broadcast is sent only after placeCall returns
                                        // without throwing; if placeCall fails, no connected-call
                                        // screen is requested.
                                        showCallIntent.putExtra("phone_number", finalNumber);
                                        showCallIntent.putExtra("is_incoming", false);
                                        context.sendBroadcast(showCallIntent);
                                        Log.d(TAG, "[Notification] ✅ Sent SHOW_CONNECTED_CALL broadcast");
                                    } catch (Exception e) {
                                        Log.e(TAG, "[Notification] Error placing call: " + e.getMessage());
                                    }
                                } else {
                                    Log.e(TAG, "[Notification] ❌ TelecomManager is null");
                                }
                            }
                        }, 500); // Wait 500ms for app to come to foreground
                        
                    } catch (Exception e) {
                        Log.e(TAG, "[Notification] ❌ Error initiating call back: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "[Notification] ❌ Phone number is null or empty");
                }
                break;
                
            case ACTION_ANSWER:
                // The notification is cancelled whether or not MyInCallService succeeds, since its
                // boolean result is ignored.
                Log.d(TAG, "[Notification] ANSWER button pressed");
                // Try to answer the call via MyInCallService
                MyInCallService.answerActiveCallIfNeeded();
                // Cancel the notification
                NotificationManagerCompat.from(context).cancel(MyInCallService.NOTIFICATION_ID);
                break;
                
            case ACTION_DECLINE:
                // As with ANSWER, the result of the disconnect attempt is ignored and the
                // notification is cancelled either way.
                Log.d(TAG, "[Notification] DECLINE button pressed");
                // Try to disconnect/reject the call
                MyInCallService.disconnectActiveCallIfNeeded();
                // Cancel the notification
                NotificationManagerCompat.from(context).cancel(MyInCallService.NOTIFICATION_ID);
                break;
        }
    }
}
