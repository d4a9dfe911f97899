package com.calrodor.calllogapp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Подавление push о «своей» видеоконференции прямо в фоновом процессе.
 *
 * Источник правил — зеркало настроек в SharedPreferences ("bpk_push" / "ownConfFilter"):
 * массив own[], activeRoom и каскад настроек conferences -> groups -> global.
 *
 * Fail-open: если зеркало не прочиталось/повреждено, пуш показываем обычно.
 */
public final class OwnConferenceFilter {
  private static final String TAG = "OwnConfFilter";

  private OwnConferenceFilter() {}

  /**
   * Returns true only for an own conference whose effective setting is off. A missing id, a
   * missing mirror or any thrown exception gives false.
   */
  static boolean shouldSuppress(Context context, String conferenceId, String groupId) {
    try {
      if (conferenceId == null || conferenceId.isEmpty()) return false;
      SharedPreferences mirror = context.getSharedPreferences("bpk_push", Context.MODE_PRIVATE);
      String json = mirror.getString("ownConfFilter", null);
      if (json == null || json.isEmpty()) return false;
      org.json.JSONObject state = new org.json.JSONObject(json);

      // Условие 1: конференция своя — есть в массиве own[] или это activeRoom.
      boolean isOwn = false;
      org.json.JSONArray own = state.optJSONArray("own");
      if (own != null) {
        for (int i = 0; i < own.length(); i++) {
          // String.valueOf lets a numeric entry match, so 42 matches "42".
          if (conferenceId.equals(String.valueOf(own.opt(i)))) { isOwn = true; break; }
        }
      }
      // The isNull check keeps a JSON null activeRoom from being read as text.
      if (!isOwn && !state.isNull("activeRoom")) {
        String activeRoom = state.optString("activeRoom", null);
        if (activeRoom != null && !activeRoom.isEmpty() && conferenceId.equals(activeRoom)) isOwn = true;
      }
      if (!isOwn) return false;

      // Условие 2: настройка уведомления для этой конференции,
      // затем каскад group -> global.
      org.json.JSONObject conferences = state.optJSONObject("conferences");
      if (conferences != null && conferences.has(conferenceId)) {
        // A value that is not a boolean throws and ends in the fail-open catch.
        return !conferences.getBoolean(conferenceId);
      }
      if (groupId != null && !groupId.isEmpty()) {
        org.json.JSONObject groups = state.optJSONObject("groups");
        if (groups != null && groups.has(groupId)) return !groups.getBoolean(groupId);
      }
      // With no conference, group or global entry, global counts as false, so an own conference is
      // suppressed.
      return !state.optBoolean("global", false);
    } catch (Exception e) {
      Log.w(TAG, "mirror parse failed, fail-open: " + e.getMessage());
      return false;
    }
  }
}
