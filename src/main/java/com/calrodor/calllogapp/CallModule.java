/*
 * Bridges the app's phone-call features to a React Native JavaScript layer registered under the
 * name "Call". Static methods let other native code push "callEnded", "incomingCall" and
 * "ConnectedCallScreen" device events through the most recently constructed module instance. The
 * @ReactMethod methods answer JS calls by resolving or rejecting a Promise. Call control (answer,
 * end, mute, hold, speaker, DTMF) is delegated to MyInCallService, with TelecomManager fallbacks
 * for answering and ending. A pending connected-call record in the "MainActivity" shared
 * preferences is read by either the static check or the JS-facing check, emitted if under 10
 * seconds old, and removed in both cases.
 */
package com.calrodor.calllogapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = CallModule.NAME)
public class CallModule extends ReactContextBaseJavaModule {

	public static final String NAME = "Call";
	private static final String TAG = "CallModule";
	private static final int CALL_REQUEST_CODE = 100;

	// Static reference to instance for sending events from static methods
	private static CallModule instance;

	public CallModule(ReactApplicationContext reactContext) {
		super(reactContext);
		// Each new module replaces the static reference, so the static senders reach the most
		// recently constructed module; before the first construction they can only log that the
		// instance is null.
		instance = this;
	}

	@Override
	public String getName() {
		return NAME;
	}

	// Send event to JS when a call ends
	public static void sendCallEndedEvent(String phoneNumber) {
		// The event is dropped with just a log line when no module exists yet or its context is
		// null; any exception from emitting is caught and logged, so native callers never see a
		// failure.
		if (instance != null) {
			try {
				ReactContext ctx = instance.getReactApplicationContext();
				if (ctx != null) {
					WritableMap params = Arguments.createMap();
					params.putString("phoneNumber", phoneNumber);
					// JS listeners subscribed to "callEnded" receive a map whose only key is
					// phoneNumber.
					ctx.emitDeviceEvent("callEnded", params);
					System.err.println("[CallModule] Event sent to JS: callEnded for " + phoneNumber);
				}
			} catch (Exception e) {
				System.err.println("[CallModule] Error sending event: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			System.err.println("[CallModule] Instance is null, cannot send event");
		}
	}

	// Send event to JS when incoming call
	public static void sendIncomingCallEvent(String phoneNumber) {
		// Same guard-and-log pattern as sendCallEndedEvent, differing only in the event name
		// "incomingCall" and its log text.
		if (instance != null) {
			try {
				ReactContext ctx = instance.getReactApplicationContext();
				if (ctx != null) {
					WritableMap params = Arguments.createMap();
					params.putString("phoneNumber", phoneNumber);
					ctx.emitDeviceEvent("incomingCall", params);
					System.err.println("[CallModule] Event sent to JS: incomingCall for " + phoneNumber);
				}
			} catch (Exception e) {
				System.err.println("[CallModule] Error sending incoming call event: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			System.err.println("[CallModule] Instance is null, cannot send event");
		}
	}

	// Send event to JS when connected call screen should open
	public static void sendConnectedCallScreenEvent(String phoneNumber, boolean isIncoming) {
		if (instance != null) {
			try {
				ReactContext ctx = instance.getReactApplicationContext();
				if (ctx != null) {
					WritableMap params = Arguments.createMap();
					params.putString("phoneNumber", phoneNumber);
					params.putBoolean("isIncoming", isIncoming);
					// The payload carries isIncoming so JS can tell the call's direction; both
					// pending-call checks below build this same event name and payload shape from
					// stored data.
					ctx.emitDeviceEvent("ConnectedCallScreen", params);
					System.err.println("[CallModule] Event sent to JS: ConnectedCallScreen for " + phoneNumber);
				}
			} catch (Exception e) {
				System.err.println("[CallModule] Error sending ConnectedCallScreen event: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			System.err.println("[CallModule] Instance is null, cannot send event");
		}
	}

	/**
	 * Check for pending connected call screen and send event if found.
	 */
	public static void checkAndSendPendingConnectedCallScreen() {
		// With no module yet, the method returns silently and the stored record stays in place for
		// a later check.
		if (instance != null) {
			try {
				ReactContext ctx = instance.getReactApplicationContext();
				if (ctx != null) {
					SharedPreferences prefs = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
					String phoneNumber = prefs.getString("pending_connected_call_phone", null);
					boolean isIncoming = prefs.getBoolean("pending_connected_call_incoming", false);
					long timestamp = prefs.getLong("pending_connected_call_timestamp", 0);
					
					// A missing number, or a timestamp of 0 (the default when the key is absent),
					// means nothing is pending, and the record is left untouched.
					if (phoneNumber != null && timestamp > 0) {
						// Age is measured against the wall clock: a record written at 1,000,000 ms
						// and read at 1,004,500 ms has age 4,500 and is emitted; read at 1,012,000
						// ms it has age 12,000 and is only cleared.
						long age = System.currentTimeMillis() - timestamp;
						// Only send if data is fresh (less than 10 seconds old)
						if (age < 10000) {
							System.err.println("[CallModule] Found pending connected call: " + phoneNumber + " (age=" + age + "ms)");
							WritableMap params = Arguments.createMap();
							params.putString("phoneNumber", phoneNumber);
							params.putBoolean("isIncoming", isIncoming);
							// The event is emitted before the keys are removed; apply() writes
							// asynchronously, so the removal may not yet be on disk when this
							// method returns.
							ctx.emitDeviceEvent("ConnectedCallScreen", params);
							System.err.println("[CallModule] Event sent to JS: ConnectedCallScreen for " + phoneNumber);
							
							// Clear pending data
							prefs.edit()
								.remove("pending_connected_call_phone")
								.remove("pending_connected_call_incoming")
								.remove("pending_connected_call_timestamp")
								.apply();
						} else {
							// Stale records are removed so they cannot open the screen on a later
							// check.
							System.err.println("[CallModule] Pending connected call expired (age=" + age + "ms)");
							// Clear expired data
							prefs.edit()
								.remove("pending_connected_call_phone")
								.remove("pending_connected_call_incoming")
								.remove("pending_connected_call_timestamp")
								.apply();
						}
					}
				}
			} catch (Exception e) {
				System.err.println("[CallModule] Error checking pending connected call: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	// Static method to make a call directly
	public static void makeCall(String phoneNumber) {
		// Unlike the @ReactMethod overload, this static version reports nothing back; each failed
		// precondition only logs and returns.
		if (instance != null) {
			try {
				ReactContext ctx = instance.getReactApplicationContext();
				if (ctx == null) {
					System.err.println("[CallModule] makeCall: ReactContext is null");
					return;
				}

				System.err.println("[CallModule] makeCall called for: " + phoneNumber);

				// Check permission
				int permissionStatus = ctx.checkSelfPermission(Manifest.permission.CALL_PHONE);
				if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
					System.err.println("[CallModule] makeCall: CALL_PHONE permission not granted");
					return;
				}

				TelecomManager telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
				if (telecomManager == null) {
					System.err.println("[CallModule] makeCall: TelecomManager is null");
					return;
				}

				String packageName = ctx.getPackageName();
				String defaultDialerPackage = telecomManager.getDefaultDialerPackage();
				// Calling equals on the app's own package name handles a null default dialer
				// package, which simply yields false.
				boolean isDefaultDialer = packageName.equals(defaultDialerPackage);

				// Uri.encode percent-escapes characters such as '#' and '+' so they survive in the
				// tel: URI; for example "*31#" becomes "tel:*31%23".
				Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));

				// As default dialer the app places the call through TelecomManager itself;
				// otherwise it hands ACTION_CALL to the system, which needs FLAG_ACTIVITY_NEW_TASK
				// because the React application context is not an Activity.
				if (isDefaultDialer) {
					Bundle extras = new Bundle();
					telecomManager.placeCall(uri, extras);
					System.err.println("[CallModule] makeCall: Call placed via TelecomManager");
				} else {
					Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(callIntent);
					System.err.println("[CallModule] makeCall: Call placed via ACTION_CALL");
				}
			} catch (Exception e) {
				System.err.println("[CallModule] makeCall Error: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			System.err.println("[CallModule] makeCall: Instance is null, cannot make call");
		}
	}

	@ReactMethod
	public void isDefaultDialer(Promise promise) {
		try {
			// Resolves true only when the system's default dialer package is this app's package; a
			// null default yields false, and any exception rejects with code "ERROR".
			TelecomManager tm = (TelecomManager) getReactApplicationContext()
					.getSystemService(Context.TELECOM_SERVICE);
			boolean isDefault = tm.getDefaultDialerPackage() != null &&
					tm.getDefaultDialerPackage().equals(getReactApplicationContext().getPackageName());
			promise.resolve(isDefault);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void requestDefaultDialer(Promise promise) {
		System.err.println("[CallModule] requestDefaultDialer called");

		// Always resolve true
		System.err.println("[CallModule] Device detected - will show instructions in JS");
		// No request is sent to the system; the promise resolves true whether or not the app is
		// the default dialer.
		promise.resolve(true);
	}

	@ReactMethod
	public void makeCall(String phoneNumber, Promise promise) {
		try {
			// Follows the same dialing path as the static makeCall, but failures reach JS: a
			// missing CALL_PHONE permission rejects with "PERMISSION_DENIED", and any thrown
			// exception rejects with "ERROR".
			int permissionStatus = getReactApplicationContext()
					.checkSelfPermission(Manifest.permission.CALL_PHONE);
			if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
				promise.reject("PERMISSION_DENIED", "CALL_PHONE permission not granted");
				return;
			}

			TelecomManager telecomManager = (TelecomManager) getReactApplicationContext()
					.getSystemService(Context.TELECOM_SERVICE);

			String packageName = getReactApplicationContext().getPackageName();
			boolean isDefaultDialer = packageName.equals(telecomManager.getDefaultDialerPackage());

			Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));

			// Resolving true only means the request was handed to the telecom system or an
			// activity was started, not that the call connected.
			if (isDefaultDialer) {
				Bundle extras = new Bundle();
				telecomManager.placeCall(uri, extras);
				promise.resolve(true);
			} else {
				Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getReactApplicationContext().startActivity(callIntent);
				promise.resolve(true);
			}
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void endCall(Promise promise) {
		try {
			// Try to end call using MyInCallService
			boolean ended = MyInCallService.disconnectActiveCallIfNeeded();

			// MyInCallService is tried first; only when it returns false does the method fall back
			// to TelecomManager.endCall, which exists from API 28 (P).
			if (!ended) {
				// Alternative: try using TelecomManager.endCall() (API 28+)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					TelecomManager telecomManager = (TelecomManager) getReactApplicationContext()
							.getSystemService(Context.TELECOM_SERVICE);
					if (telecomManager != null) {
						try {
							telecomManager.endCall();
							System.err.println("[CallModule] Call ended via TelecomManager.endCall()");
							promise.resolve(true);
							return;
						} catch (Exception e) {
							// The failure is swallowed here so the promise still settles, with
							// false, below.
							System.err.println("[CallModule] TelecomManager.endCall() failed: " + e.getMessage());
						}
					}
				}

				System.err.println("[CallModule] Could not end call programmatically, user must end it manually");
				// false tells JS the call could not be ended from code; a rejection happens only
				// when something outside the inner try throws.
				promise.resolve(false);
			} else {
				System.err.println("[CallModule] Call ended via MyInCallService");
				promise.resolve(true);
			}
		} catch (Exception e) {
			System.err.println("[CallModule] Error in endCall: " + e.getMessage());
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void answerCall(Promise promise) {
		// The timestamps feed only the log lines that time each attempt; they do not affect the
		// result.
		long startTime = System.currentTimeMillis();
		System.err.println("[CallModule] \u23f1\ufe0f answerCall() called at: " + startTime);
		try {
			// Try to answer call using MyInCallService
			long answerStartTime = System.currentTimeMillis();
			boolean answered = MyInCallService.answerActiveCallIfNeeded();
			long answerDuration = System.currentTimeMillis() - answerStartTime;
			System.err.println("[CallModule] \u23f1\ufe0f MyInCallService.answerActiveCallIfNeeded() took: " + answerDuration + "ms, result: " + answered);

			if (!answered) {
				// Alternative: try using TelecomManager.acceptRingingCall() (API 26+)
				System.err.println("[CallModule] \u26a0\ufe0f MyInCallService failed, using TelecomManager fallback");
				// acceptRingingCall exists from API 26 (O); on older devices the method goes
				// straight to resolving false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					TelecomManager telecomManager = (TelecomManager) getReactApplicationContext()
							.getSystemService(Context.TELECOM_SERVICE);
					if (telecomManager != null) {
						try {
							long acceptStartTime = System.currentTimeMillis();
							telecomManager.acceptRingingCall();
							long acceptDuration = System.currentTimeMillis() - acceptStartTime;
							System.err.println("[CallModule] \u23f1\ufe0f TelecomManager.acceptRingingCall() took: " + acceptDuration + "ms");
							promise.resolve(true);
							return;
						} catch (Exception e) {
							System.err.println("[CallModule] TelecomManager.acceptRingingCall() failed: " + e.getMessage());
						}
					}
				}

				System.err.println("[CallModule] \u274c Could not answer call programmatically, user must answer manually");
				promise.resolve(false);
			} else {
				System.err.println("[CallModule] \u2705 Call answered via MyInCallService");
				promise.resolve(true);
			}
			// Reached after the MyInCallService success and the resolve-false paths, but not after
			// the TelecomManager success, which returns early, so only those two paths log a total
			// time.
			long totalDuration = System.currentTimeMillis() - startTime;
			System.err.println("[CallModule] \u23f1\ufe0f TOTAL answerCall() time: " + totalDuration + "ms");
		} catch (Exception e) {
			System.err.println("[CallModule] Error in answerCall: " + e.getMessage());
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void setMuted(boolean muted, Promise promise) {
		try {
			// This and the other call-control methods below resolve true whenever the
			// MyInCallService call returns without throwing, and reject with "ERROR" otherwise.
			MyInCallService.muteCall(muted);
			promise.resolve(true);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void holdCall(Promise promise) {
		try {
			MyInCallService.holdCall();
			promise.resolve(true);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void unholdCall(Promise promise) {
		try {
			MyInCallService.unholdCall();
			promise.resolve(true);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void setSpeakerphoneOn(boolean on, Promise promise) {
		try {
			MyInCallService.setSpeakerphoneOn(on);
			promise.resolve(true);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void playDtmfTone(String tone, Promise promise) {
		try {
			// A null, empty or multi-character string is rejected before charAt, so "12" is
			// refused rather than sending only '1'.
			if (tone == null || tone.length() != 1) {
				promise.reject("INVALID_TONE", "Tone must be a single character");
				return;
			}
			char toneChar = tone.charAt(0);
			// Validate DTMF tone (0-9, *, #, A-D)
			if ((toneChar >= '0' && toneChar <= '9') || toneChar == '*' || toneChar == '#' ||
				(toneChar >= 'A' && toneChar <= 'D')) {
				// Only '0' to '9', '*', '#' and uppercase 'A' to 'D' reach this call; lowercase
				// 'a' goes to the INVALID_TONE rejection.
				MyInCallService.playDtmfTone(toneChar);
				promise.resolve(true);
			} else {
				promise.reject("INVALID_TONE", "Invalid DTMF tone: " + tone);
			}
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void checkCallPermission(Promise promise) {
		try {
			int permissionStatus = getReactApplicationContext()
					.checkSelfPermission(Manifest.permission.CALL_PHONE);
			// Reports only the current grant state and never prompts the user.
			promise.resolve(permissionStatus == PackageManager.PERMISSION_GRANTED);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void requestCallPermission(Promise promise) {
		try {
			// Always resolves false; the permission is not requested here
			promise.resolve(false);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void startActivity(String action, String uri, Promise promise) {
		try {
			// The action comes straight from JS; the data URI is set only for a non-null,
			// non-empty string, so an empty uri starts an intent that carries just the action.
			Intent intent = new Intent(action);
			if (uri != null && !uri.isEmpty()) {
				intent.setData(Uri.parse(uri));
			}
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context rather than an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getReactApplicationContext().startActivity(intent);
			promise.resolve(true);
		} catch (Exception e) {
			promise.reject("ERROR", e.getMessage());
		}
	}

	@ReactMethod
	public void checkPendingConnectedCallScreen(Promise promise) {
		try {
			// Mirrors checkAndSendPendingConnectedCallScreen but reports back to JS: true only
			// when a fresh record was emitted as a ConnectedCallScreen event, false when there was
			// none or it had expired.
			SharedPreferences prefs = getReactApplicationContext()
				.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
			String phoneNumber = prefs.getString("pending_connected_call_phone", null);
			boolean isIncoming = prefs.getBoolean("pending_connected_call_incoming", false);
			long timestamp = prefs.getLong("pending_connected_call_timestamp", 0);
			
			if (phoneNumber != null && timestamp > 0) {
				long age = System.currentTimeMillis() - timestamp;
				// Only send if data is fresh (less than 10 seconds old)
				if (age < 10000) {
					System.err.println("[CallModule] Found pending connected call: " + phoneNumber + " (age=" + age + "ms)");
					WritableMap params = Arguments.createMap();
					params.putString("phoneNumber", phoneNumber);
					params.putBoolean("isIncoming", isIncoming);
					getReactApplicationContext().emitDeviceEvent("ConnectedCallScreen", params);
					System.err.println("[CallModule] Event sent to JS: ConnectedCallScreen for " + phoneNumber);
					
					// Clear pending data
					prefs.edit()
						.remove("pending_connected_call_phone")
						.remove("pending_connected_call_incoming")
						.remove("pending_connected_call_timestamp")
						.apply();
					
					promise.resolve(true);
				} else {
					System.err.println("[CallModule] Pending connected call expired (age=" + age + "ms)");
					// Clear expired data
					prefs.edit()
						.remove("pending_connected_call_phone")
						.remove("pending_connected_call_incoming")
						.remove("pending_connected_call_timestamp")
						.apply();
					promise.resolve(false);
				}
			} else {
				promise.resolve(false);
			}
		} catch (Exception e) {
			System.err.println("[CallModule] Error checking pending connected call: " + e.getMessage());
			promise.reject("ERROR", e.getMessage());
		}
	}
}
