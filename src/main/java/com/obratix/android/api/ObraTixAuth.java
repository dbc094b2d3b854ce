package com.obratix.android.api;

/**
 * A sign-in answered by the service: user id, nickname, access key, its expiry (epoch seconds) and
 * the avatars.
 */
public class ObraTixAuth {
    public String mMid;
    public String mUName;
    public String mAccessKey;
    public String mExpires;
    public String mAvatar;
    public String mBig_Avatar;
}
