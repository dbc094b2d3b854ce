/*
 * Holds the SDK's app settings in static fields shared by the whole process. init must run before
 * other code reads them. It stores the merchant, app, server and key values passed in, reads this
 * package's version name, sets the distributor from a cached file or an asset, and computes the
 * device id. Until init runs, only the distributor has a value, the default set in the static
 * block.
 */
package com.obratix.android.data;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obratix.android.helper.SdkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class AppInfo {
   public static String appVersion;
   public static String merchantId;
   public static String appId;
   public static String serverId;
   public static String deviceId;
   public static String distributor;
   public static String extraParam;
   public static String appKey;

   static {
      distributor = "bili";
   }

   /**
    * Returns an empty string when the package manager cannot find this app's own package.
    */
   private static String getVersionName(Context context) {
      PackageManager packageManager = context.getPackageManager();
      String versionName = "";

      try {
         versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
         return versionName;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         return versionName;
      }
   }

   public static void init(Context context, String merchantIdValue, String appIdValue, String serverIdValue, String appKeyValue) {
      distributor = "bili";
      merchantId = merchantIdValue;
      appId = appIdValue;
      serverId = serverIdValue;
      appVersion = getVersionName(context);
      appKey = appKeyValue;
      String savedDistributor = readDistributor(context);
      // Only a null from readDistributor falls back to the default. An empty first line yields an
      // empty string, and that empty value is kept.
      distributor = savedDistributor == null ? "bili" : savedDistributor;
      deviceId = SdkUtils.getDeviceId2(context);
   }

   // Reads the distributor from the cached file, or from assets on first run (and caches it);
   // null when neither can be read, so that init falls back to "bili"
   private static String readDistributor(Context context) {
      String distributorName = null;

      try {
         String filesDir = context.getFilesDir().getAbsolutePath();
         // Example: with files dir /data/x/files and package a.b, the path is
         // /data/x/files/ObraTix/a.b/distributor.txt.
         String path = filesDir + "/ObraTix" + "/" + context.getPackageName() + "/" + "distributor.txt";
         File file = new File(path);
         if(!file.exists()) {
            BufferedReader assetReader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("distributor.txt")));
            String assetLine = assetReader.readLine();
            distributorName = assetLine == null ? "" : assetLine;
            assetReader.close();
            // The cache is written only when mkdirs creates the directory in this call and
            // createNewFile succeeds. If the directory already exists, nothing is written, and a
            // later call reads the asset again.
            if(file.getParentFile().mkdirs() && file.createNewFile()) {
               BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "utf8"));
               writer.write(distributorName);
               writer.close();
            }
         } else {
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf8"));
            String fileLine = fileReader.readLine();
            distributorName = fileLine == null ? "" : fileLine;
            fileReader.close();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return distributorName;
   }
}
