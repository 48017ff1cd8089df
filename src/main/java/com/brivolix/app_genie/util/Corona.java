/*
 * Bridges the Android side of the launcher and the Corona view in both directions. Outgoing, the
 * static send and notify methods turn app lists, theme data and purchase state into JSON, and
 * every one of them goes through sendEvent, which wraps the event name and JSON text in a
 * Hashtable and hands it to the shared CoronaView in mSendingView. init must run first to set that
 * view and register a single runtime listener that tracks whether the Corona runtime is running.
 * Incoming, onReceivedCoronaEvent reads a "command" key and dispatches to GenieUtils and
 * genieApplication, often followed by a forced possiblyPrepare.
 */
package com.brivolix.app_genie.util;

import android.util.Log;
import android.view.HapticFeedbackConstants;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaView;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.data.Theme;
import com.brivolix.app_genie.genieApplication;

import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Util functions for talking to Corona */
public final class Corona implements CoronaView.CoronaEventListener {
	
	/**
	 * Turns on debug logging of each sent and received event and of the runtime lifecycle
	 * callbacks.
	 */
	private static boolean DEBUGGING = false;
	/**
	 * When set, memory use is logged on each "analytics_pageview" command from Corona.
	 */
	private static boolean DEBUGGING_MEMORY = false;

	/**
	 * View that every outgoing event goes through, also used for haptic feedback; set by init or
	 * linkView, cleared by unlinkView, and refilled lazily by sendEvent from the tabs activity's
	 * main view.
	 */
	private static CoronaView mSendingView = null;

	private static CoronaRuntimeListener mCRL = null;
	/**
	 * True after onStarted or onResumed, false after onLoaded, onSuspended or onExiting; sendEvent
	 * uses it only to decide whether to log a warning.
	 */
	private static boolean mCoronaEnvironmentReady = false;
	/**
	 * Event held for the next onStarted or onResumed, where it is sent once and then cleared.
	 */
	private static Hashtable<Object,Object> mQueuedHt = null;
	
	/**
	 * The payload travels as JSON text under "payload", with the event name under "name"; a null
	 * jso sends just the name. Any exception is caught and logged here, so callers never see a
	 * failure and the event is simply dropped.
	 */
	public static void sendEvent (String eventName, JSONObject jso) {
		try {
			String payload = null;
			if (jso != null)
				payload = jso.toString();

			if (DEBUGGING) {
				Log.d("genie", "Corona.sendEvent(): "+eventName+" "+payload);
			}

			Hashtable<Object,Object> ht = new Hashtable<Object,Object>();
			ht.put("name", eventName);
			if (payload != null)
				ht.put("payload", payload);

	    	// With no live tabs activity there is nothing to recover the view from, so the event
	    	// is dropped before mSendingView is touched.
	    	if (genieApplication.mTabsActivity == null || genieApplication.mTabsActivity.isFinishing()) {
				Log.e("genie", "Corona.sendEvent(): could not send event because mTabsActivity was somehow null or finishing");
				return;
	    	}
			
			if (mSendingView == null) {
				Log.w("genie", "Corona.sendEvent(): mSendingView was null so trying to correct");
				// Recovers after unlinkView or before init by borrowing the tabs activity's main
				// view; the result is kept for later calls.
				mSendingView = genieApplication.mTabsActivity.getMainView();
			}
			
			if (mSendingView == null) {
				Log.e("genie", "Corona.sendEvent(): could not send event because mSendingView was somehow null");
				return;
			}
			
			// Both branches send the event; readiness only decides whether a warning is logged.
			if (mCoronaEnvironmentReady == false) {
				mSendingView.sendEvent(ht);
				Log.w("genie", "Corona.sendEvent(): "+eventName+" was sent even though CoronaEnvironment was supposedly not ready");
			}
			else {
				mSendingView.sendEvent(ht);
			}
		}
		catch (Exception e) {
			Log.e("genie", "Corona.sendEvent(): "+eventName+" got "+e);
		}
	}
	
	/**
	 * Detaches the view; the next sendEvent will try to reattach to the tabs activity's main view.
	 */
	public static void unlinkView () {
		mSendingView = null;
	}
	
	public static void linkView (CoronaView cv) {
		mSendingView = cv;
	}
	
	/**
	 * Must run before events can reach Corona: it sets the sending view and, on the first call,
	 * hooks the runtime lifecycle into mCoronaEnvironmentReady. Later calls only replace the view.
	 */
	public static void init(CoronaView cv) {
		mSendingView = cv;
		
		// The listener is registered only once and never removed
		if (mCRL == null) {
			mCRL = new CoronaRuntimeListener() {
				public final void onLoaded(CoronaRuntime coronaRuntime) {
					if (DEBUGGING)
						Log.d("genie", "CoronaEnvironment: onLoaded()");
					// onLoaded comes before the runtime has started, so the flag stays false until
					// onStarted.
					mCoronaEnvironmentReady = false;
				}
				public final void onStarted(CoronaRuntime coronaRuntime) {
					if (DEBUGGING)
						Log.d("genie", "CoronaEnvironment: onStarted()");
					mCoronaEnvironmentReady = true;
					// Flushing here delivers a held event as soon as the runtime can take it;
					// clearing it afterwards keeps a later resume from sending it again.
					if (mQueuedHt != null) {
						Log.w("genie", "CoronaEnvironment: onStarted() sending a queued event!");
						mSendingView.sendEvent(mQueuedHt);
						mQueuedHt = null;
					}
				}
				public final void onExiting(CoronaRuntime runtime) {
					if (DEBUGGING)
						Log.d("genie", "CoronaEnvironment: onExiting()");
					mCoronaEnvironmentReady = false;
				}
				public final void onResumed(CoronaRuntime runtime) {
					if (DEBUGGING)
						Log.d("genie", "CoronaEnvironment: onResumed()");
					mCoronaEnvironmentReady = true;
					if (mQueuedHt != null) {
						Log.w("genie", "CoronaEnvironment: onResumed() sending a queued event!");
						mSendingView.sendEvent(mQueuedHt);
						mQueuedHt = null;
					}
				}
				public final void onSuspended(CoronaRuntime runtime) {
					if (DEBUGGING)
						Log.d("genie", "CoronaEnvironment: onSuspended()");
					mCoronaEnvironmentReady = false;
				}
			};
			CoronaEnvironment.addRuntimeListener(mCRL);
		}
	}

	public static void notifyNewIcons () {
		sendEvent("iconsUpdated", null);
	}
	
	/**
	 * Builds one "appsUpdated" event with the keys "Favorites", "Apps", "Games" and "System", each
	 * a JSON array of GenieApp.getJSONObject() in the order GenieUtils returns them. A failed put
	 * is logged and that key left out, but the event is still sent with the rest.
	 */
	public static void sendInstalledAppList() {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();
 
		Vector <GenieApp> gas;
		
		gas = GenieUtils.getAppsForFavoritesTab();
		jArray = new JSONArray();
		for (GenieApp ga : gas) {
			jArray.put(ga.getJSONObject());
		}
		try {
			bigO.put("Favorites", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendAppList(): "+je.toString());
		}

		gas = GenieUtils.getAppsForAppsTab();
		jArray = new JSONArray();
		for (GenieApp ga : gas) {
			jArray.put(ga.getJSONObject());
		}
		try {
			bigO.put("Apps", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendAppList(): "+je.toString());
		}

		gas = GenieUtils.getAppsForGamesTab();
		jArray = new JSONArray();
		for (GenieApp ga : gas) {
			jArray.put(ga.getJSONObject());
		}
		try {
			bigO.put("Games", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendAppList(): "+je.toString());
		}

		gas = GenieUtils.getAppsForSystemTab();
		jArray = new JSONArray();
		for (GenieApp ga : gas) {
			jArray.put(ga.getJSONObject());
		}
		try {
			bigO.put("System", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendAppList(): "+je.toString());
		}

		sendEvent("appsUpdated", bigO);
	}

	/**
	 * Sends "appsUpdated" with "Installed Themes" always and "More Themes" only when
	 * GenieUtils.getMoreThemes() returns a list; a null list is logged and the event goes out with
	 * the installed themes alone. Several methods share the "appsUpdated" name, each filling
	 * different keys.
	 */
	public static void sendThemeList() {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();
 
		Vector <GenieApp> gas;

		gas = GenieUtils.getAppsForInstalled3rdPartyThemesTab();
		jArray = new JSONArray();
		for (GenieApp ga : gas) {
			jArray.put(ga.getJSONObject());
		}
		try {
			bigO.put("Installed Themes", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendAppList(): "+je.toString());
		}
		
		gas = GenieUtils.getMoreThemes();
		if (gas != null) {
			jArray = new JSONArray();
			for (GenieApp ga : gas) {
				jArray.put(ga.getJSONObject());
			}
			try {
				bigO.put("More Themes", jArray);
			}
			catch (JSONException je) {
				Log.e("genie", "Corona.sendTopApps(): "+je.toString());
			}
		}
		else
			Log.w("genie", "Corona.sendTopApps(): no \"More themes\" to send to Corona side");

		sendEvent("appsUpdated", bigO);
	}

	
	/** Sends the top apps/games (or the top 50) lists, if there are any */
	public static void sendTopApps() {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();
		boolean hasSomethingToSend = false; 
		Vector <GenieApp> gas;
		
		// mSeparateTopAppsAndGames picks the layout: "Top Apps" plus "Top Games", or a single "Top
		// 50". In the split case each list may be null on its own; for example null top apps with
		// 20 top games still sends an event holding only "Top Games".
		if (genieApplication.mSeparateTopAppsAndGames) {
			gas = GenieUtils.getTopApps();
			if (gas != null) {
				jArray = new JSONArray();
				for (GenieApp ga : gas) {
					jArray.put(ga.getJSONObject());
				}
				try {
					bigO.put("Top Apps", jArray);
					hasSomethingToSend = true;
				}
				catch (JSONException je) {
					Log.e("genie", "Corona.sendTopApps(): "+je.toString());
				}
			}
			else
				Log.e("genie", "Corona.sendTopApps(): no top apps to send to Corona side");

			gas = GenieUtils.getTopGames();
			if (gas != null) {
				jArray = new JSONArray();
				for (GenieApp ga : gas) {
					jArray.put(ga.getJSONObject());
				}
				try {
					bigO.put("Top Games", jArray);
					hasSomethingToSend = true;
				}
				catch (JSONException je) {
					Log.e("genie", "Corona.sendTopApps(): "+je.toString());
				}
			}
			else
				Log.e("genie", "Corona.sendTopApps(): no top games to send to Corona side");
		}
		else {
			gas = GenieUtils.getTop50();
			if (gas != null) {
				jArray = new JSONArray();
				for (GenieApp ga : gas) {
					jArray.put(ga.getJSONObject());
				}
				try {
					bigO.put("Top 50", jArray);
					hasSomethingToSend = true;
				}
				catch (JSONException je) {
					Log.e("genie", "Corona.sendTopApps(): "+je.toString());
				}
			}
			else
				Log.e("genie", "Corona.sendTopApps(): no top 50 to send to Corona side");
		}
		// If every list was null or failed to insert, no event is sent at all rather than an empty
		// "appsUpdated".
		if (hasSomethingToSend)
			sendEvent("appsUpdated", bigO);
	}
	
	/**
	 * Sends the list from getGenieTabApps() under "Genie". If the vector changes while it is being
	 * copied, the ConcurrentModificationException abandons the whole send silently, with no
	 * partial list and no log.
	 */
	public static void sendGenieApps () {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();

		Vector <GenieApp> gas;
		
		gas = GenieUtils.getGenieTabApps();
		jArray = new JSONArray();
		try {
			for (GenieApp ga : gas) {
				jArray.put(ga.getJSONObject());
			}
		}
		catch (ConcurrentModificationException cme) {
			// The list may still be being populated elsewhere; fail gracefully
			return;
		}
		try {
			bigO.put("Genie", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendGenieApps(): "+je.toString());
		}

		sendEvent("appsUpdated", bigO);
	}

	/**
	 * Same pattern as sendGenieApps, but the list goes under "FavoritesCandidates" in a separate
	 * "favoritesCandidates" event.
	 */
	public static void sendFavoritesCandidates () {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();

		Vector <GenieApp> gas;
		
		gas = GenieUtils.getFavoritesCandidates();
		jArray = new JSONArray();
		try {
			for (GenieApp ga : gas) {
				jArray.put(ga.getJSONObject());
			}
		}
		catch (ConcurrentModificationException cme) {
			// The list may still be being populated elsewhere; fail gracefully
			return;
		}
		try {
			bigO.put("FavoritesCandidates", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendGenieApps(): "+je.toString());
		}

		sendEvent("favoritesCandidates", bigO);
	}

	
	/**
	 * Serializes every entry of Theme.mAllThemes into "ThemeInfo" and sends it as a "themeInfo"
	 * event; a concurrent change to that collection drops the send.
	 */
	public static void sendThemeData () {
	    JSONArray jArray;
		JSONObject bigO = new JSONObject();
		
		jArray = new JSONArray();
		try {
			for (Theme theme : Theme.mAllThemes) {
				jArray.put(theme.getJSONObject());
			}
		}
		catch (ConcurrentModificationException cme) {
			// The list may still be being populated elsewhere; fail gracefully
			return;
		}
		try {
			bigO.put("ThemeInfo", jArray);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.sendGenieApps(): "+je.toString());
		}

		sendEvent("themeInfo", bigO);
	}
	
	public static void notifyWallPaperChanged() {
		sendEvent("wallpaperChanged", null);
	}

	/**
	 * The JSONObject(Map) constructor turns each map entry into a key with a string value, so the
	 * payload is a flat object.
	 */
	public static void sendThemePrices(Hashtable<String,String> themePrices) {
		JSONObject themePricesJO = new JSONObject(themePrices);
		sendEvent("themePrices", themePricesJO);
	}
	
	public static void notifySkuPurchased(String sku) {
		JSONObject skuJO = new JSONObject();
		try {
			skuJO.put("sku", sku);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.notifySkuPurchased(): "+je.toString());
		}
		sendEvent("notifySkuPurchased", skuJO);
	}
	
	/**
	 * The payload pairs the given status with mPriceForAllThemesSubscription as it stands at call
	 * time.
	 */
	public static void notifyThemeSubscriptionStatus(boolean subscriptionStatus) {
		JSONObject statusJO = new JSONObject();
		
		try {
			statusJO.put("subscriptionPrice", genieApplication.mPriceForAllThemesSubscription);
			statusJO.put("subscriptionStatus", subscriptionStatus);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.subscriptionStatus(): "+je.toString());
		}
		sendEvent("notifyThemeSubscriptionStatus", statusJO);
	}
	
	public static void toast(String msg) {
		JSONObject msgJO = new JSONObject();
		try {
			msgJO.put("msg", msg);
		}
		catch (JSONException je) {
			Log.e("genie", "Corona.toast(): "+je.toString());
		}
		sendEvent("toast", msgJO);
	}
	
	/**
	 * Entry point for events raised from Corona: the "command" string selects the action and the
	 * other keys are its arguments. Each command is tested by a separate if, and since the strings
	 * differ, at most one branch runs. A missing command is only logged, unknown commands are
	 * ignored, and the result is always null.
	 */
	@Override
	public final Object onReceivedCoronaEvent (CoronaView view, Hashtable <Object,Object> ht) {
		String command = (String)ht.get("command");
		String packageName = null;
		if (command == null)
			Log.e("genie", "Corona.onReceivedCoronaEvent(): command from Corona was null");
		else {
			if (DEBUGGING)
				Log.d("genie", "Corona.onReceivedCoronaEvent(): "+command);
			
            if (command.equals("analytics_pageview")) {
    			if (DEBUGGING_MEMORY) {
    				genieApplication.LogMemory();
    			}
                genieApplication.AnalyticsSendView((String)ht.get("pageName"));
            }
            if (command.equals("analytics_event")) {
                String category = (String)ht.get("category");
                String action = (String)ht.get("action");
                String label = (String)ht.get("label");
                genieApplication.AnalyticsSendEvent (category, action, label, 0);
            }
            if (command.equals("appsflyer_event")) {
                String eventname = (String)ht.get("eventname");
                genieApplication.AppsFlyerSendEvent(eventname);
            }

			// Flags arrive as strings; only "true", in any case, counts as true, so null or any
			// other text means false. forceAllRefetch also marks every app for rescraping and
			// zeroes mLastTimeFinishedGettingTopApps before possiblyPrepare runs, so that run
			// already sees the reset.
			if (command.equals("prepare")) {
				String force = (String)ht.get("force");
				String shouldBeFast = (String)ht.get("shouldBeFast");
				String forceAllRefetch = (String)ht.get("forceAllRefetch");
				boolean forceBoolean = false;
				boolean shouldBeFastBoolean = false;
				boolean forceAllRefetchBoolean = false;
				if (force != null && force.equalsIgnoreCase("true"))
					forceBoolean = true;
				if (shouldBeFast != null && shouldBeFast.equalsIgnoreCase("true"))
					shouldBeFastBoolean = true;
				if (forceAllRefetch != null && forceAllRefetch.equalsIgnoreCase("true"))
					forceAllRefetchBoolean = true;
					
				if (forceAllRefetchBoolean) {
					GenieApp.MarkAllAsNeedingRescrape();
					genieApplication.mLastTimeFinishedGettingTopApps = 0;
				}
				
				genieApplication.mGenieUtils.possiblyPrepare(forceBoolean);
			}
			
			// The bulk list is passed through as one string for GenieUtils to interpret, followed
			// by possiblyPrepare(true) as with the other commands here that change favorites or
			// hidden apps.
			if (command.equals("addtofavorites_bulk")) {
				String list = (String) ht.get("list");
				GenieUtils.addtofavorites_bulk(list);
				genieApplication.mGenieUtils.possiblyPrepare(true);
			}
			
			if (command.equals("home")) {
				GenieUtils.showHomeSelector();
			}
			if (command.equals("vibrate")) {
				// "time" must be present as a Double. For example 20 takes the haptic branch,
				// while 100 vibrates for 100 ms; with no sending view, even 20 goes to the
				// vibrator if one exists.
				double time = (Double) ht.get("time");
				
				// Short vibrations use haptic feedback instead of the vibrator
				if (time < 30 && mSendingView != null) {
					mSendingView.performHapticFeedback (HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
				else if (genieApplication.mVibrator != null) {
					genieApplication.mVibrator.vibrate((int)time);
				}
				
			}

			if (command.equals("share")) {
				String chooserPrompt = (String) ht.get("chooserPrompt");
				String subject = (String) ht.get("subject");
				String body = (String) ht.get("body");
				GenieUtils.showSharingPrompt(chooserPrompt, subject, body);
			}

			if (command.equals("dontRecommendAgain")) {
				String pn = (String) ht.get("packageName");
				GenieUtils.dontRecommendAgain(pn);
				genieApplication.mGenieUtils.possiblyPrepare(true);
			}
			
			if (command.equals("queryGooglePlayForIAPThemeInfo")) {
				
				// The theme ids arrive as a Hashtable with Double keys and String values.
				Hashtable<Double, String> themesArray = (Hashtable<Double,String>)ht.get("themesArray");
				
				
				if (DEBUGGING)
					Log.d("genie", "Corona.onReceivedCoronaEvent(): queryGooglePlayForIAPThemeInfo "+themesArray.getClass().toString()+" "+themesArray.toString());
				
				
				// A final copy is needed so the anonymous Runnable can capture it.
				final Hashtable<Double, String> themeIds_final = themesArray;
				// Query Google Play for prices and such on the non-prepare handler.
				GenieUtils.mHandlerForNonPrepares.post(new Runnable() {
					// The theme query runs before the subscription query, both on that handler's
					// thread, so this method returns without waiting for either.
					public final void run () {
						GenieUtils.queryGooglePlayForIAPThemeInfo(themeIds_final);
						GenieUtils.queryGooglePlayForSubscriptionInfo();
					}
				});
				
			}
			
			if (command.equals("startPurchaseFlow")) {
				String sku = (String)ht.get("sku");

				GenieUtils.startPurchaseFlow(sku);
			}
			
			// All these commands take a "packageName" and act on the GenieApp registered for it; a
			// missing name, or one with no GenieApp, is logged and nothing runs.
			if (command.equals("launch") || command.equals("addtofavorites")
					|| command.equals("removefromfavorites") || command.equals("uninstall")
					|| command.equals("hide") || command.equals("unhide")
					|| command.equals("playstore") || command.equals("iconFetch")
					) {
				packageName = (String) ht.get("packageName");
				if (packageName != null) {
					GenieApp ga = GenieApp.GetGenieApp(packageName);
					if (ga != null) {
						if (command.equals("launch")) {
							GenieUtils.launch(ga);
						}
						// Commands that change favorites or hidden state follow with
						// possiblyPrepare(true); launch, uninstall, playstore and iconFetch do
						// not.
						if (command.equals("addtofavorites")) {
							GenieUtils.addtofavorites(ga);
							genieApplication.mGenieUtils.possiblyPrepare(true);
						}
						if (command.equals("removefromfavorites")) {
							GenieUtils.removefromfavorites(ga);
							genieApplication.mGenieUtils.possiblyPrepare(true);
						}
						if (command.equals("uninstall")) {
							GenieUtils.uninstall(ga);
						}
						if (command.equals("playstore")) {
							GenieUtils.playstore(ga);
						}
						if (command.equals("iconFetch")) {
							GenieUtils.fetchIcon(ga);
						}
						if (command.equals("hide")) {
							GenieUtils.hide(ga);
							genieApplication.mGenieUtils.possiblyPrepare(true);
						}
						if (command.equals("unhide")) {
							GenieUtils.unhide(ga);
							genieApplication.mGenieUtils.possiblyPrepare(true);
						}
					}
					else
						Log.e("genie", "Corona.onReceivedCoronaEvent(): ga was null for packageName "+packageName);
				}
				else
					Log.e("genie", "Corona.onReceivedCoronaEvent(): packageName from Corona was null for command "+command);
			}
		}
		return null;
	}
}
