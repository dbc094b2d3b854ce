/*
 * Reports the chosen server and role to the auth API on a worker thread, using the uid and access
 * token of the user saved on the device. Nothing is sent when no user is saved. An
 * ObraTixExceptionCode from loading or sending is only logged, so the caller gets no result either
 * way.
 */
package com.obratix.android;

import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.data.UserInfo;
import com.obratix.android.helper.SdkUtils;

final class NotifyZoneThread extends Thread {
   private ObraTix sdk;
   private final String serverId;
   private final String serverName;
   private final String roleId;
   private final String roleName;

   NotifyZoneThread(ObraTix sdk, String serverId, String serverName, String roleId, String roleName) {
      this.sdk = sdk;
      this.serverId = serverId;
      this.serverName = serverName;
      this.roleId = roleId;
      this.roleName = roleName;
   }

   public final void run() {
      try {
         UserInfo userInfo = SdkUtils.loadUserInfo(this.sdk.activity);
         if(userInfo != null) {
            ObraTixAuthApi.notifyZone(this.sdk.activity, String.valueOf(userInfo.uid), userInfo.accessToken, this.serverId, this.serverName, this.roleId, this.roleName);
            return;
         }
      } catch (ObraTixExceptionCode e) {
         e.printStackTrace();
      }
   }
}
