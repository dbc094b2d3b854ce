/*
 * Adapts the game shell to the ObraTix channel SDK. InitSDK builds the SDK client from fixed
 * merchant, app and partition values and the inherited handler, then signals
 * CHANNEL_SDK_INIT_SUCCESS; LoginSDK, PaySDK and NotifyZone all go through that client, so InitSDK
 * must run first. A successful login stores the token and uid in inherited fields and posts
 * CHANNEL_LOGIN_COMPLETE to the view's handler, and PaySDK depends on that uid. A successful
 * payment reaches the native engine through notifyPaySuccess.
 */
package com.fenvitra.xxsfjl;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obratix.android.ObraTix;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.utils.LogUtils;
import com.fenvitra.xxsfjl.splash.ReadSplashService;

import org.cs.lib.CrazySpriteLib;
import org.cs.lib.CrazySpriteView;

public class XxsAppDJ extends XxsApp {
	private static final String TAG = XxsAppDJ.class.getCanonicalName();
	/**
	 * Static reference to the running instance, assigned before super.onCreate so anything reached
	 * from the parent's setup already sees it.
	 */
	public static XxsAppDJ xxsdj = null ;


	//sdk配置信息
	private static final int mPlatformID = 88 ;		
	/**
	 * These three values and the platform ID are only handed out through GetPlatformID and
	 * GetParam1 to GetParam3.
	 */
	private static final int mPlatformParam1 = 121 ;
	private static final int mPlatformParam2 = 2 ;
	private static final int mPlatformParam3 = 121 ;
	
	public static boolean mWaitingLogin = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	xxsdj = this ;
    	super.onCreate(savedInstanceState);

    }
    
   
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
    
	private String merchant_id; 	//商户ID
	private String server_id;		//游戏分区ID
	private String server_name; 	//游戏分区名称
	private String sdkUserName ;
    private ObraTix gameSdk;
    private String app_id ;		//游戏ID
    private String app_key;		//游戏秘钥
    @Override
	protected void InitSDK() {
		// The blocking, non-cancelable progress dialog is created only when auto-login is off and
		// no dialog exists yet.
		if (!mEnableAutoLogin)
		if(mWaitNetDialog==null)
		{
			mWaitNetDialog = ProgressDialog.show(xxs, "", "正在连接登录服务器...", true);
			mWaitNetDialog.setCancelable(false);
		}
		
		merchant_id = "YOUR_MERCHANT_ID"; 	//商户ID
		app_id = "YOUR_APP_ID";		//游戏ID
		server_id = "50"; 	//游戏分区ID
		server_name = "蔷薇梦想1区"; 	//游戏分区名称
		app_key = "YOUR_APP_KEY";
		
		// The inherited handler is passed to the SDK, and the same handler receives the
		// init-success message posted right after.
		gameSdk = ObraTix.initialize(true, this, merchant_id, app_id, server_id,app_key, handler);
		
		
		
		
		Message msg = handler.obtainMessage(CHANNEL_SDK_INIT_SUCCESS);
	    handler.sendMessage(msg);
	}

	@Override
	protected void LoginSDK() {
		
		// Login runs only with a connected network; otherwise the user gets the network settings
		// prompt and no login is attempted.
		if (!isNetworkAvailable())
		{
			alertNewworkDisconnect();
		}
		else
		{
		
			gameSdk.login(new CallbackListener() {

	            @Override
	            public void onSuccess(Bundle data) {
	                LogUtils.d("onSuccess");
	                String uid = data.getString("uid");
	                String userName  = data.getString("username");
	                String access_token = data.getString("access_token");
	                String expire_times = data.getString("expire_times");
	                String refresh_token = data.getString("refresh_token");
	                String nickname = data.getString("nickname");
	                
	                // The access token becomes the session id, and mUid must stay numeric because
	                // PaySDK parses it with Integer.parseInt.
	                mSid = access_token;
	                mUid = uid;
	                sdkUserName = userName;
	                Message msg = new Message();
					msg.what = CHANNEL_LOGIN_COMPLETE;
					// The login-complete message is dropped if the view's handler does not exist
					// yet, and send failures are only printed.
					if (CrazySpriteView.handler != null)
					{
						try
						{
							CrazySpriteView.handler.sendMessage(msg);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
	            }

	            @Override
	            public void onFailed(ObraTixError error) {
	                LogUtils.d("onFailed\n" +
	                                "ErrorCode : " + error.getErrorCode() + "\n" +
	                                "ErrorMessage : " + error.getErrorMessage()
	                );
	            }

	            @Override
	            public void onError(ObraTixError error) {
	                LogUtils.d("onError\n" +
	                                "ErrorCode : " + error.getErrorCode() + "\n" +
	                                "ErrorMessage : " + error.getErrorMessage()
	                );
	            }
	        });
		
		}
	}

	@Override
	protected void PaySDK(String orderID, String customInfo, String szuid, String waresId, int price,int amount,
			String roleName, String roleID, int roleLevel, int serverid,
			String ServerName, int gold, int viplevel,String familyname) {
		// Needs a prior successful login, because a null or non-numeric mUid makes parseInt throw.
		// The price is passed twice, scaled by 100 and by 10, so price 6 gives 600 and 60; the
		// partition comes from the InitSDK field, not serverid.
		gameSdk.pay(Integer.parseInt(mUid), sdkUserName, roleName, server_id, price * 100, price * 10, orderID, ServerName, familyname, customInfo,
            new OrderCallbackListener() {
                @Override
                public void onSuccess(String out_trade_no, String bs_trade_no) {
                    notifyPaySuccess() ;
                }

                @Override
                public void onFailed(String out_trade_no, ObraTixError error) {
                }

                @Override
                public void onError(String out_trade_no, ObraTixError error) {
                }
            });
		
	}

	@Override
	protected void UserCenterSDK() {
    
	}

	@Override
	protected void QuitSDK() {
	}

	@Override
	protected int GetPlatformID() {
		return mPlatformID;
	}

	@Override
	protected int GetParam1() {
		return mPlatformParam1 ;
	}

	@Override
	protected int GetParam2() {
		return mPlatformParam2;
	}
	@Override
	protected int GetParam3() {
		return mPlatformParam3;
	}

	@Override
	protected void ShareContext(String cont) {
		Log.d("1212", cont) ;
		Message msg = handler.obtainMessage(CHANNEL_SENDWEIBO_SUCCESS);				
		msg.obj = cont ;
		handler.sendMessage(msg);
	}
	@Override
	protected void NotifyZone(String zoneid, String zoneName, String roleid, String rolename) {
		// Reports the partition fixed in InitSDK, not the zone passed in, together with the given
		// role id and name.
		gameSdk.notifyZone(server_id, server_name, roleid, rolename);
		
	}
	
	
	private void notifyPaySuccess() {
		String code = mGameOrderID ;
		// Joins the wares and order ids with the engine's "@#(" separator, so ids "w1" and "o9"
		// give "w1@#(o9".
		String wml = String.format("%s@#(%s", mWaresID, mOrderID);	
		CrazySpriteLib.nativeNotifyPaySuccess(code, wml);
	}
	private void WeiXinInit() 
	{
	}

	@Override
	protected int getSplashCount() {
		// Zero when the splash list has not been loaded.
		if (ReadSplashService.splashList != null)
		{
			return ReadSplashService.splashList.size() ;
		}
		return 0 ;
	}
	@Override
	protected String getSplashImageAt(int at) {
		String imgName = "" ;
		// Any failure, such as a null list or an index out of range, yields an empty name.
		try
		{
			imgName = ReadSplashService.splashList.get(at) ;
		}
		catch(Exception e)
		{
			
		}
		return imgName ;
	}
}
