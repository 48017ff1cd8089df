// Stand-in for the StartApp native ad loader (com.startapp.android.publish). The ad service is not
// rebuilt: loadAd answers with one ad for each package name that the system property
// "startapp.nativeAds" lists (comma-separated), or fails when it lists none (the default).
package com.startapp.android.publish;

import android.content.Context;

import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
	private final ArrayList<NativeAdDetails> mAds = new ArrayList<NativeAdDetails>();

	public StartAppNativeAd(Context context) {
	}

	public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
		mAds.clear();
		for (String packageName : System.getProperty("startapp.nativeAds", "").split(","))
			if (packageName.trim().length() > 0) mAds.add(new NativeAdDetails(packageName.trim()));
		if (mAds.isEmpty()) listener.onFailedToReceiveAd(this);
		else listener.onReceiveAd(this);
	}

	public ArrayList<NativeAdDetails> getNativeAds() {
		return mAds;
	}
}
