/*
 * Hosts the Cocos2d-x game as its Android activity and acts as the Java side of the Lua bridge.
 * The static Lua_ methods are called from the game and reach the live activity through mThis. Most
 * of them post their work to the UI thread. Results go back to Lua by calling a stored Lua
 * function handle and then releasing it. Login, payment and sharing are handed to NGamesAgent,
 * GooglePayUtil and the Facebook share helper, and their callbacks answer through the handles kept
 * in the static mnLua fields. The lifecycle overrides forward each event to those SDKs and
 * AppsFlyer, and GetDeviceInfo sorts the device into one of three tiers.
 */
package org.weldavel.taskforceheroes;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.fennotec.util.FailOrderCheck;
import com.fennotec.util.GooglePayUtil;
import com.weldavel.game321sdk.facebook.FBShareHelper;
import com.weldavel.game321sdk.pop.PopWindowManager;
import com.weldavel.game321sdk.tools.NGameDefinition;
import com.weldavel.game321sdk.util.NGamesAgent;
import com.weldavel.game321sdk.util.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PowerHeroes extends Cocos2dxActivity {

	public static final String TAG = "PowerHeroes";

	/**
	 * Set in onCreate; the static Lua entry points and SDK callbacks dereference it, so none of
	 * them may run before onCreate.
	 */
	static PowerHeroes mThis = null;
	/**
	 * Shared by Lua_Login and Lua_QuitGame, and the latest call overwrites it. onLogin calls it
	 * for message types 1 and 3.
	 */
	public static int mnLuaCallbackFunction = 0;
	/**
	 * Stored on the UI thread by Lua_DoPay just before pay() starts the purchase.
	 */
	public static int mnLuaPayCallbackFunction = 0;
	/**
	 * Set by Lua_Share, and called with "share" or "invite" by the two Facebook success callbacks.
	 * The failure callbacks only show a toast.
	 */
	public static int mnLuaShareCallbackFunction = 0;

	private UserInfo mUserInfo = null;
	/**
	 * Lua_DoPay fills the UID, product and callback fields, and Lua_SubmitExtendData fills the
	 * user name and server ID. Each keeps its last value when later input fails that method's
	 * check.
	 */
	public String SDK_UID = "";
	public String SDK_UserName = "";
	public String SDK_ProductID = "";
	public String SDK_ProductAmount = "";
	public String SDK_ServerID = "";
	public String SDK_CallBackURL = "";

	static {
		// Loads the native game library when the class is first initialised, so it is present
		// before onCreate runs.
		System.loadLibrary("game");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before the calls below, because Lua_AFSendTrackingWithEvent on the next
		// lines posts through mThis.
		mThis = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		GooglePayUtil.setDebug(true);
		GooglePayUtil.initGooglePay(null);
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.sendTracking(this);
		// Reports an "open" event with an empty value through the same path Lua uses for its own
		// events.
		Lua_AFSendTrackingWithEvent("open", "");

		initNGameSDK("en");
		initFBShare();

	}
	
	public void initNGameSDK(String lang) {

		NGamesAgent.setDebugMode(true);
		NGamesAgent.setConfigLang(this.getApplicationContext(), lang);
		Log.d(TAG, "lang:" + NGameDefinition.getAppLang(getApplicationContext()));

		NGamesAgent.create(this, new NGamesAgent.NGamesAgentCallBack() {

			@Override
			public void onLogin(UserInfo userInfo) {
				// Kept on the instance so that Lua_SubmitExtendData can read the user's ID and
				// type after login.
				mUserInfo = userInfo;
				String info = "id:" + userInfo.getId() + "\nusername = " + userInfo.getUserName() + "\nuserType = "
						+ userInfo.getUserType() + "\nservice_token = " + userInfo.getServiceToken() + "\nemail = "
						+ userInfo.getEmail();

				// Only types 1 and 3 answer Lua; types 2 and 4 just extend the local info text.
				// The reply is the token and the ID joined by two commas, so token "abc" with ID
				// 42 gives "abc,,42".
				switch (userInfo.getMessageType()) {
				case 1:
					info = info + " \n登录成功";
					PowerHeroes.mThis.runOnUiThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(PowerHeroes.mnLuaCallbackFunction, mUserInfo.getServiceToken() +",," +mUserInfo.getId());
							// Released right after one call, so each login needs a fresh handle
							// from Lua_Login.
							Cocos2dxLuaJavaBridge.releaseLuaFunction(PowerHeroes.mnLuaCallbackFunction);
						}
					});
					break;
				case 2:
					info = info + " \n绑定成功";

					break;
				case 3:
					info = info + " \n注册成功";
					PowerHeroes.mThis.runOnUiThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(PowerHeroes.mnLuaCallbackFunction, mUserInfo.getServiceToken() +",," +mUserInfo.getId());
							Cocos2dxLuaJavaBridge.releaseLuaFunction(PowerHeroes.mnLuaCallbackFunction);
						}
					});
					break;
				case 4:
					info = info + " \n注册绑定成功";

					break;

				default:
					break;
				}

			}

		});

	}

	public void initFBShare(){
		NGamesAgent.createFacebook(this, new FBShareHelper.ShareCallBack() {

			@Override
			public void onSuccess() {

				displayMsg("分享成功！");
				// The Lua reply is posted to the UI thread, the same thread the other bridge
				// replies in this file use.
				PowerHeroes.mThis.runOnUiThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(PowerHeroes.mnLuaShareCallbackFunction, "share");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(PowerHeroes.mnLuaShareCallbackFunction);
					}
				});
			}

			@Override
			public void onFailure() {
				displayMsg("分享失败！");
			}

		}, new FBShareHelper.InvitationCallBack() {

			@Override
			public void onSuccess() {
				displayMsg("邀请发送成功！");
				PowerHeroes.mThis.runOnUiThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(PowerHeroes.mnLuaShareCallbackFunction, "invite");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(PowerHeroes.mnLuaShareCallbackFunction);
					}
				});
			}

			@Override
			public void onFailure() {
				displayMsg("邀请发送失败！");
			}

		});
	}
	
	/**
	 * Can be called from any thread, because the toast is always shown through runOnUiThread.
	 */
	private static void displayMsg(final String msg) {
		mThis.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mThis.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	public static PowerHeroes GetInstance() {
		return mThis;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		NGamesAgent.resume();
		AppsFlyerLib.onActivityResume(mThis);
	}

	@Override
	public void onPause() {
		super.onPause();
		NGamesAgent.pause();
		AppsFlyerLib.onActivityPause(mThis);
		FailOrderCheck f = FailOrderCheck.GetInstance();
		GooglePayUtil.logD("--------------onpause-----------");
		// A file is written only when FailOrderCheck holds a failed order at the moment the
		// activity pauses.
		if (f.isHave()) {
			GooglePayUtil.logD("-----writeToFile-----------------");
			f.writeToFile(); // 存储本次出错订单到文件
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		NGamesAgent.restart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NGamesAgent.configurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		PopWindowManager.removePopView(this);
		NGamesAgent.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		NGamesAgent.saveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GooglePayUtil sees each result first, and the base class gets it only when the payment
		// helper does not handle it.
		if (!GooglePayUtil.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// A picked photo comes back as a content URI and is passed on for sharing. A cancelled
		// pick has null data and is skipped.
		if (requestCode == NGamesAgent.REQUESTCODE_SHARE_PHOTOS) {
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				Log.d(TAG, "uri:" + uri.toString());
				NGamesAgent.facebookSharePhotos(this, uri);
			}
		}

		// NGamesAgent receives every result, including ones already handled above.
		NGamesAgent.activityResult(requestCode, resultCode, data);
	}

	// ---------lua调用的方法-----------

	public static void Lua_SwitchUser(String title,String message,final int luaCallbackFunction) {
	}
	public static void Lua_AFSendTrackingWithEvent(final String eventName,final String eventValue) {
		
		// The AppsFlyer call is posted to the UI thread, so Lua may call this from its own thread.
		mThis.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppsFlyerLib.sendTrackingWithEvent(mThis, eventName, eventValue);
				
				GooglePayUtil.logD(eventName + " " + eventValue);
			}
		});
		
		
	}

	public static void Lua_Share(final String type,final String data1,final String data2,final String data3,final String data4,final int callBackLua){
		// Stored before branching, so a success callback from any share type replies to the latest
		// Lua request.
		mnLuaShareCallbackFunction = callBackLua;
		// Type "1" shares a photo file, type "2" sends an invitation, and any other value shares a
		// link-style post with all four data fields.
		if ("1".equals(type)) { 
			if (NGamesAgent.canFacebookSharePhotos()) {
				
				// The data1 argument is a file name inside the app's private files directory, not
				// a full path.
				NGamesAgent.facebookSharePhotos(mThis,"/data/data/org.weldavel.taskforceheroes/files/"+data1);
			}else{
				// If photo sharing isn't available, a localized message is shown and no share
				// callback will fire.
				displayMsg(mThis.getString(R.string.str_015));
			}
			
		}else if("2".equals(type)){
			NGamesAgent.facebookInvitation(data1,data2);
		}else{
			
			NGamesAgent.facebookShare(mThis,data1,data2,data3,data4);
		}
	}

	public static void Lua_Login(final String title, final String message, final int callbackFunction) {
		mThis.runOnUiThread(new Runnable() {
			public void run() {
				
				// The handle is stored on the UI thread just before login starts, so onLogin sees
				// it when it replies.
				mnLuaCallbackFunction = callbackFunction;
				mThis.login();
			}
		});
	}

	private void login(){
		NGamesAgent.toLogin(this);

	}	


	public static void Lua_QuitGame(final String title, final String message, final int callbackFunction){
		mThis.runOnUiThread(new Runnable() {
			public void run() {
				// Lua gets an empty string as its quit acknowledgement, and the handle is released
				// right after that single call.
				mnLuaCallbackFunction = callbackFunction;
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(PowerHeroes.mnLuaCallbackFunction, "");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(PowerHeroes.mnLuaCallbackFunction);
			}

		});

		// Posted to the main thread, because Lua calls from the game's thread, which has no Looper.
		// The 500 ms delay lets the queued Lua callback run before the process exits.
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable updateThread = new Runnable() {
			public void run() {
				System.exit(0);
			}
		};
		handler.postDelayed(updateThread, 500);
	}


	public static void Lua_DoPay(final String productInfo, final String callbackUrl, final int callbackFunction){

		try {
			// The product info must be "productId,amount,uid". For example, "gem100,100,u42" sets
			// product gem100, amount 100 and UID u42.
			String[] tmp = productInfo.split(",");
			// Any other field count leaves all four SDK fields unchanged, but pay() below still
			// runs with the previous product ID.
			if( 3 == tmp.length){
				mThis.SDK_ProductID = tmp[0];
				mThis.SDK_ProductAmount = tmp[1];
				mThis.SDK_UID = tmp[2];
				mThis.SDK_CallBackURL = callbackUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mThis.runOnUiThread(new Runnable() {
			public void run() {
				// The pay handle is stored just before the purchase starts; pay() uses only
				// SDK_ProductID.
				mnLuaPayCallbackFunction = callbackFunction;
				mThis.pay();
			}

		});
	}

	private void pay(){
		GooglePayUtil.googlePay(mThis.SDK_ProductID);
	}

	public static void Lua_GetDeviceInfo(final String title, final String message, final int luaCallbackFunction) {
		mThis.runOnUiThread(new Runnable() {
			public void run() {
				// Device grading reads window metrics, so it runs on the UI thread before the tier
				// string goes back to Lua.
				String info = mThis.GetDeviceInfo();
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, info);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}
	
	public static void Lua_SubmitExtendData(final String name, final String id, final String zod, final String gameUrl) {
		mThis.runOnUiThread(new Runnable() {
			public void run() {

				// The pop view is created on every call, whether or not the guard below passes.
				PopWindowManager.createPopView(mThis);  

				// Acts only when name and id are non-empty and both zod and gameUrl are empty. Any
				// other mix just creates the pop view.
				if (!name.equals("") && !id.equals("") && zod.equals("") && gameUrl.equals("")) {
					mThis.SDK_UserName 	= name;
					mThis.SDK_ServerID 	= id;
					// This reads mUserInfo, so onLogin must have stored a user before Lua submits
					// this data.
					NGamesAgent.setRechargeUserInfo(mThis.mUserInfo.getId(),
							NGamesAgent.getRechargeUserType(mThis.mUserInfo.getUserType()),
							id,
							name
							);
					// After the recharge identity is set, open purchases are queried and stored
					// failed orders are checked again.
					GooglePayUtil.queryOrder();
					FailOrderCheck.GetInstance().checkFailOrder();
				}
			}
		});
	}

	public static void Lua_SetNotification(int idxNotify, String Notify) {
	}

	public static void Lua_AddLocalNotification(String title, String context, int timeInSecond, int idNotification) {
	}

	public static void playVideo(final String name, final int luaCallback)
	{
		final PowerHeroes instance = PowerHeroes.mThis;
		// Without a live activity the call does nothing, and the Lua callback is never set.
		if (instance != null)
		{
			instance.runOnUiThread(new Runnable()
			{
				public void run()
				{
					VideoView videoView = new VideoView(instance);
					videoView.setLuaOnFinishCallback(luaCallback);
					try
					{
						// A leading "/" marks an absolute file path; any other name is opened from
						// the APK assets.
						if (name.startsWith("/"))
						{
							Log.i("playVideo111",name);
							videoView.setVideo(name);
						}
						else
						{
							Log.i("playVideo222",name);
							AssetFileDescriptor afd = instance.getAssets().openFd(name);
							videoView.setVideo(afd);
						}
						// The video view is laid over the whole window by adding it to the decor
						// view.
						ViewGroup group = (ViewGroup)instance.getWindow().getDecorView();
						group.addView(videoView);
						videoView.setZOrderMediaOverlay(true);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// If the asset can't be opened, the view's finish handler runs instead of
						// playback.
						videoView.onVideoFinish();
					}
				}
			});
		}
	}
	
	public static void Lua_SetClipboardText(final String content) {
		mThis.runOnUiThread(new Runnable() {
			public void run() {
				
				// Above Honeycomb the content ClipboardManager is used; otherwise the older text
				// ClipboardManager is used.
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB){
					android.content.ClipboardManager c = (android.content.ClipboardManager) mThis.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
					c.setPrimaryClip(ClipData.newPlainText("Label", content));

				}else{
					android.text.ClipboardManager c = (android.text.ClipboardManager) mThis.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
					
					c.setText(content);

				}
				
			}
		});
	}
	

	/**
	 * Returns "0", "1" or "2". "2" needs a screen over 800x480, more than 512 MB of RAM, more than
	 * 1 GB of storage and a max CPU frequency above 1024*1024 kHz. "1" also needs more than 256 MB
	 * of free RAM and more than 200 MB of free storage. Width and height are checked separately,
	 * so 720x1280 gives "0".
	 */
	public String GetDeviceInfo() {
		String ret = "0";

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		final int W = mDisplayMetrics.widthPixels;
		final int H = mDisplayMetrics.heightPixels;
		Log.i("GetDeviceInfo", "Width = " + W);
		Log.i("GetDeviceInfo", "Height = " + H);
		if (W > 800 && H > 480 && getTotalMemory() > 512 * 1024 && getTotalInternalMemorySize() > 1024 * 1024) {
			int maxcpu = getMaxCpuFreq();
			Log.i("GetDeviceInfo", "maxcpu = " + maxcpu);
			if (maxcpu > 1024 * 1024) {
				ret = "2";
				// For example, 1280x720, 2,000,000 KB of RAM, 8,000,000 KB of storage and a
				// 1,500,000 kHz CPU give "2". It becomes "1" with 400,000 KB of free RAM and
				// 2,000,000 KB of free storage.
				if (getAvailMemory() > 256 * 1024 && getAvailableRomMemroy() > 200 * 1024) {
					ret = "1";
				}
			}
		}


		return ret;
	}

	public long getTotalMemory() { 
		String str1 = "/proc/meminfo";  
		String str2="";        
		try	{
			FileReader fr = new FileReader(str1);  
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);       
			while ((   str2   =   localBufferedReader.readLine())   !=   null){        
				if(str2.startsWith("MemTotal")){
					Log.i("GetDeviceInfo","RAM "+str2);
					break;
				}
			}
			localBufferedReader.close();
		} catch (IOException e) { }  
		                                                                              
		// The MemTotal line is split on whitespace, so "MemTotal:  2048000 kB" gives the value
		// 2048000, in KB.
		String[] arrayOfString = str2.split("\\s+");       
		// The fallback is exactly 512*1024, so an unreadable meminfo fails the strict greater-than
		// check in GetDeviceInfo.
		long l = 512*1024;  
		                                                                              
		if(arrayOfString.length>1) {      
			l = Integer.parseInt(arrayOfString[1]);  
			Log.i("GetDeviceInfo","RAM Size "+l);
		}                                                                             
		return l;  
	}

	/*
	 * 获得可用内存
	 */                                                                          
	public long getAvailMemory() { 
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		long availMem = 0;

		// The low-memory flag forces 0, so such a device can never reach tier "1".
		if (mi.lowMemory) {
			Log.i("GetDeviceInfo","lowMemory");
		}
		else {
			// Shifting right by 10 converts bytes to KB, the unit GetDeviceInfo compares against.
			availMem = (mi.availMem>>10);
			Log.i("GetDeviceInfo","availMem "+availMem);
		}

		return availMem;
	} 

	/*
	 * 获得内存总量
	 */
	public long getTotalInternalMemorySize() {  	     
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath());  	     
		long blockSize = stat.getBlockSize(); 
		long totalBlocks = stat.getBlockCount();
		// Block size times block count gives bytes on the data partition, and the shift by 10
		// turns that into KB.
		long size = (blockSize * totalBlocks)>>10; 
		Log.i("GetDeviceInfo","total rom "+size); 
		return size;
	}
	/*
	 * 获得ROM可用内存量(KB)
	 */
	public long getAvailableRomMemroy() { 
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		// Only blocks available to the app are counted, in KB, for the free-storage check of tier
		// "1".
		long size = (blockSize * availableBlocks)>>10; 
		Log.i("GetDeviceInfo","available rom "+size); 
		return size;
	}

	// 获取cpu信息
	public String[] getCpuInfo() {
		String str1 = "/proc/cpuinfo";  
		String str2 = "";  
		String[] cpuInfo = {"", ""};   
		String[] arrayOfString;  
		try  
		{  
			FileReader fr = new FileReader(str1);  
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);  
			str2 = localBufferedReader.readLine();  
			arrayOfString = str2.split("\\s+");  
			// The first two words of the first line are skipped. For example, "Processor : ARMv7
			// rev 2" gives "ARMv7 rev 2 " with a trailing space.
			for (int i = 2; i < arrayOfString.length; i++){  
				cpuInfo[0]=cpuInfo[0] + arrayOfString[i] + " ";  
			}  
			str2 = localBufferedReader.readLine();  
			Log.i("GetDeviceInfo","readLine2 "+str2);
			arrayOfString = str2.split("\\s+");  
			// Only the third word of the second line is kept.
			cpuInfo[1] += arrayOfString[2];  
			localBufferedReader.close();  
		} catch (IOException e){
		}  
		Log.i("GetDeviceInfo","cpuInfo[0] "+cpuInfo[0]); 
		Log.i("GetDeviceInfo","cpuInfo[1] "+cpuInfo[1]); 
		return cpuInfo;  
	}

	// 返回CPU频率
	public static int getMaxCpuFreq() {  
		int result = 0;  
		FileReader fr = null;  
		BufferedReader br = null;  
		try {  
			fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");   
			br = new BufferedReader(fr);  
			String text = br.readLine();  
			// The file holds the frequency in kHz. If it can't be read, result stays 0 and
			// GetDeviceInfo returns "0".
			result = Integer.parseInt(text.trim());  
		} catch (FileNotFoundException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {  
			if ( fr != null) {  
				try {  
					fr.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}  
			}  
			if (br != null) {  
				try {  
					br.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}  
			}  
		}  
		return result;   
	} 
}
