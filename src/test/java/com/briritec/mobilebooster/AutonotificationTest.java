/*
 * Drives autonotification under Robolectric by faking the ActivityManager memory figures,
 * launching MainActivity the way the launcher would, and reading back notification id 1. Each test
 * sets memory before launching, and later reads see whatever setMemory stored last. The main
 * looper's fake clock is then advanced to run the ten-minute rechecks. Used percent is (total −
 * available) / total, so the MiB pairs are picked to fall on either side of forty percent.
 */
package com.briritec.mobilebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutonotificationTest {

	/**
	 * MemoryInfo fields are in bytes, so setMemory takes MiB and scales them by this.
	 */
	private static final long MIB = 1024 * 1024;

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Replaces the shadow ActivityManager's MemoryInfo, which every later memory read sees until
	 * the next call.
	 */
	private void setMemory(long totalMib, long availMib) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = totalMib * MIB;
		info.availMem = availMib * MIB;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** Launches MainActivity as the launcher does and starts the service that it asks for. */
	private ServiceController<autonotification> launch() {
		// setup() runs onCreate, and Robolectric records the service start instead of running it,
		// so it is fetched and started by hand.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, autonotification.class), started.getComponent());
		return Robolectric.buildService(autonotification.class, started).create().startCommand(0, 1);
	}

	/**
	 * Null when nothing was posted or the notification was cancelled.
	 */
	private Notification posted() {
		return shadowOf(notifications).getNotification(1);
	}

	@Test
	public void launchStartsService() {
		launch();
	}

	@Test
	public void notifiesFromFortyPercentUsed() {
		// (4096 − 1024) / 4096 gives 75% used, above the threshold.
		setMemory(4096, 1024);
		launch();
		Notification n = posted();
		assertEquals("Phone is lag phase,boost now!", shadowOf(n).getContentTitle());
		assertEquals("75% of RAM used,boost now!", shadowOf(n).getContentText());
		assertEquals(app.getString(R.string.app_name), n.tickerText);
		assertEquals(R.drawable.ic_launcher, n.icon);
	}

	@Test
	public void staysSilentBelowFortyPercentOrWithoutFigures() {
		// 1000 and 601 give 39.9% used, just under forty; the zero pair then checks that no
		// figures means no post.
		setMemory(1000, 601);
		launch();
		assertNull(posted());
		setMemory(0, 0);
		launch();
		assertNull(posted());
	}

	private String textAfter(long millis) {
		// Runs every handler callback that falls due within the advanced span before reading the
		// text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(posted()).getContentText().toString();
	}

	@Test
	public void checksAgainEveryTenMinutes() {
		setMemory(4096, 1024);
		launch();
		// The first wait is set in onCreate, the next one in onStart
		setMemory(4096, 2048);
		// 599999 ms is one short of ten minutes, so the text is still from the first check; one
		// more millisecond runs the recheck that sees 2048 free, which is 50%.
		assertEquals("75% of RAM used,boost now!", textAfter(599999));
		assertEquals("50% of RAM used,boost now!", textAfter(1));
		setMemory(4096, 1024);
		assertEquals("50% of RAM used,boost now!", textAfter(599999));
		assertEquals("75% of RAM used,boost now!", textAfter(1));
	}

	@Test
	public void tapOpensMainActivity() throws Exception {
		setMemory(4096, 1024);
		launch();
		// Fires the tap's PendingIntent; Robolectric records the activity it would open.
		posted().contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, MainActivity.class), opened.getComponent());
	}

	@Test
	public void stopClearsNotification() {
		setMemory(4096, 1024);
		// destroy() runs right after the first post and must cancel id 1.
		launch().destroy();
		assertNull(posted());
		// The check queued before the stop must not post again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600000));
		assertNull(posted());
	}

	@Test
	public void readsProcMeminfoBeforeJellyBean() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK 15 sends mymem down its /proc/meminfo path; finally restores the real level for
		// other tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			double used = new autonotification().mymem(app);
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			// MemTotal and MemFree are the first two lines, and the second token is the kB figure.
			double total = Double.parseDouble(reader.readLine().split("\\s+")[1]);
			double free = Double.parseDouble(reader.readLine().split("\\s+")[1]);
			reader.close();
			// Two points of slack, since free memory can change between the two reads.
			assertEquals((total - free) / total * 100, used, 2);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test(expected = UnsupportedOperationException.class)
	public void refusesBinding() {
		launch().get().onBind(new Intent());
	}
}
