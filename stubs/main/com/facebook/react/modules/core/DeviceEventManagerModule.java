// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.modules.core;

/** Holder of the JavaScript event emitter interface. */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JavaScript module that device events go through. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
