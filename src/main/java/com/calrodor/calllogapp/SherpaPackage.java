/*
 * Registers SherpaModule with React Native: createNativeModules returns a one-element list holding
 * a new module built on the given React context.
 */
package com.calrodor.calllogapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class SherpaPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new SherpaModule(reactContext));
    }
}
