/*
 * Shows the YouTube site in a web view, but only on devices whose system properties pass
 * checkProduct in onCreate. Startup registers a home-key receiver and a connectivity receiver and
 * builds the web view. A background thread copies a verification video from the assets, and a
 * daily update check is posted; the page loads when the check is dismissed or skipped. When the
 * copy thread finishes, it signals the main-thread handler, which prepares the media player on the
 * screen view and plays the clip once. Coloured remote keys scroll the page, back steps through
 * the web history, and pausing tears down the web view and ends the process.
 */
package net.pelbetro.youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.innoapi.InnoControlApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelbetro.youtube.update.CheckUpdateDialog;

public class YouTubeActivity extends Activity {

	private static final boolean CHECK_INTERNET = false;

	/**
	 * Set as the user agent immediately before every load of YOUTUBE_URL in mLoadPage.
	 */
	private static final String ANDROID_USERAGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-us; GT-P5210 Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
	private static final String YOUTUBE_URL = "https://www.youtube.com";

	/**
	 * Compared with the hardware scan code, not the Android key code, in dispatchKeyEvent.
	 */
	public static final int KEY_YELLOW_KEY = 192;
	public static final int KEY_BLUE_KEY = 193;

	private HTML5WebView mWebView;
	private Handler mHandler = new Handler();
	private Context mContext = null;
	private InnoControlApi mInnoCtrlApi;
	private ProgressDialog mProgressDialog;
	private HomeKeyBroadcastReceiverManager mHomeKeyPressedReceiver;
	
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mScreenView;
	/**
	 * Static, so it holds for the life of the process: once the clip completes it stays false, and
	 * setVideoPlayParam builds no new player.
	 */
	public static boolean first = true;

	private Handler mPlayerHandler = new Handler();
	
	public static int BOARD_PLATFORM_G3 = 1;

	/**
	 * Sent by the asset-copy thread; the handler below does not look at the what value and
	 * prepares the player for any message.
	 */
	protected int WHAT_INIT_VIDEO = 102;
	/**
	 * Created during construction on the main thread, so setVideoPlayParam runs on the UI thread
	 * even though the message comes from the copy thread.
	 */
	protected Handler mActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setVideoPlayParam();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Run only on supported products
		if (checkProduct(this)) {
			mContext = this;

			// Finish the activity when the home key broadcast arrives
			mHomeKeyPressedReceiver = new HomeKeyBroadcastReceiverManager(this);
			final IntentFilter homeKeyFilter = new IntentFilter(
					HomeKeyBroadcastReceiverManager.SYSTEM_PRESSED_HOMEKEY);
			registerReceiver(mHomeKeyPressedReceiver, homeKeyFilter);

			// Listening networks state changing
			IntentFilter networkFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			mNetworkStateIntentReceiver = new NetworkReceiver();
			registerReceiver(mNetworkStateIntentReceiver, networkFilter);

			// Init
			mWebView = new HTML5WebView(this, mInnoCtrlApi);
			// Restores the back/forward history written by onSaveInstanceState when the activity
			// is re-created.
			if (savedInstanceState != null) {
				mWebView.restoreState(savedInstanceState);
			}
			setContentView(mWebView.getLayout());

			// Copy the verification video from the assets, then play it
			mScreenView = findViewById(R.id.screenView);
			mScreenView.setVisibility(View.GONE);
			Thread initVideo = new Thread() {
				@Override
				public void run() {
					super.run();
					File dst = new File(
							"/data/data/net.pelbetro.youtube/data/youtubeverify.mp4");

					try {
						// Copies only when the file is unreadable, missing or shorter than 2
						// bytes, so a good copy from an earlier launch is reused.
						if (!dst.canRead() || dst.length() < 2) {
							// Create folder
							File dir = new File(
									"/data/data/net.pelbetro.youtube/data");
							dir.mkdir();

							// Reached only when the file is readable but shorter than 2 bytes;
							// that stale file is deleted and recreated empty.
							if (dst.canRead()) {
								dst.delete();
							}

							dst.createNewFile();
							// Passing false for ownerOnly makes the file readable by everyone, not
							// just the owner.
							dst.setReadable(true, false);

							// Copy file
							InputStream in = getAssets().open(
									"youtubeverify.mp4",
									AssetManager.ACCESS_STREAMING);
							// copyFile closes the asset stream as well as the output.
							copyFile(in, dst);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent even when the copy threw, so setVideoPlayParam always runs; a missing
					// or bad file then fails inside its try block and the surface is hidden again.
					mActivityHandler.sendEmptyMessage(WHAT_INIT_VIDEO);
				}
			};
			initVideo.start();

			// Posted rather than called, so the update check runs on the main thread after
			// onCreate returns.
			mHandler.post(mCheckUpdate);
		}
	}

	/**
	 * Streams the input in 2048-byte chunks until read returns -1 or 0, then closes both streams.
	 * Errors while copying are printed, not rethrown; only opening dst or closing a stream throws
	 * IOException to the caller.
	 */
	public static void copyFile(InputStream in, File dst) throws IOException {
		FileOutputStream out = new FileOutputStream(dst);
		try {
			byte buf[] = new byte[2048];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Returns true at most once per calendar day, by the device clock. If the stored yyyyMMdd
	 * string differs from today's, it stores today's and returns true. A later call the same day
	 * sees a match and returns false. The first call ever sees the empty default and returns true.
	 * The date is committed before the update runs, so the check is not retried that day even if
	 * it fails.
	 */
	private boolean checkUpdatePreference() {
		// check update, once a day
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date currentDate = new Date();
		String date = sdf.format(currentDate);

		boolean result = false;
		SharedPreferences prefs = getSharedPreferences("youtube",
				Context.MODE_PRIVATE);
		String text = prefs.getString("date", "");
		if (text == null || !text.equals(date)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("date", date);
			edit.commit();
			result = true;
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While a full-screen custom view is shown, back closes it and consumes the key, so
		// onBackPressed does not run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.inCustomView()) {
			mWebView.hideCustomView();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Goes back in the web history and clears it; leaves the activity when
	// there is nothing to go back to.
	@Override
	public void onBackPressed() {
		WebBackForwardList wList = mWebView.copyBackForwardList();
		if (wList.getCurrentIndex() > 0 || mWebView.canGoBack()) {
			mWebView.goBack();
			mWebView.clearHistory();
		} else {
			super.onBackPressed();
		}
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Matches on the scan code, so it depends on the remote's hardware codes rather than
		// Android key codes.
		final int keyCode = event.getScanCode();
	    if(event.getAction() == KeyEvent.ACTION_DOWN)
	    {
	    	if(keyCode == KEY_YELLOW_KEY) // Page Up
	    	{
	    		// Only the first press (repeat count 0) moves one step; auto-repeats from a held
	    		// key jump straight to the top, or to the bottom for the blue key below.
	    		if (event.getRepeatCount() < 1)
	    		{
	    			pageUp();
	    		}
	    		else
	    		{
	    			moveTop();
	    		}
	    		
	    		return true;
	    	}
	    	
	    	if(keyCode == KEY_BLUE_KEY) // Page Down
	    	{
	    		if (event.getRepeatCount() < 1)
	    		{
	    			pageDown();
	    		}
	    		else
	    		{
	    			moveBottom();
	    		}
	    		
	    		return true;
	    	}
	    }   
	    
		// Every other key, and the key-up events of the yellow and blue keys, goes through normal
		// dispatch.
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		if (mWebView != null) {
			if (mWebView.inCustomView()) {
				mWebView.hideCustomView();
			}
			// The superclass back handling finishes the activity before the web view is torn down.
			super.onBackPressed();
			destroyWebView();
		}

		// System.exit does not return, so the process ends on every pause and the calls after it
		// do not run.
		SystemExit(this);
		super.onPause();
	}

	private void destroyWebView() {
		if (mWebView != null) {
			mWebView.close();
			mWebView.clearHistory();
			// The true argument also deletes the cache files on disk, not just the in-memory
			// cache.
			mWebView.clearCache(true);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHomeKeyPressedReceiver);
		unregisterReceiver(mNetworkStateIntentReceiver);
		super.onDestroy();
	}

	/**
	 * Checks for updates once a day, then loads the page.
	 */
	private Runnable mCheckUpdate = new Runnable() {
		@Override
		public void run() {
			// A new dialog is made on each run. If today's check is due, the page load waits for
			// this dialog's dismissal; otherwise the page loads at once.
			mProgressDialog = new ProgressDialog(mContext);
			if (checkUpdatePreference()) {
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mHandler.post(mLoadPage);
					}
				});
				new CheckUpdateDialog(mContext, mProgressDialog);
			} else {
				mHandler.post(mLoadPage);
			}
		}
	};

	/**
	 * Runs if fails to connect to the internet.
	 */
	private Runnable mCheckFail = new Runnable() {
		public void run() {
			Log.d("test", "checkInternet is false");
			String summary = "<html><head><title>Webpage not available</title><style type=\"text/css\">body { margin-top: 0px; padding-top: 0px; }h2   { margin-top: 5px; padding-top: 0px; }</style>";
			summary += "<body><img src=\"file:///android_asset/wekit/android-weberror.png\" align=\"top\" /><h2>Webpage not available</h2><p>This webpage might be temporarily down or internet is not available.</p><p><b>Suggestions:</b></p><ul><li>Make sure you have a data connection</li><li>Run again this app later</li></ul></body></head></html>";
			mWebView.loadData(summary, "text/html", null);

			Toast.makeText(getApplicationContext(), R.string.network_fail,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Finish App
	 */
	private Runnable mFinishApp = new Runnable() {
		public void run() {
			// NetworkReceiver posts this 4000 ms after a network loss and cancels it if the
			// network returns first.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * Loads the weblink.
	 */
	private Runnable mLoadPage = new Runnable() {
		@Override
		public void run() {
			// Exceptions here are printed and leave the web view without a page.
			try {
				mWebView.getSettings().setUserAgentString(ANDROID_USERAGENT);
				mWebView.loadUrl(YOUTUBE_URL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Goes up the page.
	 */
	protected void pageUp() {
		if (mWebView != null) {
			// false scrolls by half the view height instead of jumping to the top.
			mWebView.pageUp(false);
		}
	}

	/**
	 * Goes down the page.
	 */
	protected void pageDown() {
		if (mWebView != null) {
			mWebView.pageDown(false);
		}
	}

	/**
	 * Goes to the top of the page.
	 */
	protected void moveTop() {
		if (mWebView != null) {
			// y 0 is the top of the page; x is the view's left edge in its parent, not its current
			// horizontal scroll.
			mWebView.scrollTo(mWebView.getLeft(), 0);
		}
	}

	/**
	 * Goes to the bottom of the page.
	 */
	protected void moveBottom() {
		if (mWebView != null) {
			// true jumps to the bottom instead of scrolling half a view.
			mWebView.pageDown(true);
		}
	}

	/**
	 * Check if the device is a supported product
	 */
	public boolean checkProduct(Context context) {
		// Returns true only when cursor.mode.default and the manufacturer property are non-null
		// and the manufacturer exactly equals one of two names (case-sensitive); only then is
		// mInnoCtrlApi created. Any exception yields false.
		boolean enable_app = false;
		try {
			String mProductBrand = SystemProperties.get("ro.product.brand");
			if (null != mProductBrand) {
				mProductBrand = mProductBrand.toLowerCase();
			}

			// and check one more safe way
			String cursor_mode_default = SystemProperties
					.get("cursor.mode.default");
			String manufacturer = null;
			if (cursor_mode_default != null) {
				manufacturer = SystemProperties.get("ro.product.manufacturer");

				if (manufacturer != null
						&& (manufacturer == null
								|| manufacturer.equals("Pelbetro") || manufacturer
									.equals("Kaonmedia"))) {
					mInnoCtrlApi = new InnoControlApi(context);
					enable_app = true;
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		return enable_app;
	}

	/**
	 * initialize the attributes to display video file.
	 */
	private void setVideoPlayParam() {
		
		// Runs at most once. A later message finds mMediaPlayer already set, and after completion
		// first is false, so no second player is made.
		if (mMediaPlayer == null && first)  {
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts 500 ms after preparation completes.
					mPlayerHandler.postDelayed(new Runnable() {
						public void run() {
							mMediaPlayer.start();
						}
					}, 500);
				}
			});

			// Set Video Completion Listener
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// reset returns the player to its idle state; after the first completion the
					// surface is hidden and first is cleared for the life of the process.
					resetVideoParam();
					if (first) {
						first = false;
						mScreenView.setVisibility(View.GONE);
					}					
				}
			});

			// Set Error Listener
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer also call the completion listener, which
					// hides the surface and clears first.
					resetVideoParam();
					return false;
				}
			});

			try {
				// Params setup
				if (first) {
					mScreenView.setVisibility(View.VISIBLE);
					mSurfaceHolder = mScreenView.getHolder();
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mSurfaceHolder
							.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					mMediaPlayer
							.setDataSource("/data/data/net.pelbetro.youtube/data/youtubeverify.mp4");

					// prepare is synchronous and blocks the main thread until the file is ready.
					mMediaPlayer.prepare();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mScreenView.setVisibility(View.GONE);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mScreenView.setVisibility(View.GONE);
			} catch (IOException e) {
				e.printStackTrace();
				mScreenView.setVisibility(View.GONE);
			}
		}
	}

	public void resetVideoParam() {
		if (mMediaPlayer != null) {
			// stop is called only while playing; reset then brings the player back to idle from
			// any state.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
		}
	}

	/**
	 * Check board hardware platform supports
	 */
	public static int getBoardPlatform() {
		// Matches one platform name regardless of case; an empty or unmatched property gives 0.
		String platform = SystemProperties.get("ro.board.platform");
		if (platform != null && !"".equals(platform)) {
			if (platform.toLowerCase().equals("pnx8473")) {
				return BOARD_PLATFORM_G3;
			}
		}
		return 0;
	}

	/**
	 * Exits app.
	 */
	public static void SystemExit(Activity activity) {
		// Always exits with status 1, whatever activity is passed.
		System.exit(1);
	}

	// Define showing alert when network state changing.
	private boolean mFirstChecked = true;
	private NetworkReceiver mNetworkStateIntentReceiver;

	class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("NetworkReceiver", "intent.getAction() = " + intent.getAction());

			String action = intent.getAction();

			// onCreate registers only CONNECTIVITY_ACTION, so the other two actions match only if
			// another filter is added.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
					|| ConnectivityManager.INET_CONDITION_ACTION
							.equals(action)
					|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				// WifiManager.EXTRA_NETWORK_INFO has the same key as ConnectivityManager's
				// network-info extra, so it reads the connectivity broadcast's NetworkInfo.
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo.isAvailable()) {
					// Regaining the network cancels any pending mFinishApp, so a drop shorter than
					// 4000 ms does not end the app; a loss schedules the exit.
					if (!mFirstChecked) {
						mHandler.removeCallbacks(mFinishApp);
						Toast.makeText(getApplicationContext(),
								R.string.network_connect, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (!mFirstChecked) {
						mHandler.postDelayed(mFinishApp, 4000);
					}
					Toast.makeText(getApplicationContext(), R.string.network_fail,
							Toast.LENGTH_LONG).show();
				}
				mFirstChecked = false;
			}
		}
	}
}
