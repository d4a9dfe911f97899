/*
 * When it receives any broadcast, it starts the WebSocket push service from saved preferences,
 * ignoring the intent's action and extras.
 */
package com.calrodor.calllogapp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Запускает WebSocket-сервис по сохранённым настройкам.
 */
public class PushRestartReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PushWebSocketService.startFromPrefs(context);
  }
}
