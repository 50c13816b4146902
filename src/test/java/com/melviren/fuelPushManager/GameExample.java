/*
 * Drives MyService by hand under Robolectric. The timers property is written into the TimeToNotify
 * preferences in KEYS order, the service is created and started, and the main looper is advanced
 * one second per loop until the service stops itself. After each second it prints each
 * notification id from 1 to 6 the first time it appears, with its title, its text and the
 * component its tap opens. At the end it prints the counters left in preferences.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Stands in for the game: it writes the six counters into TimeToNotify, starts MyService as Android does,
// and with -Dstop=N sets MyService.StopService after N seconds. Run it as
// mvn -q test -Dtest=GameExample -Dtimers=2500,2,3,0,5,1
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/**
	 * Order matters: the timers property is matched to these keys by index, and MyServiceTest
	 * seeds and checks counters through the same indexes.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer", "dailyLeaderBoardTimer",
			"weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	@Test
	public void play() {
		// Fewer than six values makes the put loop throw ArrayIndexOutOfBoundsException; values
		// past the sixth are ignored, and a non-number throws NumberFormatException.
		String[] timers = System.getProperty("timers", "2500,2,3,0,5,1").split(",");
		// The default of -1 never equals second, which starts at 0 and only grows, so without
		// -Dstop the flag is never set; -Dstop=0 sets it before the first tick.
		int stop = Integer.getInteger("stop", -1);
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences settings = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		for (int i = 0; i < KEYS.length; i++)
			prefEditor.putInt(KEYS[i], Integer.parseInt(timers[i].trim()));
		// commit writes synchronously, so the counters are stored before the service is built on
		// the next line.
		prefEditor.commit();

		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sized 7 so notification ids 1 to 6 index it directly; slot 0 is unused.
		boolean[] shown = new boolean[7];
		int second = 0;
		while (!shadowOf(service).isStoppedBySelf()) {
			if (second == stop)
				MyService.StopService = true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			second++;
			for (int id = 1; id <= 6; id++) {
				Notification push = shadowOf(manager).getNotification(id);
				if (push != null && !shown[id]) {
					shown[id] = true;
					System.out.println("second " + second + ": push " + id + " \""
							+ push.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
							+ push.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
							+ shadowOf(push.contentIntent).getSavedIntent().getComponent().flattenToShortString());
				}
			}
		}
		System.out.println("service stopped at second " + second);
		for (String key : KEYS)
			System.out.println(key + " = " + settings.getInt(key, 0));
	}
}
