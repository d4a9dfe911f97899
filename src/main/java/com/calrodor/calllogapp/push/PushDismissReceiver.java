/*
 * On any broadcast it receives, such as a push notification's delete intent, it reschedules the
 * debounced recount of the group summary notification.
 */
package com.calrodor.calllogapp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushDismissReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PushMessageReceiver.scheduleGroupSummaryUpdate(context);
  }
}
