/*
 * Handles the broadcast the package installer sends back for a committed install session and acts
 * on its status. Success and each failure status are only logged, with the package name and the
 * system's message. A pending-user-action status instead starts the confirmation screen carried in
 * the broadcast, so the install can go on once the user agrees.
 */
package com.calrodor.calllogapp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public class ApkInstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = "ApkInstallResult";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -999 is the fallback when the status extra is missing. It matches none of the named
        // cases, so such a broadcast falls to the default branch and is logged as an unknown
        // status.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                Log.i(TAG, "Install SUCCESS pkg=" + pkg);
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // The system needs user confirmation: launch the package-installer
                // confirmation Activity so the user can tap "Install".
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Without the nested confirmation intent there is nothing to show the user, so the
                // session is left waiting and only a warning is logged.
                if (confirm != null) {
                    // The receiver's context is not an Activity, so starting an Activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirm);
                        Log.i(TAG, "Launch confirmation Activity pkg=" + pkg);
                    } catch (ActivityNotFoundException e) {
                        // Only a missing handler Activity is caught. It is logged and the
                        // broadcast simply ends, with no retry.
                        Log.w(TAG, "No Activity to handle confirm intent pkg=" + pkg + ": " + e.getMessage());
                    }
                } else {
                    Log.w(TAG, "PENDING_USER_ACTION but no EXTRA_INTENT pkg=" + pkg);
                }
                break;
            }
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                Log.i(TAG, "Install ABORTED by user pkg=" + pkg + " msg=" + message);
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                Log.w(TAG, "Install FAILURE_BLOCKED pkg=" + pkg + " msg=" + message);
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                Log.w(TAG, "Install FAILURE_CONFLICT pkg=" + pkg + " msg=" + message);
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                Log.w(TAG, "Install FAILURE_INCOMPATIBLE pkg=" + pkg + " msg=" + message);
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                Log.w(TAG, "Install FAILURE_INVALID pkg=" + pkg + " msg=" + message);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                Log.w(TAG, "Install FAILURE_STORAGE pkg=" + pkg + " msg=" + message);
                break;
            // Any status not listed above lands here, including the -999 fallback, and the raw
            // number is logged.
            default:
                Log.w(TAG, "Install UNKNOWN status=" + status + " pkg=" + pkg + " msg=" + message);
                break;
        }
    }
}
