/*
 * Routes each finished HTTP request by its request id: ids below 100 carry JSON text, and ids of
 * 100 and up carry icon bytes. Each JSON branch parses its payload into GenieApp objects, stores
 * them in static lists or maps on GenieUtils, and then calls the matching genieApplication Done...
 * method. That call is made whether the request succeeded, failed, or threw while parsing, so the
 * waiting step always gets its signal for the handled states. Icon responses find their GenieApp
 * through GenieUtils.mHashForIconFilling, then either cache a decoded bitmap or count a failure.
 * The id checks are separate if blocks, but their values do not overlap, so a given id enters at
 * most one branch.
 */
package com.brivolix.app_genie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own; every result is written into static state on GenieUtils and
 * genieApplication.
 */
public final class GenieUtilsHttpListener implements HTTPResultListener {

	/**
	 * Only kOK reads the response body. State 1, kCONNECTION_FAILED, kTIMED_OUT and kCUSTOM_ERROR
	 * finish the waiting step without data, and any other state does nothing.
	 */
	public final void onHTTPRequestDone(HTTPRequestThread requestThread) {
        // The state is read once and compared against HTTPRequestThread constants below; in every
        // branch, state 1 is grouped with the failure states.
        int runningState = requestThread.getRunningState();

		// Only one of returnedText and imageData gets filled, chosen by the id; the other stays
		// null, and the branch for that id never reads it.
		String returnedText = null;
		byte[] imageData = null;

        long http_response_id = requestThread.getRequestId();

        // ids below 100 are text responses, the rest are icon downloads
        if (http_response_id < 100L) 
            returnedText = requestThread.getReturnedText();
        else {
            // The decode further down takes its byte count from getReturnedDataLength() rather
            // than from this array.
            imageData = requestThread.getRawBytes();
        }

        RESPONSE_BLOCK: {
            // Id 1 covers apps already on the device. Each entry is matched by PackageName against
            // GenieUtils.mActuallyInstalledApps, and entries with no match are logged and skipped,
            // not added.
            if (http_response_id == 1L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR:
                        // A failed request still signals completion, so whatever waits on
                        // installed-app preparation is released.
                        genieApplication.DonePreparingInstalledApps();
                        break;

                    case HTTPRequestThread.kOK: {
                        try {
                            JSONObject resultsJO = new JSONObject(returnedText);
                            // A missing "genieapps" key or a malformed entry throws out of the
                            // loop. Entries handled before the throw keep their updates, and the
                            // rest are skipped.
                            JSONArray jajo = resultsJO.getJSONArray("genieapps");
                            for (int counter = 0; counter < jajo.length(); counter++) {
                                JSONObject gajo = jajo.getJSONObject(counter);
                                String packageName = gajo.getString("PackageName");
                                GenieApp ga = GenieUtils.findGenieAppInVector(GenieUtils.mActuallyInstalledApps, packageName);
                                if (ga != null) {
                                    ga.FillInFromJSONObject(gajo);
                                    // When the server reports mScrapeStatus 1 for a
                                    // system-installed app, the app moves to "System" and its
                                    // status becomes -2 before saving, so the stored row no longer
                                    // carries status 1.
                                    if (ga.mScrapeStatus == 1 && ga.isSystemInstalled()) {
                                        // apps also installed in /system are put in the System category
                                        ga.mCategory = "System";
                                        ga.mScrapeStatus = -2;
                                    }
                                    // A failed save is only logged; the in-memory GenieApp keeps
                                    // the values just filled in.
                                    if (!ga.UpdateToDB()) {
                                        Log.e("genie", "Could not update " + packageName + " into genie_apps");
                                    }
                                } else {
                                    Log.e("genie", "GenieUtils.onHTTPRequestDone() could not find " +
                                            packageName + " in mActuallyInstalledApps vector.");
                                }
                            }
                        } catch (Exception e) {
                            Log.e("genie", "GenieUtils.onHTTPRequestDone() HTTP_RESPONSE_GENIE_GET_APP_INFO_FOR_INSTALLED_APPS " + e);
                            genieApplication.AnalyticsSendEvent ("Error", "GenieUtils.onHTTPRequestDone" , e.toString(), 0);
                        }

                        // This runs after the try/catch, so completion is signalled on success, on
                        // a parse error, and on an empty array alike.
                        genieApplication.DonePreparingInstalledApps();
                    }
                    break;

                    default:
                        break;
                }
            }


            // Id 5 covers similar apps that are not yet installed. When a package is not in
            // mAllSimilarNotYetInstalledApps, the lookup falls back to the database, and each app
            // that is found also has its icon fetched.
            if (http_response_id == 5L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR:
                        genieApplication.DoneProcessingSimilarApps();
                        break;

                    case HTTPRequestThread.kOK: {
                        JSONObject resultsJO = null;
                        try {
                            resultsJO = new JSONObject(returnedText);
                            JSONArray jajo = resultsJO.getJSONArray("genieapps");

                            for (int counter = 0; counter < jajo.length(); counter++) {
                                JSONObject gajo = jajo.getJSONObject(counter);
                                GenieApp ga = null;
                                String packageName = gajo.getString("PackageName");
                                ga = GenieUtils.findGenieAppInVector(GenieUtils.mAllSimilarNotYetInstalledApps, packageName);
                                if (ga == null) {
                                    // it could have been found previously in the DB, so check there:
                                    ga = GenieApp.GetGenieApp(packageName);
                                }

                                if (ga != null) {
                                    ga.FillInFromJSONObject(gajo);
                                    if (!ga.UpdateToDB())
                                        Log.e("genie", "Could not update " + packageName + " into genie_apps");

                                    // The icon is fetched even when UpdateToDB failed, because the
                                    // in-memory app has already been filled.
                                    GenieUtils.fetchIcon(ga);
                                } else {
                                    Log.e("genie", "GenieUtils.onHTTPRequestDone() could not find " +
                                            packageName + " in mAllSimilarApps vector or DB.");
                                }
                            }
                        } catch (Exception e) {
                            Log.e("genie", "GenieUtils.onHTTPRequestDone() HTTP_RESPONSE_GENIE_GET_APP_INFO_FOR_SIMILAR_APPS " + e);
                            genieApplication.AnalyticsSendEvent ("Error", "GenieUtils.onHTTPRequestDone" , e.toString(), 0);
                        }

                        // Completion is signalled here after both success and caught exceptions.
                        genieApplication.DoneProcessingSimilarApps();
                    }
                    break;

                    default:
                        break;
                }
            }


            // Id 4 covers the top lists. When genieApplication.mSeparateTopAppsAndGames is set,
            // topApps and topGames fill mTopApps and mTopGames; otherwise a single top50 array
            // fills mTop50. topThemes is read in both layouts.
            if (http_response_id == 4L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR: {
                        Log.e("genie", "GenieUtils.onHTTPRequestDone() top apps failed with runningstate=" + runningState);
                        // false is passed only for these states. kOK always passes true.
                        genieApplication.DoneGettingTopApps(false);
                        break;
                    }

                    case HTTPRequestThread.kOK: {
                        try {
                            JSONObject resultsJO = new JSONObject(returnedText);

                            int status = resultsJO.getInt("status");
                            // A non-zero status leaves the previous lists as they were and is
                            // reported as an error.
                            if (status == 0) {
                                if (genieApplication.mSeparateTopAppsAndGames) {
                                    JSONArray jajoTopApps = resultsJO.getJSONArray("topApps");
                                    JSONArray jajoTopGames = resultsJO.getJSONArray("topGames");

                                    GenieUtils.mTopApps = GenieUtils.loadJSONArrayOfGAs(jajoTopApps);
                                    GenieUtils.mTopGames = GenieUtils.loadJSONArrayOfGAs(jajoTopGames);
                                } else {
                                    JSONArray jajoTop50 = resultsJO.getJSONArray("top50");
                                    GenieUtils.mTop50 = GenieUtils.loadJSONArrayOfGAs(jajoTop50);
                                }

                                // A missing topThemes key throws after the app lists are already
                                // replaced, so those lists keep their new contents.
                                JSONArray jajoTopThemes = resultsJO.getJSONArray("topThemes");
                                GenieUtils.mTopThemes = GenieUtils.loadJSONArrayOfGAs(jajoTopThemes);
                                // Every loaded theme gets mIsTheme set to true.
                                for (GenieApp ga : GenieUtils.mTopThemes) {
                                    ga.mIsTheme = true;
                                }
                            }
                            else {
                                Log.e("genie", "GenieUtils.onHTTPRequestDone() top apps got status of " + status);
                                genieApplication.AnalyticsSendEvent ("Error",
                                        "GenieUtils.onHTTPRequestDone top apps got status of " + status,
                                        null, 0);
                            }
                        } catch (Exception e) {
                            Log.e("genie", "GenieUtils.onHTTPRequestDone() top apps " + e);
                            genieApplication.AnalyticsSendEvent ("Error", "GenieUtils.onHTTPRequestDone" , e.toString(), 0);
                        }

                        // This is also reached after a non-zero status or a caught exception, so
                        // the flag reflects only the transport result, not whether parsing worked.
                        genieApplication.DoneGettingTopApps(true);
                    }
                    break;

                    default:
                        break;
                }
            }


            // Id 6 covers promoted apps. On status 0 the new list replaces mPromotedApps, and both
            // lookup maps are cleared and rebuilt, keyed by package name, so entries from an
            // earlier response do not remain.
            if (http_response_id == 6L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR: {
                        Log.e("genie", "GenieUtils.onHTTPRequestDone() promoted apps failed with runningstate=" + runningState);
                        genieApplication.DoneGettingPromotedApps();
                        break;
                    }

                    case HTTPRequestThread.kOK: {
                        try {
                            JSONObject resultsJO = new JSONObject(returnedText);

                            int status = resultsJO.getInt("status");
                            if (status == 0) {
                                JSONArray jajoPromotedApps = resultsJO.getJSONArray("promotedApps");

                                GenieUtils.mPromotedApps = GenieUtils.loadJSONArrayOfGAs(jajoPromotedApps);
                                GenieUtils.mPromotedAppClickURLs.clear();
                                GenieUtils.mPromotedAppLocations.clear();
                                for (GenieApp ga : GenieUtils.mPromotedApps) {
                                    // If the array repeats a package name, the later entry
                                    // overwrites the earlier one in both maps, while the list
                                    // keeps both.
                                    GenieUtils.mPromotedAppClickURLs.put(ga.mPackageName, ga.mClickURL);
                                    GenieUtils.mPromotedAppLocations.put(ga.mPackageName, ga.mPromotedLocations);
                                    // Install status 4 is set on every promoted app; the native ad
                                    // apps under id 7 get the same value.
                                    ga.mInstallStatus = 4;
                                }
                            }
                            else {
                                Log.e("genie", "GenieUtils.onHTTPRequestDone() promoted apps got status of " + status);
                                genieApplication.AnalyticsSendEvent ("Error",
                                        "GenieUtils.onHTTPRequestDone promoted apps got status of " + status,
                                        null, 0);
                            }
                        } catch (Exception e) {
                            Log.e("genie", "GenieUtils.onHTTPRequestDone() top apps " + e);
                            genieApplication.AnalyticsSendEvent ("Error", "GenieUtils.onHTTPRequestDone" , e.toString(), 0);
                        }

                        genieApplication.DoneGettingPromotedApps();
                    }
                    break;

                    default:
                        break;
                }
            }


            // Id 7 covers native ad apps, read from "genieapps" when the status is 0 and stored in
            // mNativeAdsApps. DoneGettingNativeAdApps runs for each handled state, including after
            // a parse error.
            if (http_response_id == 7L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR: {
                        Log.e("genie", "GenieUtils.onHTTPRequestDone() promoted apps failed with runningstate=" + runningState);
                        genieApplication.DoneGettingNativeAdApps();
                        break;
                    }

                    case HTTPRequestThread.kOK: {
                        try {
                            JSONObject resultsJO = new JSONObject(returnedText);

                            int status = resultsJO.getInt("status");
                            if (status == 0) {
                                JSONArray jajoNativeAdApps = resultsJO.getJSONArray("genieapps");

                                GenieUtils.mNativeAdsApps = GenieUtils.loadJSONArrayOfGAs(jajoNativeAdApps);
                                for (GenieApp ga : GenieUtils.mNativeAdsApps) {
                                    ga.mInstallStatus = 4;
                                }
                            }
                            else {
                                Log.e("genie", "GenieUtils.onHTTPRequestDone() native ads apps got status of " + status);
                                genieApplication.AnalyticsSendEvent ("Error",
                                        "GenieUtils.onHTTPRequestDone native ads apps got status of " + status,
                                        null, 0);
                            }
                        } catch (Exception e) {
                            Log.e("genie", "GenieUtils.onHTTPRequestDone() top apps " + e);
                            genieApplication.AnalyticsSendEvent ("Error", "GenieUtils.onHTTPRequestDone" , e.toString(), 0);
                        }

                        genieApplication.DoneGettingNativeAdApps();
                    }
                    break;

                    default:
                        break;
                }
            }

            // Ids of 100 and up are icon downloads, and the GenieApp they belong to is looked up
            // in mHashForIconFilling by that id.
            if (http_response_id >= 100L) {
                GenieApp ga = GenieUtils.mHashForIconFilling.get(http_response_id);
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                        Log.e("genie", "Image " + http_response_id + " got runningState " + runningState);
                        // Each failure in state 1, kCONNECTION_FAILED or kTIMED_OUT adds one to
                        // this package's icon failure count.
                        GenieUtils.setNumIconFailures(ga.mPackageName, GenieUtils.getNumIconFailures(ga.mPackageName) + 1);
                        break;

                    // A custom error asks for a rescrape with reason "badicon", passing an empty
                    // string for a missing name or source, and then sets the failure count
                    // straight to 100.
                    case HTTPRequestThread.kCUSTOM_ERROR:
                        Log.e("genie", "Image " + http_response_id + " got runningState " + runningState);
                        GenieUtils.RequestRescrape(ga.mPackageName,
                                (ga.mName == null ? "" : URLEncoder.encode(ga.mName)),
                                (ga.mSource == null ? "" : ga.mSource), "badicon");
                        GenieUtils.setNumIconFailures(ga.mPackageName, 100); // mark icon so it doesn't get retried
                        break;

                    case HTTPRequestThread.kOK:
                        try {
                            // Decodes getReturnedDataLength() bytes from the start of imageData
                            // using the shared genieApplication.mBFOptions. Any Throwable, an
                            // out-of-memory error included, is caught and logged below.
                            Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, requestThread.getReturnedDataLength(), genieApplication.mBFOptions);
                            // Bytes that don't decode count as one more icon failure, as a failed
                            // download does, and are not cached as an icon.
                            if (bm == null)
                                GenieUtils.setNumIconFailures(ga.mPackageName, GenieUtils.getNumIconFailures(ga.mPackageName) + 1);
                            else {
                                // The new drawable replaces any earlier icon on the app and in
                                // genieApplication.mIconCache under the same package name.
                                ga.mIcon = new BitmapDrawable(bm);
                                genieApplication.mIconCache.put(ga.mPackageName, ga.mIcon);
                            }
                            // This checks ga.mIcon rather than bm, so an icon set earlier still
                            // goes through generateCoronaIconIfNecessary(false) even when this
                            // decode failed.
                            if (ga.mIcon != null) {
                                ga.generateCoronaIconIfNecessary(false);
                            }
                            // notifyNewIcons() fires only when getActiveThreads() is empty, so
                            // icons that arrive while other requests are still running are not
                            // announced one at a time.
                            if (HTTPRequestThread.getActiveThreads().size() == 0)
                                Corona.notifyNewIcons();
                        } catch (Throwable e) {
                            Log.e("genie", "Image " + http_response_id + " threw " + e);
                        }

                    default:
                        break;
                }
            }

            // Id 3 covers rescrape requests. The response body is ignored, and failures are only
            // logged.
            if (http_response_id == 3L) {
                switch (runningState) {
                    case 1:
                    case HTTPRequestThread.kCONNECTION_FAILED:
                    case HTTPRequestThread.kTIMED_OUT:
                    case HTTPRequestThread.kCUSTOM_ERROR:
                        Log.e("genie",  "GenieUtils.onHTTPRequestDone() request rescrape failed with runningstate=" + runningState);
                        break;

                    case HTTPRequestThread.kOK:
                        break;
                }
            }
        }
	} // onHTTPRequestDone
} // GenieUtilsHttpListener
