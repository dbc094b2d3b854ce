/*
 * Answers one request from SDK code inside a short-lived activity and then closes itself. It reads
 * the action extra, with checklogin used when the extra is absent or empty. It builds a JSON reply
 * for checklogin, for obratix_logout, or for any other action, which returns the saved user's
 * details. It then puts that reply in ActivityResultWaiter.resultMap under the CallingPid extra
 * and calls notifyAll on that pid's object from lockMap. Any earlier entry under the same key is
 * removed first.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.obratix.android.data.LoginStore;
import com.obratix.android.data.UserInfo;
import com.obratix.android.helper.ActivityResultWaiter;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.LayoutRes;
import com.obratix.android.utils.LogUtils;

import org.json.JSONObject;

public class LoadingActivity extends Activity {
   private Bundle extras;
   private Context context;
   /**
    * The key that pairs this activity with its caller in both maps; it is 0 when the extra is
    * absent.
    */
   private int callingPid;

   protected void onCreate(Bundle savedInstanceState) {
      JSONObject logoutResult = null;
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(LayoutRes.loading);
      this.extras = this.getIntent().getExtras();
      this.callingPid = this.extras.getInt("CallingPid", 0);
      String action = this.extras.getString("action");
      if(action == null || action.equals("")) {
         action = "checklogin";
      }

      this.context = this;
      ActivityResultWaiter.resultMap.remove(Integer.valueOf(this.callingPid));
      JSONObject checkResult = null;
      try {
         checkResult = new JSONObject();
         checkResult.put("result", -1);
         checkResult.put("error_msg", "用户未登录或登录已超时");
         checkResult.put("error_code", 3001);
      } catch (Exception e) {
         LogUtils.printExceptionStackTrace(e);
      }

      String reply;
      if(action.equalsIgnoreCase("checklogin")) {
         try {
            checkResult = new JSONObject();
            // logined is written as the string form of the boolean. If the check throws, the reply
            // is still result 1 with logined false, so the caller sees not-logged-in rather than
            // an error.
            boolean loggedIn = SdkUtils.isLoggedIn(this.context);
            checkResult.put("result", 1);
            checkResult.put("logined", String.valueOf(loggedIn));
            reply = checkResult.toString();
         } catch (Exception e) {
            try {
               checkResult = new JSONObject();
               checkResult.put("result", 1);
               checkResult.put("logined", "false");
            } catch (Exception e1) {
               LogUtils.printExceptionStackTrace(e1);
            }
            reply = checkResult.toString();
         }
      } else if(action.equalsIgnoreCase("obratix_logout")) {
         // The store is touched only when a user is logged in; otherwise the reply is error 3001
         // and the store is left as it is.
         if(SdkUtils.isLoggedIn(this.context)) {
            try {
               // Clear the stored login, keeping the user name and a remembered password
               LoginStore store = new LoginStore(this.context);
               String username = store.getValue("username");
               store.getValue("uid");
               boolean rememberPassword = Boolean.parseBoolean(store.getValue("remember_password"));
               // Example: user u1 with remember_password true keeps username, password,
               // original_password and remember_password after the clear; with false, only
               // username is written back.
               if(rememberPassword) {
                  String password = store.getValue("password");
                  store.clear();
                  store.putValue("original_password", password);
                  store.putValue("password", password);
                  store.putValue("remember_password", String.valueOf(rememberPassword));
               } else {
                  store.clear();
               }

               // A null or empty user name is not written back.
               if(username != null && !username.equals("")) {
                  store.putValue("username", username);
               }

               logoutResult = new JSONObject();
               // result is the string 1 here, while the failure replies use the number -1.
               logoutResult.put("result", "1");
               logoutResult.put("tips", "注销成功");
            } catch (Exception e) {
               LogUtils.printExceptionStackTrace(e);
               try {
                  logoutResult = new JSONObject();
                  logoutResult.put("result", -1);
                  logoutResult.put("error_msg", "注销失败");
                  logoutResult.put("error_code", 3003);
               } catch (Exception e1) {
                  LogUtils.printExceptionStackTrace(e1);
               }
            }
         } else {
            try {
               logoutResult = new JSONObject();
               logoutResult.put("result", -1);
               logoutResult.put("error_msg", "用户未登录或登录已超时");
               logoutResult.put("error_code", 3001);
            } catch (Exception e) {
               LogUtils.printExceptionStackTrace(e);
            }
         }

         reply = logoutResult.toString();
      } else {
         try {
            // userInfo is loaded before the login check, so a failed load reaches the catch and
            // gives error 3002 even for a logged-out user.
            UserInfo userInfo = SdkUtils.loadUserInfo(this.context);
            if(SdkUtils.isLoggedIn(this.context)) {
               JSONObject userJson = new JSONObject();
               userJson.put("result", "1");
               userJson.put("uid", userInfo.uid);
               userJson.put("username", userInfo.username);
               userJson.put("access_token", userInfo.accessToken);
               userJson.put("avatar", userInfo.avatar);
               userJson.put("s_avatar", userInfo.smallAvatar);
               userJson.put("expire_times", userInfo.expireTimes);
               userJson.put("refresh_token", userInfo.refreshToken);
               userJson.put("last_login_time", userInfo.lastLoginTime);
               reply = userJson.toString();
            } else {
               JSONObject userJson = new JSONObject();
               userJson.put("result", -1);
               userJson.put("error_msg", "用户未登录或登录已超时");
               userJson.put("error_code", 3002);
               reply = userJson.toString();
            }
         } catch (Exception e) {
            JSONObject userJson = new JSONObject();
            try {
               userJson.put("result", -1);
               userJson.put("error_msg", "用户未登录或登录已超时");
               userJson.put("error_code", 3002);
            } catch (Exception e1) {
               LogUtils.printExceptionStackTrace(e1);
            }
            reply = userJson.toString();
         }
      }

      // Hand the reply to the waiting caller and wake it up
      ActivityResultWaiter.resultMap.put(this.callingPid, reply);
      // notifyAll needs the object's monitor, hence the synchronized block. If no lock is
      // registered for this pid, synchronized throws a NullPointerException, which the catch logs,
      // and the reply stays in the map with no wake-up.
      Integer lock = (Integer)ActivityResultWaiter.lockMap.get(this.callingPid);

      try {
         synchronized(lock) {
            lock.notifyAll();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The activity finishes in every path that reaches here, straight after replying.
      this.finish();
   }

   /**
    * A press more than the window touch slop outside the decor view is consumed, so the default
    * handling, which can finish the activity on an outside touch, does not run. Example: with a
    * slop of 16, a press at x = -20 returns true. Every other event goes to the default handling.
    */
   public boolean onTouchEvent(MotionEvent event) {
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
         int x = (int)event.getX();
         int y = (int)event.getY();
         int touchSlop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
         View decorView = this.getWindow().getDecorView();
         // Consume touches outside the window
         if(x < -touchSlop || y < -touchSlop || x > decorView.getWidth() + touchSlop || y > decorView.getHeight() + touchSlop) {
            return true;
         }
      }

      return super.onTouchEvent(event);
   }
}
