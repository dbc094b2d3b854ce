/*
 * Base game activity that, on creation, checks external storage, fills static device-info fields
 * and creates the static ShowDialogHandler, which shows plain, edit-box and exit dialogs on the
 * main thread. Static entry points such as ShowExitGameDialog, showEditBoxDialog and openURL use
 * the static main and handler, so they work only after onCreate has passed the storage check. Exit
 * goes either through the view's renderer flag or straight to ExitGame, and edit-box text reaches
 * native code on the view's event queue. GetDeviceInfo packs the collected fields into one
 * "@#("-separated string.
 */
package org.cs.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.fenvitra.xxsfjl.XxsApp;
import com.fenvitra.xxsfjl.util.DJLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class CrazySpriteActivity extends Activity {
	private static final String TAG = CrazySpriteActivity.class.getCanonicalName(); 
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;
    public static final int HANDLER_SHOW_EXIT_DIALOG = 5;
	/**
	 * Created only in onCreate and only when the storage check passes; stays null otherwise.
	 */
	public static Handler handler = null;
	
	public static int mVersionCode ;			//版本号
	public static String mVersionName ;			//版本显示名
    public static String mModel ;				//手机型号
    public static String mOSVersion ;			//手机系统版本
    public static String mIMEI ;				//手机IMEI
    public static String mOpName ;				//运营商
    public static String mNetworkType ;			//网络类型
    public static String mWifiOrMobile ;		//当前网络连接类型名
    public static String mMobileType ;			//当前移动网络的类型
	
	private boolean checkSDCard()
	{
		String sStat = Environment.getExternalStorageState() ;
		DJLog.d("SDCard", "sdcard stat: " + sStat);
		
		// Any state other than mounted, including read-only, is treated as unusable; a shared
		// state gets the USB-sharing advice, every other state the insert-card advice.
		if (!sStat.equals(android.os.Environment.MEDIA_MOUNTED)) 
		{
			String sNotice = "无法访问SD卡。";
			
			if (sStat.equals(Environment.MEDIA_SHARED))
			{
				sNotice += "请关闭您手机的USB大容量储存设备共享，并断开与计算机的连接后重新启动游戏。";
			}
			else
			{
				sNotice += "请检查您的手机SD卡是否插好。";
			}
			
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(sNotice);
			ab.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        	{
					dialog.dismiss();
	    			System.exit(0);
	        	}
			});
			// The dialog can't be dismissed with back, so its only way out is the button that ends
			// the process.
			ab.setCancelable(false);
			ab.show();
			
			DJLog.d(TAG, "on sdcard error send Runoff") ;
			// Reports runoff code 1 for the storage failure, then returns false so onCreate skips
			// device collection and handler creation.
			XxsApp.xxs.UploatRunOff(1);
			
			return false;
		}
		
		return true;
	}
	
	protected void alertNewworkDisconnect()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage("网络未连接，请设置网络");
		ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
		dialog.dismiss();      
      //进入设置页面
		Intent intent = new Intent("android.settings.SETTINGS");
		startActivityForResult(intent,0);                 
        }
		});
		ab.setNegativeButton("返回", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
			dialog.dismiss();
        }
		});
		
		ab.show();
	}
	
	protected CrazySpriteView mView;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 boolean ret = true;
	 // Back with repeat count 0 opens the exit flow; repeats from a held key are consumed without
	 // opening it again, and all other keys go to the default handling.
	 if (keyCode == KeyEvent.KEYCODE_BACK){
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 ShowExitGameDialog();
		 }
	 }else
	 {
	  ret = super.onKeyDown(keyCode, event);
	 }

	 return ret;
	}
	
	//应用
	public static CrazySpriteActivity main;
	
	public static int GetVersionCode()
	{
		return mVersionCode;
	}
	
	public static String GetVersionName()
	{
		return mVersionName;
	}
	
	public static String GetDeviceID()
	{
		return mIMEI;
	}
	
	public static String GetDeviceInfo()
	{
		// Nine fields in fixed order, joined by "@#("; a null field becomes the text "null", so
		// version "1.0" and code 3 start the string as "1.0@#(3@#(...".
		String ret = mVersionName + "@#(" + 
				mVersionCode + "@#(" + 
				mModel + "@#(" + 
				mOSVersion + "@#(" + 
				mIMEI + "@#(" + 
				mOpName + "@#(" + 
				mNetworkType + "@#(" + 
				mWifiOrMobile + "@#(" + 
				mMobileType;
		return ret;
	}
	
	private void collectDeviceInfo()
	{
    	try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            mVersionName = info.versionName;
            mVersionCode = info.versionCode;
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mModel = Build.MODEL;
            // Falls back to the Wi-Fi MAC address when no device id is available, then to the
            // literal "null" if that is null or empty too, so mIMEI is not null once this block
            // finishes.
            mIMEI = tm.getDeviceId();
            if (mIMEI == null)
            {
            	mIMEI = getLocalMacAddress();	//wifi的mac地址作为唯一codeid
            }
            
            if (mIMEI == null || mIMEI.equals(""))
            {
            	mIMEI = "null";
            }
            
            mOSVersion = Build.VERSION.RELEASE;
            String operator = tm.getSimOperator();
            // Known SIM operator codes map to carrier labels; anything else, including an empty
            // code, gets the generic label.
            if (operator.equals("46000") || operator.equals("46002"))
            {
            	mOpName = "中国移动";
            }
            else if (operator.equals("46001"))
            {
            	mOpName = "中国联通";
            }
            else if (operator.equals("46003"))
            {
            	mOpName = "中国电信";
            }
            else
            {
            	mOpName = "其他运营商";
            }
            
            int networkType = tm.getNetworkType();
            // Only the listed radio types get a name; every other value, such as LTE, falls to the
            // default label.
            switch (networkType) 
            {
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                mNetworkType = "1xRTT";
	                break;
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                mNetworkType = "CDMA";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                mNetworkType = "EDGE";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                mNetworkType = "EVDO_0";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                mNetworkType = "EVDO_A";
	                break;
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                mNetworkType = "GPRS";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                mNetworkType = "HSDPA";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                mNetworkType = "HSPA";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                mNetworkType = "HSUPA";
	                break;
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                mNetworkType = "UMTS";
	                break;
	            default:
	            	mNetworkType = "Unkown Networ type";
	        	    break;
            }

            // Besides warning the user, this call fills mWifiOrMobile and mMobileType for
            // GetDeviceInfo.
            if(!isNetworkAvailable())
            {
            	alertNewworkDisconnect();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	// Only the package lookup failure is caught, and it happens before any field is set,
        	// so all device fields then stay unset.
        	DJLog.e(TAG, "Collect device info exception", e);
        }
	}
	
	public String getLocalMacAddress() 
	{
        WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
	
	protected boolean isNetworkAvailable()
	{
		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only a connected active network counts. Wi-Fi sets mMobileType to "null", mobile sets it
		// to the network's extra info, and any other type leaves the previous mMobileType in
		// place.
		if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
		{
			ret = true;
			mWifiOrMobile = ni.getTypeName();
			if ("WIFI".equals(mWifiOrMobile))
			{
				mMobileType = "null";
			}
			else if ("MOBILE".equals(mWifiOrMobile))
			{
				mMobileType = ni.getExtraInfo();
			}
		}

		return ret;
	}
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		main = this;
		// main is set even when the storage check fails, but the handler and device info exist
		// only when it passes.
		if (checkSDCard())
		{
			//收集设备信息
			collectDeviceInfo();
			handler = new ShowDialogHandler(this);
		}
	}
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// mView is never assigned in this class, so both lifecycle forwards do nothing until a
		// subclass sets it.
		if (mView != null)
		{	
			mView.onPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mView != null)
		{
			mView.onResume();
		}
	}
	
	private void showDialog(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create();

		dialog.show();
	}
	/**
	 * With a view, exit is left to the renderer through its isExit flag; without one the process
	 * ends at once.
	 */
	public static void onExitGameConfirm() {
		if (main.mView != null)
		{	
			main.mView.mRenderer.isExit = true ;
		}
		else
		{
			ExitGame() ;
		}
	}
	
	public void showExitDialog(final String message)
	{
		 AlertDialog.Builder builder= new AlertDialog.Builder(this);
	        
	        builder.setMessage(message);
	        builder.setTitle("提示");

	        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	
	            	// A non-negative error number is reported as runoff code 5 plus that number,
	            	// so mErrno 2 sends 7, before the same exit path as onExitGameConfirm.
	            	if (XxsApp.mErrno >= 0)
	            	{
	            		DJLog.d(TAG, "on press back send Runoff");
	            		XxsApp.xxs.UploatRunOff(5 + XxsApp.mErrno);
	            	}
	            	
	            	if (mView != null)
	        		{	
	            		mView.mRenderer.isExit = true;
	        		}
	        		else
	        		{
	        			ExitGame();
	        		}
	            }
	        });

	        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
	        builder.create().show();
	}
	
	protected static void openURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		// Depends on main, so it fails before any instance has been created.
		main.startActivity(intent);         
	}
	
	//编辑框
	private static void showEditBoxDialog(final String title, final  String content , final int inputMode , final int inputFlag , final int returnType , final int maxLength) {
		// Posts to the handler so the dialog is built on the thread that created the handler in
		// onCreate; the message carries every editing option in one EditBoxMessage.
		Message msg = new Message(); 
		msg.what = HANDLER_SHOW_EDITBOX_DIALOG;		    
		msg.obj = new EditBoxMessage(title,content,inputMode ,inputFlag,returnType,maxLength);
		handler.sendMessage(msg);
	}
	
	private void onShowEditBoxDialog(EditBoxMessage msg)
	{
		Dialog dialog = new CrazySpriteEditBoxDialog(this, msg);
		dialog.show();
	}
	
	public void setEditBoxResult(final String editResult)
	{
		Log.i("editbox_content",editResult) ;
		try 
        {
			// The text crosses to native code as UTF-8 bytes, queued on the view's event queue;
			// without a view it is logged but not delivered.
			final byte[] bytesUTF8 = editResult.getBytes("UTF8");
			
            if (mView != null)
			{
				mView.queueEvent(new Runnable() {
					public void run() {
						CrazySpriteLib.nativeSetEditboxText(bytesUTF8);
					}
	            });
			}
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		
	}
	
	public static void ShowExitGameDialog()
	{
		// When native code has its own exit notice, the request goes to the view's handler under
		// the same code; otherwise this activity's handler shows the Java exit dialog.
		if (CrazySpriteLib.nativeCheckExitNoticeAvailable())
		{
			Message msg = CrazySpriteView.handler.obtainMessage(HANDLER_SHOW_EXIT_DIALOG);
			CrazySpriteView.handler.sendMessage(msg);
		}
		else
		{
			Message msg = handler.obtainMessage(HANDLER_SHOW_EXIT_DIALOG);
			handler.sendMessage(msg);
		}
	}
	
	public static void ExitGame()
	{
		// Native shutdown runs first, then the activity is finished and the process killed.
		CrazySpriteLib.nativeDone();
		main.finish();
		System.exit(0);
	}
	
	// 处理接受到的消息
	public static class ShowDialogHandler extends Handler
	{
		/**
		 * A weak reference, so pending messages don't keep a destroyed activity alive.
		 */
		protected WeakReference<CrazySpriteActivity> mActivity;
		
		protected ShowDialogHandler(CrazySpriteActivity activity)
		{
			mActivity = new WeakReference<CrazySpriteActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			CrazySpriteActivity theActivity = mActivity.get();
			// Codes 1, 2 and 5 map to the plain, edit-box and exit dialogs; other codes are
			// ignored.
			switch (msg.what)
			{
			case HANDLER_SHOW_DIALOG:
				theActivity.showDialog(((DialogMessage) msg.obj).title, ((DialogMessage) msg.obj).message);
				break;
			case HANDLER_SHOW_EDITBOX_DIALOG:
				theActivity.onShowEditBoxDialog((EditBoxMessage) msg.obj);
				break;
			case HANDLER_SHOW_EXIT_DIALOG:
				theActivity.showExitDialog("确定要退出游戏吗?");
				break;
			}
		}
	}
}
