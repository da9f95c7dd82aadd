/*
 * Each test launches YouTubeActivity through the Box rule, which sets up the device and waits for
 * the first page. The test then acts on the activity's HTML5WebView through Robolectric shadows.
 * Key handling, fullscreen views, history across saved state and teardown on pause are checked
 * through what the shadow recorded: loaded URLs, goBack counts, history and cache clears.
 */
package net.pelbetro.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HTML5WebViewTest {

	@Rule
	public Box box = new Box();

	@Test
	public void pageLoadsWithTheAppsUserAgent() throws Exception {
		HTML5WebView webView = Box.webView(Box.launch().get());
		assertEquals("https://www.youtube.com", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().contains("GT-P5210 Build/JDQ39"));
	}

	/**
	 * Every event is KEYCODE_BACK and only the scan code changes, so the activity has to tell
	 * colour keys from plain back by scan code.
	 */
	private static KeyEvent key(int action, int repeat, int scanCode) {
		return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat, 0, 0, scanCode);
	}

	/**
	 * Reports whether the down event was consumed. The up event follows, so the activity sees a
	 * whole press.
	 */
	private static boolean press(Activity activity, int scanCode) {
		boolean consumed = activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, scanCode));
		activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 0, scanCode));
		return consumed;
	}

	@Test
	public void colourKeysAreConsumedAndAHeldYellowKeyGoesToTheTop() throws Exception {
		Activity activity = Box.launch().get();
		HTML5WebView webView = Box.webView(activity);

		// Yellow and blue presses are taken by the activity and do not close it.
		assertTrue(press(activity, YouTubeActivity.KEY_YELLOW_KEY));
		assertTrue(press(activity, YouTubeActivity.KEY_BLUE_KEY));
		assertFalse(activity.isFinishing());

		webView.scrollTo(0, 500);
		// A repeat count of 1 makes this a held yellow key, which is expected to bring the page
		// scrolled to 500 back to 0.
		activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 1, YouTubeActivity.KEY_YELLOW_KEY));
		assertEquals(0, webView.getScrollY());

		// Scan code 0 is a plain back with no custom view shown, and it finishes the activity.
		press(activity, 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backHidesACustomViewThenGoesBackInHistoryThenLeaves() throws Exception {
		Activity activity = Box.launch().get();
		HTML5WebView webView = Box.webView(activity);
		// An empty callback is enough here, since only the view's removal is checked.
		shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), () -> { });

		// With a custom view shown, back only hides it and reports the key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, 0, 0)));
		assertFalse(webView.inCustomView());

		// Two history entries give the web view a page to go back to.
		shadowOf(webView).pushEntryToHistory("https://www.youtube.com");
		shadowOf(webView).pushEntryToHistory("https://www.youtube.com/watch");
		activity.onBackPressed();
		// The back press is expected to call goBack once and also clear the history, leaving the
		// activity open.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
		assertFalse(activity.isFinishing());

		// With the history cleared, the next back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pagesFullscreenViewShowsOverThePageUntilHidden() throws Exception {
		Activity activity = Box.launch().get();
		HTML5WebView webView = Box.webView(activity);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		View video = new View(activity);
		// A one-element array lets the callback lambda record that it ran.
		boolean[] hidden = {false};

		chrome.onShowCustomView(video, () -> hidden[0] = true);
		FrameLayout fullscreen = activity.findViewById(R.id.fullscreen_custom_content);
		assertTrue(webView.inCustomView());
		assertSame(fullscreen, video.getParent());
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());

		// Hiding through the web view is expected to run the page's callback, empty the container
		// and show main_content again.
		webView.hideCustomView();
		assertTrue(hidden[0]);
		assertEquals(0, fullscreen.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());

		// Both resources must exist, or the poster is null and the inflated view has no
		// progress_indicator.
		assertNotNull(chrome.getDefaultVideoPoster());
		assertNotNull(chrome.getVideoLoadingProgressView().findViewById(R.id.progress_indicator));
	}

	@Test
	public void historyOutlivesSaveAndRestore() throws Exception {
		ActivityController<YouTubeActivity> controller = Box.launch();
		shadowOf(Box.webView(controller.get())).pushEntryToHistory("https://www.youtube.com/watch");
		Bundle state = new Bundle();
		// The activity built from this bundle should show the pushed entry as the first item of
		// its restored history.
		controller.saveInstanceState(state);

		HTML5WebView restored = Box.webView(
				Robolectric.buildActivity(YouTubeActivity.class).setup(state).get());
		assertEquals("https://www.youtube.com/watch",
				restored.copyBackForwardList().getItemAtIndex(0).getUrl());
	}

	@Test
	public void pauseTearsTheWebViewDownAndExitsWithStatusOne() throws Exception {
		ActivityController<YouTubeActivity> controller = Box.launch();
		ShadowWebView webView = shadowOf(Box.webView(controller.get()));
		int[] status = {-1};
		// Allows every permission except exit. Exit records its status and throws, so System.exit
		// cannot stop the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int exitStatus) {
				status[0] = exitStatus;
				throw new SecurityException("exit");
			}
		});
		try {
			// Pausing is expected to reach System.exit, so the SecurityException thrown here is
			// the normal outcome.
			controller.pause();
		} catch (SecurityException expected) {
		} finally {
			// Restored in finally, so the exit-blocking manager never outlives this test.
			System.setSecurityManager(null);
		}
		// Status 1 is the exit code expected from pause, and the teardown must load about:blank
		// and clear history and cache before it.
		assertEquals(1, status[0]);
		assertTrue(controller.get().isFinishing());
		assertEquals("about:blank", webView.getLastLoadedUrl());
		assertTrue(webView.wasClearHistoryCalled());
		assertTrue(webView.wasClearCacheCalled());
	}
}
