/*
 * Wraps one SharedPreferences file for string reads and writes, and commits each change on the
 * calling thread before the call returns.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the preferences file name_namespace.
 */
public final class PreferenceStore {
   private final SharedPreferences preferences;

   public PreferenceStore(Context context, String name, String namespace, boolean multiProcess) {
      // MODE_MULTI_PROCESS lets the file be re-read when other processes of the app may have
      // written it; otherwise the file is private to the app.
      this.preferences = context.getSharedPreferences(name + "_" + namespace,
            multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
   }

   public String get(String key) {
      // A key that was never stored, or was cleared, reads back as null.
      return this.preferences.getString(key, null);
   }

   public void put(String key, String value) {
      this.preferences.edit().putString(key, value).commit();
   }

   public void clear() {
      this.preferences.edit().clear().commit();
   }
}
