// Stand-in for one StartApp native ad (com.startapp.android.publish.nativead): an app to promote.
// A click opens the app's market page, as the real ad does.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class NativeAdDetails {
	private final String mPackageName;

	public NativeAdDetails(String packageName) {
		mPackageName = packageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void sendImpression(Context context) {
		Log.i("StartApp", "impression " + mPackageName);
	}

	public void sendClick(Context context) {
		Log.i("StartApp", "click " + mPackageName);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
	}
}
