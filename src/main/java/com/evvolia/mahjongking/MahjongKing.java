/*
 * Hosts the game's Cocos2d-x GL view as an Android activity and ties its lifecycle to native sound
 * and pause calls, ads, a wake lock and the game-services listener. onCreate stores the instance
 * in static fields that JniMethods and the static entry points read, so it must run before them.
 * onResume and onPause pair the wake lock and a one-shot unlock receiver, and bPauseContinue
 * records whether that receiver is registered. A layout laid over the content view hosts the web
 * view that displayWebView, updateURL and removeWebView manage on the UI thread.
 */
package com.evvolia.mahjongking;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.example.games.basegameutils.BaseGameActivity;
import com.evvolia.util.CrossManager;
import com.evvolia.util.JniMethods;
import com.evvolia.util.MoreManager;
import com.evvolia.util.NativeMethods;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MahjongKing extends BaseGameActivity {
	private static final String TAG = "MahjongKing";
	public static final boolean DEBUG_ON = false;

	public static final int RESULT_FAIL = 0;
	public static final int RESULT_SUCCESS = 1;
	
	public boolean	bKor;
	public boolean	bfirst = true;
	public PowerManager pm;
	/**
	 * True only while unlockdone is registered; every unregister checks it first, because
	 * unregistering a receiver that is not registered throws.
	 */
	public boolean	bPauseContinue;
	public PowerManager.WakeLock lock;
	/** webview */
	private WebView m_webView;
	private LinearLayout m_webLayout;
	public MoreManager moreManager;
	public CrossManager crossManager;
	
	/**
	 * Set in onCreate; the static methods below read it, so they need onCreate to have run first.
	 */
	public static MahjongKing activity;
	public static Activity actInstance;
	protected static Handler handler;
	
	/** MXPLAYGAME MULTI listener */
	public MxPlayGameMultiListener mxPlayGameMultiListener;

	@Override
	public void onStart() {
		super.onStart();
		mxPlayGameMultiListener.onStart();
	}
    
	@Override
	public void onStop() {
		super.onStop();
		mxPlayGameMultiListener.onStop();
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		JniMethods.mxAdmob.pause();
		super.onPause();
		// Releases the wake lock taken in onCreate or onResume; onResume acquires it again.
		lock.release();
		// A receiver still waiting for the unlock is dropped; onResume registers it again.
		if (bPauseContinue) {
			unregisterReceiver(unlockdone);
			bPauseContinue = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JniMethods.mxAdmob.resume();
        lock.acquire();
    	if(bfirst) bfirst=false; 
        // While the keyguard is up, sound waits for the unlock broadcast; otherwise it resumes at
        // once.
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean bLock = km.inKeyguardRestrictedInputMode();
        if(bLock){
        	// resume the sound only once the user unlocks the screen
        	IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

        	registerReceiver(unlockdone, filter);
        	bPauseContinue = true;
        }else{
        	bPauseContinue = false;
            NativeMethods.NativeSetSoundResume();
        }

        JniMethods.refresh_plusBtn();

        // Gives key focus back to the GL view so that key events such as those in onKeyDown reach
        // the game.
        if (getCurrentFocus() != Cocos2dxGLSurfaceView.getInstance()) {
			Cocos2dxGLSurfaceView.getInstance().requestFocus();
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The power key is consumed here and pauses the native game instead of going to the
		// default handler.
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			NativeMethods.NativeSetPause();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		JniMethods.mxAdmob.destroy();
		lock.release();
		super.onDestroy();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for RGB 5-6-5 colour, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
	BroadcastReceiver unlockdone = new BroadcastReceiver() {
	    public static final String present = "android.intent.action.USER_PRESENT";
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag check keeps a late broadcast from unregistering a receiver that onPause has
			// already dropped.
			if (intent.getAction().equals(present) && bPauseContinue) {
	        	unregisterReceiver(unlockdone);
	        	bPauseContinue = false;
	            NativeMethods.NativeSetSoundResume();
	        }

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static references are set before any JniMethods set-up call below.
		activity = this;
		JniMethods.activity = activity;
		JniMethods.plusoneBtn  = null;
		JniMethods.init_admob();
		JniMethods.initFirebase();
		
		bKor = JniMethods.getCountry().equalsIgnoreCase("kr");
		
		bPauseContinue = false;
		actInstance = this;
		handler = new Handler();
		
		/** MXPLAYGAME */
        mxPlayGameMultiListener = new MxPlayGameMultiListener(this);
		// Game-service options are set before super.onCreate, and automatic sign-in attempts are
		// limited to zero.
		super.setRequestedClients(11);
		super.getGameHelper().setMaxAutoSignInAttempts(0);

		super.onCreate(savedInstanceState);
		m_webLayout = new LinearLayout(this);
		
		// A full-screen layout over the GL view; web views are added to it later.
		actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "global");
        // Without reference counting, one release undoes any number of acquires, so this acquire
        // plus the one in onResume is freed by the single release in onPause.
        lock.setReferenceCounted(false);
        lock.acquire();
		
        JniMethods.createAd();
        JniMethods.createMidAd();
        JniMethods.createFullAD();

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Sound starts muted in silent or vibrate mode; only the normal ringer mode leaves it on.
        if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
              JniMethods.bMute = false;
        else
              JniMethods.bMute = true;
        
        crossManager = new CrossManager();
        crossManager.init(this, "AOS_PACKAGE", "webp", "480", 1);
        moreManager = new MoreManager();
        moreManager.init(this, "AOS_PACKAGE", "webp", 1, CrossManager.cross_getCountry());
	}

	/**
	 * Hashes each signing certificate of the named package with SHA and Base64-encodes the digest,
	 * logging each one. With several signatures only the last is returned, and on either caught
	 * error the result is the empty string. Base64.DEFAULT also appends a newline to the result.
	 */
	public static String getKeyHash(final Context context){
		Signature[] signs;
		String returner = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo("com.evvolia.poolpgs", PackageManager.GET_SIGNATURES);
			signs = info.signatures;  
			for(Signature sign : signs)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sign.toByteArray());
				returner = Base64.encodeToString(md.digest(), Base64.DEFAULT);

				Log.e("MY KEY HASH:", returner);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("ERROR", "NO NAME");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e("ERROR", "NO ALGO");
		}
		return returner;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each result goes to the game-services listener first and then to JniMethods.
		mxPlayGameMultiListener.onActivityResult(requestCode, resultCode, data);
        JniMethods.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the activity stored in onCreate, or null before onCreate has run.
	 */
	public static Object getJavaActivity() { return actInstance; }
	
	/**
	 * Each call makes a new WebView in the overlay layout. For example, displayWebView(10, 20,
	 * 300, 200) sets a left margin of 10, a top margin of 20 and a 300 by 200 size, in pixels.
	 */
	public void displayWebView(final int x, final int y, final int width, final int height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView = new WebView(actInstance);
				m_webLayout.addView(m_webView);
				// The cast holds because addView on a LinearLayout gives the child
				// LinearLayout.LayoutParams.
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
				linearParams.leftMargin = x;
				linearParams.topMargin = y;
				linearParams.width = width;
				linearParams.height = height;
				m_webView.setLayoutParams(linearParams);
				
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				m_webView.getSettings().setAppCacheEnabled(false);
				
				m_webView.setWebViewClient(new MahjongKingWebViewClient());
			}
		});
	}
	
	/**
	 * Needs displayWebView first. Both post to the UI thread in call order, so a URL set right
	 * after displayWebView still finds the view.
	 */
	public void updateURL(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Detaches the view before destroying it. m_webView still refers to it afterwards, so
	 * displayWebView must run again before the next updateURL.
	 */
	public void removeWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webLayout.removeView(m_webView);
				m_webView.destroy();
			}
		});
	}
	
	/** for Tapjoy */
	protected static void openTapjoy() {
	}
	protected static void engagementTapjoy() {
	}
	/**
	 * Always reports 0; the Tapjoy hooks do nothing.
	 */
	protected static int checkTapjoy() {
		return 0;
	}

	/**
	 * for MXPLAYGAME
	 */
	public static String mxPlayGameMessage(String message) {
		// Static entry point that passes the message to the listener of the instance stored in
		// onCreate and returns its reply.
		return activity.mxPlayGameMultiListener.mxPlayGameMessage(message);
	}

	@Override
	public void onSignInFailed() {
		mxPlayGameMultiListener.onSignInFailed();
	}

	@Override
	public void onSignInSucceeded() {
		// The plus button is set up before the listener hears of the sign-in.
		JniMethods.init_plusBtn();
		mxPlayGameMultiListener.onSignInSucceeded();
	}
}
