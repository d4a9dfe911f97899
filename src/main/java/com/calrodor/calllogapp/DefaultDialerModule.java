/*
 * Native module, registered as DefaultDialer, that lets JavaScript check for and obtain the system
 * default phone-app role. isDefaultDialer combines the Telecom default-dialer package with the
 * activity that resolves ACTION_DIAL. requestDefaultDialerRole starts a system dialog for result
 * and parks its promise in roleRequestPromise, which onActivityResult later settles by reading the
 * Telecom default again. openDefaultAppsSettings and setDefaultDialerDirectly are other routes,
 * opening settings or trying to switch the default with no dialog. The constructor registers the
 * module as an activity-event listener, which is what routes dialog results back to it.
 */
package com.calrodor.calllogapp;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.lang.reflect.Method;

@ReactModule(name = "DefaultDialer")
public class DefaultDialerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Request code shared by every dialog launch; onActivityResult acts only on results that carry
     * it, so results for other requests are ignored.
     */
    private static final int REQUEST_CODE_SET_DEFAULT_DIALER = 123;
    /**
     * Promise of the role request that is waiting for a dialog result, or null when none is
     * pending; a second request made before the first result arrives replaces it.
     */
    private Promise roleRequestPromise;

    public DefaultDialerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult would never be called and a role-request
        // promise would stay pending.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "DefaultDialer";
    }

    /**
     * Check if our app is the default dialer.
     * It counts as the default dialer only when:
     * 1. TelecomManager.getDefaultDialerPackage() == our package
     * 2. ACTION_DIAL intent resolves to our Activity
     */
    @ReactMethod
    public void isDefaultDialer(Promise promise) {
        try {
            System.err.println("[DefaultDialerModule] ===== isDefaultDialer START =====");
            Context context = getReactApplicationContext();
            String ourPackage = context.getPackageName();
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            
            // 1. Telecom default dialer check.
            String telecomDefaultDialer = telecomManager != null ? telecomManager.getDefaultDialerPackage() : null;
            // Calling equals on our own package name turns a null Telecom default (no
            // TelecomManager, or no default set) into false.
            boolean inTelecomRole = ourPackage.equals(telecomDefaultDialer);
            
            // 2. DIAL intent handler
            PackageManager pm = context.getPackageManager();
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // With CATEGORY_DEFAULT and MATCH_DEFAULT_ONLY this gives the activity that would
            // really handle a plain dial; when several apps match and no preference is set, the
            // result is the system resolver, whose package is not ours, so the check fails.
            ResolveInfo handler = pm.resolveActivity(dialIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String handlerPackage = (handler != null && handler.activityInfo != null)
                ? handler.activityInfo.packageName : null;
            boolean hasDialIntentFilter = ourPackage.equals(handlerPackage);
            
            // Example: Telecom reports our package but DIAL resolves to another app's activity, so
            // result is false; both checks must agree.
            boolean result = inTelecomRole && hasDialIntentFilter;
            
            System.err.println("[DefaultDialerModule] Telecom default: " + telecomDefaultDialer
                + " | preferred DIAL activity: " + handlerPackage
                + " | our package: " + ourPackage + " | isDefault=" + result);
            System.err.println("[DefaultDialerModule] ===== isDefaultDialer END =====");
            
            promise.resolve(result);
        } catch (Exception e) {
            System.err.println("[DefaultDialerModule] Exception: " + e.getMessage());
            e.printStackTrace();
            // Any exception rejects with code ERROR and the exception message, which may be null.
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Request default dialer role: first via ACTION_CHANGE_DEFAULT_DIALER,
     * then via the system RoleManager dialog (Android Q+).
     */
    @ReactMethod
    public void requestDefaultDialerRole(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                System.err.println("[DefaultDialerModule] ERROR: Activity not available");
                promise.reject("ERROR", "Activity not available");
                return;
            }

            // Check if already default dialer
            TelecomManager telecomManager = (TelecomManager) getReactApplicationContext().getSystemService(Context.TELECOM_SERVICE);
            // If we already hold the default, the call resolves true at once and shows no dialog.
            if (telecomManager != null) {
                String defaultDialer = telecomManager.getDefaultDialerPackage();
                String ourPackage = getReactApplicationContext().getPackageName();
                if (ourPackage.equals(defaultDialer)) {
                    promise.resolve(true);
                    return;
                }
            }

            // Store promise for callback
            roleRequestPromise = promise;

            // FIRST: Try old ACTION_CHANGE_DEFAULT_DIALER method (Samsung workaround)
            System.err.println("[DefaultDialerModule] Trying old ACTION_CHANGE_DEFAULT_DIALER method first (Samsung workaround)...");
            // The promise is stored before any launch so that onActivityResult and the outer catch
            // can find it. The method ends as soon as this startActivityForResult returns
            // normally, so the RoleManager and pre-Q branches below run only when starting this
            // intent threw.
            try {
                Intent oldIntent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                oldIntent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getReactApplicationContext().getPackageName());
                oldIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                System.err.println("[DefaultDialerModule] Old method intent created: " + oldIntent);
                // The result arrives in onActivityResult, which resolves the stored promise with
                // whether the user accepted or cancelled.
                activity.startActivityForResult(oldIntent, REQUEST_CODE_SET_DEFAULT_DIALER);
                System.err.println("[DefaultDialerModule] Old method started successfully");
                // roleRequestPromise stays set here; onActivityResult settles it later.
                return;
            } catch (Exception e) {
                System.err.println("[DefaultDialerModule] Old method failed: " + e.getMessage());
            }

            // SECOND: If old method failed, try Android 10+ (API 29+) RoleManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                System.err.println("[DefaultDialerModule] Android Q+ detected, checking RoleManager...");
                RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null) {
                    System.err.println("[DefaultDialerModule] RoleManager obtained");
                    // isRoleAvailable is false when the device does not support the dialer role;
                    // then no dialog can be shown and the promise is rejected.
                    boolean roleAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_DIALER);
                    System.err.println("[DefaultDialerModule] Role DIALER available: " + roleAvailable);
                    
                    if (roleAvailable) {
                        Intent roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                        System.err.println("[DefaultDialerModule] Intent created: " + roleIntent);
                        activity.startActivityForResult(roleIntent, REQUEST_CODE_SET_DEFAULT_DIALER);
                        System.err.println("[DefaultDialerModule] startActivityForResult called");
                        return;
                    } else {
                        System.err.println("[DefaultDialerModule] ERROR: Role DIALER is not available");
                        promise.reject("ERROR", "Role DIALER is not available");
                        // The slot is cleared after rejecting so that a later result with this
                        // request code cannot settle the same promise again.
                        roleRequestPromise = null;
                        return;
                    }
                } else {
                    System.err.println("[DefaultDialerModule] ERROR: RoleManager not available");
                    promise.reject("ERROR", "RoleManager not available");
                    roleRequestPromise = null;
                    return;
                }
            }

            // For older Android versions (< Q), use ACTION_CHANGE_DEFAULT_DIALER
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            // Reached only when the first launch threw and the device is below Android Q (API 29);
            // the same action is tried again, this time without CLEAR_TOP.
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getReactApplicationContext().getPackageName());
            activity.startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT_DIALER);
            System.err.println("[DefaultDialerModule] Requesting default dialer role via ACTION_CHANGE_DEFAULT_DIALER (Android P-)");

        } catch (Exception e) {
            System.err.println("[DefaultDialerModule] EXCEPTION: " + e.getMessage());
            e.printStackTrace();
            // Both references point to the same promise; the branch exists so that the slot is
            // also cleared when it was already set.
            if (roleRequestPromise != null) {
                roleRequestPromise.reject("ERROR", e.getMessage());
                roleRequestPromise = null;
            } else {
                promise.reject("ERROR", e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read; the outcome comes from asking Telecom again, so a
        // dialog that reports cancel while the default did change still resolves true.
        if (requestCode == REQUEST_CODE_SET_DEFAULT_DIALER && roleRequestPromise != null) {
            // Check if now default dialer
            TelecomManager telecomManager = (TelecomManager) getReactApplicationContext().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                String defaultDialer = telecomManager.getDefaultDialerPackage();
                String ourPackage = getReactApplicationContext().getPackageName();
                boolean isDefault = ourPackage.equals(defaultDialer);
                roleRequestPromise.resolve(isDefault);
                System.err.println("[DefaultDialerModule] Role request result: " + isDefault);
            } else {
                // With no TelecomManager the new role cannot be confirmed, so the request resolves
                // false instead of rejecting.
                roleRequestPromise.resolve(false);
            }
            // Clearing the slot makes each request finish once; a repeated result with the same
            // code then fails the null check and is ignored.
            roleRequestPromise = null;
        }
    }

    /**
     * Required by ActivityEventListener; new intents play no part in the role request.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Not needed for this implementation
    }

    /**
     * Open the system "Default apps" settings screen so the user can set this app
     * as the default phone/dialer app (ACTION_MANAGE_DEFAULT_APPS_SETTINGS).
     */
    @ReactMethod
    public void openDefaultAppsSettings(Promise promise) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            // The application context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            // Resolves true as soon as the settings screen has started; it says nothing about what
            // the user then picks.
            promise.resolve(true);
        } catch (Exception e) {
            System.err.println("[DefaultDialerModule] openDefaultAppsSettings failed: " + e.getMessage());
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Попытка установить приложение как default dialer через системный сервис
     */
    @ReactMethod
    public void setDefaultDialerDirectly(Promise promise) {
        // Tries three routes in turn and reports success only after reading the Telecom default
        // again: a setDefaultDialer method found by reflection, then a telecom shell command run
        // through su, then opening the change-default dialog and resolving false.
        try {
            System.err.println("[DefaultDialerModule] ===== setDefaultDialerDirectly START =====");
            Context context = getReactApplicationContext();
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            
            if (telecomManager == null) {
                System.err.println("[DefaultDialerModule] ERROR: TelecomManager is null");
                promise.reject("ERROR", "TelecomManager not available");
                return;
            }
            
            String currentDialer = telecomManager.getDefaultDialerPackage();
            String ourPackage = context.getPackageName();
            System.err.println("[DefaultDialerModule] Current default dialer: " + currentDialer);
            System.err.println("[DefaultDialerModule] Our package: " + ourPackage);
            
            // Already being default resolves true early, so none of the routes below run.
            if (ourPackage.equals(currentDialer)) {
                System.err.println("[DefaultDialerModule] Already default dialer");
                promise.resolve(true);
                return;
            }
            
            // Попытка использовать internal API через рефлексию
            try {
                System.err.println("[DefaultDialerModule] Trying reflection to call setDefaultDialer...");
                // getDeclaredMethod throws NoSuchMethodException when TelecomManager declares no
                // such method, which selects the su route in the catch below; other reflection
                // errors, such as a refused invoke, go to the outer catch instead.
                Method setDefaultDialer = TelecomManager.class.getDeclaredMethod(
                    "setDefaultDialer", String.class);
                setDefaultDialer.setAccessible(true);
                // The returned flag is only logged; success is decided from the default package
                // read afterwards.
                boolean result = (Boolean) setDefaultDialer.invoke(telecomManager, ourPackage);
                System.err.println("[DefaultDialerModule] setDefaultDialer result: " + result);
                
                // Проверяем результат
                String newDialer = telecomManager.getDefaultDialerPackage();
                boolean success = ourPackage.equals(newDialer);
                System.err.println("[DefaultDialerModule] New default dialer: " + newDialer);
                System.err.println("[DefaultDialerModule] Success: " + success);
                
                if (success) {
                    promise.resolve(true);
                } else {
                    promise.resolve(false);
                }
            } catch (NoSuchMethodException e) {
                System.err.println("[DefaultDialerModule] setDefaultDialer method not found, trying service call...");
                
                // If no su binary exists, ProcessBuilder.start throws and the catch below only
                // logs it, so execution falls through to opening the dialog.
                try {
                    // Используем ProcessBuilder для выполнения команды через su
                    Process process = new ProcessBuilder("su", "-c", 
                        "telecom set-default-dialer " + ourPackage).start();
                    // waitFor blocks this thread until the command exits; the exit code is not
                    // read, and the outcome is again taken from the Telecom default.
                    process.waitFor();
                    
                    // Проверяем результат
                    String newDialer = telecomManager.getDefaultDialerPackage();
                    boolean success = ourPackage.equals(newDialer);
                    if (success) {
                        promise.resolve(true);
                        return;
                    }
                } catch (Exception suError) {
                    System.err.println("[DefaultDialerModule] su command failed: " + suError.getMessage());
                }
                
                // Если ничего не сработало, открываем настройки
                System.err.println("[DefaultDialerModule] Opening settings...");
                // Last step of this route: the dialog is started with NEW_TASK from the
                // application context, and the promise resolves false because the user has not
                // chosen yet.
                Intent changeIntent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                changeIntent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, ourPackage);
                changeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(changeIntent);
                promise.resolve(false);
            }
        } catch (Exception e) {
            System.err.println("[DefaultDialerModule] Exception: " + e.getMessage());
            e.printStackTrace();
            
            // В любом случае открываем настройки как последний резерв
            try {
                // The outer catch also opens the change dialog before rejecting, so the user still
                // gets a way to pick the default; a failure here is only logged so that the reject
                // below still runs.
                String ourPackage = getReactApplicationContext().getPackageName();
                Intent changeIntent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                changeIntent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, ourPackage);
                changeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(changeIntent);
            } catch (Exception e2) {
                System.err.println("[DefaultDialerModule] Failed to open settings: " + e2.getMessage());
            }
            
            promise.reject("ERROR", e.getMessage());
        }
    }
}
