/*
 * Forwards screen on/off and power connect/disconnect broadcasts to MonitorService as a start
 * request with the same action, so onStart can tell power events, which open a new measuring
 * window, from screen events. The screen_state and power_state extras carry this receiver
 * instance's last seen values.
 */
package brivozo.battman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MonitorServiceReceiver extends BroadcastReceiver {
	private boolean debug = false;
	/**
	 * Kept per receiver instance; the value the current event does not touch keeps its earlier
	 * state, which is false at first.
	 */
	private boolean screenOn, pluggedIn;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (debug) Log.i("MonitorServiceReceiver", "onReceive");
		if (debug)
			Log.d("MonitorServiceReceiver", "Action: " + intent.getAction());

		// Start the service
		Intent serviceIntent = new Intent(context, MonitorService.class);

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			this.screenOn = false;
			serviceIntent.putExtra("change", "screenState");
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			this.screenOn = true;
			serviceIntent.putExtra("change", "screenState");
		} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			this.pluggedIn = true;
			serviceIntent.putExtra("change", "powerState");

		} else if (intent.getAction()
				.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			this.pluggedIn = false;
			serviceIntent.putExtra("change", "powerState");
		}

		// onStart inspects this copied action; the change extra is added only for the four handled
		// actions.
		serviceIntent.setAction(intent.getAction());
		serviceIntent.putExtra("screen_state", this.screenOn);
		serviceIntent.putExtra("power_state", this.pluggedIn);
		context.startService(serviceIntent);
	}
}
