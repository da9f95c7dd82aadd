/*
 * Stand-in for the set-top box firmware's API (android.innoapi), which no registry serves. It has
 * only what the app calls: installApplication fetches the package at the given address into the
 * app's cache folder and hands it to the system installer, as the box would install it.
 */
package android.innoapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class InnoControlApi {

	private Context mContext;

	public InnoControlApi(Context context) {
		mContext = context;
	}

	public void installApplication(String url) {
		try (InputStream in = new URL(url).openStream()) {
			File apk = new File(mContext.getCacheDir(), Uri.parse(url).getLastPathSegment());
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
