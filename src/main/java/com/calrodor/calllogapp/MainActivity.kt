package com.calrodor.calllogapp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import com.calrodor.calllogapp.push.PushMessageReceiver
import com.calrodor.calllogapp.push.PushVoiceAnnouncer
import com.calrodor.calllogapp.push.PushWebSocketService
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  private var closeCallReceiver: BroadcastReceiver? = null
  private var callAnsweredReceiver: BroadcastReceiver? = null
  private var showConnectedCallReceiver: BroadcastReceiver? = null
  private var reactEventListenerRegistered = false
  private var reactEventListener: ReactInstanceEventListener? = null

  private lateinit var sharedPrefs: SharedPreferences

  override fun onCreate(savedInstanceState: Bundle?) {
    val startOnCreate = System.currentTimeMillis()
    Log.d(TAG, "[MainActivity] ⏱️ onCreate() started at: $startOnCreate")
    
    // Initialize SharedPreferences
    sharedPrefs = getSharedPreferences("MainActivity", MODE_PRIVATE)
    
    // Set splash screen theme immediately for instant display (before super.onCreate)
    setTheme(R.style.AppTheme)
    
    // Allow screen wake up and show over lock screen for incoming calls
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      )
    }
    
    super.onCreate(null)

    // Android 13+ notification permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5210)
      }
    }
    
    // Register React Native event listener to send pending events when ready
    registerReactNativeEventListener()

    // Handle intent when activity is first created
    handleIntent(intent)

    // Register receiver for close call requests
    registerCloseCallReceiver()
    registerCallAnsweredReceiver()
    registerShowConnectedCallReceiver()
    
    val onCreateEnd = System.currentTimeMillis()
    Log.d(TAG, "[MainActivity] ⏱️ onCreate() completed in: ${onCreateEnd - startOnCreate}ms")
  }
  
  /**
   * Register listener to send pending events when React Native is ready
   */
  private fun registerReactNativeEventListener() {
    if (reactEventListenerRegistered) {
      return // Already registered
    }
    
    try {
      reactEventListener = object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          Log.d(TAG, "[MainActivity] React Native context initialized, checking for pending events")
          
          // Check if we have a pending event from this activity
          if (pendingEventName != null) {
            val eventName = pendingEventName!!
            val phoneNumber = pendingPhoneNumber
            val isIncoming = pendingIsIncoming
            
            Log.d(TAG, "[MainActivity] Sending pending event via ReactInstanceEventListener: $eventName")
            
            if (eventName == "ConnectedCallScreen" && phoneNumber != null) {
              val params = mutableMapOf<String, Any>(
                "phoneNumber" to phoneNumber
              ).apply {
                if (isIncoming != null) {
                  put("isIncoming", isIncoming)
                }
              }
              
              try {
                context
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit(eventName, params)
                Log.d(TAG, "[MainActivity] ✅ Sent pending event: $eventName")
                clearPendingEvent()
              } catch (e: Exception) {
                Log.e(TAG, "[MainActivity] Error sending pending event: ${e.message}", e)
              }
            } else {
              // For CallEnded, CallAnswered, or other events without params
              try {
                context
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit(eventName, emptyMap<String, Any>())
                Log.d(TAG, "[MainActivity] ✅ Sent pending event: $eventName")
                clearPendingEvent()
              } catch (e: Exception) {
                Log.e(TAG, "[MainActivity] Error sending pending event: ${e.message}", e)
              }
            }
          }
        }
      }
      reactInstanceManager.addReactInstanceEventListener(reactEventListener!!)
      reactEventListenerRegistered = true
      Log.d(TAG, "[MainActivity] ReactInstanceEventListener registered")
    } catch (e: Exception) {
      Log.e(TAG, "[MainActivity] Error registering ReactInstanceEventListener: ${e.message}")
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Handle new intents (e.g., when MainActivity is already running and receives new intent)
    // But ignore incoming calls here - those are handled by MyInCallService
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent) {
    // Incoming calls are only logged here
    if (intent.getBooleanExtra("incomingCall", false)) {
      val phoneNumber = intent.getStringExtra("phoneNumber")
      Log.d(TAG, "[MainActivity] 📞 Incoming call detected: ${phoneNumber ?: ""} (NOT showing ConnectedCallScreen)")
      Log.d(TAG, "[MainActivity] 📞 IncomingCallScreen will be shown via incomingCall event from MyInCallService")
      // Do NOT show ConnectedCallScreen for incoming calls
      // The IncomingCallScreen will be shown automatically by incomingCall event
      return
    }

    // Support internal "Call Back" action (no external dialer). Only the missed-call notification
    // reaches the non-exported call-back alias; other apps' intents to this activity place no call.
    val callBackNumber = intent.getStringExtra("call_back_number")
    if (!callBackNumber.isNullOrEmpty() && intent.component?.className == CALL_BACK_COMPONENT) {
      Log.d(TAG, "[MainActivity] 📞 Call back requested for: $callBackNumber")
      
      // Store call data in SharedPreferences for ConnectedCallScreen
      val editor = sharedPrefs.edit()
      editor.putString("pending_connected_call_phone", callBackNumber)
      editor.putBoolean("pending_connected_call_incoming", false) // Call back is always outgoing
      editor.putLong("pending_connected_call_timestamp", System.currentTimeMillis())
      editor.apply()
      
      Log.d(TAG, "[MainActivity] 📦 Stored connected call data in SharedPreferences: $callBackNumber")
      
      // Initiate call
      try {
        CallModule.makeCall(callBackNumber)
        Log.d(TAG, "[MainActivity] ✅ Call initiated for: $callBackNumber")
      } catch (e: Exception) {
        Log.e(TAG, "[MainActivity] ❌ Error initiating call: ${e.message}")
      }
      return
    }
    
    // Check if we should show connected call screen
    val showConnectedCallScreen = intent.getBooleanExtra("show_connected_call_screen", false)
    if (showConnectedCallScreen) {
      val phoneNumber = intent.getStringExtra("phone_number") ?: ""
      val isIncoming = intent.getBooleanExtra("is_incoming", false)
      
      // Validate phone number before proceeding
      if (phoneNumber.isEmpty()) {
        Log.d(TAG, "[MainActivity] ⚠️ Phone number is empty, skipping ConnectedCallScreen event")
        return
      }
      
      Log.d(TAG, "[MainActivity] Showing ConnectedCallScreen: $phoneNumber (incoming=$isIncoming)")
      
      // Store in SharedPreferences for persistence
      val editor = sharedPrefs.edit()
      editor.putString("pending_connected_call_phone", phoneNumber)
      editor.putBoolean("pending_connected_call_incoming", isIncoming)
      editor.putLong("pending_connected_call_timestamp", System.currentTimeMillis())
      editor.apply()
      
      Log.d(TAG, "[MainActivity] 📦 Stored connected call data in SharedPreferences: $phoneNumber")
      
      // Send event to React Native (will be stored as pending if React Native not ready)
      sendEventToReactNative("ConnectedCallScreen", mapOf(
        "phoneNumber" to phoneNumber,
        "isIncoming" to isIncoming
      ))
    }
  }
  
  private fun sendEventToReactNative(eventName: String, params: Map<String, Any>) {
    try {
      val reactInstanceManager = this.reactInstanceManager
      
      // Check if React Native is initialized
      if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
        Log.w(TAG, "[MainActivity] React Native not initialized yet, storing pending event: $eventName")
        storePendingEvent(eventName, params)
        // Register listener to send when ready
        reactInstanceManager.addReactInstanceEventListener(object : ReactInstanceEventListener {
          override fun onReactContextInitialized(context: ReactContext) {
            Log.d(TAG, "[MainActivity] React Native initialized, sending queued event: $eventName")
            try {
              context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
              Log.d(TAG, "[MainActivity] Sent event: $eventName with params: $params")
              clearPendingEvent()
            } catch (e: Exception) {
              Log.e(TAG, "[MainActivity] Error sending queued event: ${e.message}", e)
            } finally {
              reactInstanceManager.removeReactInstanceEventListener(this)
            }
          }
        })
        return
      }
      
      val reactContext = reactInstanceManager.currentReactContext
      if (reactContext != null) {
        try {
          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
          Log.d(TAG, "[MainActivity] Sent event: $eventName with params: $params")
          clearPendingEvent()
        } catch (e: Exception) {
          Log.w(TAG, "[MainActivity] Failed to send event, storing as pending: ${e.message}")
          storePendingEvent(eventName, params)
        }
      } else {
        Log.w(TAG, "[MainActivity] ReactContext is null, waiting for initialization...")
        storePendingEvent(eventName, params)
      }
    } catch (e: Exception) {
      Log.e(TAG, "[MainActivity] Error sending event to React Native: ${e.message}, storing as pending")
      storePendingEvent(eventName, params)
    }
  }
  
  private fun storePendingEvent(eventName: String, params: Map<String, Any>) {
    Log.d(TAG, "[MainActivity] 📦 Storing pending event: $eventName, params: $params")
    pendingEventName = eventName
    pendingPhoneNumber = params["phoneNumber"] as? String
    pendingIsIncoming = params["isIncoming"] as? Boolean
    Log.d(TAG, "[MainActivity] 📦 Pending event stored: name=$pendingEventName, phone=$pendingPhoneNumber, incoming=$pendingIsIncoming")
  }
  
  fun clearPendingEvent() {
    pendingEventName = null
    pendingPhoneNumber = null
    pendingIsIncoming = null
  }

  private fun registerCloseCallReceiver() {
    closeCallReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          Log.d(TAG, "[MainActivity] Received close call event")
          sendEventToReactNative("CallEnded", emptyMap())
        }
      }

    val filter = IntentFilter(ACTION_CLOSE_CONNECTED_CALL)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(closeCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      registerReceiver(closeCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(closeCallReceiver, filter)
    }
    Log.d(TAG, "[MainActivity] Registered close call receiver")
  }

  private fun registerCallAnsweredReceiver() {
    callAnsweredReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          val receiveTime = System.currentTimeMillis()
          Log.d(TAG, "[MainActivity] ⏱️ Received CALL_ANSWERED broadcast at: $receiveTime")
          
          // Send event to React Native immediately
          Log.d(TAG, "[MainActivity] 🔄 Sending CallAnswered event to React Native")
          sendEventToReactNative("CallAnswered", emptyMap())
          val sendTime = System.currentTimeMillis()
          Log.d(TAG, "[MainActivity] ✅ CallAnswered event sent at: $sendTime")
        }
      }

    val filter = IntentFilter(ACTION_CALL_ANSWERED)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(callAnsweredReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      registerReceiver(callAnsweredReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(callAnsweredReceiver, filter)
    }
    Log.d(TAG, "[MainActivity] Registered call answered receiver")
  }

  private fun registerShowConnectedCallReceiver() {
    showConnectedCallReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          val phoneNumber = intent?.getStringExtra("phone_number") ?: ""
          val isIncoming = intent?.getBooleanExtra("is_incoming", false) ?: false
          Log.d(TAG, "[MainActivity] 📡 Received SHOW_CONNECTED_CALL broadcast: $phoneNumber (incoming=$isIncoming)")
          
          // Store as pending event and send
          if (phoneNumber.isNotEmpty()) {
            val params = mutableMapOf<String, Any>(
              "phoneNumber" to phoneNumber,
              "isIncoming" to isIncoming
            )
            storePendingEvent("ConnectedCallScreen", params)
            
            // Schedule delayed send attempts
            schedulePendingEventSend()
          }
        }
      }

    val filter = IntentFilter(ACTION_SHOW_CONNECTED_CALL)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(showConnectedCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      registerReceiver(showConnectedCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(showConnectedCallReceiver, filter)
    }
    Log.d(TAG, "[MainActivity] Registered show connected call receiver")
  }

  private fun schedulePendingEventSend() {
    val pendingEvent = pendingEventName
    if (pendingEvent != null) {
      Log.d(TAG, "[MainActivity] Scheduling pending event send: $pendingEvent")
      // Retry with increasing delays
      val delays = longArrayOf(500, 1000, 2000, 3000)
      for (delay in delays) {
        Handler(Looper.getMainLooper()).postDelayed({
          val eventName = pendingEventName
          if (eventName != null) {
            Log.d(TAG, "[MainActivity] Delayed send attempt (${delay} ms): $eventName")
            // Store in local variables to avoid smart cast issues
            val phoneNumber = pendingPhoneNumber
            val isIncoming = pendingIsIncoming
            if (eventName == "ConnectedCallScreen" && phoneNumber != null) {
              val params = mutableMapOf<String, Any>(
                "phoneNumber" to phoneNumber
              ).apply {
                if (isIncoming != null) {
                  put("isIncoming", isIncoming)
                }
              }
              sendEventToReactNative(eventName, params)
            } else {
              sendEventToReactNative(eventName, emptyMap())
            }
          }
        }, delay)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    closeCallReceiver?.let { unregisterReceiver(it) }
    callAnsweredReceiver?.let { unregisterReceiver(it) }
    showConnectedCallReceiver?.let { unregisterReceiver(it) }
    reactEventListener?.let { reactInstanceManager.removeReactInstanceEventListener(it) }
    Log.d(TAG, "[MainActivity] Unregistered receivers")
  }
  
  override fun onResume() {
    super.onResume()
    
    Log.d(TAG, "[MainActivity] onResume - checking for pending events, pendingEventName=$pendingEventName")

    // Mark the app as in the foreground for push voice announcements.
    PushVoiceAnnouncer.setAppResumed(true)
    PushMessageReceiver.clearPushNotifications(this)
    PushWebSocketService.startFromPrefs(this)
    
    // Check if we have pending events to send when activity resumes
    // This is a backup in case ReactInstanceEventListener didn't fire
    if (pendingEventName != null) {
      schedulePendingEventSend()
    }
  }

  override fun onPause() {
    super.onPause()
    // Mark the app as no longer in the foreground for push voice announcements.
    PushVoiceAnnouncer.setAppResumed(false)
  }
  
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    
    Log.d(TAG, "[MainActivity] onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }
  
  companion object {
    private const val TAG = "MainActivity"
    const val ACTION_CLOSE_CONNECTED_CALL = "com.calrodor.calllogapp.CLOSE_CONNECTED_CALL"
    const val ACTION_CALL_ANSWERED = "com.calrodor.calllogapp.CALL_ANSWERED"
    const val ACTION_SHOW_CONNECTED_CALL = "com.calrodor.calllogapp.SHOW_CONNECTED_CALL"
    const val CALL_BACK_COMPONENT = "com.calrodor.calllogapp.CallBackAlias"
    
    var pendingEventName: String? = null
    var pendingPhoneNumber: String? = null
    var pendingIsIncoming: Boolean? = null
  }
}
