package brivozo.battman;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

/**
 * Opened by a tap on the widget; shows the level and the times that MonitorService stored in the
 * default shared preferences, or the unknown text before it has stored any.
 */
public class BattManDialog extends Activity {
	private boolean debug = false;
	private String tag = "BattManDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug) Log.i(tag, "onCreate");
		setContentView(R.layout.dialog_batt_man);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String unknown = getResources().getString(R.string.monitor_service_unknown);
		// -1 is never a stored level, so it marks "not stored yet" and shows the unknown text; a
		// stored 0 still shows as "0%".
		int level = prefs.getInt("batteryPct", -1);

		((TextView) findViewById(R.id.tv_level)).setText(level >= 0 ? level + "%" : unknown);
		((TextView) findViewById(R.id.tv_battery_time)).setText(prefs.getString("mTime", unknown));
		((TextView) findViewById(R.id.tv_ac_time)).setText(prefs.getString("aTime", unknown));
		((TextView) findViewById(R.id.tv_usb_time)).setText(prefs.getString("uTime", unknown));
	}
}
