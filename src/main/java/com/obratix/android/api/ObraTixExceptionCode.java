package com.obratix.android.api;

import java.util.HashMap;
import java.util.Map;

public class ObraTixExceptionCode extends Exception {
    public static final Map CODE_MAP = new HashMap();
    public static final int E_ACCESS_DENIED = -403;
    public static final int E_ACCESS_KEY_INVALID = -2;
    public static final int E_ACCOUNT_IS_BANNDED = -102;
    public static final int E_ACCOUNT_IS_NOT_LOGIN = -101;
    public static final int E_ACTIVATION_UNNECESSARY = 500012;
    public static final int E_ACTIVE_COUNT_TRIGGLE_LIMITS = -624;
    public static final int E_API_SIGN_INVALID = -3;
    public static final int E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED = -1;
    public static final int E_CAPTCHA_IS_NOT_MATCH = -105;
    public static final int E_CARD_IS_GIVEN_AWAY = -203;
    public static final int E_COINS_IS_NOT_ENOUGH = -104;
    public static final int E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS = -1008;
    public static final int E_CONTENT_IS_TOO_LONG = -1010;
    public static final int E_CREDITS_IS_NOT_ENOUGH = -103;
    public static final int E_DOCUMENT_IS_NOT_EXISTS = -404;
    public static final int E_EMAIL_EXISTS = 500009;
    public static final int E_EMAIL_FORMAT_ERROR = -621;
    public static final int E_FAIL = -1;
    public static final int E_FAIL_ACTIVATION = 500013;
    public static final int E_FILENAME_IS_NOT_EXISTS = -1003;
    public static final int E_FILESIZE_RROR = -1005;
    public static final int E_FONTSIZE_INVALID = -1006;
    public static final int E_GAME_NOT_ACTIVEABLE = 500001;
    public static final int E_INDEX_IS_EXISTS = -1002;
    public static final int E_INDEX_IS_NOT_EXISTS_ON_DB = -1001;
    public static final int E_INVALD_ACTIVATION = 500010;
    public static final int E_IN_MAINTENANCE = -444;
    public static final int E_LOTTERY_IS_END = -202;
    public static final int E_LOTTERY_IS_NOT_STARTED = -201;
    public static final int E_MD5_ERROR = -1004;
    public static final int E_MODE_INVALID = -1007;
    public static final int E_NOT_MATCHED_ACTIVATION = 500014;
    public static final int E_PASSWORD_ERROR = 500002;
    public static final int E_PASSWORD_IS_LEAKED = -628;
    public static final int E_PASSWORD_RETRIED_TOO_MANY_TIMES = 500004;
    public static final int E_PASSWORD_TOO_SHORT = 500006;
    public static final int E_PLAYTIME_ERROR = -1011;
    public static final int E_REQUEST_ERROR = -400;
    public static final int E_SERVER_INTERNAL_ERROR = -500;
    public static final int E_SYSTEM_ERROR = -501;
    public static final int E_USED_ACTIVATION = 500011;
    public static final int E_USERNAME_EXISTS = 500008;
    public static final int E_USERNAME_FORMAT_ERROR = 500007;
    public static final int E_USERNAME_TOO_LONG = 500005;
    public static final int E_USER_IS_NOT_EXISTS = 500003;
    public static final int E_YOU_HAVE_BEEN_BANNED = -1009;
    public static final int S_OK = 0;
    public int mCode = -1;

    public ObraTixExceptionCode(int code, String message) {
        super(message);
        this.mCode = code;
    }

    public ObraTixExceptionCode(String message) {
        super(message);
    }

    public ObraTixExceptionCode(int code) {
        this.mCode = code;
    }

    public ObraTixExceptionCode(Throwable throwable) {
        super(throwable);
    }

    public static String getErrorMessage(int code) {
        if (CODE_MAP.containsKey(Integer.valueOf(code))) {
            return (String) CODE_MAP.get(Integer.valueOf(code));
        }
        return "未知错误";
    }

    static {
        CODE_MAP.put(Integer.valueOf(E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED), "AppKey不存在或者已封禁");
        CODE_MAP.put(Integer.valueOf(E_ACCESS_KEY_INVALID), "无效的登录Token(登录已过期");
        CODE_MAP.put(Integer.valueOf(E_API_SIGN_INVALID), "无效的API签名(程序错误)");
        CODE_MAP.put(Integer.valueOf(E_ACCOUNT_IS_NOT_LOGIN), "未登录");
        CODE_MAP.put(Integer.valueOf(E_ACCOUNT_IS_BANNDED), "帐号已封禁");
        CODE_MAP.put(Integer.valueOf(E_CREDITS_IS_NOT_ENOUGH), "积分不足(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_COINS_IS_NOT_ENOUGH), "硬币不足(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_CAPTCHA_IS_NOT_MATCH), "与验证码图片不匹配");
        CODE_MAP.put(Integer.valueOf(E_LOTTERY_IS_NOT_STARTED), "抽奖还未开始(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_LOTTERY_IS_END), "抽奖已结束(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_CARD_IS_GIVEN_AWAY), "(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_REQUEST_ERROR), "请求错误(参数不合法,请求方式不正确)");
        CODE_MAP.put(Integer.valueOf(E_ACCESS_DENIED), "拒绝访问(未登录,或用户权限不足)");
        CODE_MAP.put(Integer.valueOf(E_DOCUMENT_IS_NOT_EXISTS), "请求的内容不存在(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_IN_MAINTENANCE), "服务端维护中");
        CODE_MAP.put(Integer.valueOf(E_SERVER_INTERNAL_ERROR), "服务器内部错误");
        CODE_MAP.put(Integer.valueOf(E_SYSTEM_ERROR), "服务器系统错误");
        CODE_MAP.put(Integer.valueOf(E_USERNAME_FORMAT_ERROR), "用户名不合法");
        CODE_MAP.put(Integer.valueOf(E_USERNAME_TOO_LONG), "用户名过长");
        CODE_MAP.put(Integer.valueOf(E_USERNAME_EXISTS), "用户名已存在");
        CODE_MAP.put(Integer.valueOf(E_EMAIL_FORMAT_ERROR), "邮箱格式不合法");
        CODE_MAP.put(Integer.valueOf(E_EMAIL_EXISTS), "邮箱已注册");
        CODE_MAP.put(Integer.valueOf(E_GAME_NOT_ACTIVEABLE), "游戏还未激活(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_ACTIVE_COUNT_TRIGGLE_LIMITS), "激活次数超过限制(网站功能)");
        CODE_MAP.put(Integer.valueOf(E_PASSWORD_RETRIED_TOO_MANY_TIMES), "密码错误次数过多");
        CODE_MAP.put(Integer.valueOf(E_USER_IS_NOT_EXISTS), "不存在此用户");
        CODE_MAP.put(Integer.valueOf(E_PASSWORD_ERROR), "密码错误");
        CODE_MAP.put(Integer.valueOf(E_PASSWORD_IS_LEAKED), "被泄露过的密码");
        CODE_MAP.put(Integer.valueOf(E_INVALD_ACTIVATION), "无效的激活码");
        CODE_MAP.put(Integer.valueOf(E_USED_ACTIVATION), "激活码已被使用");
        CODE_MAP.put(Integer.valueOf(E_ACTIVATION_UNNECESSARY), "该游戏不需要激活");
        CODE_MAP.put(Integer.valueOf(E_FAIL_ACTIVATION), "激活失败，激活码可能已被使用");
        CODE_MAP.put(Integer.valueOf(E_NOT_MATCHED_ACTIVATION), "无效的激活码");
        CODE_MAP.put(Integer.valueOf(E_INDEX_IS_NOT_EXISTS_ON_DB), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_INDEX_IS_EXISTS), " (内部错误)");
        CODE_MAP.put(Integer.valueOf(E_FILENAME_IS_NOT_EXISTS), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_MD5_ERROR), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_FILESIZE_RROR), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_FONTSIZE_INVALID), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_MODE_INVALID), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_YOU_HAVE_BEEN_BANNED), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_CONTENT_IS_TOO_LONG), "(内部错误)");
        CODE_MAP.put(Integer.valueOf(E_PLAYTIME_ERROR), "(内部错误)");
    }
}
