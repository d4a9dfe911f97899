// Stand-in for Expo's Android modules (expo.modules), which no registry serves: the host part only,
// for the members this app calls.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Makes the application's ReactHost from its package list. */
object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
