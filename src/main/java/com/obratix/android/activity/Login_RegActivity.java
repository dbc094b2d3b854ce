/*
 * Hosts the login, registration, account activation and quick-login pages in one activity by
 * switching between four layouts, and reports the outcome to a caller that waits on another
 * thread. onCreate reads the caller's extras, picks the starting page and wires every listener.
 * Each submit path validates the input, runs a network call in an AsyncTask, and ends in
 * handleAuthResult or handleLoginResult. Each success and cancel path writes a JSON string into
 * ActivityResultWaiter.resultMap under callingPid before calling notifyAndFinish, which wakes the
 * lock registered for that pid. The fields pageState and currentPage together decide what the back
 * key does.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratix.android.data.AppInfo;
import com.obratix.android.data.LoginStore;
import com.obratix.android.data.UserInfo;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.BiliStatusProvider;
import com.obratix.android.api.CollectApi;
import com.obratix.android.helper.ActivityResultWaiter;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.AnimRes;
import com.obratix.android.utils.IdRes;
import com.obratix.android.utils.LayoutRes;
import com.obratix.android.utils.PasswordMaskTransformation;
import com.obratix.android.widget.APScrollView;
import com.obratix.android.widget.AutoCompletedViewAdapter;
import com.obratix.android.widget.SwitchButton;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_RegActivity extends Activity  {
	
	ImageView logoImage;
	LinearLayout loginLayout;
	LinearLayout registerLayout;
	LinearLayout activationLayout;
	LinearLayout quickLoginLayout;
	ImageButton closeButton;
	ImageButton backButton;
	TextView titleText;
	/**
	 * Page the flow is rooted at: 0 for login, 1 for registration, 3 for quick login.
	 * showLoginPage resets it to 0, so after leaving quick login the back key cancels from the
	 * login page instead of returning to quick login.
	 */
	int pageState;
	Animation inAnimation;
	Animation outAnimation;
	/**
	 * Consulted only in the login branch of onCreate, and only when no saved user info was found,
	 * to decide whether quick login is shown.
	 */
	private BiliStatusProvider biliStatus;
	ObraTixAuth authResult;
	/**
	 * Request object shared by doLogin, doRegister, doActivate and the authorize call. It starts
	 * empty and is replaced by the saved user when one exists, so lastLoginTime > 0 marks a
	 * returning user.
	 */
	UserInfo authInfo;
	CollectApi collectApi;
	Context context;
	
	private SwitchButton passwordVisibleSwitchLogin;
	private Button loginButton;
	private Button registerLinkButton;
	private Button registerSubmitButton;
	private SwitchButton passwordVisibleSwitch;
	private Button registerButton;
	private Button activateButton;
	private Button startGameButton;
	private TextView  agreementLink;
	EditText  loginUsernameInput;
	EditText  loginPasswordInput;
	EditText  registerUsernameInput;
	EditText  registerPasswordInput;
	EditText  activationCodeInput;
	CheckBox  agreementBox;
	CheckBox  rememberPasswordBox;
	ImageButton clearUsernameButton;
	ImageButton clearRegUsernameButton;
	ImageButton clearEmailButton;

	AutoCompletedViewAdapter adapter;
	AutoCompleteTextView emailInput;
	
	/**
	 * Request code for the external authorization activity; onActivityResult ignores any result
	 * carrying a different code.
	 */
	static int authRequestCode = 1000; //授权请求码 
	/**
	 * Common mail domain suffixes, each beginning with '@'.
	 */
	public static final String[] emailSuffixes = {"@qq.com","@163.com","@sina.com","@sina.cn",
														"@126.com","@gmail.com","@apple.com","@hotmail.com","@live.cn",
														"@tom.com","@vip.163.com","@139.com","@baidu.com",
														"@188.com","@sohu.com","@21cn.com","@263.net"};
	/**
	 * Caller's extras. They must be present and must carry "intent", "CallingPid" and the app keys
	 * read in onCreate.
	 */
	private Bundle intentExtras;
	ProgressDialog progressDialog;
	
	/**
	 * Set from the checkbox in doLogin and from the store at startup. saveUserInfo stores the
	 * password only when it is true.
	 */
	boolean rememberPassword;
	String username;
	String email;
	String password;
	private TextWatcher loginUsernameWatcher;
	private TextWatcher registerUsernameWatcher;
	private TextWatcher emailWatcher;
	
	/**
	 * Runs notifyAndFinish on the UI thread when it receives a message whose what equals 1.
	 * notifyAndFinish nulls it out.
	 */
	Handler finishHandler;
	
	LoginStore prefStore;
	
	/**
	 * Key into both ActivityResultWaiter maps; the result string and the lock to notify are both
	 * looked up with it.
	 */
	Integer callingPid;
	
	/**
	 * Page currently shown: 0 login, 1 register, 2 activation, 3 quick login. Each show method
	 * sets it after switching the layouts.
	 */
	int currentPage;
	
	boolean agreementChecked = false;
	
	APScrollView loginScrollView;
	APScrollView registerScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every page layout lives in this one content view; the show methods only toggle
		// visibility and play animations.
		setContentView(LayoutRes.loginRegister);
		context = this;
		logoImage = (ImageView) findViewById(IdRes.logoImage);
		loginLayout = (LinearLayout) findViewById(IdRes.loginLayout);
		registerLayout = (LinearLayout) findViewById(IdRes.registerLayout);
		activationLayout = (LinearLayout) findViewById(IdRes.activationLayout);
		quickLoginLayout = (LinearLayout) findViewById(IdRes.quickLoginLayout);
		backButton = (ImageButton) findViewById(IdRes.backButton);
		closeButton = (ImageButton) findViewById(IdRes.closeButton);
		titleText = (TextView) findViewById(IdRes.titleText);
		backButton.setVisibility(View.VISIBLE);
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		// 初始化页面
		intentExtras = getIntent().getExtras();
		// The caller's process id, autoboxed into the Integer used as the key for results and
		// locks.
		callingPid = intentExtras.getInt("CallingPid");
		LogUtils.d("callingpid:" + callingPid);
		authInfo = new UserInfo();
		// A missing "intent" extra would throw here. The value "login" selects the login flow, and
		// any other value selects registration.
		if (intentExtras.getString("intent").equals("login")) {
			/******************** 登录 *****************************/
			pageState = 0;
			currentPage = 0;
			biliStatus = new BiliStatusProvider(); 
			// 有已保存的用户信息时显示快速登录页面
			UserInfo sp_userinfo = SdkUtils.loadUserInfo(this);
			if(sp_userinfo != null){
				authInfo = sp_userinfo;
				pageState = 3;
				currentPage = 3;
				quickLoginLayout.setVisibility(View.VISIBLE);
			}else{
				if (biliStatus.isLogin(this)) {
					pageState = 3;
					currentPage = 3;
					quickLoginLayout.setVisibility(View.VISIBLE);
				}else {
					loginLayout.setVisibility(View.VISIBLE);
				}
			}
			
			titleText.setText("登录");
			
			passwordVisibleSwitchLogin = (SwitchButton) findViewById(IdRes.passwordVisibleSwitchLogin);
			loginUsernameInput = (EditText) findViewById(IdRes.loginUsernameInput);
			loginPasswordInput = (EditText) findViewById(IdRes.loginPasswordInput);
			rememberPasswordBox = (CheckBox) findViewById(IdRes.rememberPasswordBox);
			loginButton = (Button) findViewById(IdRes.loginButton);
			registerLinkButton = (Button) findViewById(IdRes.registerLinkButton);
			clearUsernameButton = (ImageButton) findViewById(IdRes.clearUsernameButton);
			
			loginScrollView = (APScrollView) findViewById(IdRes.loginScrollView);
			
			
			// 登录页面输入用户名后，用户名后面出现一个删除‘x’
			loginUsernameWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Shows the clear button once text is present. The watcher never hides it;
					// only the clear button's own click does.
					if (s.length() != 0) {

						clearUsernameButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
			};
			loginUsernameInput.addTextChangedListener(loginUsernameWatcher);
			
			loginUsernameInput.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN && loginUsernameInput != null && loginUsernameInput.length() > 0) {
						clearUsernameButton.setVisibility(View.VISIBLE);
					}
					// Scrolls the form to a fixed vertical offset on every touch event. Returning
					// false lets the EditText still take focus and place the cursor.
					loginScrollView.scrollTo(0, 76);
					return false;
				}
			});
			
			loginUsernameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) { // gain focus
						if (clearUsernameButton != null && loginUsernameInput != null && loginUsernameInput.length() > 0) {
							clearUsernameButton.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			loginPasswordInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						loginScrollView.scrollTo(0, 118);
					}
				}
			});
			
			/** 返回按钮事件 */
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Login_RegActivity.this.onBackPressed();
				}
			});
			
			/** 登录页面显示/隐藏密码事件*/
			passwordVisibleSwitchLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					// Checked applies the platform password dots; unchecked applies
					// PasswordMaskTransformation.
					if (isChecked) {
						loginPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					else {
						loginPasswordInput.setTransformationMethod(new PasswordMaskTransformation());
					}
					/** 将光标定义到密码文字后*/
					int pos = loginPasswordInput.getText().length();
					Editable e = loginPasswordInput.getText();
					    
					Selection.setSelection(e, pos);
				}
			});
			
			clearUsernameButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the username also empties the password, so a remembered password
					// never stays paired with a different name.
					loginUsernameInput.setText("");
					loginPasswordInput.setText("");
					loginUsernameInput.requestFocus();
					clearUsernameButton.setVisibility(View.INVISIBLE);
					showKeyboard();
				}
			});
			
			PasswordMaskTransformation passwordMaskTransformation = new PasswordMaskTransformation();
			loginUsernameInput.setTransformationMethod(passwordMaskTransformation);
			loginPasswordInput.setTransformationMethod(passwordMaskTransformation);
			
			loginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkLoginInput()) {
						doLogin();
					}
				}
			});
			
			registerLinkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showRegisterPage();
				}
			});
			
			// The store is created here, before the saved name and password flag are read.
			// onCreate creates another one below for every flow.
			if (prefStore == null) {
				prefStore = new LoginStore(context);
			}
			try {
				// 获取用户名
				username = prefStore.getValue("username");
				// 获取是否记住密码的标志 string->boolean
				rememberPassword = Boolean.parseBoolean(prefStore.getValue("remember_password"));
				if(!TextUtils.isEmpty(username))
					loginUsernameInput.setText(username);
				// Overrides the mask set a few lines up, so the login password starts out as
				// platform dots.
				loginPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// If the flag was never saved, the checkbox defaults to checked. Otherwise it
				// mirrors the saved flag, and the saved original_password is restored only when
				// that flag is true.
				if(TextUtils.isEmpty(prefStore.getValue("remember_password"))){
					rememberPasswordBox.setChecked(true);
				}else {
					rememberPasswordBox.setChecked(rememberPassword);
					if(rememberPassword){
						password = prefStore.getValue("original_password");
						if(!TextUtils.isEmpty(password))
							loginPasswordInput.setText(password);
					}
				}
			}catch (Exception e) {
				// A failure while restoring preferences is only logged, so the login page still
				// opens with whatever fields were filled.
				LogUtils.printExceptionStackTrace(e);
			}
			
		}else {
			/******************** 注册 *****************************/
			pageState = 1;
			currentPage = 1;
			// showKeyboard shows the keyboard through the login name field
			loginUsernameInput = (EditText) findViewById(IdRes.loginUsernameInput);
			registerLayout.setVisibility(View.VISIBLE);
			titleText.setText("注册");
			
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		
		// Process-wide app identity copied from the extras; both CollectApi constructors read
		// these later. The "key" extra becomes deviceId and "channel" becomes distributor.
		AppInfo.appId = intentExtras.getString("appId");
		AppInfo.distributor = intentExtras.getString("channel");
		AppInfo.serverId = intentExtras.getString("serverId");
		AppInfo.merchantId = intentExtras.getString("merchantId");
		AppInfo.deviceId = intentExtras.getString("key");
		AppInfo.appKey = intentExtras.getString("appKey");
		prefStore = new LoginStore(context);
		// Drops any result left under this pid, so a waiter can only read a result written by this
		// run.
		ActivityResultWaiter.resultMap.remove(Integer.valueOf(callingPid));
			
		/******************** 注册 *****************************/
		passwordVisibleSwitch = (SwitchButton) findViewById(IdRes.passwordVisibleSwitch);
		passwordVisibleSwitch.setChecked(true);
		registerUsernameInput = (EditText) findViewById(IdRes.registerUsernameInput);
		emailInput = (AutoCompleteTextView) findViewById(IdRes.emailInput);
		adapter = new AutoCompletedViewAdapter(this);
		emailInput.setAdapter(adapter);
		// A threshold of 1 lets the adapter offer suggestions after the first typed character.
		emailInput.setThreshold(1);
		
		emailWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() != 0) {
					clearEmailButton.setVisibility(View.VISIBLE);
				}
			}
		};
		emailInput.addTextChangedListener(emailWatcher);
		
		emailInput.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press with text present, the drop-down is sized to the username field's width
				// and shown. On an empty field it is dismissed. Returning false keeps normal focus
				// and cursor handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (emailInput.length() > 0) {
						emailInput.setDropDownWidth(registerUsernameInput.getWidth());
						emailInput.setSelected(false);
						emailInput.showDropDown();
						clearEmailButton.setVisibility(View.VISIBLE);
						registerScrollView.scrollTo(0, 118);
					}else {
						emailInput.dismissDropDown();
					}
				}
				return false;
			}
		});
		
		registerPasswordInput = (EditText) findViewById(IdRes.registerPasswordInput);
		agreementBox  = (CheckBox) findViewById(IdRes.agreementBox);
		registerButton = (Button) findViewById(IdRes.registerButton);
		clearRegUsernameButton = (ImageButton) findViewById(IdRes.clearRegUsernameButton);
		clearEmailButton = (ImageButton) findViewById(IdRes.clearEmailButton);
		registerScrollView = (APScrollView) findViewById(IdRes.registerScrollView);

		registerSubmitButton = (Button) findViewById(IdRes.registerSubmitButton);
		// 注册页面用户名监听器。当用户有输入内容时，用户名框后面出现“删除用户名”按钮
		registerUsernameWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() != 0) {
					clearRegUsernameButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		};
		registerUsernameInput.addTextChangedListener(registerUsernameWatcher);
		
		registerUsernameInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && registerUsernameInput != null && registerUsernameInput.length() > 0) {
							clearRegUsernameButton.setVisibility(View.VISIBLE);
				}
				registerScrollView.scrollTo(0, 76);
				return false;
			}
		});
		
		registerUsernameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) { // gain focus
					if (clearRegUsernameButton != null && registerUsernameInput != null && registerUsernameInput.length() > 0) {
						clearRegUsernameButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		emailInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (clearEmailButton != null && emailInput != null && emailInput.length() > 0) {
						clearEmailButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		registerPasswordInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registerScrollView.scrollTo(0, 158);
				}
			}
		});
		
		// The submit button and the register button below run the same check-then-register
		// sequence.
		registerSubmitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkRegisterInput()) {
					doRegister();
				}
			}
		});
		
		passwordVisibleSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					registerPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}else {
					registerPasswordInput.setTransformationMethod(new PasswordMaskTransformation());
				}
				/** 将光标定义到密码文字后*/
				int pos = registerPasswordInput.getText().length();
				Editable etext = registerPasswordInput.getText();
				Selection.setSelection(etext, pos);
			}
		});
	
		clearRegUsernameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				registerUsernameInput.setText("");
				registerUsernameInput.requestFocus();
				clearRegUsernameButton.setVisibility(View.INVISIBLE);
				showKeyboard();
			}
		});
		
		clearEmailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailInput.setText("");
				emailInput.requestFocus();
				clearEmailButton.setVisibility(View.INVISIBLE);
				showKeyboard();
			}
		});
		
		// Mask transformation for the registration fields. The switch was set checked earlier,
		// before its listener existed, so that setChecked triggered no listener.
		PasswordMaskTransformation passwordMaskTransformation = new PasswordMaskTransformation();
		registerUsernameInput.setTransformationMethod(passwordMaskTransformation);
		registerPasswordInput.setTransformationMethod(passwordMaskTransformation);
		/** 注册页面，“注册”按钮监听事件*/
		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkRegisterInput()) {
					doRegister();
				}
			}
		});
		
		/** 关闭按钮事件*/
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		/******************** 激活 *****************************/
		activateButton = (Button) findViewById(IdRes.activateButton);
		activationCodeInput = (EditText) findViewById(IdRes.activationCodeInput);
		activateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkActivationCode()) {
					doActivate();
				}
			}
		});
		
		/******************** 快速登录 *****************************/
		startGameButton = (Button) findViewById(IdRes.startGameButton);
		TextView  account = (TextView) findViewById(IdRes.accountInfo);
		
		// Only a returning user (lastLoginTime > 0) gets the start label and account line. The
		// username is used, or the nickname when the username is empty. Names longer than 11
		// characters keep 10 plus a dot: "abcdefghijkl" (12) becomes "abcdefghij.", while an
		// 11-character name is kept whole.
		if(authInfo.lastLoginTime > 0L){
			startGameButton.setText("开始游戏");
			String name = authInfo.username;
			if(TextUtils.isEmpty(name)){
				name = authInfo.nickname;
			}
			if(name != null && name.length() > 11)
				 name = name.substring(0, 10)+ ".";
			account.setText("已登录bilibili账号:" + name);
		}
		startGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startQuickLogin();
			}
		});
		/** 协议超链接事件*/
		agreementLink = (TextView) findViewById(IdRes.agreementLink);
		agreementLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgreement();
			}
		});
		// Created in onCreate, so its messages are handled on the main thread.
		finishHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					notifyAndFinish();
				}
			}
		};
		
	}

	/**
	 * 显示激活页面
	 */
	private void showActivationPage() {
		activationLayout.setVisibility(View.VISIBLE);
		// The page being left gets the animation loaded from pageNextOut and the activation page
		// gets pageNextIn. When currentPage is anything other than 0, quickLoginLayout is the one
		// animated.
		inAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextOut);
		outAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextIn);
		if (currentPage == 0) {
			loginLayout.setAnimation(inAnimation);
		} else {
			quickLoginLayout.setAnimation(inAnimation);
		}
		activationLayout.setAnimation(outAnimation);
		inAnimation.start();
		outAnimation.start();
		titleText.setText("激活");
		loginLayout.setVisibility(View.GONE);
		quickLoginLayout.setVisibility(View.GONE);
		registerLayout.setVisibility(View.GONE);
		// The back button is hidden, so the close button (which calls onBackPressed) is the only
		// exit from activation.
		backButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		currentPage = 2;
	}

	/**
	 * 处理登录请求的返回结果：返回用户信息并结束
	 */
	final void handleLoginResult(UserInfo userinfo) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// A null userinfo only dismisses the dialog; the activity stays open with no result
		// written.
		if (userinfo != null) {
			// 保存令牌信息
			prefStore.putValue("access_token", userinfo.accessToken);
			prefStore.putValue("refresh_token", userinfo.accessToken);
			prefStore.putValue("expire_times", String.valueOf(userinfo.expireTimes));
			prefStore.putValue("last_login_time", String.valueOf(System.currentTimeMillis()));
			
			JSONObject jsonObject = new JSONObject();
			final String uid = String.valueOf(userinfo.uid);
			final String access_token = userinfo.accessToken;
			final String expire_times = String.valueOf(userinfo.expireTimes);
			final String refresh_token = userinfo.accessToken;
			String username;
			if (!TextUtils.isEmpty(userinfo.username)) {
				username = userinfo.username;
			}else {
				username = userinfo.nickname;
			}
			try {
				jsonObject.put("result", "1");
				jsonObject.put("uid", uid);
				jsonObject.put("username", username);
				jsonObject.put("nickname", userinfo.nickname);
				jsonObject.put("access_token", access_token);
				jsonObject.put("expire_times", expire_times);
				jsonObject.put("refresh_token", refresh_token);
				// The result must be in resultMap before notifyAndFinish wakes the waiter,
				// otherwise the waiter would find nothing under callingPid.
				ActivityResultWaiter.resultMap.put(callingPid, jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			collectApi = new CollectApi(context, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId, 
					uid, "1", AppInfo.appVersion, AppInfo.distributor, "3");
			// Reports the login to the collection service, using the app identity stored in
			// AppInfo during onCreate.
			collectApi.login(0, userinfo.nickname, 0);
			
			notifyAndFinish();
			
		}
	}

	/**
	 * 处理账号认证结果：保存用户信息，返回结果并结束
	 */
	private void handleAuthResult(ObraTixAuth auth) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (auth != null) {
			// authResult must be assigned before saveUserInfo runs, because saveUserInfo reads the
			// nickname from authResult rather than from its parameter.
			authResult = auth;
			JSONObject jsonObject = new JSONObject();
			saveUserInfo(authResult);
			String uid = authResult.mMid;
			String access_token = authResult.mAccessKey;
			String expire_times = authResult.mExpires;
			String refresh_token = authResult.mAccessKey;
			String name;
			// The username field holds the name typed on the login or register form. On the
			// authorization path it holds the name restored from the store, and mUName is used
			// only when that is empty.
			if (!TextUtils.isEmpty(username)) {
				name = username;
			} else {
				name = authResult.mUName;
			}
			String nickname = authResult.mUName;
			try {
				jsonObject.put("result", "1");
				jsonObject.put("uid", uid);
				jsonObject.put("username", name);
				jsonObject.put("nickname", nickname);
				jsonObject.put("access_token", access_token);
				jsonObject.put("expire_times", expire_times);
				jsonObject.put("refresh_token", refresh_token);
				ActivityResultWaiter.resultMap.put(callingPid, jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			collectApi = new CollectApi(context, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId,
					uid, "1", AppInfo.appVersion, AppInfo.distributor, "3");
			collectApi.login(0, name, 0);
			notifyAndFinish();
		}
	}
	
	/**
	 * 显示登录页面
	 */
	final void showLoginPage(){
		loginLayout.setVisibility(View.VISIBLE);

		// By default the login page slides in with pageIn and the page being left slides out with
		// pageOut. Coming from quick login (3), the forward-style pair is used instead.
		inAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageIn);

		outAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageOut);
		
		if (currentPage == 1) {
			loginLayout.setAnimation(inAnimation);
			registerLayout.setAnimation(outAnimation);
		}else if (currentPage == 2) {
			loginLayout.setAnimation(inAnimation);
			activationLayout.setAnimation(outAnimation);
		}else if (currentPage == 3) {
			inAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextOut);
			outAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextIn);
			
			quickLoginLayout.setAnimation(inAnimation);
			loginLayout.setAnimation(outAnimation);
		}
		
		inAnimation.start();
		outAnimation.start();
		
		titleText.setText("登录");
		registerLayout.setVisibility(View.GONE);
		activationLayout.setVisibility(View.GONE);
		quickLoginLayout.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.GONE);
		// Resetting pageState to 0 makes the login page the new root, so a later back press from
		// it cancels the whole flow.
		pageState = 0;
		currentPage = 0;
	}
	
	/**
	 * 显示快速登录页面
	 */
	final void showQuickLogin(){
		// Acts only when leaving activation (currentPage 2); from any other page the call changes
		// nothing.
		if (currentPage == 2) {
			quickLoginLayout.setVisibility(View.VISIBLE);
			
			inAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageIn);
			outAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageOut);
			
			quickLoginLayout.setAnimation(inAnimation);
			activationLayout.setAnimation(outAnimation);
			
			inAnimation.start();
			outAnimation.start();
			
			titleText.setText("登录");
			registerLayout.setVisibility(View.GONE);
			activationLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			currentPage = 3;
		}
	}
	
	/**
	 * 弹出软键盘
	 */
	final void showKeyboard() {
		// Forces the soft keyboard open against the login username field, whichever field holds
		// focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(loginUsernameInput, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * 将焦点设置到登录页面用户名输入框
	 */
	final void focusLoginUsername() {
		loginPasswordInput.clearFocus();
		loginUsernameInput.requestFocus();
		showKeyboard();
	}
		
	/**
	 * 将焦点设置到登录页面密码输入框
	 */
	final void focusLoginPassword() {
		loginUsernameInput.clearFocus();
		loginPasswordInput.requestFocus();
		showKeyboard();
	}

	/**
	 * 校验登录页面输入的用户名和密码
	 */
	private boolean checkLoginInput() {
		boolean valid = false;
		// Newlines are stripped and the text is trimmed before the checks. Only the first failing
		// check shows a toast and moves focus, and true is returned only when all four pass.
		username = loginUsernameInput.getText().toString().replace("\n", "").trim();
		password = loginPasswordInput.getText().toString().replace("\n", "").trim();
		if (username.length() == 0) {
			SdkUtils.showShortToast(context, "请输入用户名");
			focusLoginUsername();
		} else if (!SdkUtils.isValidUsername(username)) {
			SdkUtils.showShortToast(context, "用户名格式不正确，请输入正确的用户名");
			focusLoginUsername();
		} else if (password.length() == 0) {
			SdkUtils.showShortToast(context, "请输入密码");
			focusLoginPassword();
		} else if (!SdkUtils.isValidPassword(password)) {
			SdkUtils.showShortToast(context, "密码格式不正确，请输入正确的密码");
			focusLoginPassword();
		} else {
			valid = true;
		}
		return valid;
	}
		
	/**
	 * 将焦点设置到注册页面用户名输入框
	 */
	final void focusRegisterUsername() {
		registerPasswordInput.clearFocus();
		registerUsernameInput.requestFocus();
		showKeyboard();
	}
		
	/**
	 * 将焦点设置到注册页面密码输入框
	 */
	final void focusRegisterPassword() {
		registerUsernameInput.clearFocus();
		registerPasswordInput.requestFocus();
		showKeyboard();
	}

	/**
	 * 根据用户名和密码发起登录请求
	 */
	private void doLogin() {
		// Takes the field text again, then copies it into the shared authInfo that is handed to
		// the background login.
		username = loginUsernameInput.getText().toString();
		password = loginPasswordInput.getText().toString();
		rememberPassword = rememberPasswordBox.isChecked();
		authInfo.username = username;
		authInfo.password = password;
		new AsyncTask<UserInfo, Void, ObraTixAuth>() {
			@Override
			protected void onPreExecute() {
				// The dialog can be cancelled with the back key but not by touching outside it.
				// handleAuthResult dismisses it.
				Login_RegActivity.this.progressDialog = ProgressDialog.show(Login_RegActivity.this,
						null, "正在登录...", true, true);
				Login_RegActivity.this.progressDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected ObraTixAuth doInBackground(UserInfo... params) {
				// Runs off the UI thread. A null result means failure, and handleAuthResult then
				// only closes the dialog.
				return SdkUtils.login(context, params[0]);
			}

			@Override
			protected void onPostExecute(ObraTixAuth auth) {
				handleAuthResult(auth);
			}
		}.execute(authInfo);
	}

	/**
	 * 显示注册页面
	 */
	private void showRegisterPage() {
		registerLayout.setVisibility(View.VISIBLE);
		inAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextOut);
		outAnimation = AnimationUtils.loadAnimation(this, AnimRes.pageNextIn);
		// The login page leaves with pageNextOut and the registration page enters with pageNextIn.
		// The back button is swapped for close, so onBackPressed decides where the user goes next.
		loginLayout.setAnimation(inAnimation);
		registerLayout.setAnimation(outAnimation);
		inAnimation.start();
		outAnimation.start();
		titleText.setText("注册");
		loginLayout.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		currentPage = 1;
	}

	/**
	 * 显示服务条款
	 */
	private void showAgreement() {
		startActivity(new Intent(context, ObraTixAgreementActivity.class));
	}

	/**
	 * 校验注册页面输入的用户名、邮箱和密码
	 */
	private boolean checkRegisterInput() {
		boolean valid = false;
		username = registerUsernameInput.getText().toString().replace("\n", "").trim();
		email = emailInput.getText().toString().replace("\n", "").trim();
		password = registerPasswordInput.getText().toString().replace("\n", "").trim();
		if (username.length() == 0) {
			SdkUtils.showShortToast(context, "请输入用户名");
			focusRegisterUsername();
		} else if (!SdkUtils.isValidUsername(username)) {
			SdkUtils.showShortToast(context, "用户名格式不正确，请输入正确的用户名");
			focusRegisterUsername();
		} else if (email.length() == 0) {
			SdkUtils.showShortToast(context, "请输入Email地址");
			// Email errors move focus to the username field as well.
			focusRegisterUsername();
		} else if (!Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")
				.matcher(email).matches()) {
			SdkUtils.showShortToast(context, "Email格式不正确，请输入正确的Email地址");
			focusRegisterUsername();
		} else if (password.length() == 0) {
			SdkUtils.showShortToast(context, "请输入密码");
			focusRegisterPassword();
		} else if (!SdkUtils.isValidPassword(password)) {
			SdkUtils.showShortToast(context, "密码格式不正确，请输入正确的密码");
			focusRegisterPassword();
		} else {
			// The agreement box is checked only after every field is valid, so its toast appears
			// only then.
			agreementChecked = agreementBox.isChecked();
			if (!agreementChecked) {
				SdkUtils.showShortToast(context, "您没有同意我们的服务条款");
				focusRegisterUsername();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * 根据用户名，密码和邮箱发起注册请求，成功后进入激活页面
	 */
	private void doRegister() {
		username = registerUsernameInput.getText().toString();
		email = emailInput.getText().toString();
		password = registerPasswordInput.getText().toString();
		authInfo.username = username;
		authInfo.password = password;
		new AsyncTask<Void, Void, ObraTixAuth>() {
			@Override
			protected void onPreExecute() {
				Login_RegActivity.this.progressDialog = ProgressDialog.show(
						Login_RegActivity.this, null, "正在注册...", true, true);
				Login_RegActivity.this.progressDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected ObraTixAuth doInBackground(Void... params) {
				// Reads the outer username, password and email fields when it runs, not copies
				// taken at submit time.
				return SdkUtils.register(context, username, password, email);
			}

			@Override
			protected void onPostExecute(ObraTixAuth auth) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// A non-null result is kept in authResult because doActivate needs its access key.
				// A null result just leaves the registration page showing.
				if (auth != null) {
					authResult = auth;
					showActivationPage();
				}
			}
		}.execute();
	}

	/**
	 * 校验是否填写了激活码
	 */
	private boolean checkActivationCode() {
		String code = activationCodeInput.getText().toString();
		boolean valid;
		// Any non-empty code passes; the text is not trimmed, so a single space counts.
		if (code != null && code.length() != 0) {
			valid = true;
		} else {
			SdkUtils.showShortToast(context, "请输入激活码");
			activationCodeInput.requestFocus();
			showKeyboard();
			valid = false;
		}
		return valid;
	}

	/**
	 * 激活码发起账户激活请求
	 */
	private void doActivate() {
		// Requires a prior successful registration, because authResult supplies the access key for
		// activation.
		authInfo.accessToken = authResult.mAccessKey;
		authInfo.activationCode = activationCodeInput.getText().toString();
		new AsyncTask<UserInfo, Void, ObraTixAuth>() {
			@Override
			protected void onPreExecute() {
				Login_RegActivity.this.progressDialog = ProgressDialog.show(
						Login_RegActivity.this, null, "加载中...", true, true);
				Login_RegActivity.this.progressDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected ObraTixAuth doInBackground(UserInfo... params) {
				return SdkUtils.activate(context, params[0]);
			}

			@Override
			protected void onPostExecute(ObraTixAuth auth) {
				handleAuthResult(auth);
			}
		}.execute(authInfo);
	}

	/**
	 * 快速登录：令牌有效时直接登录，否则刷新令牌；没有已保存的账号时跳转到bilibili客户端授权
	 */
	private void startQuickLogin() {
		// Returning users log in directly with a still-valid token or try a refresh, and a failed
		// refresh falls back to the login form. Users without a saved session are sent to an
		// external authorization activity.
		if (authInfo.lastLoginTime > 0L) {
			if (SdkUtils.isTokenValid(authInfo)) {
				handleLoginResult(authInfo);
				SdkUtils.showLongToast(context, String.valueOf(authInfo.nickname) + " 欢迎回来");
			} else {
				new AsyncTask<UserInfo, Void, UserInfo>() {
					@Override
					protected void onPreExecute() {
						Login_RegActivity.this.progressDialog = ProgressDialog.show(
								Login_RegActivity.this, null, "加载中...", true, true);
						Login_RegActivity.this.progressDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					protected UserInfo doInBackground(UserInfo... params) {
						return SdkUtils.refreshToken(context, params[0]);
					}

					@Override
					protected void onPostExecute(UserInfo result) {
						if (result != null) {
							handleLoginResult(result);
						} else {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							showLoginPage();
						}
					}
				}.execute(authInfo);
			}
		} else {
			Intent intent = new Intent();
			// Targets an explicit component in another app. If that app is not installed, the
			// ActivityNotFoundException is caught and the login form is shown.
			intent.setComponent(new ComponentName("tv.danmaku.bili", "tv.danmaku.bili.activities.login.SSOActivity"));
			intent.putExtra("package_name", getPackageName());
			intent.setAction("tv.danmaku.bili.action.AUTHORIZE");
			try {
				startActivityForResult(intent, authRequestCode);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showLoginPage();
			}
		}
	}
	
	/**
	 * 通知监听此activity的结果并且结束，若没有监听，则只结束。
	 */
	protected final void notifyAndFinish(){
		// Fetches the monitor the caller waits on for this pid. With no lock registered,
		// synchronizing on null throws a NullPointerException, which is caught, and the activity
		// still finishes.
		Integer lock = (Integer) ActivityResultWaiter.lockMap.get(callingPid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finishHandler = null;
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result, or a result without "access_key", returns to the login form with a
		// toast. A key is exchanged through SdkUtils.authorize and then follows the same path as
		// password login.
		if (requestCode == authRequestCode) {
			if (resultCode == Activity.RESULT_CANCELED) {
				showLoginPage();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				SdkUtils.showLongToast(context,"授权登录失败：用户取消授权");
			}else {
				final String access_key = data.getExtras().getString("access_key");
				if (access_key == null) {
					showLoginPage();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					SdkUtils.showLongToast(context,"授权登录失败:用户取消授权");
				}else {
					authInfo.accessToken = access_key;
					new AsyncTask<UserInfo, Void, ObraTixAuth>() {
						@Override
						protected void onPreExecute() {
							Login_RegActivity.this.progressDialog = ProgressDialog.show(
									Login_RegActivity.this, null, "加载中...", true, true);
							Login_RegActivity.this.progressDialog.setCanceledOnTouchOutside(false);
						}

						@Override
						protected ObraTixAuth doInBackground(UserInfo... params) {
							return SdkUtils.authorize(context, params[0]);
						}

						@Override
						protected void onPostExecute(ObraTixAuth auth) {
							handleAuthResult(auth);
						}
					}.execute(authInfo);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key depends on both states. From the login root, login or quick login cancels,
		// while register or activation returns to login. From the quick-login root, only the
		// quick-login page cancels, and activation returns to quick login. From the registration
		// root, every back press cancels.
		if (pageState == 0) {
			if (currentPage == 0 || currentPage == 3) {
				// return error
				JSONObject cancelLogin = new JSONObject();
				try {
					// The cancel result carries result -1, a message and error_code 6001, written
					// under callingPid before the waiter is woken.
					cancelLogin.put("result", -1);
					cancelLogin.put("error_msg", "用户取消登录");
					cancelLogin.put("error_code", 6001);
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				ActivityResultWaiter.resultMap.put(callingPid, cancelLogin.toString());
				notifyAndFinish();
			}else {
				showLoginPage();
			}
		}else if (pageState == 3) {
			if (currentPage == 3) {
				// return error
				JSONObject cancelLogin = new JSONObject();
				try {
					cancelLogin.put("result", -1);
					cancelLogin.put("error_msg", "用户取消登录");
					cancelLogin.put("error_code", 6001);
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				ActivityResultWaiter.resultMap.put(callingPid, cancelLogin.toString());
				notifyAndFinish();
			}else {
				showQuickLogin();
			}
		}else {
			// cancel register
			JSONObject cancelLogin = new JSONObject();
			try {
				cancelLogin.put("result", -1);
				cancelLogin.put("error_msg", "用户取消注册");
				cancelLogin.put("error_code", 6001);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			ActivityResultWaiter.resultMap.put(callingPid, cancelLogin.toString());
			notifyAndFinish();
		}
	}
	
	/** 更新本地信息(保存用户数据)*/
	public void saveUserInfo(ObraTixAuth auth) {
		// Clearing first means any key not rewritten here is gone. In particular, the stored
		// password disappears when rememberPassword is false.
		prefStore.clear();
		prefStore.putValue("uid", auth.mMid);
		if(username != null){
			prefStore.putValue("username", username);
		}
		if(authResult.mUName != null){
			prefStore.putValue("nickname", authResult.mUName);
		}
		prefStore.putValue("access_token", auth.mAccessKey);
		prefStore.putValue("refresh_token", auth.mAccessKey);
		prefStore.putValue("expire_times", auth.mExpires);
		
		prefStore.putValue("avatar", auth.mAvatar);
		prefStore.putValue("s_avatar", auth.mBig_Avatar);

		// The password is saved only when the checkbox was ticked at login and a password exists.
		// Registration and authorization leave rememberPassword at its startup value.
		if (rememberPassword && authInfo.password != null) {
			prefStore.putValue("original_password", authInfo.password);
			prefStore.putValue("password", authInfo.password);
		}

		prefStore.putValue("remember_password", String.valueOf(rememberPassword));
		prefStore.putValue("last_login_time", String.valueOf(System.currentTimeMillis()));
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing when the activity is destroyed, for example after
		// finish() from a path that never closed it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Presses outside the window, with the scaled touch slop added as margin on every side,
		// are consumed and go no further. With a slop of 16 and a width of 600, x = 620 exceeds
		// 616 and is consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
			final View decor = getWindow().getDecorView();
			// 点击窗口外部时消费事件
			if (x < -slop || y < -slop
					|| x > (decor.getWidth() + slop)
					|| y > (decor.getHeight() + slop)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
