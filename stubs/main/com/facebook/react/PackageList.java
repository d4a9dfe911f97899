// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/** The autolinked packages; none are autolinked in this build. */
public class PackageList {
  private final ArrayList<ReactPackage> packages = new ArrayList<>();

  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return packages;
  }
}
