/*
 * Each step of runUntil samples three screen lines: the progress dialog, the loaded page and the
 * clip surface. A line is printed only when its text changes. The run stops once a page has loaded
 * and YouTubeActivity.first is false, or when runUntil's step limit runs out.
 */
package net.pelbetro.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: launches the app on a Pelbetro box, as the box would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Rule
	public Box box = new Box();

	@Test
	public void start() throws Exception {
		YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
		HTML5WebView webView = Box.webView(activity);
		View clip = activity.findViewById(R.id.screenView);
		// Taken right after setup and possibly null, hence the null check in the loop.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		String[] shown = new String[3];
		Box.runUntil(() -> {
			show(shown, 0, dialog != null && dialog.isShowing() ? "dialog: "
					+ shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() : null);
			String page = shadowOf(webView).getLastLoadedUrl();
			show(shown, 1, page == null ? null : "page loaded: " + page);
			show(shown, 2, "clip surface: " + (clip.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
			// Both must hold: a page alone is not enough while the first-start clip is still
			// pending.
			return page != null && !YouTubeActivity.first;
		});
	}

	/**
	 * Prints only non-null text that differs from what was last stored for the line. Null is
	 * stored too, so a line that goes away and comes back is printed again.
	 */
	private static void show(String[] shown, int line, String text) {
		if (text != null && !text.equals(shown[line])) {
			System.out.println(text);
		}
		shown[line] = text;
	}
}
