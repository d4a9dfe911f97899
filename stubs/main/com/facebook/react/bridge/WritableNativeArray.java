// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain Java list, readable by the JavaScript side. */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public String getString(int index) {
    return (String) get(index);
  }

  @Override
  public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }

  @Override
  public void pushString(String value) {
    add(value);
  }

  @Override
  public void pushBoolean(boolean value) {
    add(value);
  }

  @Override
  public void pushDouble(double value) {
    add(value);
  }

  @Override
  public void pushMap(WritableMap value) {
    add(value);
  }
}
