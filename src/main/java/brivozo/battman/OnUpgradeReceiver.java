/*
 * Starts MonitorService with the Start action on any broadcast it receives, which opens a fresh
 * measuring window and restarts the update loop.
 */
package brivozo.battman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnUpgradeReceiver extends BroadcastReceiver {
	private boolean debug = false;
	private String tag = "OnUpgradeReceiver";
	
	public void onReceive(Context context, Intent intent) {
		if (debug) Log.i(tag, "onReceive");
		if (debug)
			Log.d(tag,"Action: " + intent.getAction());

		Intent serviceIntent = new Intent(context, MonitorService.class);
		serviceIntent.setAction("Start");
		context.startService(serviceIntent);
	}
}
