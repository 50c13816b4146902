/*
 * Tests MyService under Robolectric by seeding the six TimeToNotify counters, creating the service
 * and advancing the main looper clock. Assertions then read the counters back from preferences,
 * inspect posted notifications through the shadow manager and ask whether the service stopped
 * itself. Each test controls time only through tick, so every service tick lands at a known
 * millisecond.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Package whose launch intent a notification tap must match; one test removes it to check the
	 * icon lookup.
	 */
	private static final String GAME = "com.tgb.prison.silent.breakout";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager pushes = shadowOf(manager);

	/**
	 * Writes only as many counters as are passed, in KEYS order, and keeps the others' stored
	 * values, so start() with no arguments resumes from what an earlier instance saved. It only
	 * creates the service and does not call onStartCommand.
	 */
	private MyService start(int... timers) {
		SharedPreferences.Editor prefEditor = settings.edit();
		for (int i = 0; i < timers.length; i++)
			prefEditor.putInt(GameExample.KEYS[i], timers[i]);
		prefEditor.commit();
		return Robolectric.buildService(MyService.class).create().get();
	}

	/**
	 * idleFor moves the looper clock forward and runs every task due by then, so tick(999)
	 * followed by tick(1) puts the first service tick at exactly 1000 ms.
	 */
	private void tick(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The default of 1234 makes a missing key fail instead of passing as 0.
	 */
	private void assertSaved(int... expected) {
		for (int i = 0; i < expected.length; i++)
			assertEquals(GameExample.KEYS[i], expected[i], settings.getInt(GameExample.KEYS[i], 1234));
	}

	private boolean stopped(MyService service) {
		return shadowOf(service).isStoppedBySelf();
	}

	@Test
	public void startResetsFlagsAndTicksAfterOneSecond() {
		// Both flags are set first to show that creating the service clears them.
		MyService.isServiceActive = true;
		MyService.StopService = true;
		MyService service = start(5000, 5, 5, 5, 5, 5);
		assertFalse(MyService.isServiceActive);
		assertFalse(MyService.StopService);
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertNull(service.onBind(null));
		tick(999);
		assertSaved(5000);
		tick(1);
		// One tick takes 1000 from TimeInMilis and 1 from each other counter: 5000 becomes 4000
		// and 5 becomes 4.
		assertSaved(4000, 4, 4, 4, 4, 4);
	}

	@Test
	public void countdownIsSavedAndANewInstanceResumesFromIt() {
		MyService service = start(5000, 10, 20, 30, 40, 50);
		tick(2000);
		assertSaved(3000, 8, 18, 28, 38, 48);
		// After stopTimer the counters stay frozen, and a new instance continues from 3000 to
		// 2000.
		service.stopTimer();
		tick(1000);
		assertSaved(3000, 8, 18, 28, 38, 48);
		start();
		tick(1000);
		assertSaved(2000, 7, 17, 27, 37, 47);
	}

	@Test
	public void eachCounterPostsItsPushOnTheTickThatEntersItsWindow() {
		String[][] texts = {
				{"Energy is Full", "Your Energy is now Full!!\nCome back and continue your escape quest."},
				{"Come Back!", "The word about your escape is spreading. Come and continue your escape quest."},
				{"Your purchase is complete", "Your purchase is complete"},
				{"Your upgrade is complete", "Your upgrade is complete"},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		// A counter that starts at 1 posts nothing on the first tick and posts its push on the
		// second. This matches counter 0 posting on the first tick in tapOpensTheGame.
		start(1000, 1, 1, 1, 1, 1);
		tick(1000);
		assertEquals(0, pushes.size());
		tick(1000);
		assertEquals(6, pushes.size());
		for (int id = 1; id <= 6; id++) {
			Notification push = pushes.getNotification(id);
			assertEquals(texts[id - 1][0], push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[id - 1][1], push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(app.getApplicationInfo().icon, push.icon);
			assertTrue((push.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push.defaults);
		}
		// No push returns after cancelAll, so each counter posts only on the tick that enters its
		// window.
		manager.cancelAll();
		tick(1000);
		assertEquals(0, pushes.size());
	}

	@Test
	public void tapOpensTheGame() {
		// Only ReminderCallDuration starts at 0, so only push 2 appears.
		start(100000, 0, 100, 100, 100, 100);
		tick(1000);
		ShadowPendingIntent tap = shadowOf(pushes.getNotification(2).contentIntent);
		assertTrue(tap.isActivity());
		// The request code equals the notification id.
		assertEquals(2, tap.getRequestCode());
		assertTrue(app.getPackageManager().getLaunchIntentForPackage(GAME).filterEquals(tap.getSavedIntent()));
	}

	@Test
	public void stopRequestClearsCountersAndStopsAndTheNextRunPostsNothing() {
		MyService service = start(100000, 0, 100, 100, 100, 100);
		// Set after creation because creating the service clears the flag.
		MyService.StopService = true;
		tick(1000);
		assertSaved(-1, -1, -1, -1, -1, -1);
		assertFalse(MyService.isServiceActive);
		assertTrue(stopped(service));
		assertEquals(0, pushes.size());
		// With every counter saved as -1, a fresh instance posts nothing and stops on its first
		// tick.
		service = start();
		tick(1000);
		assertEquals(0, pushes.size());
		assertTrue(stopped(service));
	}

	@Test
	public void stopsItselfOnceEveryCounterIsPastItsWindow() {
		// No counters are stored here, so the first tick finds nothing to do and stops.
		MyService unset = start();
		tick(1000);
		assertEquals(0, pushes.size());
		assertTrue(stopped(unset));
		// All counters at 0 keep the service running through the first tick; it stops on the
		// second.
		MyService service = start(0, 0, 0, 0, 0, 0);
		tick(1000);
		assertFalse(stopped(service));
		tick(1000);
		assertTrue(stopped(service));
	}

	@Test
	public void iconIsFoundByNameWhenTheGameIsMissing() {
		int icon = app.getApplicationInfo().icon;
		// the game's launch activity goes with it; Robolectric's removePackage alone leaves it behind
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(GAME, GAME + ".GameActivity"));
		// The service still has to find an icon, and it must equal the app's own icon.
		shadowOf(app.getPackageManager()).removePackage(GAME);
		start(100000, 0, 100, 100, 100, 100);
		tick(1000);
		assertEquals(icon, pushes.getNotification(2).icon);
	}

	@Test
	public void keepsTickingWhileAnyCounterIsInItsWindow() {
		for (int i = 0; i < 6; i++) {
			// -5000 and -5 are past their windows; putting any single counter at 0 must keep the
			// service running. stopTimer ends each instance so the next one runs alone.
			int[] timers = {-5000, -5, -5, -5, -5, -5};
			timers[i] = 0;
			MyService service = start(timers);
			tick(1000);
			assertFalse(GameExample.KEYS[i], stopped(service));
			service.stopTimer();
		}
	}
}
