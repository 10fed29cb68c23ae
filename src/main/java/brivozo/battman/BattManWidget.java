/*
 * Draws the home-screen battery widget from values cached in static fields. MonitorService
 * broadcasts an intent with action ACTION_MONITOR_SERVICE that carries level, plugType and time
 * extras. onReceive turns these into a battery drawable, a charge drawable and a charging flag,
 * then calls onUpdate for every placed instance of this provider. onUpdate only reads the cached
 * statics, so other update broadcasts redraw the last received state. Enabling the widget starts
 * MonitorService with the Start action, and that service produces the broadcasts.
 */
package brivozo.battman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class BattManWidget extends AppWidgetProvider {
	/**
	 * MonitorService sets this action on its broadcast, and onReceive compares against it to tell
	 * service data apart from other widget broadcasts.
	 */
	public static String ACTION_MONITOR_SERVICE = "actionReceiverMonitorService";
	/**
	 * Drawable resource ids chosen in onReceive. A value of 0 means none has been chosen: onUpdate
	 * then hides the battery image and level text, or leaves the layout's own charge image in
	 * place.
	 */
	private static int batteryImage, chargeImage;
	/**
	 * Empty until the first service broadcast; until then batteryImage is 0, so the level text
	 * stays hidden.
	 */
	private static String time = "", level = "";
	private boolean debug = false;
	private String tag = "BattManWidget";
	/**
	 * Static like the values above, so a fresh instance redraws the charge state last received.
	 */
	private static boolean isCharging = false;

	@Override
	public void onEnabled(Context context) {
		if (debug) Log.i(tag, "onEnabled");
		Intent intent = new Intent(context, MonitorService.class);
		intent.setAction("Start");
		// Starts the service that computes level and time; onReceive only gets new data from that
		// service's broadcast.
		context.startService(intent);
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if (debug) Log.i(tag, "onUpdate");
		final int count = appWidgetIds.length;
		for (int i = 0; i < count; i++) {
			int widgetId = appWidgetIds[i];
			// Each widget gets a complete new view set, so every visibility and text is set
			// explicitly rather than left from an earlier draw.
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_batt_man);
			views.setTextViewText(R.id.tv_level, level + "%");
			views.setTextViewText(R.id.tv_time, time);
			if(isCharging){
				views.setViewVisibility(R.id.iv_charge, View.VISIBLE);
			} else{
				views.setViewVisibility(R.id.iv_charge, View.INVISIBLE);
			}
			// A negative level from the service sets batteryImage to 0, which hides both the image
			// and the percentage.
			if(batteryImage != 0){
				views.setImageViewResource(R.id.iv_battery, batteryImage);
				views.setViewVisibility(R.id.iv_battery, View.VISIBLE);
				views.setViewVisibility(R.id.tv_level, View.VISIBLE);
			} else{
				views.setViewVisibility(R.id.iv_battery, View.INVISIBLE);
				views.setViewVisibility(R.id.tv_level, View.INVISIBLE);
			}
			if(chargeImage != 0){
				views.setImageViewResource(R.id.iv_charge, chargeImage);
			}
			
			Intent startuiIntent = new Intent(context, BattManDialog.class);

			// Tapping anywhere in the widget opens BattManDialog; request code and flags are both
			// 0.
			PendingIntent pending = PendingIntent.getActivity(context, 0,
					startuiIntent, 0);
			views.setOnClickPendingIntent(R.id.widget, pending);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Only the service's broadcast overwrites the cached level and time; other broadcasts, such as
	 * the standard widget update, redraw the last values.
	 */
	public void onReceive(Context context, Intent intent) {
		if (debug) Log.i(tag, "onReceive");
		if (debug)
			Log.d(tag, "Action: " + intent.getAction());
		if (!ACTION_MONITOR_SERVICE.equals(intent.getAction())) {
			super.onReceive(context, intent);
			return;
		}
		
		int level = intent.getIntExtra("level", -1);
		int charge = intent.getIntExtra("plugType", -1);
		// A missing or empty time extra shows the calculating text instead.
		time = intent.getStringExtra("time");
		if(time == null || time.isEmpty()){
			time = context.getResources().getString(R.string.batt_man_widget_calculating);	
		}

		if (debug) Log.d(tag, "charge: " + charge);

		// Thresholds are strict: 96–100 gives battery5, 71–95 battery4, 51–70 battery3, 31–50
		// battery2, 21–30 battery1 and 0–20 battery0, so level 70 falls to battery3.
		if(level >= 0){
			if(level > 95){
				batteryImage = R.drawable.battery5;
			} else if(level > 70){
				batteryImage = R.drawable.battery4;
			} else if(level > 50){
				batteryImage = R.drawable.battery3;
			} else if(level > 30){
				batteryImage = R.drawable.battery2;
			} else if(level > 20){
				batteryImage = R.drawable.battery1;
			} else {
				batteryImage = R.drawable.battery0;
			}
		} else {
			batteryImage = 0;
		}
		
		// Stored even when negative, so -1 becomes the text "-1", but onUpdate hides it because
		// batteryImage is 0.
		BattManWidget.level = String.valueOf(level);
		
		// Are we charging / charged?
		if (charge == BatteryManager.BATTERY_PLUGGED_AC) {
			isCharging = true;
			chargeImage = R.drawable.charge1;
		} else if (charge == BatteryManager.BATTERY_PLUGGED_USB) {
			isCharging = true;
			chargeImage = R.drawable.charge2;
		} else if (charge == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
			isCharging = true;
			chargeImage = R.drawable.charge2;
		} else if (charge == 0) {
			isCharging = false;
			chargeImage = R.drawable.charge2;
		} else {
			isCharging = false;
			chargeImage = R.drawable.charge2;
		}

		// Get all ids
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
				BattManWidget.class.getName());
		// Asks for the ids of every placed instance of this provider, so one service broadcast
		// refreshes all of them.
		int[] appWidgetIds = gm.getAppWidgetIds(thisAppWidget);

		// Refresh all widgets
		onUpdate(context, gm, appWidgetIds);
	}
}
