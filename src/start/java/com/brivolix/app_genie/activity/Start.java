package com.brivolix.app_genie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.LocalBillingService;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;

import genie.stubserver.GenieServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start. Android loads this app, and here Android is Robolectric: this runs the app in it as a
 * phone would, with the stub Genie server and the Play Store's billing stand-in, and prints each
 * event the grid's Corona view was sent and each activity started.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Phone.class)
public class Start {
	/** A phone with the Play Store installed: its billing service is there before the app starts. */
	public static class Phone extends genieApplication {
		@Override
		public void onCreate() {
			registerPlayStore(this, new LocalBillingService(this));
			super.onCreate();
		}
	}

	public static void main(String[] args) {
		org.junit.runner.Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GenieServer server = startServer();
		installPhoneApps(app);

		Robolectric.buildActivity(LoadingScreen.class).setup();
		final IconGridCorona grid = buildGrid(app);
		if (grid == null) throw new AssertionError("LoadingScreen did not open the grid");
		System.out.println("started " + grid.getComponentName().getClassName());

		grid.mCoronaUtils.onReceivedCoronaEvent(grid.mMainView, command("prepare"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return genieApplication.mLastTimeFinishedGettingPromotedApps != 0 && !genieApplication.mCurrentlyProcessingSimilarApps
						&& HTTPRequestThread.getActiveThreads().isEmpty();
			}
		});
		printStartedActivities(app);
		for (String event : coronaEvents()) System.out.println("event " + event);
		server.stop();
	}

	/** Starts the stub Genie server on a free loopback port and points the app's server setting at it. */
	public static GenieServer startServer() throws Exception {
		GenieServer server = new GenieServer(0);
		genieApplication.URL_PREFIX = server.getControllerUrl();
		return server;
	}

	/** The Play Store's billing service, bound as a phone with the Play Store has it. */
	public static void registerPlayStore(Application app, LocalBillingService billing) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(LocalBillingService.ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
	}

	/** A browser, a camera, a game, two apps the catalogue knows, and a contacts app that dials. */
	public static void installPhoneApps(Application app) {
		install(app, "com.android.browser", "Browser", ApplicationInfo.FLAG_SYSTEM);
		install(app, "com.android.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
		install(app, "com.example.skyhopper", "Sky Hopper", 0);
		install(app, "com.example.notes", "Quick Notes", 0);
		install(app, "com.example.weather", "Weather Now", 0);
		ComponentName contacts = install(app, "com.android.contacts", "Contacts", ApplicationInfo.FLAG_SYSTEM);
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(contacts, dial);
	}

	/** Installs a launchable app on the package manager. */
	public static ComponentName install(Application app, String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** Waits (bounded) for LoadingScreen to start the grid, then creates the grid from that intent. */
	public static IconGridCorona buildGrid(Application app) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock goes on too
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(IconGridCorona.class.getName()))
				return Robolectric.buildActivity(IconGridCorona.class, next).setup().get();
			if (next != null) System.out.println("started " + next);
			sleep();
		}
		return null;
	}

	public static Hashtable<Object, Object> command(String name, Object... keysAndValues) {
		Hashtable<Object, Object> event = new Hashtable<Object, Object>();
		event.put("command", name);
		for (int i = 0; i < keysAndValues.length; i += 2) event.put(keysAndValues[i], keysAndValues[i + 1]);
		return event;
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return true;
			sleep();
		}
		return false;
	}

	/** What the grid was told: each event the Corona view was sent, name and payload, in order. */
	public static List<String> coronaEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CoronaView"))
			if (item.type == Log.INFO && !item.msg.startsWith("init ")) events.add(item.msg);
		return events;
	}

	static void printStartedActivities(Application app) {
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("started " + next);
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
