package com.brivolix.app_genie.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.local.Country;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Utilities {
	public static String mAdvertisingId;

	/** Lets go of the drawables and callbacks of every view under the given one. */
	public static void unbindReferences(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		if (view != null) unbindViewReferences(view);
	}

	private static void unbindViewReferences(View view) {
		if (view.getBackground() != null) view.getBackground().setCallback(null);
		view.setBackground(null);
		if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) unbindViewReferences(group.getChildAt(i));
			if (!(view instanceof AdapterView)) group.removeAllViews();
		}
	}

	/** Appends the app version, SDK level, country, handset language and advertising id. */
	public static String AddParameters(String queryString) {
		return queryString
				+ "&appVersion=" + encode(genieApplication.mAppVersion)
				+ "&sdk=" + encode(genieApplication.mSDKLevel)
				+ "&country=" + encode(Country.mCountryCode)
				+ "&lang=" + encode(Country.mHandsetLanguage)
				+ "&adid=" + encode(mAdvertisingId);
	}

	private static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The EPost body: the query string as Base64 for the wire. */
	public static String EAEB64(String queryString) {
		try {
			return Base64.encodeToString(queryString.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static boolean isIntentHandlerAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** "fast.Try it" becomes "fast. Try it"; "1.5" and "example.com" stay as they are. */
	public static String fixPeriodNoSpace(String text) {
		return text.replaceAll("(?<=\\p{Ll})\\.(?=\\p{Lu})", ". ");
	}
}
