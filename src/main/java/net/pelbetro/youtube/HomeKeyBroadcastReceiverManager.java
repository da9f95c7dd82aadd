/*
 * Finishes the activity passed to its constructor when it receives the custom home-key broadcast
 * action. Whoever registers it supplies an IntentFilter for that action, and it ignores every
 * other action.
 */
package net.pelbetro.youtube;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HomeKeyBroadcastReceiverManager extends BroadcastReceiver {

	private Activity _activity;
    public static final String SYSTEM_PRESSED_HOMEKEY = "net.PelbeTro.KeyEvent.HOMEKEY";

    public HomeKeyBroadcastReceiverManager(Activity activity) {
        _activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        String action = intent.getAction();
        if (SYSTEM_PRESSED_HOMEKEY.equals(action)) {
        	_activity.finish();
        }
    }
}
