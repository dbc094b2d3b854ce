/*
 * Abstract game activity that prepares storage paths, native engine paths, an audio thread and a
 * UI-thread handler, then leaves channel-specific SDK login, pay, quit, share and splash data to a
 * subclass. Native code calls the static Jni* and Channel* methods, which store their arguments in
 * static fields and post message codes to the shared handler; MyHandler1 then runs the matching
 * action. Every static entry point reaches the live activity through xxs, so onCreate must have
 * run first. During the update check, ChannelCheckAPKUpdate shows a wait dialog and
 * ChannelUpdateAPK2 replaces it with an update or error dialog. Setting mEnableAutoLogin there is
 * what lets ChannelLogin post a login.
 */
package com.fenvitra.xxsfjl;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvitra.lib.audio.FenvitraAudioThread;
import com.fenvitra.xxsfjl.splash.ReadSplashService;
import com.fenvitra.xxsfjl.util.APKUpdateHelper;
import com.fenvitra.xxsfjl.util.DJLog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cs.lib.CrazySpriteActivity;
import org.cs.lib.CrazySpriteCrashHandler;
import org.cs.lib.CrazySpriteEditText;
import org.cs.lib.CrazySpriteLib;
import org.cs.lib.CrazySpriteView;
import org.cs.lib.UnzipAssets;

public abstract class XxsApp extends CrazySpriteActivity{

	/**
	 * Set in onCreate: szResPath is <external storage>/Android/data/<package>, szRootPath is that
	 * plus /media, szUserPath is <external storage>/Fenvitra/<package>.
	 */
	protected static String szResPath = null;
	protected static String szRootPath = null;
	protected static String szUserPath = null;
    /**
     * The running activity, assigned in onCreate; static callers dereference it without a null
     * check.
     */
    static public XxsApp xxs = null;
	static public FenvitraAudioThread audiothr;
	/**
	 * Start index handed to the unzip thread in unzipPreloadingAssets.
	 */
	static public int nPreCopyIdx = 0;

	/**
	 * Gates both asset copies: unzipFirstAsserts copies nothing and unzipPreloadingAssets reports
	 * 100% at once while this is false.
	 */
	private boolean bNeedCopyAssets=false;
	
	//safe shutdown the unzip thread while finish the activity!
	static public UnzipAssets.UnzipAssetsThread assetsUnzipThread;

	static private final String KEY_WX_APPID = "appID";
	static private final String KEY_WX_APPSECRET = "appSecret";
	static private final String KEY_DOWNLOAD_URL = "downloadUrl";

	/**
	 * Share service configured and opened by ShareMsg.
	 */
	static final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	
	/**
	 * Message codes posted to the handler; codes without a case in MyHandler1, such as
	 * CHANNEL_INIT and CHANNEL_LOGIN_SERVER, reach only the superclass handler.
	 */
	public static final int CHANNEL_INIT = 3001;
	public static final int CHANNEL_LOGIN = 3002;
	public static final int CHANNEL_LOGIN_COMPLETE = 3003;
	public static final int CHANNEL_LOGIN_SERVER = 3004;
	public static final int CHANNEL_USER_CENTER = 3005;
	public static final int CHANNEL_PAY = 3006;
	public static final int CHANNEL_PAY_COMPLETE = 3007;
	public static final int CHANNEL_QUIT = 3008;
	public static final int CHANNEL_LOGIN_FAIL = 3009;
	public static final int CHANNEL_UPDATE_APK_2 = 3022;
	public static final int CHANNEL_CHECK_UPDATE = 3023;
	public static final int CHANNEL_SDK_INIT_SUCCESS = 3024;
	public static final int CHANNEL_SDK_INIT_FAILED = 3025;
	public static final int CHANNEL_CANCEL_UPDATE = 3026;
	public static final int CHANNEL_SENDWEIBO_SUCCESS = 3027;
	public static final int SET_RUNOFF_ERRNO = 3030;
	
	/**
	 * While true, ChannelLogin posts nothing.
	 */
	public static boolean mChannelSDKLogin = false;
	public static String mDJUid;
	public static String mSid;
	/**
	 * Fields from mOrderID down to mFamilyName are staged by ChannelPay and read back when the
	 * handler calls PaySDK.
	 */
	public static String mOrderID;
	public static String mCustomInfo;
	public static String mRoleID;
	public static String mRoleName;
	public static int mLevel;
	public static String mWaresID;
	public static String mGameOrderID;
    public static String mToken360;
    public static String mQID360;
	public static int mPrice;
	public static int mMoney;
	public static int mGold;
	public static int mServerId;
	public static String mServerName;
	public static int mVipLevel;
	public static String mGrade;
	public static String mFamilyName;
	
	/**
	 * At most one wait dialog: onCheckUpdateApk creates it only when this is null, and
	 * onUpdateAPK2, onInitGameWorld and onInitSDKFailed dismiss it and reset it to null.
	 */
	public static ProgressDialog mWaitNetDialog = null;
	public static boolean mNeedUpdate;
	public static boolean mForceUpdate;
	public static String mAPKUrl;
	public static String mPatchNote;	
	public static boolean mUpdateError;
	/**
	 * Becomes true once the update step ends without a forced update; it permits ChannelLogin and
	 * stops further wait dialogs.
	 */
	public static boolean mEnableAutoLogin = false;
	public static String mUid;
	/**
	 * Runoff messages chained with "->" by SetRunOffErrno.
	 */
	public static String mRunoffMsg;
	/**
	 * Runoff code: the digits from the ten-thousands up act as flags, and the low four digits hold
	 * the latest code; onSetRunOffErrno changes it, and -1 turns reporting off.
	 */
	public static int mErrno = 110000;

	protected FrameLayout gameLayout = null;
	
    /**
     * Builds the layout only once: the edit text is added first and the game view second, so in
     * the FrameLayout the view is drawn over the text field that it uses for input.
     */
    protected void createGameFrameLayout() 
    {
    	if( gameLayout == null )
    	{
	    	// Do initialization work for your own engine here. 
	    	ViewGroup.LayoutParams framelayout_params =
	                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                                           ViewGroup.LayoutParams.FILL_PARENT);
	    	gameLayout = new FrameLayout(this);
	    	gameLayout.setLayoutParams(framelayout_params);
	    	// Here is the layout for EditView 
	    	ViewGroup.LayoutParams edittext_layout_params =
	                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
	    	CrazySpriteEditText edittext = new CrazySpriteEditText(this);
	    	edittext.setLayoutParams(edittext_layout_params);
	    	// ...add to FrameLayout
	    	gameLayout.addView(edittext);
	    	// game view
	    	mView = new CrazySpriteView(getApplication());
	        mView.setInputPointSingle(true);
            mView.setTextField(edittext);    	
	        // ...add to FrameLayout
	        gameLayout.addView(mView);
	        // Keeps the screen on while the game window is shown.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	          			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    }	

    /**
     * Called on the handler thread for CHANNEL_SDK_INIT_FAILED; it clears any wait dialog before
     * showing a single-button alert.
     */
    static public void onInitSDKFailed(){
	    if(mWaitNetDialog != null) {
	        mWaitNetDialog.dismiss();
	        mWaitNetDialog = null;
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(xxs);
	    builder.setMessage("SDK初始化失败，请检查网络连接并重新启动。");   
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
	                
	         @Override   
	         public void onClick(DialogInterface dialog, int which) {   
	             dialog.dismiss();
	             if(mErrno >= 0){
	     			DJLog.d(TAG, "on press back send Runoff");
	     			// Reports the code with offset 9, e.g. 110000 is sent as 110009; nothing is
	     			// sent when mErrno is -1.
	     			xxs.UploatRunOff(mErrno + 9);
	     		}
	             ExitGame();   
	         }   
	     });   
	                
	    builder.create().show();
	}
    
	/**
	 * Runs for CHANNEL_SDK_INIT_SUCCESS and swaps the content view to the game layout, building it
	 * on first use.
	 */
	static public void onInitGameWorld(){
		DJLog.d(TAG, "creating game FrameLayout...");
		if(mWaitNetDialog != null) {
			mWaitNetDialog.dismiss();
			mWaitNetDialog = null;
		}
		if( xxs.gameLayout == null )
		{
			xxs.createGameFrameLayout();
		}
		xxs.setContentView(xxs.gameLayout);
		DJLog.d(TAG, "Set contentview successful.");
	}
    
    /**
     * Dispatches posted message codes to the activity's static and instance actions; every message
     * is also passed to the superclass handler afterwards.
     */
    public static class MyHandler1 extends ShowDialogHandler {
        MyHandler1(CrazySpriteActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Codes 1001 to 1003 only log audio results, with the track name taken from msg.obj.
            case 1001:
            	FenvitraAudioThread.log("music play succ:" + (String)msg.obj);
                break;
            case 1002:
            	FenvitraAudioThread.log("music play fail:" + (String)msg.obj);
                break;
            case 1003:
            	FenvitraAudioThread.log("sound play fail:" + (String)msg.obj);
                break;                
            // Unzip finished: the worker is shut down and released before completion is recorded,
            // so finish() no longer signals it.
            case 2001:
            	if (null != assetsUnzipThread){
        			assetsUnzipThread.shutdown();
        			assetsUnzipThread.interrupt();
        			assetsUnzipThread=null;
        		}
            	
        		OnUnzipAssetsSuccess(); 
            	break;
            case 2002:
            	
				// arg1 carries the current unzip index.
				OnUnzipAssetsProgressChanged(msg.arg1);
            	break;  
            case CHANNEL_LOGIN:
            	xxs.LoginSDK();	            	
            	break;
            case CHANNEL_USER_CENTER:
            	xxs.UserCenterSDK();
            	break;
            case CHANNEL_PAY:
            	// Payment data comes from the static fields staged by ChannelPay, not from the
            	// message, so a later ChannelPay before this runs replaces them.
            	xxs.PaySDK(mOrderID, mCustomInfo, mDJUid, mWaresID, mPrice, mMoney, mRoleName, mRoleID, mLevel, mServerId, mServerName, mGold, mVipLevel, mFamilyName);
            	break;
            case CHANNEL_QUIT:
            	xxs.QuitSDK();
            	break;
			case CHANNEL_UPDATE_APK_2:
				onUpdateAPK2(msg.arg1);
				break;
			case CHANNEL_CHECK_UPDATE:
				onCheckUpdateApk(msg.arg1);
				break;
			case CHANNEL_SDK_INIT_SUCCESS:
				onInitGameWorld();
				break;
			case CHANNEL_SDK_INIT_FAILED:
				onInitSDKFailed();
				break;
			case SET_RUNOFF_ERRNO:
				onSetRunOffErrno(msg.arg1);
				break;
			case CHANNEL_CANCEL_UPDATE:
				onCancelUpdateApk();
				break;
			case CHANNEL_SENDWEIBO_SUCCESS:
				xxs.ShareMsg((String)msg.obj);
				break;				
            }
            super.handleMessage(msg);
        }
	}
       
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate so that static entry points reached during the superclass
        // setup already find the instance.
        xxs = this;
    	super.onCreate(savedInstanceState);  
		
		// 1 MiB copy buffer reused by every _CopyAssets call.
		buf = new byte[1 * 1024 * 1024]; //1M

        final Application app = getApplication();
        
        try{
	        File SDFile = android.os.Environment.getExternalStorageDirectory();
	        szResPath = SDFile.getAbsolutePath();
	        DJLog.d(TAG, szResPath);
	        szUserPath = szResPath + File.separator + "Fenvitra";
	        szResPath += File.separator + "Android" + File.separator + "data" + File.separator + app.getPackageName();
	        szRootPath = szResPath;
	        //create udata path in sd/fenvitra
	        File TdPath = new File(szUserPath);
	        if(!TdPath.exists())
	        {
	        	// mkdir creates one level only, so the Fenvitra folder is made before the package
	        	// folder below it.
	        	TdPath.mkdir();
	        }
	        szUserPath += File.separator + app.getPackageName();
	        TdPath = new File(szUserPath);
	        if (!TdPath.exists())
	        {
	        	TdPath.mkdir();
	        }
	        CrazySpriteLib.nativeSetPersistencePath(szUserPath);

	    	File root = new File(szRootPath); 
	        if  (!root.exists())  {
	        	root.mkdirs();
	        }
	        
            // From here szRootPath points at the media folder, which is what the native default
            // path, the crash log and the audio thread receive.
            szRootPath+=File.separator;
            szRootPath+= "media";
	        TdPath = new File(szRootPath);
	        if  (!TdPath.exists()){
	        	TdPath.mkdirs();
	        }
	        CrazySpriteCrashHandler.setLogCatPath(szRootPath+File.separator,"_cpplogcat.txt");
        } catch (Exception e) {     
        	// On failure the paths may stay null or half built, yet they are still passed on
        	// below.
        	DJLog.e(TAG, "set root path exception", e);
	    } 
		
        CrazySpriteLib.nativeSetDefaultPath(szRootPath, "media", this.getAssets());

		Intent it = new Intent(this,ReadSplashService.class);
		startService(it);
		
		// Created before InitSDK so that messages posted during SDK start-up have a handler to go
		// to.
		handler = new MyHandler1(this);
		InitSDK();
		audiothr = new FenvitraAudioThread(getApplicationContext(), szRootPath);
		// Low priority keeps audio work behind the game thread.
		audiothr.setPriority(Thread.MIN_PRIORITY);
		audiothr.start();
    }

    @Override
	protected void onStop(){
		
		// Leaving the screen reports the code with offset 6, e.g. 110000 becomes 110006; this is
		// skipped once mErrno is -1.
		if(mErrno >= 0){
			DJLog.d(TAG, "on press home send Runoff");
			UploatRunOff(mErrno + 6);
		}

		super.onStop();
	}
    
    protected abstract int GetPlatformID();
    protected abstract int GetParam1();
    protected abstract int GetParam2();
    protected abstract int GetParam3();
    protected abstract void InitSDK();
    protected abstract void LoginSDK();
    protected abstract void QuitSDK();
    protected abstract void PaySDK(String orderID, String customInfo, String uid, String waresId, int price, int amount, String roleName, String roleID, int level, int serverid, String serverName, int gold, int viplevel, String familyname);
    protected abstract void UserCenterSDK();
    protected abstract void NotifyZone(String serverID, String serverName, String roleID, String roleName);
    protected abstract void ShareContext(String shareInfo);
    /**
     * Default does nothing; subclasses override it to send the code.
     */
    public void UploatRunOff(final int errno){}
    
    private static final String TAG = XxsApp.class.getCanonicalName();
    
    /**
     * The Jni* methods forward native calls to the subclass through xxs.
     */
    public static int JniGetPlatformID() {
        return xxs.GetPlatformID();
    }
    
    public static int JniGetParam1() {
        return xxs.GetParam1();
    }
    public static int JniGetParam2() {
        return xxs.GetParam2();
    }
    public static int JniGetParam3() {
        return xxs.GetParam3();
    }
    public static void JniSendCustomInfo(final String szCustomInfo) {
    }

    protected abstract String getSplashImageAt(final int nIdx);
    protected abstract int getSplashCount();
    
    public static int JniGetSplashCount() {
    	return xxs.getSplashCount();
    }
    public static String JniGetSplashImageAt(final int nIdx) {
    	return xxs.getSplashImageAt(nIdx);
    }
    
    public static void JniSendShareContext(final String shareInfo) {
    	xxs.ShareContext(shareInfo);
    }
    
    public static void JniNotifyZone(String serverID, String serverName, String roleID, String roleName) {
    	xxs.NotifyZone(serverID, serverName, roleID, roleName);   	   	
    }

    /**
     * Stored in the activity's private preferences, where ShareMsg reads them back.
     */
    public static void JniNotifyShareInfo(String wxAppID, String wxAppSecret,
			String downloadUrl) {
    	SharedPreferences preferences = xxs.getPreferences(Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(KEY_WX_APPID, wxAppID);
        editor.putString(KEY_WX_APPSECRET, wxAppSecret);
        editor.putString(KEY_DOWNLOAD_URL, downloadUrl);
        editor.commit();
	}
    
    /**
     * No case in MyHandler1 handles this code, so only the superclass handler sees it.
     */
    public static void ChannelInit(){
     	Message msg = new Message();
    	msg.what = CHANNEL_INIT;
    	handler.sendMessage(msg);
   	
    }

    /**
     * Posts only when no SDK login has happened and the update step has set mEnableAutoLogin.
     */
    public static void ChannelLogin(){
    	if ( !mChannelSDKLogin && mEnableAutoLogin ) {
        	Message msg = new Message();
        	msg.what = CHANNEL_LOGIN;
        	handler.sendMessage(msg);   		
    	}
    }
    
    public static void ChannelQuit(){
     	Message msg = new Message();
    	msg.what = CHANNEL_QUIT;
    	handler.sendMessage(msg);
   	
    }
    
    public static void ChannelLoginServer(){
     	Message msg = new Message();
    	msg.what = CHANNEL_LOGIN_SERVER;
    	handler.sendMessage(msg);
   	
    }

    public static void ChannelUserCenter(){
     	Message msg = new Message();
    	msg.what = CHANNEL_USER_CENTER;
    	handler.sendMessage(msg);
   	
    }
    
    /**
     * kgOrder goes only into mGameOrderID and is not passed to PaySDK; sid becomes mDJUid and
     * amount becomes mMoney.
     */
    public static void ChannelPay(String kgOrder, String orderID, String customInfo, String sid, String waresId,  int price, int amount, String roleName, String roleID, int level, int serverid, String serverName, int gold, int vipLevel,String familyName){
    	mGameOrderID = kgOrder;
    	mOrderID = orderID;
    	mCustomInfo = customInfo;
    	mDJUid  = sid;
    	mWaresID = waresId;
    	mPrice = price;
    	mRoleName = roleName;
    	mRoleID = roleID;
    	mLevel = level;
    	mMoney = amount;
    	mServerId = serverid;
    	mFamilyName = familyName;
    	mServerName = serverName;
    	mGold = gold;
    	mVipLevel = vipLevel;
     	Message msg = new Message();
    	msg.what = CHANNEL_PAY;

    	handler.sendMessage(msg);
    }
    
    /**
     * Stores the update result in static fields; arg is passed in arg1 and, in onUpdateAPK2, 0
     * picks the version-check case while any other value picks the login-server wording.
     */
    public static void ChannelUpdateAPK2(String apkUrl, String patchNote, boolean need, boolean forceUpdate, boolean error, int arg){
    	mAPKUrl = apkUrl;
    	mPatchNote = patchNote;
    	mNeedUpdate = need;
    	mForceUpdate = forceUpdate;
    	mUpdateError = error;
    	Message msg = new Message();
    	msg.what = CHANNEL_UPDATE_APK_2;
    	msg.arg1 = arg;

    	handler.sendMessage(msg);
    }
    
    /**
     * Closes the wait dialog and picks one outcome. An error shows an exit-only dialog. An update
     * found with arg 0 shows a forced or an optional update prompt. Anything else, including an
     * update found with a nonzero arg, just enables auto-login.
     */
    public static void onUpdateAPK2(int arg){
    	
    	if(mWaitNetDialog != null) {
		    mWaitNetDialog.dismiss();
			mWaitNetDialog = null;
		}
    	String notice; 
		if(mUpdateError)
		{
			if( arg == 0 ) 
				notice = "检查客户端更新";
			else 
				notice = "连接登录服务器";
			AlertDialog.Builder ab = new AlertDialog.Builder(xxs);
			ab.setMessage(notice+"时发生错误。请检查网络连接并稍后重试。");
			ab.setPositiveButton("退出游戏", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					System.exit(0);
				}});
			ab.setCancelable(false);
			ab.show();
			DJLog.d(TAG, "on connect webservice error send Runoff");
			// Sent with code 4 as soon as the dialog appears, without waiting for the click.
			xxs.UploatRunOff(4);
		}
		else if (mNeedUpdate && arg == 0)
		{
			if(mForceUpdate)
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(xxs);
				ab.setMessage("检测到新版本客户端。本次更新为强制更新，不更新将无法继续游戏。是否立即更新？\r\n"+mPatchNote);
				ab.setPositiveButton("立即更新", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						// The package is downloaded to the external storage root under a fixed
						// name.
						String path = sdCard + File.separator + "mhjupdate.apk";
						APKUpdateHelper.DownloadAPk(xxs, mAPKUrl, path);
						dialog.dismiss();
					}
				});
				ab.setNegativeButton("退出游戏", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						System.exit(0);
					}
				});
				ab.setCancelable(false);
				ab.show();
			}
			else
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(xxs);
				ab.setMessage("检测到新版本客户端。是否立即更新？\r\n"+mPatchNote);
				ab.setPositiveButton("立即更新", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						String path = sdCard + File.separator + "mhjupdate.apk";
						APKUpdateHelper.DownloadAPk(xxs, mAPKUrl, path);
						dialog.dismiss();
					}
				});
				ab.setNegativeButton("继续游戏", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Declining an optional update enables auto-login and asks the native side
						// to cancel the pending update through CHANNEL_CANCEL_UPDATE.
						mEnableAutoLogin = true;
						Message msg = handler.obtainMessage();
						msg.what = CHANNEL_CANCEL_UPDATE;
						handler.sendMessage(msg);						
					}
				});
				ab.setCancelable(false);
				ab.show();
			}
		}
		else
		{
			mEnableAutoLogin = true;
		}	
    }
    
    public static void ChannelCheckAPKUpdate(int arg){
    	Message msg = new Message();
    	msg.what = CHANNEL_CHECK_UPDATE;
    	msg.arg1 = arg;
    	handler.sendMessage(msg);
    }
    
    public static void onCheckUpdateApk(int arg){
    	// Shows the dialog only before the update step has finished and only when none is open, so
    	// repeated calls do not stack dialogs.
    	if(!mEnableAutoLogin && mWaitNetDialog == null){
    		String notice;
	    	if( arg == 0)
	    		notice = "正在检查版本更新...";
	    	else
	    		notice = "正在连接登录服务器...";
	        mWaitNetDialog = ProgressDialog.show(xxs, "",notice, true);
	        mWaitNetDialog.setCancelable(false);
    	}
    }
    
    public static void onCancelUpdateApk(){
    	CrazySpriteLib.nativeCancelUpdateApk();
    }
    
    /**
     * Appends the message, e.g. "a" then "b" gives "a->b"; the numeric code is applied later on
     * the handler thread.
     */
    public static void SetRunOffErrno(String strMsg, int arg){

    	if(mRunoffMsg != null && !mRunoffMsg.isEmpty()){
    		mRunoffMsg += "->" + strMsg;
    	}else{
    		mRunoffMsg = strMsg;
    	}
    	Message msg = new Message();
    	msg.what = SET_RUNOFF_ERRNO;
    	msg.arg1 = arg;
    	handler.sendMessage(msg);
    }
    
    /**
     * Starting from 110000: 0 gives 10000; 100000 gives 100000, because the ten-thousands digit is
     * set and is removed; -1 gives -1; 25 keeps 110000 and replaces the low four digits, giving
     * 110025.
     */
    public static void onSetRunOffErrno(int errno){
    	if(0 == errno){
    		if(mErrno >= 100000){
    			mErrno = mErrno - 100000;
    		}
    	}else if(100000 == errno){
    		if((mErrno % 100000) >= 10000){
    			mErrno = mErrno - 10000;
    		}
    	} else if(-1 == errno){
    		mErrno = errno;
    	} else{
    		mErrno = (mErrno/10000)*10000 + errno;
    	}
    }
    
    /**
     * Copies the pack0 asset tree into szResPath.
     */
    private void unzipFirstAsserts(){
		if(bNeedCopyAssets)
		{
			_CopyAssets("pack0",szResPath+File.separator);	
		}   
    }
    
    /**
     * Native progress starts at 0 and the worker starts only if init() succeeds; with no copy
     * needed, progress is set to 100 at once.
     */
    public static void unzipPreloadingAssets(){
		if (xxs.bNeedCopyAssets){
			CrazySpriteLib.nativeSetUnzipPackProgress(0f);
			assetsUnzipThread=new UnzipAssets.UnzipAssetsThread(xxs,"pack1.zip",szResPath,nPreCopyIdx);
			boolean ret=assetsUnzipThread.init();
			if (ret){
				assetsUnzipThread.start();
			}					
		}
		else{
			CrazySpriteLib.nativeSetUnzipPackProgress(100f);
		}
    }
    
	public static void OnUnzipAssetsSuccess(){
		DJLog.d(TAG, 
				"--assets Unzip Success");
		// The completion flag and the progress index share the "FITST_INSTALL" preferences file.
		SharedPreferences sp = xxs.getSharedPreferences("FITST_INSTALL", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("CPY_ASSETS_COMPLETE", true);
		edit.commit();
	}	
	

	public static void OnUnzipAssetsProgressChanged(int nUnzipIdx){
		DJLog.d(TAG, 
				"--assets Unzip progress: "+nUnzipIdx);		
		SharedPreferences sp = xxs.getSharedPreferences("FITST_INSTALL", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("CPY_ASSETS_IDX", nUnzipIdx);
		edit.commit();		
	}	

	byte[] buf=null;
	/**
	 * Recursively copies an asset folder into dir, which must end with a separator. If the listing
	 * fails it returns quietly. A failing entry is printed and the loop goes on to the next one.
	 */
	private void _CopyAssets(String assetDir, String dir) {
		String[] files;
		AssetManager assetsMgr=this.getAssets();
		try {
			files = assetsMgr.list(assetDir);
		} catch (IOException e1) {
			return;
		}
		File d = new File(dir);
		if (!d.exists())
			d.mkdirs();
		
		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];
				// names with an extension are files, except ".ani" entries which are directories
				boolean bIsFile = (fileName.contains(".")&&!fileName.contains(".ani"));
				if (bIsFile) {
					File outFile = new File(d, fileName);	
					
					// Existing files are replaced, not merged.
					if (outFile.exists())
						outFile.delete();					
					
					InputStream in = null;
					// An empty assetDir means the asset root, so no separator is put in front of
					// the name.
					if (assetDir.length() != 0)
						in = assetsMgr.open(assetDir + File.separator + fileName);
					else
						in = assetsMgr.open(fileName);
					
					FileOutputStream out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else{
					if (assetDir.length() == 0)
						_CopyAssets(fileName, dir + fileName +File.separator);
					else
						_CopyAssets(assetDir + File.separator + fileName, dir + fileName +File.separator);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}    
	
	   /**
	    * After the superclass finish, the audio and unzip threads are told to stop and their
	    * references are cleared, so onPause and onResume then skip the audio thread.
	    */
	   @Override
		public void finish() {
			super.finish();
			if (null!=audiothr){
				FenvitraAudioThread.SetInterrupt(true);
				audiothr=null;
			}
			if (null!=assetsUnzipThread){
				assetsUnzipThread.SetInterrupt(true);
				assetsUnzipThread=null;
			}
			
		}

	   @Override
		protected void onPause() {
			super.onPause();
			
			if (null!=audiothr)
				audiothr.onPause();
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (null != audiothr)
				audiothr.onResume();
		}

		/**
		 * Volume keys step the music volume by one, kept within 0 to the player's maximum, e.g.
		 * already at the maximum it stays there. The method returns true for every key after the
		 * superclass has handled it.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			super.onKeyDown(keyCode, event);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
					int vol = FenvitraAudioThread.dhmusicmg.getMusicVol();
					vol++;
					if (vol > FenvitraAudioThread.dhmusicmg.getMusicMaxVol())
						{
							vol = FenvitraAudioThread.dhmusicmg.getMusicMaxVol();
						}
					FenvitraAudioThread.dhmusicmg.setMusicVol(vol);
					System.out.println("===---------------KEY DOWN VOL UP---------------===");
				}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
					int vol = FenvitraAudioThread.dhmusicmg.getMusicVol();
					vol--;
					if (vol < 0)
						{
							vol = 0;
						}
					FenvitraAudioThread.dhmusicmg.setMusicVol(vol);
					System.out.println("===---------------KEY DOWN VOL Down---------------===");
				}
			return true;
		}
		
	   private void ShareMsg(String shareInfo){
		    mController.setShareContent(shareInfo);

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			// Credentials come from JniNotifyShareInfo; if none were stored, empty strings are
			// used.
			String appID = preferences.getString(KEY_WX_APPID, "");
			String appSecret = preferences.getString(KEY_WX_APPSECRET, "");

			// 添加微信朋友圈
			UMWXHandler wxCircleHandler = new UMWXHandler(XxsApp.xxs, appID,
					appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();

			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(shareInfo);
			circleMedia.setTitle("分享激活码");
			String url = preferences.getString(KEY_DOWNLOAD_URL, "");
			circleMedia.setTargetUrl(url);
			mController.setShareMedia(circleMedia);

			// The plain chat platform is removed, so the panel offers Moments through the circle
			// handler registered above.
			mController.getConfig().removePlatform(
					SHARE_MEDIA.WEIXIN);
			
			// 打开分享面板
			mController.openShare(XxsApp.xxs, false);
		}
	   
}
