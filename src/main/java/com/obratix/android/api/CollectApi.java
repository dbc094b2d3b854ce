package com.obratix.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenvitra.qwmx.bili.R;
import com.obratix.android.helper.HttpClientHelper;
import com.obratix.android.data.LoginStore;
import com.obratix.android.utils.ActivityUtils;
import com.obratix.android.utils.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class CollectApi {
    public Context context;
    private ActivityUtils deviceInfo;
    public String model = "";
    public String net = "5";
    public String operator = "5";
    public String pf_ver = "";
    private RequestParams params;
    private AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
        }

        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            super.onSuccess(statusCode, headers, response);
        }
    };

    public CollectApi(Context context, String server_id, String merchant_id, String app_id, String uid, String type, String ver, String channel_id, String platform) {
        this.context = context;
        this.params = new RequestParams();
        getNetStatus();
        this.params.add("server_id", server_id);
        this.params.add("merchant_id", merchant_id);
        this.params.add("app_id", app_id);
        String cuidstr = new LoginStore(context).getValue("uid");
        if (cuidstr != null && cuidstr.length() > 0) {
            uid = cuidstr;
        }
        if (uid != null) {
            LogUtils.d("collect api pay uid = " + uid);
        }
        this.params.add("uid", uid);
        this.params.add("type", type);
        this.params.add("ver", ver);
        this.params.add("channel_id", channel_id);
        this.params.add("platform", platform);
        this.params.add("net", this.net);
        this.params.add("operators", this.operator);
        this.params.add("model", this.model);
        this.params.add("pf_ver", this.pf_ver);
        this.params.add("sdk_ver", "1.2");
    }

    public void pay(int platform_code, String total_fee, String username, String role, String game_money, String out_trade_no, String subject, int code) {
        this.params.add("res", String.valueOf(platform_code));
        this.params.add("total_fee", String.valueOf(total_fee));
        this.params.add("out_trade_no", out_trade_no);
        this.params.add("username", username);
        this.params.add("role", role);
        this.params.add("subject", subject);
        this.params.add("game_money", String.valueOf(game_money));
        this.params.add("code", String.valueOf(code));
        this.params.add("actionname", "pay");
        LogUtils.d("params:" + this.params.toString());
        HttpClientHelper.sendGetRequest(this.context.getString(R.string.obratix_service_url) + "/collect", this.params, this.responseHandler, null);
    }

    public void login(int platform_code, String account, int code) {
        this.params.add("res", String.valueOf(platform_code));
        if (account != null) {
            this.params.add("account", account);
        }
        this.params.add("code", String.valueOf(code));
        this.params.add("actionname", "login");
        LogUtils.d("params:" + this.params.toString());
        HttpClientHelper.sendGetRequest(this.context.getString(R.string.obratix_service_url) + "/collect", this.params, this.responseHandler, null);
    }

    private void getNetStatus() {
        NetworkInfo info = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        this.deviceInfo = new ActivityUtils(this.context);
        String operator_name = "UNKNOWN";
        JSONObject jsonObj = this.deviceInfo.getDeviceInfo();
        try {
            operator_name = jsonObj.getString("ProvidersName");
        } catch (Exception e) {
        }
        if (!operator_name.equals("UNKNOWN")) {
            if (operator_name.equals("CHINA_MOBILE")) {
                this.operator = "1";
            } else if (operator_name.equals("CHINA_UNICOM")) {
                this.operator = "2";
            } else if (operator_name.equals("CHINA_TELCOM")) {
                this.operator = "3";
            }
        }
        try {
            this.model = jsonObj.getString("model");
        } catch (Exception e) {
        }
        try {
            this.pf_ver = jsonObj.getString("release");
        } catch (Exception e) {
        }
        if (info != null && info.isConnectedOrConnecting()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            this.net = "1";
                            return;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            this.net = "2";
                            return;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            this.net = "3";
                            return;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            this.net = "5";
                            return;
                        default:
                            this.net = "5";
                            return;
                    }
                case ConnectivityManager.TYPE_WIFI:
                    this.net = "4";
                    return;
                default:
                    return;
            }
        }
    }
}
