/*
 * Builds the app's React host once, on first access, and forwards Android application lifecycle
 * events to Expo modules. The host's package list combines the autolinked packages from
 * PackageList with native packages registered by hand. onCreate sets the release level, loads
 * React Native, and then notifies Expo. Configuration changes are forwarded the same way.
 */
package com.calrodor.calllogapp

import android.app.Application
import android.content.res.Configuration

import com.calrodor.calllogapp.push.UnifiedPushModulePackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * The lazy delegate runs this block once. Any package added to the list must be registered here
   * to be reachable from JS.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // CallLog 모듈 수동 등록
          add(CallLogPackage())
          add(CallPackage())
          add(PhoneAccountPackage())
          add(DefaultDialerPackage())
          add(ServiceManagerPackage())
          add(InstallInfoPackage())
          add(BpkWhisperPackage())
          add(SherpaPackage())
          add(ApkInstallerPackage())
          add(NotificationModulePackage())
          add(PpOcrPackage())
          add(FileOpenerPackage())

          // PDF 페이지를 한 페이지씩 PNG 로 렌더 — getPageCount / renderPage
          add(PdfRendererPackage())

          add(UnifiedPushModulePackage())
          add(PrintPackage())
          add(ConferenceMediaPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable" uppercases to "STABLE". valueOf throws IllegalArgumentException when no
        // constant matches, and the catch falls back to STABLE, so the result is STABLE either
        // way.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Expo is notified only after the base class and React Native loading have run.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules receive the new configuration after the base Application has handled it.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
