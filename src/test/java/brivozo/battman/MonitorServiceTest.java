/*
 * Tests MonitorService by setting a sticky battery reading and then letting the service run,
 * either from the widget's "Start" or from the "Update" its own loop requests after 58 seconds.
 * Each test checks the widget line and the preferences the service writes. later() pushes
 * "startTime" back before each tick, so a window of many minutes passes without waiting and every
 * rate is measured from that stored start.
 */
package brivozo.battman;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
	private final HomeScreen home = new HomeScreen();
	/**
	 * The same default preferences the service writes, so the test can both read results and
	 * backdate the window.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home.app);
	/**
	 * Set by start(), so later() needs start() to have run first.
	 */
	private int id;

	/** The first reading: adding the widget asks for the "Start" that the service runs. */
	private String start(int level, int plugged, int status) {
		home.battery(level, plugged, status);
		id = home.addWidget();
		home.runStarts();
		return home.shown(id);
	}

	/** A reading taken by the service's own loop, minutes after the window it measures from. */
	private String later(int minutes, int level, int plugged, int status) {
		// Subtracting the minutes from the stored start makes the service see that much more
		// elapsed time; an unset value counts as 0.
		prefs.edit().putLong("startTime", prefs.getLong("startTime", 0) - minutes * 60000L).commit();
		home.battery(level, plugged, status);
		home.tick();
		return home.shown(id);
	}

	@Test
	public void onBatteryItShowsTheTimeUntilTenPercent() {
		assertEquals("80% Calculating battery4", start(80, 0, BATTERY_STATUS_DISCHARGING));
		later(30, 79, 0, BATTERY_STATUS_DISCHARGING);
		// 80% to 78% in 60 minutes is 30 minutes a percent; the 68 percent left to 10% take 2040
		// minutes, 34 hours, 1.4 days.
		assertEquals("78% 1.4 days battery4", later(30, 78, 0, BATTERY_STATUS_DISCHARGING));
		assertEquals("1.4 days", prefs.getString("mTime", null));
		assertEquals(78, prefs.getInt("lastBatteryPct", 0));
		assertEquals(78, prefs.getInt("batteryPct", 0));
	}

	@Test
	public void whileChargingItShowsTheTimeToFullPerSource() {
		start(50, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
		// Five percent in ten minutes is 2 minutes a percent; the 45 percent to full take 90
		// minutes, 1.5 hours.
		assertEquals("55% 1.5 hours battery3 charge1",
				later(10, 55, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING));
		assertEquals("1.5 hours", prefs.getString("aTime", null));
		// Only the AC time is measured, so the USB time keeps the unknown text.
		assertEquals("Unknown", prefs.getString("uTime", null));

		// Matches a window restarted at the 55% reading: one percent in ten minutes, so 44 percent
		// left take 440 minutes, 7.3 hours.
		assertEquals("56% 7.3 hours battery3 charge2",
				later(10, 56, BATTERY_PLUGGED_USB, BATTERY_STATUS_CHARGING));
		assertEquals("7.3 hours", prefs.getString("uTime", null));
		// The AC estimate survives a USB reading.
		assertEquals("1.5 hours", prefs.getString("aTime", null));

		// A full status shows Charged instead of a time.
		assertEquals("100% Charged battery5 charge1",
				later(1, 100, BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL));
	}

	@Test
	public void screenAndPowerChangesReachTheServiceAndSteerItsLoop() {
		start(50, 0, BATTERY_STATUS_DISCHARGING);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		assertEquals("Update", shadowOf(home.app).getNextStartedService().getAction());

		// With the screen off, the rest of this test shows whether the loop keeps going.
		shadowOf(home.app.getSystemService(PowerManager.class)).setIsInteractive(false);
		home.battery(50, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
		home.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent forwarded = shadowOf(home.app).peekNextStartedService();
		assertEquals(Intent.ACTION_POWER_CONNECTED, forwarded.getAction());
		// The forwarded start carries power_state true because the charger is plugged in.
		assertTrue(forwarded.getBooleanExtra("power_state", false));
		// Zeroing the start makes the check below prove that the power change restarts the window.
		prefs.edit().putLong("startTime", 0).commit();
		long before = System.currentTimeMillis();
		home.runStarts();
		assertTrue(prefs.getLong("startTime", 0) >= before);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		// While charging, the loop keeps asking for updates even with the screen off.
		assertEquals("Update", shadowOf(home.app).getNextStartedService().getAction());

		home.battery(50, 0, BATTERY_STATUS_DISCHARGING);
		home.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		home.runStarts();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		// On battery with the screen off, no further Update is requested.
		assertNull(shadowOf(home.app).getNextStartedService());
	}

	@Test
	public void anUpgradeStartsTheServiceAsTheWidgetDoes() {
		home.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		// A package upgrade asks for the same "Start" as adding a widget.
		assertEquals("Start", shadowOf(home.app).getNextStartedService().getAction());
	}

	@Test
	public void dischargeSamplesAreCheckedAgainstTheLearnedRateAndTheThreshold() {
		start(14, 0, BATTERY_STATUS_DISCHARGING);
		// The window start as it will stand after later() moves it back one minute.
		long window = prefs.getLong("startTime", 0) - 60000L;
		// The first drop has no learned minutes per percent to check against, so no rate yet.
		assertEquals("13% Calculating battery0", later(1, 13, 0, BATTERY_STATUS_DISCHARGING));
		// The window and its level stay at the first reading, so the next samples measure from
		// 14%.
		assertEquals(14, prefs.getInt("lastBatteryPct", 0));
		assertEquals(window, prefs.getLong("startTime", 0));
		// Three percent in two minutes: under 2 minutes to the threshold reads as 1 minute.
		assertEquals("11% 1 minute battery0", later(1, 11, 0, BATTERY_STATUS_DISCHARGING));
		// At the threshold the whole level counts: 10% at about 1.45% a minute.
		assertEquals("10% 7 minutes battery0", later(1, 10, 0, BATTERY_STATUS_DISCHARGING));
		// Ten minutes for one percent is over twice the learned minute, so the rate stays.
		assertEquals("9% 6 minutes battery0", later(10, 9, 0, BATTERY_STATUS_DISCHARGING));
	}
}
