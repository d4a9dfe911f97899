// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.common;

/** Release level of React Native's feature flags. */
public enum ReleaseLevel {
  STABLE
}
