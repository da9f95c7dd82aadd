/*
 * Checks a download server for a newer build of the running app and, when one is listed, passes
 * the package URL to InnoControlApi for install while a non-cancelable progress dialog is shown.
 * Every step runs as a message on mainHandler. The dialog is shown first; one second later a
 * background task fetches the version XML; then the versions are compared and the code either
 * hides the dialog or posts the install one second later. Five-second timers cancel the fetch and
 * hide the dialog when connecting or reading stalls.
 */
package net.pelbetro.youtube.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.innoapi.InnoControlApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import net.pelbetro.youtube.R;

public class CheckUpdateDialog {
	private final boolean DEBUG = false;
	private static final String TAG = "CheckUpdateDialog";

	/**
	 * Both paths are appended to DownloadServerURL, which is set only inside the download task.
	 */
	private final String DOWN_VER_URL = "/youtube_version.xml";
	private final String DOWN_APK_URL = "/apps/YouTube2.apk";
	/**
	 * Local copy of the version file, which checkVersion reads back.
	 */
	private final String DOWNLOAD_VER_PATH = "/data/tmp/youtube-version.xml";

	/**
	 * Set only by checkVersion when the server's version code is higher, and never reset to false.
	 */
	private boolean updateApk = false;

	private static final int MSG_CHECK_VERSION = 1;
	private static final int MSG_SHOW_PROGRESS = 100;
	private static final int MSG_HIDE_PROGRESS = 200;
	private static final int MSG_DOWNLOAD_XML = 300;
	private static final int MSG_DOWNLOAD_APK = 500;
	private static final int MSG_UPDATE_PROGRESS = 600;

	private static final String DOWN_SERVER2 = "http://downloads.example/g3defaultapps";

	private static String DownloadServerURL = null;

	private Context mContext = null;
	private ProgressDialog mProgressDialog = null;

	Timer mConnectionTimer;

	private long apk_version = 0;
	private long xml_apk_version = 0;

    public CheckUpdateDialog (Context context, ProgressDialog progressDialog) {

        mContext = context;
        mProgressDialog = progressDialog;

        // Messages are handled in order on the looper of the thread that built this object, so the
        // dialog is shown before the download message, which waits one second.
        mainHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        mainHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_XML, 1000);
    }

	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        // Posted only after a successful, uncancelled download; when an update is flagged, the
	        // dialog stays up with a new message and the install follows one second later.
	        case MSG_CHECK_VERSION:
	        	checkVersion (DOWNLOAD_VER_PATH);
	        	if (updateApk) {
					mainHandler.sendMessage (mainHandler.obtainMessage (MSG_UPDATE_PROGRESS,
							mContext.getString (R.string.check_update_app) + "    "));
					mainHandler.sendEmptyMessageDelayed (MSG_DOWNLOAD_APK, 1000);
        		} else {
					mainHandler.sendEmptyMessage (MSG_HIDE_PROGRESS);
        		}
	            break;
	        case MSG_SHOW_PROGRESS:
	            try {
					mProgressDialog.setTitle (mContext.getString (R.string.check_wait)+"    ");
					mProgressDialog.setMessage (mContext.getString (R.string.check_wait_desc)+"    ");
					mProgressDialog.setIndeterminate (true);
					mProgressDialog.setCancelable (false);
					mProgressDialog.show();
	            } catch (Exception ex) {
	            	ex.printStackTrace();
	            }
	        	break;
	        case MSG_HIDE_PROGRESS:
	            try {
					mProgressDialog.dismiss();
	            } catch (Exception ex) {
	            	ex.printStackTrace();
	            }
	        	break;
	        case MSG_DOWNLOAD_XML:
				downloadXmlFile();
	        	break;

			case MSG_DOWNLOAD_APK:
				// DownloadServerURL is already set here, because this message is posted only after
				// the version task has run.
				new InnoControlApi(mContext).installApplication(DownloadServerURL + DOWN_APK_URL);
				break;
			case MSG_UPDATE_PROGRESS:
				try {
					mProgressDialog.setMessage((String)msg.obj);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
	        }
		}
	};

	private void downloadXmlFile() {
		new DownloadVersionFileTask().execute("");
	}

	/**
	 * Copies the stream into outfile in 2048-byte chunks and returns true only when the loop
	 * reaches the end of the stream; any IO error leaves it false. The file is made readable and
	 * writable by all users. A five-second timer is armed before the first read and rearmed after
	 * each chunk, so only a gap of more than five seconds between chunks fires TimeoutConnection
	 * for the task.
	 */
	private boolean writeFile (AsyncTask task,InputStream in, String outfile) {
		boolean ret = false;
		File oFile = new File (outfile);
		FileOutputStream out = null;

		try {
			oFile.createNewFile();
			oFile.setReadable(true, false);
            oFile.setWritable(true, false);

			out = new FileOutputStream(oFile);
			byte[] buffer = new byte[2048];

            // The read timeout is restarted after every chunk received
            mReadTimer = new Timer();
            mReadTimer.schedule(new TimeoutConnection(task),5000);

			while (true) {
				int len = in.read(buffer);
				if (len <= 0 ) {
					break;
				}
				out.write(buffer, 0, len);

                mReadTimer.cancel();
                mReadTimer = new Timer();
                mReadTimer.schedule(new TimeoutConnection(task),5000);
			}

			out.close();
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Stops the last armed timer whether the copy ended or failed.
			if (mReadTimer != null) {
				mReadTimer.cancel();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	class DownloadVersionFileTask extends AsyncTask<String, Integer, Long> {
	    @Override
	    protected Long doInBackground(String... urls) {

	    	URL url = null;
	    	boolean download = false;
	        try {
				// Fixes the server for the whole check; the install step reuses this static value.
				DownloadServerURL = DOWN_SERVER2;
	    	    url = new URL(DownloadServerURL+DOWN_VER_URL);
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        }

	    	if (url != null) {
		        try {
	                // Guards only connecting and getting the stream; it is cancelled once the
	                // stream arrives, and writeFile then arms its own timer.
	                mConnectionTimer = new Timer();
	                mConnectionTimer.schedule(new TimeoutConnection(this),5000);

		            URLConnection urlconnect = url.openConnection();
		            InputStream instream = urlconnect.getInputStream();

		            mConnectionTimer.cancel();

		            if (instream != null) {
		            	download = writeFile (this,instream, DOWNLOAD_VER_PATH);
		            	instream.close();
		            }
		        } catch (Exception e) {
		            mConnectionTimer.cancel();
		            e.printStackTrace();
		        }

		        // A timeout calls cancel(false), which does not break a blocking read, so the copy
		        // can still report success; isCancelled keeps the version check from running in
		        // that case.
		        if (download && !isCancelled()) {
		        	mainHandler.sendEmptyMessage (MSG_CHECK_VERSION);
				} else {
					mainHandler.sendEmptyMessage (MSG_HIDE_PROGRESS);
				}
	    	}
	        
	        return 0L;
	    }
	}

	/**
	 * Reads "apk:lib" from the saved file and sets updateApk when the first part exceeds the
	 * installed versionCode. Example: the file yields "12:3" and the installed code is 11, so 11 <
	 * 12 and updateApk becomes true. A non-numeric first part is ignored and leaves
	 * xml_apk_version at its previous value (0 at first), so no update is flagged.
	 */
	private void checkVersion (String path) {
    	
        File downfile = new File (path);
        try {
	    	BufferedReader buffinput = new BufferedReader(new FileReader(downfile));
			String ver = Util.readXmlVersion(buffinput);
			buffinput.close();
			
			// Null means parsing failed; updateApk is left unchanged.
			if (ver==null) return;

			String[] v = ver.split(":");
			// Util joins two parts with one colon, so another count occurs only when a tag's text
			// itself contains a colon.
			if (v.length==2) {
				try {
					xml_apk_version = Long.valueOf(v[0]);
				} catch (Exception e) {
				}

				PackageManager packageManager = mContext.getPackageManager();
				PackageInfo packageInfo;
				try {
					packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

					apk_version = packageInfo.versionCode;

					if (apk_version < xml_apk_version) {
						updateApk = true;
					}

				} catch (PackageManager.NameNotFoundException e) {
				} catch (Exception e) {
				}
			}
        } catch (IOException e) {
			e.printStackTrace();
		}
    }

    Timer mReadTimer;

    // Cancels a stalled download and hides the progress dialog
    class TimeoutConnection extends TimerTask
    {
        private AsyncTask _task;

        public TimeoutConnection(AsyncTask task){
            _task = task;
        }

        @Override
        public void run(){

            // Requests cancellation without interrupting the task; the task checks isCancelled
            // before moving on to the version check.
            _task.cancel(false);
			mainHandler.sendEmptyMessage (MSG_HIDE_PROGRESS);
        }
    }
}
