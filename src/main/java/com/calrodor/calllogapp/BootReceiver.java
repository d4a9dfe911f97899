/*
 * On a boot broadcast, holds a partial wake lock for up to ten seconds while it makes sure the
 * app's telecom phone account exists and logs whether the app is the default dialer. Three actions
 * count as boot: standard boot completed, locked boot completed and the quick-boot power-on
 * string; any other action is only logged. The account is built from a fixed ConnectionService
 * component and a fixed id, and is registered only when telecom has none for that handle. Each
 * helper catches and logs its own exceptions, so a failed step does not stop the others.
 */
package com.calrodor.calllogapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.PowerManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * BootReceiver - Handles device boot events
 * 
 * This receiver listens for:
 * 1. ACTION_BOOT_COMPLETED - Standard Android boot event
 * 2. QUICKBOOT_POWERON - OEM quick boot
 * 3. LOCKED_BOOT_COMPLETED - Boot completed before unlock
 * 
 * When device boots, it:
 * - Re-registers the PhoneAccount if it is missing
 * - Logs whether the app is the default dialer and InCallService should be active
 */
public class BootReceiver extends BroadcastReceiver {
    
    private static final String TAG = "BPK_BootReceiver";
    private static final String WAKE_LOCK_TAG = "BPK:BootReceiverLock";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning early here also keeps the getAction().equals calls below from throwing on a
        // null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        
        Log.d(TAG, "[BootReceiver] ===== Received broadcast: " + intent.getAction() + " =====");
        
        // Check if it's a boot event
        boolean isBootEvent = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                              intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") ||
                              intent.getAction().equals(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        
        // Any other action only gets the log line above and does no work.
        if (isBootEvent) {
            Log.d(TAG, "[BootReceiver] ===== BOOT COMPLETED - Starting PhoneAccount registration =====");
            
            // Acquire WakeLock to prevent device from sleeping during boot processing
            PowerManager.WakeLock wakeLock = null;
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // A partial wake lock keeps the CPU running while the screen may stay off. The
                    // 10000 ms timeout frees the lock on its own even if the finally block never
                    // releases it.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                    wakeLock.acquire(10000); // 10 seconds timeout
                    Log.d(TAG, "[BootReceiver] WakeLock acquired");
                }
            } catch (Exception e) {
                // Failing to get the lock is not fatal: the work goes on without it and wakeLock
                // stays null, which the finally block checks.
                Log.e(TAG, "[BootReceiver] Error acquiring WakeLock: " + e.getMessage());
            }
            
            // Registration runs before the status check. Both helpers read the default dialer
            // package on their own.
            try {
                // Re-register PhoneAccount on boot
                reRegisterPhoneAccount(context);
                
                // Also check if InCallService should be connected
                // The system should handle this automatically, but we log for verification
                checkInCallServiceStatus(context);
                
                Log.d(TAG, "[BootReceiver] ===== BootReceiver completed successfully =====");
            } catch (Exception e) {
                Log.e(TAG, "[BootReceiver] Error during boot: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Always release WakeLock
                if (wakeLock != null && wakeLock.isHeld()) {
                    // The isHeld check matters because the timed lock may already have expired.
                    // The release is still wrapped in its own try so a failure here only logs.
                    try {
                        wakeLock.release();
                        Log.d(TAG, "[BootReceiver] WakeLock released");
                    } catch (Exception e) {
                        Log.e(TAG, "[BootReceiver] Error releasing WakeLock: " + e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Re-register PhoneAccount if needed
     */
    private void reRegisterPhoneAccount(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                Log.e(TAG, "[BootReceiver] TelecomManager is null");
                return;
            }
            
            Log.d(TAG, "[BootReceiver] Starting PhoneAccount registration...");
            
            // Telecom keys accounts by this component plus the fixed id below, so the lookup finds
            // an account registered earlier under the same pair.
            ComponentName componentName = new ComponentName(
                context.getPackageName(),
                "com.calrodor.calllogapp.MyConnectionService"
            );
            
            PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                componentName,
                "BPKMobile_PhoneAccount"
            );
            
            // Check if already registered
            PhoneAccount existingAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
            // An existing account is left as is, so its label, icon and capabilities stay as first
            // registered even if the builder values below change.
            if (existingAccount != null) {
                Log.d(TAG, "[BootReceiver] PhoneAccount already exists, keeping it");
            } else {
                Log.d(TAG, "[BootReceiver] PhoneAccount not found, registering new...");
                
                // Create app icon
                Icon appIcon = Icon.createWithResource(
                    context, 
                    R.mipmap.ic_launcher
                );
                
                // Register PhoneAccount
                PhoneAccount phoneAccount = new PhoneAccount.Builder(
                    phoneAccountHandle,
                    "aiProm Mobile"
                )
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
                        | PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS)
                    .setShortDescription("aiProm Mobile Dialer")
                    .setIcon(appIcon)
                    .build();
                
                // This is the only place the label, description, icon and capabilities here are
                // applied, and only on a boot where telecom lacks the account.
                telecomManager.registerPhoneAccount(phoneAccount);
                Log.d(TAG, "[BootReceiver] ✅ PhoneAccount registered successfully");
            }
            
            // Also verify we're still the default dialer
            String defaultDialer = telecomManager.getDefaultDialerPackage();
            String ourPackage = context.getPackageName();
            
            Log.d(TAG, "[BootReceiver] Default dialer: " + defaultDialer);
            Log.d(TAG, "[BootReceiver] Our package: " + ourPackage);
            
            // Calling equals on our own package is null-safe. If getDefaultDialerPackage returns
            // null, the result is false and the warning branch runs.
            if (ourPackage.equals(defaultDialer)) {
                Log.d(TAG, "[BootReceiver] ✅ We ARE the default dialer - role preserved!");
            } else {
                Log.w(TAG, "[BootReceiver] ⚠️ We are NOT the default dialer");
                Log.w(TAG, "[BootReceiver] MIUI may have reset the role - user needs to reselect");
            }
            
        } catch (Exception e) {
            // Exceptions from lookup or registration stop here and are not rethrown, so onReceive
            // still logs its completion message.
            Log.e(TAG, "[BootReceiver] Error re-registering PhoneAccount: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Check if InCallService should be active
     */
    private void checkInCallServiceStatus(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // A null TelecomManager skips the check without any log line.
            if (telecomManager != null) {
                String defaultDialer = telecomManager.getDefaultDialerPackage();
                String ourPackage = context.getPackageName();
                
                // This repeats the comparison already made during registration and is used only
                // for logging.
                if (ourPackage.equals(defaultDialer)) {
                    Log.d(TAG, "[BootReceiver] ✅ InCallService should be active");
                } else {
                    Log.w(TAG, "[BootReceiver] ⚠️ InCallService may not be active");
                }
            }
        } catch (Exception e) {
            // Only the message is logged here, with no stack trace, unlike the registration
            // helper.
            Log.e(TAG, "[BootReceiver] Error checking InCallService status: " + e.getMessage());
        }
    }
}
