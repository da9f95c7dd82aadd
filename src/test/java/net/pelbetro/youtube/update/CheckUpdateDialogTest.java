/*
 * Covers the update check that YouTubeActivity runs on start, with its ProgressDialog. Box.serve
 * points the check at a folder, whose version file and apk decide the outcome. A newer version is
 * fetched and handed to the installer while the page stays unloaded. The same version, or a
 * missing file, closes the dialog and loads the page. State kept in the "youtube" preferences
 * means a later start does without the dialog.
 */
package net.pelbetro.youtube.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import net.pelbetro.youtube.Box;
import net.pelbetro.youtube.R;
import net.pelbetro.youtube.YouTubeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public Box box = new Box();

	/**
	 * readXmlVersion turns this into "code:lib", so version("3") gives "3:7".
	 */
	private static String version(String code) {
		return "<version><versionCode>" + code + "</versionCode><versionLib>7</versionLib></version>";
	}

	private static Activity start() {
		return Robolectric.buildActivity(YouTubeActivity.class).setup().get();
	}

	private static String message() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void newerVersionOnTheServerIsInstalledByTheBox() throws Exception {
		// Lays out g3defaultapps/youtube_version.xml naming version 2, next to apps/YouTube2.apk,
		// as the served tree.
		File apps = folder.newFolder("g3defaultapps", "apps");
		Files.write(new File(apps.getParentFile(), "youtube_version.xml").toPath(), version("2").getBytes());
		Files.write(new File(apps, "YouTube2.apk").toPath(), "newer build".getBytes());
		box.serve(folder.getRoot());

		Activity activity = start();
		// The title is check_wait followed by four spaces.
		assertEquals(activity.getString(R.string.check_wait) + "    ",
				shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(message().startsWith(activity.getString(R.string.check_wait_desc)));

		Intent[] install = new Intent[1];
		// The lambda stores the started intent as it checks, so the install intent is kept once it
		// appears.
		assertTrue(Box.runUntil(() -> (install[0] = shadowOf(activity.getApplication())
				.getNextStartedActivity()) != null));
		assertTrue(message().startsWith(activity.getString(R.string.check_update_app)));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's file path must hold exactly the bytes the server sent.
		assertArrayEquals("newer build".getBytes(),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		// While the install runs, the dialog stays up and no page is loaded.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(Box.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void sameVersionOrAMissingFileLoadsThePage() throws Exception {
		// Runs once for the stub folder and once for an empty folder, whose version request gets
		// 404.
		for (String served : new String[] {"stubs/update-server", folder.getRoot().getPath()}) {
			box.serve(new File(served));
			Activity activity = start();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(Box.runUntil(() -> shadowOf(Box.webView(activity)).getLastLoadedUrl() != null));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Clears what the start stored, so the next pass checks again.
			activity.getSharedPreferences("youtube", Activity.MODE_PRIVATE).edit().clear().commit();
		}
	}

	@Test
	public void laterStartsThatDayLoadThePageWithNoDialog() throws Exception {
		start();
		Activity later = start();
		// Two starts show only one dialog, because the second skips the check and loads the page
		// at once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("https://www.youtube.com", shadowOf(Box.webView(later)).getLastLoadedUrl());
	}

	@Test
	public void versionFileGivesApkAndLibVersions() {
		assertEquals("3:7", Util.readXmlVersion(new BufferedReader(new StringReader(version("3")))));
		// Cut-off XML with no closing tags gives null, not a partial version.
		assertNull(Util.readXmlVersion(new BufferedReader(new StringReader("<version><versionCode>3"))));
	}
}
