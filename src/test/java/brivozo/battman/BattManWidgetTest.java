/*
 * Drives the widget under Robolectric through a fresh HomeScreen per test, which supplies the
 * sticky battery state, hosts the widget and hands service starts to MonitorService. Adding a
 * widget must request a "Start" of MonitorService. Broadcasts sent straight to BattManWidget, with
 * level, plugType and time extras, decide what the widget line shows. A tap must open
 * BattManDialog, filled from the default shared preferences.
 */
package brivozo.battman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BattManWidgetTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void addingTheWidgetStartsTheServiceWhichShowsTheLevel() {
		home.battery(75, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		int id = home.addWidget();
		// Peeking leaves the start queued, so runStarts below still hands it to the service.
		Intent start = shadowOf(home.app).peekNextStartedService();
		assertEquals("Start", start.getAction());
		assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
		home.runStarts();
		// With no time measured yet, a 75% reading shows Calculating and the battery4 image.
		assertEquals("75% Calculating battery4", home.shown(id));
	}

	/**
	 * Bypasses the service by sending the widget its update directly; a null time leaves the extra
	 * out, and idling delivers the broadcast before the widget is read.
	 */
	private String show(int id, int level, int plugType, String time) {
		Intent update = new Intent(home.app, BattManWidget.class)
				.setAction(BattManWidget.ACTION_MONITOR_SERVICE)
				.putExtra("level", level).putExtra("plugType", plugType);
		if (time != null) update.putExtra("time", time);
		home.app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		return home.shown(id);
	}

	@Test
	public void widgetShowsTheBandTheChargeSourceAndTheUnknowns() {
		int id = home.addWidget();
		// Each pair sits on one side of a band edge: 96 gives battery5 but 95 gives battery4, and
		// 20 falls to battery0.
		String[] bands = {"96 battery5", "95 battery4", "71 battery4", "70 battery3", "51 battery3",
				"50 battery2", "31 battery2", "30 battery1", "21 battery1", "20 battery0"};
		for (String band : bands) {
			String[] level = band.split(" ");
			assertEquals(level[0] + "% 1 hour " + level[1],
					show(id, Integer.parseInt(level[0]), 0, "1\nhour"));
		}
		// A negative level hides both the level text and the battery image, leaving only the time.
		assertEquals("1 hour", show(id, -1, 0, "1\nhour"));
		assertEquals("50% Calculating battery2", show(id, 50, 0, null));
		// An empty time is treated like a missing one.
		assertEquals("50% Calculating battery2", show(id, 50, 0, ""));
		assertEquals("50% 1 hour battery2 charge1", show(id, 50, BatteryManager.BATTERY_PLUGGED_AC, "1\nhour"));
		assertEquals("50% 1 hour battery2 charge2", show(id, 50, BatteryManager.BATTERY_PLUGGED_USB, "1\nhour"));
		// Wireless charging shares the charge2 image with USB.
		assertEquals("50% 1 hour battery2 charge2", show(id, 50, BatteryManager.BATTERY_PLUGGED_WIRELESS, "1\nhour"));
		// A system update for the same id must keep what the last service broadcast set.
		home.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(home.app, BattManWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50% 1 hour battery2 charge2", home.shown(id));
	}

	private static String text(Activity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingTheWidgetOpensTheDialogWithWhatTheServiceStored() throws Exception {
		int id = home.addWidget();
		// Nothing is stored in the preferences yet, so every dialog field falls back to the
		// unknown text.
		Activity empty = home.tap(id);
		assertEquals("Unknown", text(empty, R.id.tv_level));
		assertEquals("Unknown", text(empty, R.id.tv_battery_time));

		home.battery(60, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		home.runStarts();
		// Times are written directly because one start alone yields no measured rate.
		PreferenceManager.getDefaultSharedPreferences(home.app).edit()
				.putString("mTime", "2.0 hours").putString("aTime", "1.0 hours")
				.putString("uTime", "3.0 hours").commit();
		Activity dialog = home.tap(id);
		assertEquals(BattManDialog.class, dialog.getClass());
		assertEquals("60%", text(dialog, R.id.tv_level));
		assertEquals("2.0 hours", text(dialog, R.id.tv_battery_time));
		assertEquals("1.0 hours", text(dialog, R.id.tv_ac_time));
		assertEquals("3.0 hours", text(dialog, R.id.tv_usb_time));
	}
}
