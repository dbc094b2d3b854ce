/*
 * Wraps a PreferenceStore named login, kept under the device id as its namespace, for getting,
 * putting and clearing string login values.
 */
package com.obratix.android.data;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.PreferenceStore;

public final class LoginStore {
   private Context context = null;
   private String namespace;
   private PreferenceStore store;

   public LoginStore(Context context) {
      this.context = context;

      try {
         this.namespace = AppInfo.deviceId;
         // An empty device id is replaced with a freshly computed one. The new id is also written
         // back to AppInfo.deviceId, so later stores use the same namespace.
         if(TextUtils.isEmpty(this.namespace) || this.namespace.length() < 0) {
            AppInfo.deviceId = SdkUtils.getDeviceId2(this.context);
            this.namespace = AppInfo.deviceId;
         }
         this.store = new PreferenceStore(this.context, "login", this.namespace, false);
      } catch (Exception e) {
         // Failures are only logged, and the store field is then left unset.
         LogUtils.printExceptionStackTrace(e);
      }
   }

   public final String getValue(String key) {
      return this.store.get(key);
   }

   public final void clear() {
      this.store.clear();
   }

   public final void putValue(String key, String value) {
      this.store.put(key, value);
   }
}
