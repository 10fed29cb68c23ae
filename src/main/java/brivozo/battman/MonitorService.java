/*
 * Estimates battery time left to empty, or to full on AC or USB, and pushes it to the widget. Each
 * start request runs onStart: it restores state from the default shared preferences, reads the
 * sticky battery-changed intent, updates smoothed rates in getTimeing, schedules the next run
 * through setTimer, broadcasts level, plug type and time text to BattManWidget, then saves state
 * back. Rates are in percent per minute and are smoothed by lowPass; mRate covers discharge, while
 * aRate and uRate cover charging. While the screen is on or power is plugged in, the handler sends
 * another start request every 58 seconds; otherwise the loop stops until another start request
 * arrives.
 */
package brivozo.battman;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MonitorService extends Service {

	private boolean debug = false;
	private String tag = "MonitorService";
	/**
	 * Registered in onCreate and unregistered in onDestroy; each event it receives comes back to
	 * this service as a new start request.
	 */
	BroadcastReceiver monitorReceiver = null;
	/**
	 * Level at the start of the current measuring window. The value -1 means it is not set yet,
	 * and onStart seeds it with the current level on a Start or power event.
	 */
	private int lastBatteryPct = -1;
	/**
	 * Percent held in reserve: the discharge estimate counts down to this level rather than 0, so
	 * at 50% the remaining amount is 40.
	 */
	private int threshold = 10;
	/**
	 * Smoothed minutes per percent while discharging, used to reject outlier samples; -1 from
	 * preferences means there is no sample yet.
	 */
	private float minTime = 0.0f;
	/**
	 * Smoothed rates for discharge (m), AC charging (a) and USB or other charging (u). Any value
	 * of 0 or below, including the -1 default from loadPreferences, is treated as unknown by the >
	 * 0 checks.
	 */
	private static float mRate, aRate, uRate;
	/**
	 * Formatted estimates kept across runs in preferences; the widget broadcast carries only the
	 * value returned by getTimeing.
	 */
	private String mTime;
	private String aTime;
	private String uTime;
	SharedPreferences prefs;
	private boolean ac = false;
	private boolean usb = false;
	private int batteryPct;
	/**
	 * cRate is the rate for the current plug type, picked in onStart; lowRate is the working
	 * smoothed value during one getTimeing call.
	 */
	float cRate, lowRate = 0.0f;
	/**
	 * Unit label set as a side effect of displayableTime, so it is read only after the
	 * displayableTime call in each concatenation.
	 */
	String interval;
	/**
	 * Start of the current measuring window, saved to preferences as epoch milliseconds.
	 */
	Date startTime;
	/**
	 * Smoothing weight: each new sample moves the estimate 10% of the way toward it.
	 */
	static final float ALPHA = 0.1f;
	
	// Define the handler
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Supports starting only; a null binder means clients cannot bind.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		if (debug) Log.i(tag, "onCreate");

		// MonitorServiceReceiver turns each of these events into a new start of this service that
		// carries the event's action.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

		monitorReceiver = new MonitorServiceReceiver();
		registerReceiver(monitorReceiver, filter);
		
		// Placeholders until loadPreferences overwrites them in onStart.
		this.mTime = getResources().getString(R.string.monitor_service_unknown);
		this.aTime = getResources().getString(R.string.monitor_service_unknown);
		this.uTime = getResources().getString(R.string.monitor_service_unknown);
		interval = getResources().getString(R.string.monitor_service_minutes);
	}

	/**
	 * Runs on every start request. The Start action and the power connected or disconnected
	 * actions open a new measuring window, while Update and screen events keep the current one.
	 */
	public void onStart(Intent intent, int startId) {
		if (debug) Log.i(tag, "onStart");
		Context context = getBaseContext();
		String action = "";

		if (intent != null && intent.getAction() != null) {
			action = intent.getAction();
		}

		if (debug) 
			Log.d("action:", action);

		// Preferences hold the rates and window state between runs; each run reloads them here,
		// and savePreferences writes them back at the end.
		loadPreferences();

		// Determine if we are charging
		// by using BATTERY_CHANGED
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// Registering a null receiver returns the current sticky battery intent without
		// subscribing to later ones.
		Intent batteryStatus = this.registerReceiver(null, ifilter);

		// Are we charging / charged?
		int plugType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,
				-1);
		// Any positive plug type counts as plugged in, which keeps the update loop running.
		boolean pluggedIn = (plugType > 0) ? true : false;

		// Only AC selects aRate; every other case, including unplugged, selects uRate and sets
		// usb.
		if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
			cRate = aRate;
			ac = true;
			usb = false;
		}
		else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
			cRate = uRate;
			usb = true;
			ac = false;
		}
		else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
			cRate = uRate;
			usb = true;
			ac = false;
		}
		else if (plugType == 0) {
			cRate = uRate;
			usb = true;
			ac = false;
		}
		else {
			cRate = uRate;
			usb = true;
			ac = false;
		}

		// getTimeing picks its branch by status, not plug type, and a full battery counts as
		// charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		// Current battery level
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Level as a percent of scale, truncated: level 45 of scale 50 gives 90.
		batteryPct = (int) (((float) level / scale) * 100.0f);
		
		int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

		PowerManager myPM = (PowerManager) context.getSystemService(POWER_SERVICE);
		boolean screenOn = myPM.isScreenOn();
		
		// A new window resets startTime, but lastBatteryPct is seeded only if it was never set, so
		// an existing baseline is kept.
		if (action.equals("Start") || action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)){
			startTime = new Date();
			if(lastBatteryPct == -1){
				lastBatteryPct = batteryPct;
			}
		
		}
		
		// getTimeing updates the rates, times and window fields that savePreferences writes below.
		String time = this.getTimeing(isCharging, batteryPct);
		setTimer(screenOn, pluggedIn);
		
		// Call for widget update
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_state", screenOn);
		bundle.putInt("level", batteryPct);
		bundle.putInt("plugType", plugType);
		bundle.putString("time", time);
		
		Intent widgetIntent = new Intent(context, BattManWidget.class);
		widgetIntent.setAction(BattManWidget.ACTION_MONITOR_SERVICE);
		widgetIntent.putExtras(bundle);
		// Sent to BattManWidget, whose onReceive caches these extras and redraws every widget.
		context.sendBroadcast(widgetIntent);
		
		savePreferences();
	}

	/**
	 * Returns the widget text and, as side effects, updates the rates, time strings and measuring
	 * window. A new rate sample is taken only when the level has moved in the expected direction
	 * since lastBatteryPct; otherwise the stored smoothed rate is reused for the estimate.
	 */
	private String getTimeing(boolean isCharging, int batteryLevel) {
		if (debug) Log.i(tag, "getTimeing");
		String displayTime = this.getResources().getString(R.string.monitor_service_calculating);
		this.lowRate = 0.0f;
		int remaining;
		float mins;
		float rate;
		float count;

		if (isCharging) {
			// Setting lastBatteryPct to 100 makes both branches below skip at full charge, so the
			// charged text is returned.
			if (batteryLevel == 100) {
				displayTime = this.getResources().getString(R.string.monitor_service_charged);
				this.aTime = this.getResources().getString(R.string.monitor_service_charged);
				this.uTime = this.getResources().getString(R.string.monitor_service_charged);
				this.lastBatteryPct = 100;
			}

			this.lowRate = this.cRate;
			
			// Charging sample: going from 60% to 66% in 12 minutes gives 0.5 percent per minute.
			if (batteryLevel - this.lastBatteryPct > 0) {
				Date currentTime = new Date();
				long diff = currentTime.getTime() - this.startTime.getTime();
				mins = TimeUnit.MILLISECONDS.toSeconds(diff) / 60.0f;
				
				// Windows of 30 seconds or less fall back to the stored rate.
				if(mins > 0.5){
					rate = (batteryLevel - this.lastBatteryPct) / (mins);
					
					if(rate <= 0){
						rate = this.cRate;
					}
				} else{
					rate = this.cRate;
				}
						
				// lowRate starts at cRate, so cRate 1.0 with a sample of 0.5 gives 0.95; if cRate
				// is -1, the sample is taken whole.
				this.lowRate = lowPass(rate, this.lowRate);
				
				if(this.lowRate > 0) {
					// Minutes to full: at 66% and 0.95 percent per minute, (100 - 66) / 0.95 ≈
					// 35.8, shown as "36".
					count = (100 - batteryLevel) / this.lowRate;
					displayTime = displayableTime(count) + "\n" + this.interval;
					this.cRate = this.lowRate;
					
					if (this.ac)
					{
						this.aRate = this.cRate;
						this.aTime = displayableTime(count) + " " + this.interval;
					}
					else if (this.usb)
					{
						this.uRate = this.cRate;
						this.uTime = displayableTime(count) + " " + this.interval;
					}
	
					// Update start time and battery level for next calculation
					this.startTime = new Date();
					this.lastBatteryPct = batteryLevel;
				}
			} else if(batteryLevel < 100 && this.lowRate > 0){
				this.lastBatteryPct = batteryLevel;
				count = (100 - batteryLevel) / this.lowRate;
				displayTime = displayableTime(count) + "\n" + this.interval;
			}
			
			// Update usage timer
			if(this.mRate > 0){
				// The usage estimate counts down to threshold; at or below it the whole level is
				// used, so 8% gives 8.
				if(batteryLevel > this.threshold){
					remaining = batteryLevel - this.threshold;
				} else{
					remaining = batteryLevel;
				}
				
				count = remaining / this.mRate;
				this.mTime = displayableTime(count) + " " + this.interval;
			}
			
			// Update charge timer
			if(batteryLevel < 100){
				// Both charge estimates are refreshed from their own stored rates, whichever
				// source is plugged in now.
				if(this.aRate > 0){
					remaining = 100 - batteryLevel;
					count = remaining / this.aRate;
					this.aTime = displayableTime(count) + " " + this.interval;
				} else{
					this.aTime = this.getResources().getString(R.string.monitor_service_unknown);
				}

				if(this.uRate > 0){
					remaining = 100 - batteryLevel;
					count = remaining / this.uRate;
					this.uTime = displayableTime(count) + " " + this.interval;
				} else{
					this.uTime = this.getResources().getString(R.string.monitor_service_unknown);
				}
			}
		} else {
			if (batteryLevel == 100){
				this.aTime = this.getResources().getString(R.string.monitor_service_charged);
				this.uTime = this.getResources().getString(R.string.monitor_service_charged);
				this.lastBatteryPct = 100;
			}
				
			// At 50% with threshold 10, remaining is 40; at 8% it is 8.
			if(batteryLevel > this.threshold){
				remaining = batteryLevel - this.threshold;
			} else{
				remaining = batteryLevel;
			}
			
			this.lowRate = this.mRate;
			
			// A discharge sample is taken only when the level has fallen since the baseline.
			if (this.lastBatteryPct - batteryLevel > 0) {
				Date currentTime = new Date();
				long diff = currentTime.getTime() - this.startTime.getTime();
				mins = TimeUnit.MILLISECONDS.toSeconds(diff) / 60.0f;
				
				if (debug)
					Log.d(tag, "minutes: " + mins);
				
				if (mins > 0.0f) {
					// Minutes per percent for this window: 20 minutes for a 4% drop gives 5.
					float time = mins / (this.lastBatteryPct - batteryLevel);
					
					// Is time within 50% - 200% of the average?
					if(time < this.minTime * .5 || time > this.minTime * 2.0f){
						// While minTime is still -1, every sample fails this test, so the first
						// sample keeps mRate and only seeds minTime.
						rate = this.mRate;
					} else{
						// Calculate the rate per minute
						rate = (this.lastBatteryPct - batteryLevel) / mins;
						
						if(rate <= 0) {
							rate = this.mRate;
						}
					}
					
					// minTime learns from every sample, including the rejected ones.
					this.minTime = lowPass(time, this.minTime);
				} else {
					rate = this.mRate;
				}
						
				this.lowRate = lowPass(rate, this.lowRate);
				
				if(this.lowRate > 0) {
					// Remaining 40 at 0.2 percent per minute gives 200 minutes, shown as "3.3"
					// hours.
					count = remaining / this.lowRate;
					displayTime = displayableTime(count) + "\n" + this.interval;
					this.mRate = this.lowRate;
					this.mTime = displayableTime(count) + " " + this.interval;
					
					// Update start time and battery level for next calculation
					this.startTime = new Date();
					this.lastBatteryPct = batteryLevel;
				}
			} else if(this.lowRate > 0){
				count = remaining / this.lowRate;
				displayTime = displayableTime(count) + "\n" + this.interval;
			}
		
			// Charge estimates are kept current while discharging so they are ready when power is
			// connected.
			if(batteryLevel < 100){
				if(this.aRate > 0){
					remaining = 100 - batteryLevel;
					count = remaining / this.aRate;
					this.aTime = displayableTime(count) + " " + this.interval;
				} else{
					this.aTime = getResources().getString(R.string.monitor_service_unknown);
				}

				if(this.uRate > 0){
					remaining = 100 - batteryLevel;
					count = remaining / this.uRate;
					this.uTime = displayableTime(count) + " " + this.interval;
				} else{
					this.uTime = getResources().getString(R.string.monitor_service_unknown);
				}
			}
		}
		
		return displayTime;
	}
	
	/**
	 * Exponential smoothing toward input by ALPHA; an output of exactly -1 means there is no
	 * previous value, so the input is returned as is. For example, input 2 with output 1 gives
	 * 1.1.
	 */
	protected float lowPass(float input, float output) {
		if ( output != -1 ) {
			output = output + ALPHA * (input - output);
		} else {
			output = input;
		}
		return output;
	}
	
	/**
	 * Formats a number of minutes and sets interval to the matching unit. Anything under 2 becomes
	 * 1 minute; over 60 becomes hours with one decimal; over 24 hours becomes days. So 90 gives
	 * "1.5" hours, while 3000 gives 50 hours and then "2.1" days.
	 */
	private String displayableTime(float count){
		String time = this.getResources().getString(R.string.monitor_service_unknown);
		String format = "%.0f";
		this.interval = getResources().getString(R.string.monitor_service_minutes);
		
		if(count < 2){
			this.interval = getResources().getString(R.string.monitor_service_minute);
			count = 1;
		}
		
		// if time > 1H
		if(count > 60){
			count = count / 60;
			this.interval = getResources().getString(R.string.monitor_service_hours);
			format = "%.1f";
			
			// if time > 1D
			if(count > 24){
				count = count / 24;
				this.interval = getResources().getString(R.string.monitor_service_days);
				format = "%.1f";
			}
		}
		
		time = String.format(format, count);
		return time;
	}

	public void onDestroy() {
		// Drops any pending loop so that no start request is sent after the service is gone.
		handler.removeCallbacksAndMessages(null);
		if (monitorReceiver != null) {
			unregisterReceiver(monitorReceiver);
		}
	}
	
	/**
	 * Keeps at most one pending loop by clearing any earlier one before possibly posting a new
	 * one.
	 */
	private void setTimer(boolean screenOn, boolean pluggedIn){
		if (debug) Log.i(tag, "setTimer");
		
		// If the device is idle don't allow the service to call
		// anymore
		handler.removeCallbacksAndMessages(null);

		// Screen off on battery: nothing is reposted, so estimates pause until a receiver event or
		// another start request.
		if (!screenOn && !pluggedIn) {
			if (debug)
				Log.d("setTimer", "Looping stopped");
		} else {
			if (debug)
				Log.d("setTimer", "Looping");
			handler.postDelayed(loop, 58*1000);
		}
	}
	
	/**
	 * Re-enters onStart with the Update action, which keeps the current measuring window.
	 */
	Runnable loop = new Runnable(){
		public void run(){
			// Set the action on the intent
			Intent intent = new Intent(getBaseContext(), MonitorService.class);
			intent.setAction("Update");
			startService(intent);
		}
	};
	
	/**
	 * Missing keys give -1 for the rates and minTime, the unknown text for the times, the current
	 * lastBatteryPct, and a startTime of epoch 0.
	 */
	private void loadPreferences(){
		if (debug) Log.i(tag, "loadPreferences");
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		this.uRate = prefs.getFloat("uRate", -1);
		this.aRate = prefs.getFloat("aRate", -1);
		this.mRate = prefs.getFloat("mRate", -1);
		this.mTime = prefs.getString("mTime", 
				this.getResources().getString(R.string.monitor_service_unknown));
		this.aTime = prefs.getString("aTime", 
				this.getResources().getString(R.string.monitor_service_unknown));
		this.uTime = prefs.getString("uTime", 
				this.getResources().getString(R.string.monitor_service_unknown));
		this.lastBatteryPct = prefs.getInt("lastBatteryPct", this.lastBatteryPct);
		this.minTime = prefs.getFloat("minTime", -1);

		long milliseconds = prefs.getLong("startTime", 0);
		this.startTime = new Date(milliseconds);
		
		if(debug){
			try{
				Map<String,?> keys = prefs.getAll();
				Log.d(tag, "Preferences List");
				
				for(Map.Entry<String,?> entry : keys.entrySet()){
					Log.d("pref",entry.getKey() + ": " + entry.getValue().toString());
				}
				Log.d(tag, "End of preferences");
			} catch(NullPointerException e){
				Log.d(tag, "preference list error");
			}
		}
	}

	/**
	 * Writes synchronously with commit. It uses the prefs set by loadPreferences, so it has to
	 * come after loadPreferences in the same run.
	 */
	private void savePreferences(){
		if (debug) Log.i(tag, "savePreferences");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("aRate", this.aRate);
		editor.putFloat("uRate", this.uRate);
		editor.putFloat("mRate", this.mRate);
		editor.putString("mTime", this.mTime);
		editor.putString("aTime", this.aTime);
		editor.putString("uTime", this.uTime);
		editor.putInt("lastBatteryPct", this.lastBatteryPct);
		editor.putInt("batteryPct", this.batteryPct);
		editor.putLong("startTime", this.startTime.getTime());
		editor.putFloat("minTime", this.minTime);
		editor.commit();
	}
	
}
