/*
 * Logging helpers that stay silent unless the public DEBUG flag, false by default, is set; d logs
 * under a fixed tag, while i takes the caller's tag.
 */
package com.obratix.android.utils;

import android.util.Log;

public final class LogUtils {
   private static final String TAG = "ObraTix";
   public static boolean DEBUG = false;

   public static void d(String msg) {
      if(DEBUG) {
         Log.d(TAG, msg);
      }
   }

   public static void i(String tag, String msg) {
      if(DEBUG) {
         Log.i(tag, msg);
      }
   }

   public static void printExceptionStackTrace(Exception e) {
      if(DEBUG) {
         e.printStackTrace();
      }
   }
}
