/*
 * Mutable holder of one account's saved details; the payment page reads its accessToken as the
 * order's token.
 */
package com.obratix.android.data;

public final class UserInfo {
   public int uid;
   public String username;
   public String nickname;
   public String password;
   public String accessToken;
   public String refreshToken;
   public String avatar;
   public String smallAvatar;
   public long lastLoginTime;
   public long expireTimes;
   public String activationCode;
}
