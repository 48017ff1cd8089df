// Stand-in for Fabric (io.fabric.sdk.android), which starts the Crashlytics crash reporter: it logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
	public static void with(Context context, Crashlytics crashlytics) {
		Log.i("Fabric", "with " + crashlytics);
	}
}
