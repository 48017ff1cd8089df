/*
 * Runnable that calls prepareAllInstalledApps() on the GenieUtils it was built with, unless
 * genieApplication.mCurrentlyPreparingApps shows a run is already underway, in which case it only
 * logs.
 */
package com.brivolix.app_genie.util;

import android.util.Log;

import com.brivolix.app_genie.genieApplication;

final class PrepareAllInstalledAppsRunnable implements Runnable {
	private final GenieUtils genieUtils;

	PrepareAllInstalledAppsRunnable (GenieUtils g)
	{
		genieUtils = g;
	}

	public final void run () {
		if (genieApplication.mCurrentlyPreparingApps) {
			Log.w("genie", "GenieUtils.prepareAllInstalledAppsLooperHandler() aborted because mCurrentlyPreparingApps");
		}
		else {
			genieUtils.prepareAllInstalledApps ();
		}
	}
}
