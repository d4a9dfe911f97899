// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react

/** An application that hosts React Native. */
interface ReactApplication {
  val reactHost: ReactHost
}
