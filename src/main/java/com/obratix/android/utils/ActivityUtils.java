/*
 * Keeps the game's activity in a static field through init. An instance built from a context
 * builds a JSON description of the device.
 */
package com.obratix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityUtils {
   /** The game's activity, kept from before the SDK instance is made. */
   public static Activity activity;
   private final Context context;

   public ActivityUtils(Context context) {
      this.context = context;
   }

   public static void init(Activity gameActivity) {
      activity = gameActivity;
   }

   /**
    * The operator (CHINA_MOBILE, CHINA_UNICOM, CHINA_TELCOM or UNKNOWN), the model and the
    * system release.
    */
   public JSONObject getDeviceInfo() {
      JSONObject info = new JSONObject();
      String providersName = "UNKNOWN";
      try {
         // Only the listed SIM operator codes get a name. Any other code, an empty one, or an
         // exception here such as a missing telephony service leaves UNKNOWN.
         TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
         String operator = tm.getSimOperator();
         if("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)) {
            providersName = "CHINA_MOBILE";
         } else if("46001".equals(operator)) {
            providersName = "CHINA_UNICOM";
         } else if("46003".equals(operator)) {
            providersName = "CHINA_TELCOM";
         }
      } catch (Exception e) {
         LogUtils.printExceptionStackTrace(e);
      }
      // A failed put is logged, and the object is returned with whatever keys were already set.
      try {
         info.put("ProvidersName", providersName);
         info.put("model", Build.MODEL);
         info.put("release", Build.VERSION.RELEASE);
      } catch (JSONException e) {
         LogUtils.printExceptionStackTrace(e);
      }
      return info;
   }
}
