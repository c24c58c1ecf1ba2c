/*
 * Runs the Unity player screen and gives the Unity side plain method calls for an overlaid web
 * view, a bound foreground service, progress indicators, the clipboard, network and memory
 * queries, durable file writes, cache cleanup, billing and reward-network setup. Web view page
 * events come in through a Handler and go to a Unity object with UnitySendMessage. Text from the
 * page goes into a one-slot JavaScript bridge that Unity polls. Web view state lives in
 * webViewLayout, webView, mJSInterface, mProgress and mClosed; OpenWebView builds it and
 * CloseWebView tears it down, so close must follow open. Billing calls go to a BillingPlugin held
 * in plugin, and the query methods return fixed defaults while plugin is null.
 */
package jp.draviria.webviewkiwi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.core.RewardNetworkHandler;
import jp.draviria.android.sdk.Kiwi;
import jp.draviria.unity.plugin.KiwiUnityPlayerActivity;

@SuppressLint({"Registered", "ServiceCast"})
public class MainActivity extends KiwiUnityPlayerActivity {
	// Stays null from bindService until onServiceConnected hands over the binder, so a null here
	// means "not bound yet" as well as "unbound".
	private ForegroundService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast needs the binder returned by ForegroundService to be its LocalBinder; any
			// other binder throws ClassCastException here.
			ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder)service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	// BIND_AUTO_CREATE creates the service if it is not running, and keeps it alive while this
	// connection stays bound.
	private void bindForegroundService() {
		Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	private void unbindForegroundService() {
		unbindService(mServiceConnection);
	}
	/// forground切り替え.
	public void myplugin_StartForeground() {
		if (mService == null) {
			bindForegroundService();
		}
	}
	// mService is cleared here because the system does not call onServiceDisconnected after an
	// ordinary unbindService.
	public void myplugin_EndForeground() {
		if (mService != null) {
			unbindForegroundService();
			mService = null;
		}
	}

	// Set true by myplugin_CloseWebView and reset by myplugin_OpenWebView; onResume and the status
	// handler check it so that a closed view is not resumed and end statuses are not reported
	// twice.
	private boolean mClosed;
	// Compile-time false, so the _log helpers print nothing and BillingPlugin is built with
	// debugging off.
	static final boolean DEBUGGABLE = false;

	// Target object and method for UnitySendMessage, replaced on every OpenWebView call.
	private String mGameObjectName;
	private String mEventName;
	// True after each open, so the first finished, error or timeout status clears the history once
	// and then resets this flag.
	private boolean mClear;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myplugin_createProgressDialog();
        
		createPlugin(true);
        
    }
    
    public void onPause() {
		if (webView!=null) {
			try{
				// WebView.onPause is looked up by reflection, and every exception is ignored, so a
				// lookup failure still lets the activity pause normally.
				java.lang.reflect.Method m = WebView.class.getMethod("onPause");
				m.invoke(webView);
			}catch (Exception e){
				
			}
		}
		super.onPause();
		System.gc();
    }
    
    public void onResume() {
		// A closed view has already been paused and destroyed by myplugin_CloseWebView, so it is
		// not resumed.
		if (!mClosed) {
			if (webView!=null) {
				try{
					java.lang.reflect.Method m = WebView.class.getMethod("onResume");
					m.invoke(webView);
				}catch (Exception e){
					
				}
			}
		}
	    super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
		// The clients are detached before destroy so that no late callback reaches this activity;
		// after that, billing is terminated and the service is unbound.
		if (webView!=null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
	        webView.setWebViewClient(null);
			unregisterForContextMenu(webView);
			webView.destroy();
			webView = null;
		}
		deletePlugin();
		myplugin_EndForeground();

        super.onDestroy();
        System.gc();
    }
    
    public void myplugin_locationhref(String url) {
	    if (webView!=null) {
	    	if (url!=null && url.length()>0) {
			    if (url.indexOf(":/")<0) {
			    	// 相対パスは現在の URL のディレクトリ基準で解決する
			    	String tmpUrl = webView.getUrl();
			    	if (tmpUrl==null) return;	// 読み込み前は基準の URL が無い
			    	// If the current URL has no '/', last is -1 and substring(0,0) is empty, so
			    	// url loads unchanged.
			    	int last = tmpUrl.lastIndexOf('/');
			    	tmpUrl = tmpUrl.substring(0,last+1) + url;
			    	url = tmpUrl;
			    }
		    	webView.loadUrl(url);
	    	}
	    }    	
    }
    
    public boolean myplugin_onUpdate() {
		String pkg = getPackageName();
		// True whenever the package name is non-empty.
		return (pkg!=null && pkg.length()>0);
    }

    private KiwiWebViewLayoutCustom webViewLayout = null;
    private KiwiWebViewCustom webView = null;
    
    private boolean isBackVisible = true;
    private boolean isForwardVisible = true;
    private boolean isRefreshVisible = true;
    
    // Returned by GetBillingErrorCode while no BillingPlugin exists.
    static final int NOT_INITIALIZED = 5000;
    
    
    public void myplugin_OpenWebView(final String url, final String gameObjectName, final String eventName) {
    	// The flags are copied on the calling thread so that the layout is built with the values
    	// current at call time.
    	boolean _isBackVisible = isBackVisible;
    	boolean _isForwardVisible = isForwardVisible;
    	boolean _isRefreshVisible = isRefreshVisible;
    	final MainActivity activity = this;

        runOnUiThread(new Runnable() {    // THREADの実行を明示 これを追加することでメインスレッド以外より実行できる
            @SuppressWarnings("deprecation")
			public void run() {
            	// Handle WebView state messages and forward them to Unity
            	Handler messageHandler = new Handler() {
            	    public void handleMessage(Message msg) {
            	    	switch (msg.what) {
            	    	case Kiwi.BROWSER_STATUS_ON_PAGE_STARTED:{//LOAD_START
                    	    myplugin_enableProgress(true);

                    	    // WebView
                    	    myplugin_addJavaScriptInterface();
            	    		break;
            	    	}
            	    	case 1:	//STATE_SUCCESS
            	    	case 2://STATE_FAILURE
            	    	case 3:	//STATE_ERROR
            	    	case 4:{//STATE_CANCEL
            	    		// Once closed, the method returns before UnitySendMessage, so a
            	    		// repeated end status is not sent to Unity.
            	    		if (!mClosed) {
	            	    	    myplugin_enableProgress(false);
	            	    	    myplugin_CloseWebView();
            	    		} else {
            	    			return;
            	    		}
            	    		break;
            	    	}
            	    	case Kiwi.BROWSER_STATUS_ON_RECEIVED_ERROR://LOAD_FINISH
            	    	case Kiwi.BROWSER_STATUS_ON_PAGE_FINISHED://PAGE_FINISH
            	    	case Kiwi.BROWSER_STATUS_LOAD_TIMEOUT:{//VISIBLE
            	    		if (mClear) {
            	    			webView.clearHistory();
            	    			mClear = false;
            	    		}
            	    		
            	    	    // After each load finishes, animation, drawing cache and memory held
            	    	    // by the view are released.
            	    	    webView.clearAnimation();
            	    	    webView.clearDisappearingChildren();
            	    	    webView.destroyDrawingCache();
            	    	    webView.freeMemory();
            	    	    
            	    		webView.SetFirst(false);
            	    	    myplugin_enableProgress(false);
            	    		break;
            	    	}
            	    	case Kiwi.BROWSER_STATUS_CLOSING:{
            	    		if (!mClosed) {
            		    	    myplugin_enableProgress(false);
            		    	    myplugin_CloseWebView();
            		    	    // Closing is rewritten to 3, so Unity gets the same code for it as
            		    	    // for the error state and closes the same way.
            		    	    msg.what = 3;
            	    		} else {
            	    			return;
            	    		}
            	    		break;
            	    	}
            	    	default:
            	    		return;
            	    	}
            	    	// Only statuses that break out of the switch reach this call; Unity
            	    	// receives msg.what as a decimal string.
            	    	UnityPlayer.UnitySendMessage(mGameObjectName, mEventName, String.valueOf(msg.what));
            	    }
            	};
            	
            	// The layout is built and added full-screen only when none exists. CloseWebView
            	// nulls it, so the next open after a close builds a new one; otherwise the
            	// existing layout is shown again.
            	if (webViewLayout==null) {
		            webViewLayout = new KiwiWebViewLayoutCustom(activity, messageHandler,
		            		_isBackVisible,
		            		_isForwardVisible,
		            		_isRefreshVisible);

		            addContentView(webViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		            webView = (KiwiWebViewCustom) webViewLayout.getWebView();
		            webView.setUp();
		
		            WebChromeClient webChromeClient = new WebChromeClient() {
		                // Every JavaScript prompt is confirmed at once with no value, and
		                // returning true means no prompt dialog is ever shown.
		                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		                    result.confirm();
		                    return true;
		                }
		            };
		            webView.setWebChromeClient(webChromeClient);
		
		            myplugin_addJavaScriptInterface();
            	} else {
            		webViewLayout.setVisibility(View.VISIBLE);
            		myplugin_addJavaScriptInterface();
            	}

            	// Resets the per-session state before loading, so that status messages from this
            	// load use the new target and mClosed is false.
            	mClear = true;
    			mGameObjectName = gameObjectName;
    			mEventName = eventName;
    			mClosed = false;
    		    
    			// SetFirst stays true until the first finished, error or timeout status sets it
    			// false.
    			webView.SetFirst(true);
    			webView.clearView();
    			myplugin_LoadUrl(url);
    			myplugin_UpdateButtonVisibility();
            }
        });
    }
    
    // Only stores the flags; they reach the buttons on the next OpenWebView through
    // myplugin_UpdateButtonVisibility.
    public void myplugin_SetButtonVisibility(boolean bBack, boolean bForward, boolean bRefresh) {
    	isBackVisible = bBack;
    	isForwardVisible = bForward;
    	isRefreshVisible = bRefresh;
    }
    
    protected void myplugin_UpdateButtonVisibility() {
    	if (webViewLayout!=null) {
    		webViewLayout.setBackButtonVisibility(isBackVisible);
    		webViewLayout.setForwardButtonVisibility(isForwardVisible);
    		webViewLayout.setRefreshButtonVisibility(isRefreshVisible);
    	}
    }

    public void myplugin_LoadUrl(String url) {
    	// Does nothing before a view exists; requestFocus gives the loaded page key input.
    	if (webView!=null) {
            webView.loadUrl(url);
            webView.requestFocus();
    	}
    }
    
    
    // Unlike myplugin_CloseWebView, this leaves webViewLayout, mClosed and the bridge as they are,
    // and only pauses the view and calls its close.
    public void myplugin_CloseWebViewFromOutside() {
	    if (webView!=null) {
			try {
		    	java.lang.reflect.Method m = WebView.class.getMethod("onPause");
		    	m.invoke(webView);
			}catch (Exception e){
				
			}
			webView.close();
		}
    }
    
    // Order: pause and clear the view, disable the bridge so that polling returns null, mark
    // closed, remove the spinner's wrapper, detach the layout and finally destroy the view.
    public void myplugin_CloseWebView() {
	    if (webViewLayout!=null) {
		    if (webView!=null) {
				try {
					java.lang.reflect.Method m = WebView.class.getMethod("onPause");
					m.invoke(webView);
				}catch (Exception e){
					
				}
			    webView.clearHistory();
			    webView.clearView();
			    webView.clearAnimation();
			    webView.clearDisappearingChildren();
			    webView.clearMatches();
			    webView.clearCache(true);
			    webView.freeMemory();
		    }

		    mJSInterface.m_bEnable = false;
			mClosed = true;
			if (mProgress!=null) {
				// The spinner's parent is the FrameLayout made in myplugin_enableProgress;
				// removing that wrapper from its own parent takes the spinner off screen.
				ViewGroup l = (ViewGroup) mProgress.getParent();
				((ViewGroup) l.getParent()).removeView(l);
			}
			mProgress = null;
			
			webViewLayout.removeAllViews();
			// 閉じたレイアウトは画面から外し、外した WebView は破棄する
			((ViewGroup) webViewLayout.getParent()).removeView(webViewLayout);
			webViewLayout = null;
			if (webView!=null) {
				webView.destroy();
			}
	    }
    }


    // One-slot mailbox between page JavaScript and Unity: a newer push overwrites an unread
    // message, and popMessage always empties the slot but returns null while disabled.
    private class JSInterface {
    	public String mMessage = null;
    	public boolean m_bEnable = false;
    	
		public String popMessage() {
			String message = null;
			if (m_bEnable) {
				message = mMessage;
			}
			mMessage = null;
			return message;
		}

		/**
		 * Exposed to pages as UnityInterface.pushMessage. For "HREF [next.html]", '[' is at 5 and
		 * ']' at 14, so "next.html" is loaded. The stored message becomes substring(0,4) = "HREF",
		 * which drops the one character before '['. When '[' is at index 0, the message becomes
		 * empty.
		 */
		@JavascriptInterface
	    public void pushMessage(String message)
	    {
			if (m_bEnable) {
		    	// "HREF" を含むメッセージは [] 内の URL へ遷移する
		    	if (message.indexOf("HREF")>=0) {
		    		int beginUrl = message.indexOf("[");
		    		int endUrl = message.indexOf("]", beginUrl+1);
		    		if (beginUrl>=0 && endUrl>=0) {
		    			int len = endUrl-(beginUrl+1);
		    			final String tmpUrl = message.substring(beginUrl+1, beginUrl+1+len);
		    			message = message.substring(0,Math.max(beginUrl-1,0));
		    			// locationhref: このコールバックは JavaScript のスレッドで呼ばれるので、WebView は UI スレッドで操作する
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					myplugin_locationhref(tmpUrl);
		    				}
		    			});
		    		}
		    	}
				
				// Every message, with or without HREF, replaces whatever is in the slot.
				mMessage = message;
			}
	    }
	}

    // The same JSInterface instance is reused and re-enabled; because it is registered again on
    // each page start, each newly loaded page can reach it.
    public void myplugin_addJavaScriptInterface() {
    	if (mJSInterface==null) {
    		mJSInterface = new JSInterface();
    	}
        mJSInterface.m_bEnable = true;
        webView.addJavascriptInterface(mJSInterface,"UnityInterface");
    }

    public String myplugin_PollWebViewMessage() {
    	String msg = null;
	    // A message is returned only while the layout is visible and the bridge is enabled; each
	    // successful poll takes the message out.
	    if (mJSInterface!=null && webViewLayout!=null && webViewLayout.getVisibility()==View.VISIBLE) {
	    	if (mJSInterface.m_bEnable) {
	    		msg = mJSInterface.popMessage(); 
	    	}
	    }
	    return msg;
    }

    private JSInterface mJSInterface = null;

    private ProgressBar mProgress = null;

    // The spinner is created lazily, only while a layout exists, inside its own centred
    // FrameLayout laid over the content; once it exists, flag shows or hides it.
    private void myplugin_enableProgress(boolean flag) {
		if (webViewLayout!=null) {
		    if (mProgress==null) {
			    FrameLayout l = new FrameLayout(getApplicationContext());
			    this.addContentView(l, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			    
			    mProgress = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleLarge);
			    l.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			    mProgress.setIndeterminate(true);
		    }
		}
	    if (mProgress!=null) {
	    	if (flag) {
	    		mProgress.setVisibility(View.VISIBLE);
	    	} else {
	    		mProgress.setVisibility(View.GONE);
	    	}
	    }
	}

    private ProgressDialog mProgressDialog = null;
    
    // Not cancellable, so the back key cannot close the dialog; only myplugin_stopProgressDialog
    // can.
    private void myplugin_createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
    }
	public void myplugin_startProgressDialog(String title, String message){
		// An empty title keeps the previous one; title and message are set on the caller's thread
		// and only show is posted to the UI thread.
		if(!"".equals(title)){
			mProgressDialog.setTitle(title);
		}
		mProgressDialog.setMessage(message);
	    runOnUiThread(new Runnable() {    // THREADの実行を明示 これを追加することでメインスレッド以外より実行できる
	        public void run() {
	        	mProgressDialog.show();
	        }
	    });
	}
	public void myplugin_stopProgressDialog() {
		mProgressDialog.dismiss();
	}
    
	public void myplugin_copyToClipboard(String text) {
		// On API 11 and above, the text is kept in mClip and copied on the UI thread; older
		// devices use android.text.ClipboardManager directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mClip = text;
			runOnUiThread(new Runnable() {
				public void run() {
					copyToClipboard(mClip);
				}
			});
		} else {
			copyToClipboardUnder11(text);
		}
	}
	private String mClip;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipboard(String text) {
		// ヘッダ行でSDK10以下に対応が必要 @SuppressLint("ServiceCast")
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData.Item cdi = new ClipData.Item(text);
		String kinds[] = { ClipDescription.MIMETYPE_TEXT_PLAIN };
		// Builds a single-item clip labelled "data" with the plain-text MIME type.
		ClipData cd = new ClipData("data", kinds, cdi);
		cm.setPrimaryClip(cd);
	}
	@SuppressLint("ServiceCast")
	private void copyToClipboardUnder11(String text) {
		android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}

	///  0 NONE, 1 MOBILE, 2 WIFI
	public int myplugin_getConnectionStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null && ni.isConnectedOrConnecting()) {
			// Any connected or connecting network that is not Wi-Fi, such as mobile or ethernet,
			// reports 1.
			return ni.getType()==ConnectivityManager.TYPE_WIFI?2:1;
		} else {
			return 0;
		}
	}

	public boolean myplugin_IsLowMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// True when the system considers available memory below its low-memory threshold.
		return memoryInfo.lowMemory;
	}
	
	public long myplugin_AvailMemorySize() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// Available system memory in bytes, as reported by ActivityManager.
		return memoryInfo.availMem;
 	}

	// Replaces the file with the first length bytes of data. flush, then getFD().sync, force the
	// bytes to storage before true is returned. Any IOException returns false, and a failed close
	// does not change the result. length must fit within data: an out-of-range value throws an
	// unchecked exception, which escapes.
	public boolean FileSaveSafely(String fileName, byte[] data, int length) {
		_logD("FileSaveSafely:" + fileName);
		FileOutputStream fos = null;
		boolean result = false;
		File file = new File(fileName);
		
		try {
			fos = new FileOutputStream(file);
			fos.write(data, 0, length);
			fos.flush();
			fos.getFD().sync();

			result = true;
			_logD("file:" + fileName + " saved.");
		} catch (FileNotFoundException e) {
			_logE("FileSafeSave:FileNotFoundException:" + e.getMessage());
		} catch (SyncFailedException e) {
			_logE("FileSafeSave:SyncFailedException:" + e.getMessage());
		} catch (IOException e) {
			_logE("FileSafeSave:IOException:" + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
					_logD("file:" + fileName + " closed.");
				} catch (IOException e) {
					_logE("FileSafeSave(finally):IOException:" + e.getMessage());
				}
			}
		}
		return result;
	}

	// Deletes only plain files directly inside the cache directory; subdirectories and their
	// contents are kept, and a failed delete is logged and skipped.
	public void ClearCache() {
		File cache = getCacheDir();
		if (cache.isDirectory()) {
			for (File file : cache.listFiles()) {
				if (file.isFile()) {
					if (!file.delete()) {
						_logE("file delete false : " + file.getName());
						continue;
					}
				}
			}
		}
	}
	
	
	// The log tag is the runtime simple class name; with DEBUGGABLE false, nothing is written.
	void _logD(String msg) {
		if (DEBUGGABLE) Log.d(this.getClass().getSimpleName(), msg);
	}
	void _logW(String msg) {
		if (DEBUGGABLE) Log.w(this.getClass().getSimpleName(), msg);
	}
	void _logE(String msg) {
		if (DEBUGGABLE) Log.e(this.getClass().getSimpleName(), msg);
	}
	
	BillingPlugin plugin;

	// With _isFirst true, any existing reference is dropped and a new plugin is built; with false,
	// an existing one is kept, so InitBilling reuses the plugin from onCreate and rebuilds one
	// only after TermBilling.
	void createPlugin(boolean _isFirst) {
		if (_isFirst) plugin = null;
		if (plugin==null) plugin = new BillingPlugin(this, DEBUGGABLE);
	}
	void deletePlugin() {
		if (plugin != null) {
	    	plugin.Terminate();
	    	plugin = null;
		}
	}
	
	// The billing plugin gets the result first; super handles it only when there is no plugin or
	// the plugin returns false.
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (plugin == null || !plugin.ActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	_logD("onActivityResult handled by InAppBillingUtil");
        }
    }
	
	// createPlugin(false) always leaves a plugin in place, so the result is whatever Initialize
	// returns for the key.
	public boolean InitBilling(String base64EncodedPublicKey) {
		boolean bRet = false;
		createPlugin(false);
		if (plugin != null) {
			bRet = plugin.Initialize(base64EncodedPublicKey);
		}
		return bRet;
	}
	
	public void TermBilling() {
		deletePlugin();
	}
	
	// The purchase is still started when setup is not finished, which is only logged; it runs on
	// the caller's thread, unlike the consume calls.
	public void StartPurchase(String sku, String sessionId) {
		if(plugin == null) {
			_logE("plugin is null!");
		}
		else {
			if (!plugin.IsSetuped()) {
				_logE("plugin isnot setuped!");
			}
			plugin.StartPurchase(this, sku, sessionId);
		}
	}
	
	// The consume calls post their work to the UI thread and return at once, so nothing about the
	// outcome is returned here.
	public void StartConsume() {
		if(plugin == null) {
			_logE("plugin is null!");
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					plugin.StartConsume();
				}
			});
		}
	}
	public void StartConsumeWithParam(final String receipt, final String sig) {
		if(plugin == null) {
			_logE("plugin is null!");
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					plugin.StartConsumeWithParam(receipt, sig);
				}
			});
		}
	}
	
	public void StartConsumeList() {
		if(plugin == null) {
			_logE("plugin is null!");
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					plugin.StartConsumeList();
				}
			});
		}
	}

	// With no plugin, the queries below return fixed defaults: not busy, NOT_INITIALIZED, null
	// strings and a list size of 0.
	public boolean IsBillingBusy() {
		if(plugin == null) {
			_logW("plugin is null!");
			return false;
		}
		else {
			return plugin.IsBusy();
		}
	}

	public int GetBillingErrorCode() {
		if(plugin == null) {
			return NOT_INITIALIZED;
		}
		else {
			return plugin.GetErrorCode();
		}
	}

	public String GetSignature() {
		if(plugin == null) {
			return null;
		}
		else {
			return plugin.GetSignature();
		}
	}
	
	public String GetReceipt() {
		if(plugin == null) {
			return null;
		}
		else {
			return plugin.GetReceipt();
		}
	}
	
	public int GetPurchaseListNum() {
		if(plugin == null) {
			return 0;
		}
		else {
			return plugin.GetPurchaseListNum();
		}
	}

	public void ClearPurchaseList() {
		if(plugin != null) {
			plugin.ClearPurchaseList();
		}
	}
	
	public String GetSignatureFromList(int index) {
		// Negative indexes are rejected here; the upper bound is left to the plugin.
		if(plugin == null || index < 0) {
			return null;
		}
		else {
			return plugin.GetSignatureFromList(index);
		}
	}
	
	public String GetReceiptFromList(int index) {
		if(plugin == null || index < 0) {
			return null;
		}
		else {
			return plugin.GetReceiptFromList(index);
		}
	}
	
	// Picks SANDBOX when isSandbox is true and RELEASE otherwise; both handler callbacks are
	// empty, so success or failure of initialisation is not reported anywhere.
	public void RewardNetwork_Init(boolean isSandbox) {
		RewardNetwork.Environment env = RewardNetwork.Environment.RELEASE;
		if(isSandbox) {
			env = RewardNetwork.Environment.SANDBOX;
		}
		_logD("isSandbox:"+isSandbox);
		RewardNetwork.initialize(getApplicationContext(), "YOUR_APP_ID", env, new RewardNetworkHandler(){
            public void onSuccess(Object response){
            }
            public void onFailure(Throwable throwable){
            }
        });
	}
	
}
