package net.pelbetro.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import updateserver.UpdateServer;

/**
 * The set-top box that Robolectric plays, as a test rule: a Pelbetro box with its folders, the clip
 * known to its media player and an update server serving stubs/update-server.
 */
public final class Box extends ExternalResource {

	public static final String CLIP = "/data/data/net.pelbetro.youtube/data/youtubeverify.mp4";

	private UpdateServer server;

	@Override
	protected void before() throws IOException {
		ShadowSystemProperties.override("ro.product.manufacturer", "Pelbetro");
		new File("/data/tmp").mkdirs();
		new File("/data/data/net.pelbetro.youtube").mkdirs();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		serve(new File("stubs/update-server"));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Has the update server serve the given folder from now on. */
	public void serve(File folder) throws IOException {
		if (server != null) {
			server.stop();
		}
		server = new UpdateServer(folder);
		server.useAsProxy();
	}

	/** Launches the app as the box does and runs it until the page is loaded. */
	public static ActivityController<YouTubeActivity> launch() throws InterruptedException {
		ActivityController<YouTubeActivity> controller =
				Robolectric.buildActivity(YouTubeActivity.class).setup();
		runUntil(() -> shadowOf(webView(controller.get())).getLastLoadedUrl() != null);
		return controller;
	}

	public static HTML5WebView webView(Activity activity) {
		return (HTML5WebView) ((FrameLayout) activity.findViewById(R.id.main_content)).getChildAt(0);
	}

	/** Runs the box's main loop, 100 ms of its clock a step, until done or 10 s have passed. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		for (int step = 0; step < 100; step++) {
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return done.getAsBoolean();
	}
}
