package com.calrodor.calllogapp;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Native bridge for installing downloaded APKs.
 *
 * <h3>Two install paths</h3>
 *
 * <p><b>installApk(filePath)</b> — fires {@code ACTION_VIEW} with
 * {@code application/vnd.android.package-archive}, which opens the system
 * package-installer Activity.</p>
 *
 * <p><b>installApkSilent(filePath)</b> — streams the APK into a new
 * {@link PackageInstaller.Session}, commits the session with a PendingIntent
 * targeting {@link ApkInstallResultReceiver}, and returns.</p>
 */
@ReactModule(name = "ApkInstaller")
public class ApkInstallerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ApkInstallerModule";

    // Error codes exposed to JS via promise.reject.
    private static final String E_FILE_NOT_FOUND = "FILE_NOT_FOUND";
    private static final String E_NOT_APK = "NOT_APK";
    private static final String E_NO_ACTIVITY = "NO_ACTIVITY";
    private static final String E_INTENT_FAILED = "INTENT_FAILED";
    private static final String E_SESSION_FAILED = "SESSION_FAILED";

    public ApkInstallerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ApkInstaller";
    }

    /**
     * Launch the system package-installer dialog for the APK at {@code filePath}.
     *
     * @param filePath Absolute path to the downloaded APK.
     * @param promise  Resolves with {@code true} after the installer
     *                 activity is started. Rejects with one of
     *                 {@link #E_FILE_NOT_FOUND}, {@link #E_NOT_APK}, {@link #E_INTENT_FAILED}.
     */
    @ReactMethod
    public void installApk(String filePath, Promise promise) {
        try {
            if (filePath == null || filePath.isEmpty()) {
                promise.reject(E_FILE_NOT_FOUND, "filePath is null or empty");
                return;
            }

            File apkFile = new File(filePath);
            if (!apkFile.exists() || !apkFile.isFile()) {
                promise.reject(E_FILE_NOT_FOUND, "APK file not found: " + filePath);
                return;
            }
            // Refuse to hand non-APK files to the installer.
            if (!apkFile.getName().toLowerCase().endsWith(".apk")) {
                promise.reject(E_NOT_APK, "Not an APK file: " + filePath);
                return;
            }

            Context context = getReactApplicationContext();

            // FileProvider is required on Android 7+ for content:// URI exposure.
            // Authority must match the <provider> entry in AndroidManifest.xml.
            Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Prefer the current Activity; otherwise start from the application context.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.startActivity(installIntent);
            } else {
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }

            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(E_INTENT_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Install via {@link PackageInstaller.Session}. Streams the APK
     * from disk into a new install session, commits with a broadcast
     * PendingIntent to {@link ApkInstallResultReceiver}, and returns.
     * The actual install result arrives later through that receiver,
     * which only logs it.
     *
     * @param apkPath Absolute path to the downloaded .apk file.
     * @param promise Resolves with {@code true} once the session is
     *                committed. Rejects with {@link #E_FILE_NOT_FOUND},
     *                {@link #E_NOT_APK} or {@link #E_SESSION_FAILED} on any pipeline error.
     */
    @ReactMethod
    public void installApkSilent(String apkPath, Promise promise) {
        try {
            if (apkPath == null || apkPath.isEmpty()) {
                promise.reject(E_FILE_NOT_FOUND, "filePath is null or empty");
                return;
            }

            File apkFile = new File(apkPath);
            if (!apkFile.exists() || !apkFile.isFile()) {
                promise.reject(E_FILE_NOT_FOUND, "APK file not found: " + apkPath);
                return;
            }
            if (!apkFile.getName().toLowerCase().endsWith(".apk")) {
                promise.reject(E_NOT_APK, "Not an APK file: " + apkPath);
                return;
            }

            Context context = getReactApplicationContext();
            PackageManager pm = context.getPackageManager();
            PackageInstaller installer = pm.getPackageInstaller();

            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());

            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                writeApkToSession(session, apkFile);
            } catch (IOException e) {
                // Abandoned, so the failed session does not stay registered against the app's limit.
                try { session.abandon(); } catch (Exception ignore) {}
                try { session.close(); } catch (Exception ignore) {}
                promise.reject(E_SESSION_FAILED, "writeApkToSession failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                return;
            }

            // Wire the install result back into ApkInstallResultReceiver
            // via PendingIntent. FLAG_MUTABLE is used on API 31+ so the
            // system can fill in the result extras.
            Intent resultIntent = new Intent(context, ApkInstallResultReceiver.class);
            resultIntent.setAction("com.calrodor.calllogapp.APK_INSTALL_RESULT");
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                piFlags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, sessionId, resultIntent, piFlags);

            session.commit(pi.getIntentSender());
            try { session.close(); } catch (Exception ignore) {}

            Log.i(TAG, "installApkSilent: session " + sessionId + " committed for " + apkFile.length() + " bytes");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "installApkSilent failed", e);
            promise.reject(E_SESSION_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Stream {@code apkFile} into the install session's "apk" entry,
     * then fsync and flush before the streams are closed.
     */
    private static void writeApkToSession(PackageInstaller.Session session, File apkFile) throws IOException {
        long fileLength = apkFile.length();
        try (InputStream in = new FileInputStream(apkFile);
             OutputStream out = session.openWrite("apk", 0, fileLength)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            session.fsync(out);
            out.flush();
        }
    }

    /**
     * Returns whether this app currently holds
     * {@link Manifest.permission#REQUEST_INSTALL_PACKAGES}.
     *
     * @param promise Resolves with {@code true} if granted; rejects with "ERROR" on failure.
     */
    @ReactMethod
    public void canInstallApk(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            int granted = context.checkPermission(
                Manifest.permission.REQUEST_INSTALL_PACKAGES,
                android.os.Process.myPid(),
                android.os.Process.myUid()
            );
            promise.resolve(granted == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
