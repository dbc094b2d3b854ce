/*
 * Decodes with Android's default flags and encodes with NO_WRAP, giving one line without breaks.
 */
package com.obratix.android.utils;

import android.util.Base64;

public final class Base64Utils {
   public static byte[] decode(String text) {
      return Base64.decode(text, Base64.DEFAULT);
   }

   public static byte[] encode(byte[] data) {
      return Base64.encode(data, Base64.NO_WRAP);
   }
}
