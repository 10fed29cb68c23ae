package brivozo.battman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone's part for the app under Robolectric: the battery, the home screen that hosts
 * the widget, and the system that hands service starts to one running MonitorService. Run as the
 * app's start with {@code mvn -B -q test -Dtest=HomeScreen -Dbattery=80,79,78 -Dstep=2} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller, made on the first start, receives every later start, as the system does with
	 * a service that is already running.
	 */
	private ServiceController<MonitorService> service;
	private int startId;

	/**
	 * Adds the widget at the first reading of the battery property, then feeds the others step
	 * seconds apart, printing what the widget shows after each and at the end the dialog's texts.
	 * A reading is a level, followed by /ac, /usb or /wireless while plugged in.
	 */
	@Test
	public void run() throws Exception {
		long step = Long.parseLong(System.getProperty("step", "2"));
		int id = 0, lastPlugged = 0;
		for (String reading : System.getProperty("battery", "80,79,78").split(",")) {
			String[] parts = reading.trim().split("/");
			int level = Integer.parseInt(parts[0]);
			// Any suffix other than ac or usb counts as wireless.
			int plugged = parts.length < 2 ? 0
					: parts[1].equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
					: parts[1].equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB
					: BatteryManager.BATTERY_PLUGGED_WIRELESS;
			// FULL only at exactly 100 while plugged in; unplugged is always DISCHARGING.
			int status = plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
					: level == 100 ? BatteryManager.BATTERY_STATUS_FULL
					: BatteryManager.BATTERY_STATUS_CHARGING;
			// Sleeps on the wall clock; the looper's clock only moves in tick().
			if (id != 0) Thread.sleep(step * 1000);
			battery(level, plugged, status);
			if (id == 0) {
				id = addWidget();
				runStarts();
			} else if (plugged != lastPlugged) {
				app.sendBroadcast(new Intent(plugged == 0 ? Intent.ACTION_POWER_DISCONNECTED
						: Intent.ACTION_POWER_CONNECTED));
				runStarts();
			} else {
				tick();
			}
			lastPlugged = plugged;
			System.out.println(reading.trim() + ": " + shown(id));
		}
		// Reads the dialog as alternating label and value children under tv_level's parent; an odd
		// last child is skipped.
		ViewGroup dialog = (ViewGroup) tap(id).findViewById(R.id.tv_level).getParent();
		for (int i = 0; i + 1 < dialog.getChildCount(); i += 2) {
			System.out.println(((TextView) dialog.getChildAt(i)).getText() + ": "
					+ ((TextView) dialog.getChildAt(i + 1)).getText());
		}
	}

	/** Sets the sticky battery state that MonitorService reads. */
	void battery(int level, int plugged, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// A scale of 100 makes the level a percentage.
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		// Sticky, so each call replaces the last and the service sees only the newest reading.
		app.sendStickyBroadcast(battery);
	}

	int addWidget() {
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(BattManWidget.class,
				R.layout.widget_batt_man);
	}

	/** Delivers pending broadcasts, then hands every requested start to the one running service. */
	void runStarts() {
		shadowOf(Looper.getMainLooper()).idle();
		// Starts asked for while one runs join the queue and are run by this same loop until none
		// remain.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) service = Robolectric.buildService(MonitorService.class, start).create();
			service.withIntent(start).startCommand(0, ++startId);
			// Idling after each start delivers what that start posted before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Moves the main looper 58 s on, so the service's own loop asks for its "Update". */
	void tick() {
		// 58 s is enough for the service to ask for its next "Update", as the tests assert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		runStarts();
	}

	/** What the widget shows on one line: level when visible, time, and the images shown. */
	String shown(int widgetId) {
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		TextView level = widget.findViewById(R.id.tv_level);
		TextView time = widget.findViewById(R.id.tv_time);
		return (level.getVisibility() == View.VISIBLE ? level.getText() + " " : "")
				+ time.getText().toString().replace('\n', ' ')
				+ image(widget.findViewById(R.id.iv_battery))
				+ image(widget.findViewById(R.id.iv_charge));
	}

	private String image(ImageView view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		// The resource entry name, e.g. battery4 or charge1, is what the tests compare.
		int id = shadowOf(view.getDrawable()).getCreatedFromResId();
		return " " + app.getResources().getResourceEntryName(id);
	}

	/** Taps the widget and opens the activity that the tap asks for. */
	Activity tap(int widgetId) throws ClassNotFoundException {
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
				.findViewById(R.id.widget).performClick();
		// Takes the started activity from the queue; its class is loaded by name, so the test
		// follows whatever the tap targets.
		Intent intent = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> activity =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
