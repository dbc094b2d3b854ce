/*
 * Each public call turns its arguments into a name/value map with query and passes it to call.
 * call adds the app id, appends the query signed with AppInfo.appKey to the configured service
 * address, performs the GET and returns the parsed JSON. Transport and parse failures, and any
 * code other than S_OK, all surface as ObraTixExceptionCode, so callers get either a usable answer
 * or that exception. Sign-in answers are mapped by auth into an ObraTixAuth, and createOrder also
 * records the signature on the request before sending it.
 */
package com.obratix.android.api;

import android.content.Context;
import android.net.Uri;

import com.fenvitra.qwmx.bili.R;
import com.obratix.android.data.AppInfo;
import com.obratix.android.helper.PayRequest;

import org.json.JSONObject;

/**
 * The account and order service. Every request is a GET to the address in the
 * obratix_service_url setting, carries the app id and is signed with the app key; the answer is a
 * JSON object whose code is 0 on success.
 */
public class ObraTixAuthApi {

    /**
     * Each call uses a fresh client, and the finally shuts down its connection manager whether the
     * request succeeded or threw.
     */
    private static JSONObject call(Context context, String path, ObraTixHttpQueryMap query) throws ObraTixExceptionCode {
        JSONObject json;
        EasyHttpClient client = new EasyHttpClient(null, null);
        try {
            query.put("appkey", AppInfo.appId);
            Uri.Builder builder = Uri.parse(context.getString(R.string.obratix_service_url) + path).buildUpon();
            query.appendToUri(builder, AppInfo.appKey);
            json = client.executeGetForJSONObject(builder.build().toString());
        } catch (Exception e) {
            throw new ObraTixExceptionCode(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        // An answer without a code counts as E_SERVER_INTERNAL_ERROR, so it fails instead of
        // passing as success.
        int code = json.optInt("code", ObraTixExceptionCode.E_SERVER_INTERNAL_ERROR);
        if (code != ObraTixExceptionCode.S_OK) {
            throw new ObraTixExceptionCode(code, ObraTixExceptionCode.getErrorMessage(code));
        }
        return json;
    }

    /**
     * optString gives an empty string for any missing field, so a partial answer still yields an
     * object.
     */
    private static ObraTixAuth auth(JSONObject json) {
        ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = json.optString("mid");
        auth.mUName = json.optString("uname");
        auth.mAccessKey = json.optString("access_key");
        auth.mExpires = json.optString("expires");
        auth.mAvatar = json.optString("face");
        auth.mBig_Avatar = json.optString("big_face");
        return auth;
    }

    /**
     * pairs alternate name and value, so their count must be even; an odd count reads past the end
     * of the array. A null value is sent as empty: query("email", null) maps email to "".
     */
    private static ObraTixHttpQueryMap query(String... pairs) {
        ObraTixHttpQueryMap query = new ObraTixHttpQueryMap();
        for (int i = 0; i < pairs.length; i += 2) {
            query.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return query;
    }

    public static ObraTixAuth login(Context context, String username, String password) throws ObraTixExceptionCode {
        return auth(call(context, "/api/login", query("username", username, "pwd", password)));
    }

    public static ObraTixAuth register(Context context, String username, String password, String email) throws ObraTixExceptionCode {
        return auth(call(context, "/api/register", query("username", username, "pwd", password, "email", email)));
    }

    public static ObraTixAuth activate(Context context, String accessKey, String code) throws ObraTixExceptionCode {
        return auth(call(context, "/api/activate", query("access_key", accessKey, "code", code)));
    }

    /** Signs in with the access key that the partner app's authorisation gave. */
    public static ObraTixAuth authorize(Context context, String accessKey) throws ObraTixExceptionCode {
        return auth(call(context, "/api/authorize", query("access_key", accessKey)));
    }

    public static ObraTixAuth refreshToken(Context context, String refreshToken) throws ObraTixExceptionCode {
        return auth(call(context, "/api/refresh", query("refresh_token", refreshToken)));
    }

    /**
     * Only the code check matters here; the answer body is discarded.
     */
    public static void notifyZone(Context context, String uid, String token, String serverId, String serverName, String roleId, String roleName) throws ObraTixExceptionCode {
        call(context, "/api/zone", query("uid", uid, "access_key", token, "server_id", serverId,
                "server_name", serverName, "role_id", roleId, "role_name", roleName));
    }

    /** Creates the order; request.sign is its signature. Answers the service's trade number. */
    public static String createOrder(Context context, PayRequest request) throws ObraTixExceptionCode {
        // appkey is already in the map here, so the signature covers it; call later puts the same
        // value under the same name.
        ObraTixHttpQueryMap query = query("uid", String.valueOf(request.uid), "username", request.username,
                "role", request.role, "out_trade_no", request.out_trade_no, "channel_id", request.channel_id,
                "merchant_id", request.merchant_id, "version", request.version,
                "money", String.valueOf(request.money), "game_money", String.valueOf(request.game_money),
                "access_key", request.token, "game_id", request.game_id, "zone_id", request.zone_id,
                "timestemp", String.valueOf(request.timestemp), "item_name", request.item_name,
                "item_desc", request.item_desc, "extension_info", request.extension_info,
                "appkey", AppInfo.appId);
        try {
            // A signing failure is wrapped like a transport failure, and the order is never sent.
            request.sign = query.getSignedQuery(AppInfo.appKey).signature;
        } catch (Exception e) {
            throw new ObraTixExceptionCode(e);
        }
        // An answer without trade_no yields an empty string, not an exception.
        return call(context, "/api/pay/create", query).optString("trade_no");
    }

    /** Asks the billing side whether the order was paid. */
    public static boolean isOrderPaid(Context context, String token, String tradeNo) throws ObraTixExceptionCode {
        // A missing paid field reads as false, which means unpaid.
        return call(context, "/api/pay/query", query("access_key", token, "trade_no", tradeNo)).optBoolean("paid");
    }
}
