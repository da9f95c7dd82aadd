/*
 * Checks the start-up behaviour of YouTubeActivity on the Box device: which manufacturers it
 * starts on, and how many receivers each start registers. Also covered are copying and playing the
 * verification clip, finishing on the home-key broadcast, and killing the process after network
 * loss. Time is moved with the main looper, either by idleFor or through Box.runUntil. This lets
 * the delays be checked to the millisecond.
 */
package net.pelbetro.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

	@Rule
	public Box box = new Box();

	/**
	 * Counts receivers registered on the application. Each accepted start is expected to add two,
	 * so the totals run 2, 4 and then stay at 4.
	 */
	private static int receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}

	@Test
	public void startsOnlyOnPelbetroAndKaonmediaBoxes() {
		Activity pelbetro = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
		assertNotNull(Box.webView(pelbetro));
		assertNotNull(pelbetro.findViewById(R.id.screenView));
		assertEquals(2, receivers());

		ShadowSystemProperties.override("ro.product.manufacturer", "Kaonmedia");
		assertNotNull(Box.webView(Robolectric.buildActivity(YouTubeActivity.class).setup().get()));
		assertEquals(4, receivers());

		// The lowercase spelling is not accepted, so this activity is only created and registers
		// no receivers.
		ShadowSystemProperties.override("ro.product.manufacturer", "pelbetro");
		Activity other = Robolectric.buildActivity(YouTubeActivity.class).create().get();
		// The box's framework throws SuperNotCalledException when onCreate leaves mCalled false.
		assertTrue((Boolean) ReflectionHelpers.getField(other, "mCalled"));
		// No main_content means no content view was set for a rejected box.
		assertNull(other.findViewById(R.id.main_content));
		assertEquals(4, receivers());
	}

	@Test
	public void clipIsCopiedPlayedOnceAndHidden() throws Exception {
		File clip = new File(Box.CLIP);
		// With no earlier copy and first set, the activity has to copy the asset and play it.
		clip.delete();
		YouTubeActivity.first = true;
		View surface = Robolectric.buildActivity(YouTubeActivity.class).setup().get()
				.findViewById(R.id.screenView);

		// The surface shows while the clip plays, and the copy must match the asset byte for byte.
		assertTrue(Box.runUntil(() -> surface.getVisibility() == View.VISIBLE));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/youtubeverify.mp4").toPath()),
				Files.readAllBytes(clip.toPath()));
		// Box gives the clip a 1000 ms duration, so runUntil sees the surface go GONE well inside
		// its 10 s.
		assertTrue(Box.runUntil(() -> surface.getVisibility() == View.GONE));
		assertFalse(YouTubeActivity.first);
	}

	@Test
	public void earlierCopyOfTwoBytesIsReusedAndShorterOneReplaced() throws Exception {
		File clip = new File(Box.CLIP);
		// A two-byte earlier copy such as "ok" is kept, so its length stays 2. A one-byte "x" is
		// replaced by the asset, so its length is no longer 2.
		for (String earlier : new String[] {"ok", "x"}) {
			clip.getParentFile().mkdirs();
			Files.write(clip.toPath(), earlier.getBytes());
			YouTubeActivity.first = true;
			View surface = Box.launch().get().findViewById(R.id.screenView);
			assertTrue(Box.runUntil(() -> !YouTubeActivity.first));
			assertEquals(View.GONE, surface.getVisibility());
			assertEquals(earlier.equals("ok"), clip.length() == 2);
		}
	}

	@Test
	public void homeKeyBroadcastFinishesTheActivity() throws Exception {
		Activity activity = Box.launch().get();
		// A broadcast with an unrelated action leaves the activity running.
		activity.sendBroadcast(new Intent("net.PelbeTro.KeyEvent.OTHER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.sendBroadcast(new Intent(HomeKeyBroadcastReceiverManager.SYSTEM_PRESSED_HOMEKEY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Broadcasts an ethernet connectivity change whose available and connected flags are both the
	 * given value, then advances the main clock by thenMillis.
	 */
	private static void network(Activity activity, boolean available, long thenMillis) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, available, available);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
	}

	@Test
	public void laterNetworkLossEndsTheProcessUnlessItReconnects() throws Exception {
		Activity activity = Box.launch().get();
		int pid = android.os.Process.myPid();

		// The first loss only shows a toast, and the process is still alive 5000 ms later.
		network(activity, false, 5000);
		assertEquals(activity.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(pid));

		// A loss followed by a reconnect 3000 ms later shows the connect toast and kills nothing.
		network(activity, false, 3000);
		network(activity, true, 2000);
		assertEquals(activity.getString(R.string.network_connect), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(pid));

		// After a later loss, the process lives at 3900 ms and is killed once another 100 ms bring
		// the wait to 4000 ms.
		network(activity, false, 3900);
		assertFalse(ShadowProcess.wasKilled(pid));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowProcess.wasKilled(pid));
	}

	@Test
	public void boardPlatformG3IsPnx8473InAnyCase() {
		// PNX8473 maps to BOARD_PLATFORM_G3, and another chip number gives 0.
		ShadowSystemProperties.override("ro.board.platform", "PNX8473");
		assertEquals(YouTubeActivity.BOARD_PLATFORM_G3, YouTubeActivity.getBoardPlatform());
		ShadowSystemProperties.override("ro.board.platform", "pnx8471");
		assertEquals(0, YouTubeActivity.getBoardPlatform());
	}
}
