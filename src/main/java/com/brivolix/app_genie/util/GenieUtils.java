/*
 * Keeps the launcher's in-memory lists of installed, top, similar, promoted and native-ad apps in
 * static vectors, keeps them in step with the genie_apps database and the package manager, and
 * builds the app lists each tab shows. prepareAllInstalledApps runs on a looper thread that the
 * constructor starts. It reconciles installed packages with the database, then chains into top-app
 * fetching, theme processing and similar-app scoring, sending servlet requests through
 * HTTPRequestThread with the shared mGenieUtilsHttpListener. Tab getters such as getTop50 and
 * getGenieTabApps read those vectors and splice in native-ad and promoted apps at positions taken
 * from mPromotedAppLocations. Busy flags and last-finished timestamps on genieApplication stop the
 * same work from overlapping or repeating too soon, while the remaining methods act on single apps
 * or query in-app billing.
 */
package com.brivolix.app_genie.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.appsflyer.AppsFlyerLib;
import com.brivolix.app_genie.activity.IAB_initiator;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.iap_utils.IabException;
import com.brivolix.app_genie.iap_utils.Inventory;
import com.brivolix.app_genie.iap_utils.Purchase;
import com.brivolix.app_genie.iap_utils.SkuDetails;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.launcher.R;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenieUtils {
  
  /**
   * Switches checked at run time; while false, no MemoryUtils is created and the extra logging in
   * the ad-splicing and billing code is skipped.
   */
  private static boolean DEBUG_MEMORY = false;
  private static boolean DEBUG_PROMOTED_AND_NATIVE_ADS = false;
  private static boolean DEBUG_IAP = false;
  
  /**
   * Apps the database lists as installed, reloaded at the start of every prepare and compared with
   * the package manager to detect installs and uninstalls.
   */
  public static Vector<GenieApp> mAppsMarkedAsInstalledInDB = null;  
  /**
   * Result of the last completed prepare, sorted by label. It is replaced in a single assignment
   * near the end of prepareAllInstalledApps, so readers see either the old list or the finished
   * new one. Most tab getters, lookups and the category counts iterate it, and none of them check
   * it for null.
   */
  public static Vector<GenieApp> mActuallyInstalledApps = null;
  public static Vector<GenieApp> mTopApps = null;
  public static Vector<GenieApp> mTopGames = null;
  public static Vector<GenieApp> mTop50 = null;  // used instead of mTopApps and mTopGames when genieApplication.mSeparateTopAppsAndGames = false;
  
  public static Vector<GenieApp> mTopThemes = null;
  public static Vector<GenieApp> mMoreThemes = null;
  
  public static Vector<GenieApp> mPromotedApps = new Vector<GenieApp>();  // these are the apps that the servlets say we should promote
  public static Vector<GenieApp> mNativeAdsApps = new Vector<GenieApp>();  // these are the apps that we should fetch with the native ads sdk
  /**
   * Installed apps allowed to steer recommendations, sorted by score in descending order; built by
   * ProcessSimilarApps and reused by giveEachNativeAdAppAScore to weight native ads.
   */
  public static Vector<GenieApp> mInstalledListByImportance = null; 
   
  /**
   * Every not-yet-installed app suggested by an influential installed app, with its accumulated
   * score; rebuilt from scratch on each similar-apps pass.
   */
  public static Vector<GenieApp> mAllSimilarNotYetInstalledApps = null;
  /**
   * The filtered and capped copy of the suggestions, with ads spliced in, that getGenieTabApps
   * rebuilds and returns.
   */
  public static Vector<GenieApp> mBestSimilarNotYetInstalledApps = null;
  
  /**
   * Filled only on the first prepare, when the database has no installed apps, from packages that
   * isGoodFavoriteCandidate accepts.
   */
  public static Vector<GenieApp> mFavoritesCandidatesForWizard = null;

  /**
   * Parsed lazily from genieApplication.mGenieCategoriesJSONText by getCategoriesJSONArray, which
   * also builds the two lookup tables below; the tables must exist before getCategoryId,
   * getParentCategoryId or the bonfire lookup read them.
   */
  public static JSONArray mCategoriesJSONArray = null;
  public static Hashtable<Integer/*catId*/, JSONObject> mCategoriesById = null;
  public static Hashtable<String/*english cat name*/, JSONObject> mCategoriesByEnglishName = null;

  public static JSONArray mBonfireCategoriesJSONArray = null;
  
  // this holds the apps that need their icon fetched and created
  public static Hashtable<Long/*packageName as deterministic unique long*/, GenieApp> mHashForIconFilling = new Hashtable<Long, GenieApp>(); 
  /**
   * Icon download failures per package. fetchIcon stops trying once the count reaches 3, and the
   * value 100 marks an app that has no icon URL, so it is never tried again.
   */
  public static Hashtable<String/*packageName*/, Integer/*num icon failures*/> mNumFailedIconFetches = new Hashtable<String, Integer>();
  
  // returns 0 by default
  public static int getNumIconFailures(String packageName) {
    // A package with no failures has no entry here, and returning the null Integer as an int would
    // throw, hence the explicit 0.
    Integer numIconFailures = GenieUtils.mNumFailedIconFetches.get(packageName); 
    if (numIconFailures == null) return 0; // default is 0, not null
    return numIconFailures; 
  }
  /**
   * Overwrites rather than increments, so callers pass the new total.
   */
  public static void setNumIconFailures(String packageName, int numFailuresToSetTo) {
    GenieUtils.mNumFailedIconFetches.put(packageName, numFailuresToSetTo); 
  }
  
  /**
   * Installed packages that have a launch intent or a known theme, excluding this app itself;
   * rebuilt on every prepare.
   */
  public static Vector<ApplicationInfo> mAppInfosThatAreLaunchable = null;
  public static GenieReporter mGenieReporter = null;

  /**
   * One listener shared by every servlet and icon request in this class; the number passed last to
   * MakeHTTPCall differs for each kind of request.
   */
  public static GenieUtilsHttpListener mGenieUtilsHttpListener = new GenieUtilsHttpListener(); 
  
  /**
   * Packages from genieApplication.mPackageNamesToTag that were found installed; entries are only
   * ever added, always with the value true.
   */
  private static Hashtable<String/*packageName, which equals tag*/, Boolean/*true*/> mSpecialPackageNamesInstalled = new Hashtable<String, Boolean>(); 
    
  /**
   * Handlers bound to the two looper threads started by the constructor. Each field stays null
   * until its thread has run far enough to assign it, so the constructor must run before
   * possiblyPrepare posts to them.
   */
  public static Handler mHandlerForPrepares = null;
  public static Handler mHandlerForNonPrepares = null; 

  /**
   * Each thread prepares a looper, publishes its Handler in a static field, then loops
   * indefinitely. This gives one queue for prepare work and another for slower work such as
   * billing queries. handleMessage only logs, so real work arrives as posted Runnables, which a
   * Handler runs directly instead of passing to handleMessage.
   */
  public GenieUtils() {
        
    if (DEBUG_MEMORY)
      new MemoryUtils();

    new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        mHandlerForPrepares = new Handler() {
          public void handleMessage(Message msg) {
            Log.d("genie", "mHandlerForPrepares.handleMessage()" + msg.toString()); 
          }
        };
       Looper.loop();
      }
    }).start();

    new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        mHandlerForNonPrepares = new Handler() {
          public void handleMessage(Message msg) {
            Log.d("genie", "mHandlerForNonPrepares.handleMessage()" + msg.toString()); 
          }
        };
       Looper.loop();
      }
    }).start();
    
  }
    
  /**
   * Searches only the installed list from the last prepare, ignoring case; mActuallyInstalledApps
   * must be non-null.
   */
  public static GenieApp getGenieApp(String packageName) {
    return GenieUtils.findGenieAppInVector(mActuallyInstalledApps, packageName);
  }
   
  public static Vector<GenieApp> getInstalledApps() {
    return mActuallyInstalledApps;
  }
  
  public static Vector<GenieApp> getTopApps() {
    return mTopApps;
  }
  
  public static Vector<GenieApp> getTopGames() {
    return mTopGames;
  }
  
  public static Vector<GenieApp> getMoreThemes() {
    return mMoreThemes;
  }
  
  public static Vector<GenieApp> getFavoritesCandidates() {
    return mFavoritesCandidatesForWizard ; 
  }
    
  /**
   * Linear scan that returns the first case-insensitive match, or null. Entries with a null
   * package name are logged and skipped. The vector itself must not be null.
   */
  public static GenieApp findGenieAppInVector(Vector<GenieApp> v, String packageName) {
    for (GenieApp ga : v) {
      if (ga.mPackageName == null) {
        Log.d("genie", "GenieUtils.findGenieAppInVector() mPackageName was null! name=" + ga.mName + " label=" + ga.mLabel); 
        continue;
      }
      if (ga.mPackageName.equalsIgnoreCase(packageName)) {
        return ga; 
      }  
    }
    return null; 
  }
    
  /**
   * Returns a new vector in which each app is replaced by whatever refreshFromDB returns, and
   * queues an icon fetch for each one; a null list stays null.
   */
  private static Vector<GenieApp> refreshListWithLatestDBInfoAndPossiblyFetchIcon(Vector<GenieApp> list) {
    Vector<GenieApp> newList = null;
    if (list == null) {
      return newList; 
    } else {
      newList = new Vector<GenieApp>();
      for (GenieApp ga : list) {
        ga = ga.refreshFromDB();
        newList.add(ga);
        GenieUtils.fetchIcon(ga); 
      }
    }
    return newList; 
  }
  
  /**
   * Both branches set mCurrentlyGettingTopApps before doing anything, so a second call while one
   * is running does nothing. If more than 86400000 ms (24 hours) have passed since the last
   * finish, a fresh Genie_GetTopApps request goes out. Otherwise the cached lists are refreshed
   * from the database and completion is signalled at once with DoneGettingTopApps(false).
   */
  private static void possiblyFetchTopApps() {
    if (genieApplication.mCurrentlyGettingTopApps == false) {
      if (System.currentTimeMillis() - genieApplication.mLastTimeFinishedGettingTopApps > 86400000) {
        genieApplication.mCurrentlyGettingTopApps = true;
        HTTPRequestThread.MakeHTTPCall(mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetTopApps", true, false, 40000, 4);        
      } else {
        genieApplication.mCurrentlyGettingTopApps = true;
        // Which cached lists exist depends on mSeparateTopAppsAndGames: either two separate lists
        // or the single mTop50.
        if (genieApplication.mSeparateTopAppsAndGames == true) {
          mTopApps  = GenieUtils.refreshListWithLatestDBInfoAndPossiblyFetchIcon(mTopApps);
          mTopGames = GenieUtils.refreshListWithLatestDBInfoAndPossiblyFetchIcon(mTopGames);
        } else {
          mTop50 = GenieUtils.refreshListWithLatestDBInfoAndPossiblyFetchIcon(mTop50);
        }
        genieApplication.DoneGettingTopApps(false);        
      }
    }
  }

  /**
   * Asks the servlet for promoted apps at most once per 43200000 ms (12 hours), and never while a
   * request is marked as running. The per-category counts of installed apps are sent URL-encoded,
   * so mActuallyInstalledApps must already be set.
   */
  public static void possiblyFetchPromotedApps() {
    if (genieApplication.mCurrentlyGettingPromotedApps == false) {
      if (System.currentTimeMillis() - genieApplication.mLastTimeFinishedGettingPromotedApps > 43200000) {
        genieApplication.mCurrentlyGettingPromotedApps = true;
        HTTPRequestThread.MakeHTTPCall(mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetPromotedApps&categoryCounts=" + URLEncoder.encode(GenieUtils.getCategoryCountsAsParameter()), true, false, 40000, 6);        
      }
    }    
  }

  /**
   * Returns early while a prepare is running. Unless overRide is true, it also returns when the
   * last prepare finished no more than 300000 ms (5 minutes) ago. Otherwise the prepare work is
   * queued on the prepare thread instead of running on the caller's thread.
   */
  public void possiblyPrepare(boolean overRide) {
    if (genieApplication.mCurrentlyPreparingApps == true) {
      Log.w("genie", "possiblyPrepare() not calling prepareAllInstalledApps() because we are currently preparing");
      return;
    }
    
    // unless forced, don't prepare again if the last prepare finished within the last 5 minutes
    if (!overRide && ((System.currentTimeMillis() - genieApplication.mLastTimeFinishedPreparingInstalledApps) <= 300000)) {
      return;
    }
    // The subscription check below runs only once a previous query has finished (timestamp
    // non-zero) and more than 3 hours have passed. It goes to the other looper so the blocking
    // billing query does not hold up the prepare queue.
    mHandlerForPrepares.post(new PrepareAllInstalledAppsRunnable(genieApplication.mGenieUtils));

    // lets also check to see whether it's been 3 hours or more since we queried google play for subscription info
    if (genieApplication.mLastTimeFinishedGettingSubscriptionInfo != 0 && System.currentTimeMillis() - genieApplication.mLastTimeFinishedGettingSubscriptionInfo > /*3 hours*/1000*60*60*3)
      mHandlerForNonPrepares.post(new Runnable() { public void run() { queryGooglePlayForSubscriptionInfo(); } });
    
  }
  
  // runs on mHandlerForPrepares so the installed apps are processed off the main UI thread
  public static void prepareAllInstalledApps() {
    // The busy flag is set first so that possiblyPrepare will not queue a second run. This method
    // never clears the flag itself. It ends either by calling DonePreparingInstalledApps or by
    // sending a Genie_GetAppInfo request.
    Log.v("genie", "GenieUtils.prepareAllInstalledApps() started");

    genieApplication.mCurrentlyPreparingApps = true;
    Vector<GenieApp> inProgressActuallyInstalledApps = new Vector<GenieApp>();
    boolean firstPrepareEver = false; 
    mAppsMarkedAsInstalledInDB = GenieApp.GetGenieAppsByInstallStatus();
    // An empty installed set in the database is taken to mean no earlier prepare. That run seeds
    // the favorites wizard and does not report each package as a new install.
    if (mAppsMarkedAsInstalledInDB.size() == 0) {
      firstPrepareEver = true;
    }
    
    PackageManager pm = genieApplication.mContext.getPackageManager();
    // Flag value 0 asks for no extra metadata; every installed package is returned, launchable or
    // not, and the loop below filters them.
    List<ApplicationInfo> apps = pm.getInstalledApplications(0);

    // Must run before the filtering loop, which asks ThemeUtils.isInList about each package that
    // has no launch intent.
    ThemeUtils.readAllThemesFromPackageManager(genieApplication.mContext, false);
    
    // filter out apps without launch intents, and figure out if device already has a dialer app
    boolean alreadyHasDialer = false; 
    mAppInfosThatAreLaunchable = new Vector<ApplicationInfo>();
    for (int i = 0; i < apps.size(); i++) {
      ApplicationInfo appInfo = apps.get(i);
      String packageName = appInfo.packageName;
      if (packageName.equals(genieApplication.mPackageName)) continue;  // skip our own app!!!
      // we want to find out both if the phone has a launch intent AND/OR if the phone has a theme associated with the app
      if (pm.getLaunchIntentForPackage(packageName) != null || ThemeUtils.isInList(packageName)) {
        // The dialer check stops once one is found. Either stock dialer package name suppresses
        // the fake phone shortcut added later in this method.
        if (alreadyHasDialer == false) { // we still need to check
          if (packageName.equalsIgnoreCase("com.android.dialer")) alreadyHasDialer = true;
          if (packageName.equalsIgnoreCase("com.android.htcdialer")) alreadyHasDialer = true;    
        }
        mAppInfosThatAreLaunchable.add(appInfo);
      }    
    }
    
    // A new reporter is created and run on every prepare while mReportedToGenie is still false.
    if (genieApplication.mReportedToGenie == false) {
      mGenieReporter = new GenieReporter();
      mGenieReporter.reportApps(genieApplication.mTabsActivity);
    }

    if (firstPrepareEver) {
      genieApplication.mContext.MarkAsRescrapedAllNullCats();
    }
    
    // When true, every app lacking a category or having scrape status 4 goes into the immediate
    // info request, whatever its scrape status.
    boolean rescrapeAggressively = false;
    if (genieApplication.mAppVersion >= 214 && genieApplication.mRescrapedAllNullCats == false) 
      rescrapeAggressively = true;    
    if (rescrapeAggressively) {
      genieApplication.mContext.MarkAsRescrapedAllNullCats();
    }
        
    // Wizard candidates are throwaway GenieApp objects that are not inserted into the database
    // here. Their icons are still put into mIconCache, where the main loop below looks first.
    if (firstPrepareEver) {
      mFavoritesCandidatesForWizard = new Vector<GenieApp>();
      for (int i = 0; i < mAppInfosThatAreLaunchable.size(); i++) {
        ApplicationInfo appInfo = mAppInfosThatAreLaunchable.get(i); 
        String packageName = appInfo.packageName;
        if (isGoodFavoriteCandidate(packageName)) {
          GenieApp ephemeralGA = new GenieApp(packageName);
          // Non-breaking spaces in labels become plain spaces, as everywhere in this class where a
          // label is read from the package manager.
          ephemeralGA.mLabel = appInfo.loadLabel(pm).toString().replace("\u00a0", " ");
          ephemeralGA.mFlags = appInfo.flags;
          ephemeralGA.mIcon = appInfo.loadIcon(pm);
          genieApplication.mIconCache.put(ephemeralGA.mPackageName, ephemeralGA.mIcon);           
          ephemeralGA.generateCoronaIconIfNecessary(false);
          mFavoritesCandidatesForWizard.add(ephemeralGA);
        }
      }
      // A failed sort is ignored and leaves the candidates in package-manager order.
      try {
        Collections.sort(mFavoritesCandidatesForWizard, GenieApp.LabelComparator);
      } catch (Exception e) {
      }
      
      // Signalled as soon as the candidate list is ready, before the per-app database work below.
      genieApplication.DoneGettingFavoritesCandidates();
    }
    
    // collect which packages we need to first query for and which we should get updated info for
    StringBuffer pns_needing_info_sb = new StringBuffer();
    StringBuffer pns_that_could_use_rescraping_sb = new StringBuffer();
    
    StringBuffer names_needing_info_sb = new StringBuffer();
    StringBuffer names_that_could_use_rescraping_sb = new StringBuffer();
    
    StringBuffer sources_needing_info_sb = new StringBuffer();
    StringBuffer sources_that_could_use_rescraping_sb = new StringBuffer();
    
    // Set when any package appears or disappears compared with the database; it controls whether
    // onInstallOrUninstall is sent to Corona.
    boolean detectedAnInstallOrUninstall = false; 
    
    for (int i = 0; i < mAppInfosThatAreLaunchable.size(); i++) {
      ApplicationInfo appInfo = mAppInfosThatAreLaunchable.get(i); 
      
      String packageName = appInfo.packageName;  // this is the primary key for the genie_apps DB table
      
      // Looked up in the database's installed set, not in the previous in-memory list.
      GenieApp ga = findGenieAppInVector(mAppsMarkedAsInstalledInDB, packageName); 
      if (ga == null) {
        // the app wasnt marked as installed in the db previously, so lets mark it as installed now
        if (!firstPrepareEver) {
          detectedAnInstallOrUninstall = true;
          genieApplication.AnalyticsSendEvent("App", "Detected Install", packageName, 0L);
        }
        
        // A row can already exist for a package the database does not mark as installed, for
        // example a similar-app suggestion inserted with status 3 or a top app with status -1.
        // Such a row is switched to install status 0 and visibility 0 and updated, not inserted
        // again.
        ga = GenieApp.GetGenieApp(packageName); 
        if (ga != null) {
          detectedAnInstallOrUninstall = true;
          ga.mInstallStatus = 0;
          ga.mVisibilityStatus = 0;
          ga.mLabel = appInfo.loadLabel(pm).toString().replace("\u00a0", " ");
          ga.mFlags = appInfo.flags;
          if (!ga.UpdateToDB()) {
            Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to update as installed from packaage info)");          
          }
        } else {
          // if its not in the DB then we need to insert it
          ga = new GenieApp(packageName);
          ga.mScrapeStatus = -1;
          ga.mInstallStatus = 0;
          ga.mVisibilityStatus = 0;
          ga.mLabel = appInfo.loadLabel(pm).toString().replace("\u00a0", " ");
          ga.mFlags = appInfo.flags;
          if (ga.InsertIntoDB() < 0) {
            Log.e("genie", "Could not insert " + packageName + " into genie_apps");          
          }
        }
      } else {
        
        // this is an app that we previously knew about, so refresh its label and flags where needed
        if (ga.mScrapeStatus == 4) {
          ga.mLabel = appInfo.loadLabel(pm).toString().replace("\u00a0", " ");
          if (!ga.UpdateToDB()) {
            Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to update label)");
          }
        }
        // Flags are compared on every run and written back on mismatch, so the database copy
        // follows the package manager.
        if (ga.mFlags != appInfo.flags) {
          ga.mFlags = appInfo.flags;
          Log.w("genie", "Flags in DB didn't match app info for " + ga.mLabel + " so updating DB.");
          if (!ga.UpdateToDB()) {
            Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to update flags)");          
          } 
        }
      }            
      // The source is worked out once per app object. It is the installer package name, or
      // "system" for system apps, or empty when unknown. Commas are stripped so it cannot split
      // the comma-joined lists, and it is then URL-encoded for the query string.
      if (ga.mSource == null) {
        // we only need to figure this out if the source is null 
        try { 
          ga.mSource = pm.getInstallerPackageName(ga.mPackageName);
          if (ga.isSystemInstalled()) ga.mSource = "system";
          if (ga.mSource == null) ga.mSource = "";
          ga.mSource = URLEncoder.encode(ga.mSource.replaceAll(",", "").trim());
        } catch (Exception e) {
          ga.mSource = ""; // must leave the source as empty string so we dont try to figure it out again when this function runs again
        }
        
      }
      // Apps lacking a category, or with scrape status 4, are candidates. Statuses -2, 1 and 3 are
      // held back from the immediate info request unless rescrapeAggressively is set. Status 1
      // apps also go into the separate rescrape request. Example: an app with a null category and
      // status 1 goes only to the rescrape list normally, and to both lists on an aggressive run.
      if (ga.mCategory == null || ga.mScrapeStatus == 4) {
        boolean rescrapeImmediately = true; 
        if (ga.mScrapeStatus == -2) {
          rescrapeImmediately = false;  
        }
        if (ga.mScrapeStatus == 1 || ga.mScrapeStatus == 3) {
          rescrapeImmediately = false; 
        }
        if (rescrapeAggressively) rescrapeImmediately = true; 
        
        if (rescrapeImmediately) {
          pns_needing_info_sb.append(ga.mPackageName); pns_needing_info_sb.append(",");
          
          // Labels have commas removed and are URL-encoded. A null label still adds an empty
          // entry, so the three lists stay aligned.
          String name = ""; if (ga.mLabel != null) name = URLEncoder.encode(ga.mLabel.replaceAll(",", "").trim()); 
          names_needing_info_sb.append(name); names_needing_info_sb.append(",");
          
          sources_needing_info_sb.append(ga.mSource); sources_needing_info_sb.append(",");
        }
        
        if (ga.mScrapeStatus == 1) {
          pns_that_could_use_rescraping_sb.append(ga.mPackageName); pns_that_could_use_rescraping_sb.append(",");
          
          String name = ""; if (ga.mLabel != null) name = URLEncoder.encode(ga.mLabel.replaceAll(",", "").trim()); 
          names_that_could_use_rescraping_sb.append(name); names_that_could_use_rescraping_sb.append(",");
          
          sources_that_could_use_rescraping_sb.append(ga.mSource); sources_that_could_use_rescraping_sb.append(",");   
        }
      }
      // try to fill in icon stuff now that we know that this actually-installed app is also in the DB
      
      if (ga.mIcon == null) {
        // reuse any icon already in the cache
        ga.mIcon = genieApplication.mIconCache.get(ga.mPackageName); 
      }
      // If the cache had no icon either, it is loaded from the package manager and cached for
      // later runs.
      if (ga.mIcon == null) {
        ga.mIcon = appInfo.loadIcon(pm);   
        genieApplication.mIconCache.put(ga.mPackageName, ga.mIcon);
      }
      // The flag passed to icon generation is true exactly when the app's scrape status is 4.
      final boolean justGotScrapeSuccess = (ga.mScrapeStatus == 4);
      ga.generateCoronaIconIfNecessary(justGotScrapeSuccess);
      
      // mThemeType is reset to 0 on every installed app during each prepare, before
      // ThemeUtils.processAllThemes runs later in this method.
      ga.mThemeType = 0;
      inProgressActuallyInstalledApps.add(ga);
      
      // see if this is a package name we're looking for (and its installed) (for gamethrive tagging)
      checkForSpecialPackageName(ga); 
      
    }
    
    // Every app the database marks installed that is missing from the new list gets install status
    // 2 and an uninstall event. The fake phone entry is skipped because the package manager never
    // lists it.
    for (GenieApp supposedlyInstalledGA : mAppsMarkedAsInstalledInDB) {
      if (supposedlyInstalledGA.mPackageName.equals("__phone__")) continue; // don't remove the phone shortcut which isn't on the 'actually installed list'
      GenieApp ga = findGenieAppInVector(inProgressActuallyInstalledApps, supposedlyInstalledGA.mPackageName); 
      if (ga == null) {
        // a formerly installed app wasn't actually in the package manager, so lets mark it as uninstalled
        supposedlyInstalledGA.mInstallStatus = 2;
        if (!supposedlyInstalledGA.UpdateToDB()) {
          Log.e("genie", "Could not update " + supposedlyInstalledGA.mPackageName + " into genie_apps (trying to mark as uninstalled)");
        }
        detectedAnInstallOrUninstall = true;
        genieApplication.AnalyticsSendEvent("App", "Detected Uninstall", supposedlyInstalledGA.mPackageName, 0L);
      }
    }
    
    // fake phone shortcut handling.    
    if (alreadyHasDialer == false) {
      
      // Without a stock dialer, a fake __phone__ entry stands in for one. It is created only if
      // the database lacks it and some app handles ACTION_DIAL. An existing entry with scrape
      // status 4 is rebuilt from CreatePhoneShortcutGA and saved, which resets its fields. When a
      // dialer does exist, any __phone__ row is left untouched in the database and simply not
      // added to the list.
      GenieApp phone_shortcut = findGenieAppInVector(mAppsMarkedAsInstalledInDB, "__phone__");
      if (phone_shortcut == null && Utilities.isIntentHandlerAvailable(genieApplication.mContext, new Intent(Intent.ACTION_DIAL))) { 
        phone_shortcut = GenieUtils.CreatePhoneShortcutGA(genieApplication.mContext);
        if (phone_shortcut.InsertIntoDB() < 0) {
          Log.e("genie", "Could not insert " + phone_shortcut.mPackageName + " into genie_apps");                    
        }
      }
      if (phone_shortcut != null) {
        if (phone_shortcut.mScrapeStatus == 4) {
          phone_shortcut = GenieUtils.CreatePhoneShortcutGA(genieApplication.mContext);
          phone_shortcut.UpdateToDB(); 
        }
        inProgressActuallyInstalledApps.add(phone_shortcut);
        phone_shortcut.mIcon = genieApplication.mContext.getResources().getDrawable(R.drawable.phone_icon_72);
        phone_shortcut.generateCoronaIconIfNecessary(false);
      } 
    }
    
    // Sorted by label and then published in one assignment.
    Collections.sort(inProgressActuallyInstalledApps, GenieApp.LabelComparator);
    mActuallyInstalledApps = inProgressActuallyInstalledApps; 
    
    // Corona is notified only when the installed set changed; the three calls that follow run
    // either way.
    if (detectedAnInstallOrUninstall) {
      Corona.sendEvent("onInstallOrUninstall", null);
    }
    // Order matters here: ProcessSimilarApps and getCategoryCountsAsParameter read the
    // mActuallyInstalledApps just published.
    GenieUtils.possiblyFetchTopApps();
    ThemeUtils.processAllThemes(genieApplication.mContext);
    GenieUtils.ProcessSimilarApps();
    
    // Trailing commas are stripped from all three rescrape lists together, for example "a,b,"
    // becomes "a,b". The rescrape request is sent only when at least one app has status 1.
    String pns_that_could_use_rescraping = new String(pns_that_could_use_rescraping_sb);
    String names_that_could_use_rescraping = new String(names_that_could_use_rescraping_sb);
    String sources_that_could_use_rescraping = new String(sources_that_could_use_rescraping_sb);
    if (pns_that_could_use_rescraping.length() > 0) {
      // first strip off the last bit of commas from the end
      pns_that_could_use_rescraping = pns_that_could_use_rescraping.substring(0, pns_that_could_use_rescraping.length() - 1);
      names_that_could_use_rescraping = names_that_could_use_rescraping.substring(0, names_that_could_use_rescraping.length() - 1);
      sources_that_could_use_rescraping = sources_that_could_use_rescraping.substring(0, sources_that_could_use_rescraping.length() - 1);
      
      GenieUtils.RequestRescrape(pns_that_could_use_rescraping, names_that_could_use_rescraping, sources_that_could_use_rescraping, "404");
    }
    
    // When no installed app needs info, the prepare is finished right here. Otherwise the info
    // request is sent with last argument 1, and this method does not call
    // DonePreparingInstalledApps.
    String pns_needing_info = new String(pns_needing_info_sb);
    String names_needing_info = new String(names_needing_info_sb);
    String sources_needing_info = new String(sources_needing_info_sb);
    if (pns_needing_info.length() > 0) {
      // first strip off the last bit of commas from the end
      pns_needing_info = pns_needing_info.substring(0, pns_needing_info.length() - 1);
      names_needing_info = names_needing_info.substring(0, names_needing_info.length() - 1);
      sources_needing_info = sources_needing_info.substring(0, sources_needing_info.length() - 1);
      
      HTTPRequestThread.MakeHTTPCall(mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetAppInfo&rescrapeIfOld=true&pns=" 
          + pns_needing_info + "&names=" + names_needing_info + "&sources=" + sources_needing_info, true, false, 60000, 1L);      
    } else {
      genieApplication.DonePreparingInstalledApps();
    }
    
  }
  
  /**
   * Scores not-yet-installed apps by which installed apps recommend them. Installed apps that
   * shouldHaveNoInfluence does not reject are scored by setScoreAsInfluence against the average
   * launch count and ranked. Each ranked app then passes points to the packages in its
   * comma-separated mSimilarApps list. Apps that lack details trigger one servlet request.
   */
  private static void ProcessSimilarApps() {    
    // Guarded by mCurrentlyProcessingSimilarApps, which is set here and never cleared by this
    // method.
    if (genieApplication.mCurrentlyProcessingSimilarApps == false) {
      StringBuffer similar_apps_pns_needing_info_sb = new StringBuffer();    
      genieApplication.mCurrentlyProcessingSimilarApps = true;
      
      double averageLaunchCount = 0;
      
      int totalLaunchCount = 0;
      mInstalledListByImportance = new Vector<GenieApp>();
      for (GenieApp ga : mActuallyInstalledApps) {
        if (shouldHaveNoInfluence(ga)) continue;
        mInstalledListByImportance.add(ga); 
        totalLaunchCount += ga.mLaunchCount; 
      }
      // If every installed app is excluded, this is 0.0 / 0.0, which is NaN in double arithmetic,
      // and that value is what setScoreAsInfluence receives.
      averageLaunchCount = ((double)totalLaunchCount / (double)mInstalledListByImportance.size());
      for (GenieApp ga : mInstalledListByImportance) {
        ga.setScoreAsInfluence(averageLaunchCount);
      }
      try {
        Collections.sort(mInstalledListByImportance, GenieApp.ScoreComparator); // first sort by the score (descending order)
      } catch (Exception e) {
      }
      
      // Points start at the size of the ranked list and drop by one per installed app. Example
      // with 10 ranked apps: the first gives 10 to each new suggestion and the second gives 9, so
      // an app suggested by both ends with 10 + 9 = 19. Its strongest recommender stays the first,
      // because that field is set only when the app is first added.
      int scoreToPassToSimilarApps = mInstalledListByImportance.size();
      int numWeNeedToAskServletFor = 0; 
      mAllSimilarNotYetInstalledApps = new Vector<GenieApp>(); // recreated from scratch every time
      for (GenieApp ga : mInstalledListByImportance) {
        if (ga.mSimilarApps != null && ga.mSimilarApps.length() > 0) {
          String[] similar_pns_for_this_app = ga.mSimilarApps.split(",");
          int numProcessedForThisGA = 0; 
          for (String spn : similar_pns_for_this_app) {
            
            // Unknown suggestions get a database row with scrape status -1 and install status 3,
            // so later lookups, including the next prepare, find them.
            GenieApp similar_app_ga = GenieApp.GetGenieApp(spn); 
            if (similar_app_ga == null) {
              similar_app_ga = new GenieApp(spn);
              similar_app_ga.mScrapeStatus = -1;
              similar_app_ga.mInstallStatus = 3;
              similar_app_ga.mVisibilityStatus = 0;    
              if (similar_app_ga.InsertIntoDB() < 0) {
                Log.e("genie", "Could not insert " + spn + " into genie_apps");                    
              }
            } 
                
            // Hidden suggestions (visibility 1) are ignored entirely: no servlet request and no
            // points.
            if (similar_app_ga.mVisibilityStatus == 1) continue;
            
            // At most 25 packages are asked about per pass, counted across all installed apps. A
            // package qualifies if its scrape status is -1 or 4 or its name or icon URL is
            // missing. The same package can be appended more than once when several apps suggest
            // it.
            if (numWeNeedToAskServletFor < 25) {
              // ask the servlet about similar apps we know too little about
              if (similar_app_ga.mScrapeStatus == -1 ||
                  similar_app_ga.mScrapeStatus == 4 ||
                  similar_app_ga.mName == null ||
                  similar_app_ga.mIconURL == null) 
              {
                similar_apps_pns_needing_info_sb.append(spn);
                similar_apps_pns_needing_info_sb.append(",");
                numWeNeedToAskServletFor++;
              }              
            }

            GenieApp ga_already_in_reco_list = findGenieAppInVector(mAllSimilarNotYetInstalledApps, spn);
            // Only apps not marked installed (status other than 0) are added, and only once.
            // numProcessedForThisGA counts only new additions: after the third one, the rest of
            // that installed app's list is skipped, while suggestions already in the list keep
            // collecting points until then.
            if (similar_app_ga.mInstallStatus != 0 && ga_already_in_reco_list == null) {
              mAllSimilarNotYetInstalledApps.add(similar_app_ga);
              similar_app_ga.mScore = scoreToPassToSimilarApps;
              similar_app_ga.mPackageNameOfStrongestRecommender = ga.mPackageName;
              numProcessedForThisGA++;
            }
            
            if (ga_already_in_reco_list != null) {
              ga_already_in_reco_list.mScore += scoreToPassToSimilarApps; 
            } 
            
            if (numProcessedForThisGA >= 3) break;
          }  
        }
        scoreToPassToSimilarApps--;
      }
      
      // we need to ask the server about some installable app details. Only do it once.
      String similar_apps_pns_needing_info = new String(similar_apps_pns_needing_info_sb);
      // If anything needs details, one Genie_GetAppInfo request without rescraping is sent and the
      // method returns without calling DoneProcessingSimilarApps. Otherwise it signals completion
      // at once.
      if (similar_apps_pns_needing_info.length() > 0) {
        // first strip off the last bit of commas from the end
        similar_apps_pns_needing_info = similar_apps_pns_needing_info.substring(0, similar_apps_pns_needing_info.length() - 1);                
        HTTPRequestThread.MakeHTTPCall(GenieUtils.mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, 
            "Command=Genie_GetAppInfo&rescrapeIfOld=false&pns=" + similar_apps_pns_needing_info, true, false, 60000, 5L);
        return;
      } else {
        genieApplication.DoneProcessingSimilarApps();
      }
      
    }
  }

  /**
   * Counts impressions per package and sends at most mMaxImpressionsToRegisterPerNativeAdPerBatch
   * for each; with a maximum of 2, the first two calls send and later ones do nothing. The count
   * is raised before the activity and NativeAdDetails checks, so a call without either still uses
   * up a slot. sendImpression runs on the UI thread.
   */
  private static void registerImpressionForNativeAd(GenieApp ga) {
    Integer impressions = mNativeAdImpressionsRegistered.get(ga.mPackageName); 
    if (impressions == null || impressions.intValue() < genieApplication.mMaxImpressionsToRegisterPerNativeAdPerBatch) {
      // only count this as an impression this time if we've registered less then the max number of impressions for it
      if (impressions == null) impressions = 1;
      else impressions++;
      mNativeAdImpressionsRegistered.put(ga.mPackageName, impressions);
      final Activity activity = genieApplication.mTabsActivity;
      if (activity != null) {
        final NativeAdDetails nad = mNativeAdDetails.get(ga.mPackageName);
        if (nad != null)
          activity.runOnUiThread(new Runnable() {
            public void run() {
              nad.sendImpression(activity);
            }
          });
        else Log.e("genie", "registerImpressionForNativeAd(): nad not found for " + ga.mPackageName);
      }
    } 
  }
  
  /**
   * Joins every package name that has NativeAdDetails into one comma list and asks the servlet for
   * their info, with last argument 7; nothing is sent when there are none.
   */
  public static void getGenieAppInfoForNativeAds() {
    // ask the server for info about all the native ad apps
    
    StringBuffer pns_sb = new StringBuffer();
    for (String pn : mNativeAdDetails.keySet()) {
      pns_sb.append(pn).append(','); 
    }
    if (pns_sb.length() > 0) {
      pns_sb.deleteCharAt(pns_sb.length() - 1);
      HTTPRequestThread.MakeHTTPCall(GenieUtils.mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, 
          "Command=Genie_GetAppInfo&rescrapeIfOld=false&pns=" + pns_sb, true, false, 60000, 7L);            
    }
    
  }
  
  /**
   * Each native ad starts at its rating. Without a ranked installed list, the ads are simply
   * sorted by rating.
   */
  private static void giveEachNativeAdAppAScore() {
    // boost the score of each native ad app that shares a category with an installed app
    if (mInstalledListByImportance != null) {
      
      for (GenieApp ga_native : GenieUtils.mNativeAdsApps) {
        // initialize the score to just be the rating
        ga_native.mScore = ga_native.mRating;
      }
      
      // The weight starts at the ranked list's size and falls by one per installed app. The loop
      // covers the top 31 apps, since it breaks once the counter passes 30. Example: 40 ranked
      // apps and an ad rated 4 whose category matches the 1st and 3rd apps gives 4 + 4*40 + 4*38 =
      // 316.
      int scoreToPassToNativeAdsOpportunities = mInstalledListByImportance.size();
      int numInstalledAppsUsed = 0;
      for (GenieApp ga : mInstalledListByImportance) {
        for (GenieApp ga_native : GenieUtils.mNativeAdsApps) {
          if (ga.mCategory != null && ga.mCategory.equals(ga_native.mCategory)) {
            ga_native.mScore += (ga_native.mRating * scoreToPassToNativeAdsOpportunities);
          }
        }
        scoreToPassToNativeAdsOpportunities--;
        numInstalledAppsUsed++;
        if (numInstalledAppsUsed > 30) break;
      }
      try {
        Collections.sort(GenieUtils.mNativeAdsApps, GenieApp.ScoreComparator); // first sort by the score (descending order)
      } catch (Exception e) {
      }
    } else {
      try {
        Collections.sort(GenieUtils.mNativeAdsApps, GenieApp.RatingComparator);
      } catch (Exception e) {
      }
    }
    
    if (DEBUG_PROMOTED_AND_NATIVE_ADS == true) {
      for (GenieApp ga_native : GenieUtils.mNativeAdsApps) {
        Log.d("genie", "giveEachNativeAdAppAScore() " + ga_native.mName + " " + ga_native.mScore);  
      }
    }
    
  }
  
  // returns true if we removed an occurrence, false otherwise
  private static boolean removeIfAlreadyExists(Vector<GenieApp> list, String packageName) {
    // Removes only the last entry with exactly this package name (case-sensitive, unlike
    // findGenieAppInVector); earlier duplicates stay.
    GenieApp foundGa = null;
    for (GenieApp approximatelyGa : list) {
      if (approximatelyGa.mPackageName.equals(packageName)) foundGa = approximatelyGa; // by the end of the loop we know foundGa is the last occurrence
    }
    if (foundGa != null) {
      list.remove(foundGa);
      return true; 
    }
    return false; 
  }
  
  /**
   * Returns a fresh copy of mTop50 with ads spliced in, or null before top apps are loaded; mTop50
   * itself is never changed here.
   */
  public static Vector<GenieApp> getTop50() {
    if (mTop50 != null) {
      Vector<GenieApp> top50WithAdsAndPromoted = new Vector<GenieApp>(); 
      for (GenieApp ga : mTop50) {
        top50WithAdsAndPromoted.add(ga);
      }
      
      // native ad apps are sorted by their comment count here
      if (genieApplication.mNumNativeAdsToShowInTop50 > 0 && mNativeAdsApps.size() > 0) {
        try {
          // This sorts the shared mNativeAdsApps vector in place; the other tab getters re-sort it
          // their own way before use.
          Collections.sort(mNativeAdsApps, GenieApp.CommentCountComparator);
        } catch (Exception e) {
        }
        // Native ads go to indices 1, 3, 5 and so on (second, fourth, sixth place), clamped to the
        // end, up to mNumNativeAdsToShowInTop50 of them. An ad already in the list is moved;
        // otherwise the last entry is dropped so the length stays the same. For example, 50
        // entries plus a new ad at index 1 drops the 51st entry.
        int numInsertedThisTime = 0;
        for (GenieApp ga_native : mNativeAdsApps) {
          if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getTop50() might add native ad app " + ga_native.mName);
          if (GenieApp.isPromotable(ga_native)) {
            boolean removedFirst = removeIfAlreadyExists(top50WithAdsAndPromoted, ga_native.mPackageName);
            int intendedPosition = 1 + (2 * numInsertedThisTime); // started becoming #2 then #4 so on
            if (intendedPosition > top50WithAdsAndPromoted.size()) intendedPosition = top50WithAdsAndPromoted.size();
            top50WithAdsAndPromoted.add(intendedPosition, ga_native);
            if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getTop50() added native ad app " + ga_native.mName + " to position " + intendedPosition + " and removedFirst=" + removedFirst);
            if (removedFirst == false) {
              // we inserted yet another app - if there wasn't originally one in here to fill to this many apps - we must throw out an app
              top50WithAdsAndPromoted.remove(top50WithAdsAndPromoted.size() - 1);
            }
            numInsertedThisTime++;
            registerImpressionForNativeAd(ga_native);
            if (numInsertedThisTime >= genieApplication.mNumNativeAdsToShowInTop50) break;            
          }
        }
      }
      
      // last of all lets insert some promoted apps (whether we have enough yet or not)
      for (GenieApp ga_promoted : mPromotedApps) {
        if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getTop50() might add promoted app " + ga_promoted.mName);
        
        // Each promoted app must have an entry in mPromotedAppLocations, because the value is
        // unboxed to int. Its last two digits act as bit flags: 1 for the genie tab, 2 for top 50,
        // 4 for the games and apps tabs.
        int locations = mPromotedAppLocations.get(ga_promoted.mPackageName);
        // check whether promoted app is to be used for top 50
        if ((locations % 100 & 2) != 0) {
          if (GenieApp.isPromotable(ga_promoted)) { 
            boolean removedFirst = removeIfAlreadyExists(top50WithAdsAndPromoted, ga_promoted.mPackageName); // force this promoted app to the 'position'
            // Example: 502 gives 502 % 100 = 2, so the app qualifies here, and 10000 / 502 = 19 in
            // integer division, which is index 19 (twentieth place). 2002 would give index 4. The
            // index is measured after any earlier copy has been removed.
            int intendedPosition = 10000/locations; // larger location values end up nearer the top
            if (intendedPosition > top50WithAdsAndPromoted.size()) intendedPosition = top50WithAdsAndPromoted.size();
            top50WithAdsAndPromoted.add(intendedPosition, ga_promoted);
            if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getTop50() added promoted app " + ga_promoted.mName + " to position " + intendedPosition + " and removedFirst=" + removedFirst);
            if (removedFirst == false) {
              // we inserted yet another app - if there wasn't originally one in here to fill to this many apps - we must throw out an app
              top50WithAdsAndPromoted.remove(top50WithAdsAndPromoted.size() - 1);
            }
          }
        }
      }
      
      return top50WithAdsAndPromoted;
    }
    return null;
  }

  /**
   * Rebuilds mBestSimilarNotYetInstalledApps from mAllSimilarNotYetInstalledApps, which
   * ProcessSimilarApps must already have created. Suggestions without a name or icon URL, or
   * rejected by shouldHaveNoInfluence, are skipped, and icons are fetched for the rest. The cap of
   * 50 applies in list order before the score sort.
   */
  public static Vector<GenieApp> getGenieTabApps() {
    int numAdded = 0; 
    mBestSimilarNotYetInstalledApps = new Vector<GenieApp>();
    for (GenieApp ga : GenieUtils.mAllSimilarNotYetInstalledApps) {
      if (ga.mName == null) continue;
      if (ga.mIconURL == null) continue; // if it has no icon URL, we have no idea about the app
      if (shouldHaveNoInfluence(ga)) continue;
      mBestSimilarNotYetInstalledApps.add(ga);
      GenieUtils.fetchIcon(ga);
      if (++numAdded >= 50) break; // lets not have more then 50 at most
    }
    
    try {
      Collections.sort(mBestSimilarNotYetInstalledApps, GenieApp.ScoreComparator);
    } catch (Exception e) {
    }
    
    // Native ads are scored and placed at indices 1, 3, 5 and so on, as in getTop50, but nothing
    // is dropped, so the list grows by one for each ad not already present.
    if (genieApplication.mNumNativeAdsToShowInGenie > 0 && mNativeAdsApps.size() > 0) {
      giveEachNativeAdAppAScore();
      
      // native ad apps are now sorted by a combination of rating and how their categories match the installed apps
      int numInsertedThisTime = 0;
      for (GenieApp ga_native : mNativeAdsApps) {
        if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() might add native ad app " + ga_native.mName);
        if (GenieApp.isPromotable(ga_native)) {
          boolean removedFirst = removeIfAlreadyExists(mBestSimilarNotYetInstalledApps, ga_native.mPackageName);
          int intendedPosition = 1 + (2 * numInsertedThisTime); // started becoming #2 then #4 so on
          if (intendedPosition > mBestSimilarNotYetInstalledApps.size()) intendedPosition = mBestSimilarNotYetInstalledApps.size();
          mBestSimilarNotYetInstalledApps.add(intendedPosition, ga_native);
          if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() added native ad app " + ga_native.mName + " to position " + intendedPosition + " and removedFirst=" + removedFirst);
          numInsertedThisTime++;
          registerImpressionForNativeAd(ga_native);
          if (numInsertedThisTime >= genieApplication.mNumNativeAdsToShowInGenie) break;
        }
      }
    }
    
    // last of all lets insert some promoted apps (whether we have enough yet or not)
    for (GenieApp ga_promoted : mPromotedApps) {
      if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() might add promoted app " + ga_promoted.mName);
      
      // Promoted apps with flag 1 go to index 10000 / locations, clamped to the end; here too
      // nothing is dropped to make room.
      int locations = mPromotedAppLocations.get(ga_promoted.mPackageName);
      // check whether promoted app is to be used for best similar in genie tab
      if ((locations % 100 & 1) != 0) {
        if (GenieApp.isPromotable(ga_promoted)) { 
          boolean removedFirst = removeIfAlreadyExists(mBestSimilarNotYetInstalledApps, ga_promoted.mPackageName); // force this promoted app to the 'position'
          int intendedPosition = 10000/locations; // larger location values end up nearer the top
          if (intendedPosition > mBestSimilarNotYetInstalledApps.size()) intendedPosition = mBestSimilarNotYetInstalledApps.size(); 
          mBestSimilarNotYetInstalledApps.add(intendedPosition, ga_promoted);
          if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() added promoted app " + ga_promoted.mName + " to position " + intendedPosition + " and removedFirst=" + removedFirst);
        }
      }
    }
    
    return mBestSimilarNotYetInstalledApps; 
  }

  /**
   * The values are put into the query string as given, so callers pass names and sources already
   * URL-encoded and comma-joined, as prepareAllInstalledApps does. The last argument is 3.
   */
  public static void RequestRescrape(String packageNames, String names, String sources, String issue) {
    // ask the servlet to rescrape the given package names
    HTTPRequestThread.MakeHTTPCall(mGenieUtilsHttpListener, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, 
        "Command=Genie_RequestRescrape&reason=" + issue + "&pns=" + packageNames + "&names=" + names + "&sources=" + sources, 
        true, false, 20000, 3L);    
  }
  
  /**
   * Every object must have PackageName. A missing one throws JSONException out of the loop, and
   * the entries before it have already been saved. Packages unknown to the database get install
   * status -1 and are inserted; known ones keep their row and are updated after
   * FillInFromJSONObject. Each app also gets an icon fetch.
   */
  public static Vector<GenieApp> loadJSONArrayOfGAs(JSONArray ja) throws JSONException {
    Vector<GenieApp> v = new Vector<GenieApp>();
    for (int j = 0; j < ja.length(); j++) {
      JSONObject gajo = ja.getJSONObject(j);                   
      String packageName = gajo.getString("PackageName");
      
      GenieApp ga = GenieApp.GetGenieApp(packageName);
      final boolean alreadyInDB = (ga != null);
    
      if (ga == null) {
        ga = new GenieApp();
        ga.mInstallStatus = -1;
        ga.mVisibilityStatus = 0;
      }
      ga.FillInFromJSONObject(gajo);
      if (alreadyInDB) {
        if (!ga.UpdateToDB()) {
          Log.e("genie", "Could not update " + packageName + " into genie_apps (trying to update a top app)");        
        }
      } else {
        if (ga.InsertIntoDB() < 0) {
          Log.e("genie", "Could not insert " + packageName + " into genie_apps (trying to insert a top app)");        
        }
      }
      v.add(ga);          
      
      GenieUtils.fetchIcon(ga);
    }
    return v;
  }

  /**
   * Does nothing once a Corona icon exists or after 3 or more failures. Without an icon URL, the
   * failure count is set to 100 so the app is never tried again.
   */
  public static void fetchIcon(GenieApp ga) {
    if (ga.mCoronaIconCreated == 1 || GenieUtils.getNumIconFailures(ga.mPackageName) >= 3) {
      // the icon was already created or has failed too often (do nothing)
    } else {
      if (ga.mIconURL != null && ga.mIconURL.length() > 0) {
        // The id is 100 plus a hash of the package name, made non-negative. The same id keys
        // mHashForIconFilling and is passed as the request's last argument, so the two match.
        long uniqueId = 100 + GenieUtils.getDeterministicLongFromString(ga.mPackageName);
        if (uniqueId < 0) uniqueId = -uniqueId;
        GenieUtils.mHashForIconFilling.put(uniqueId, ga); 
        HTTPRequestThread.MakeHTTPCall(GenieUtils.mGenieUtilsHttpListener, genieApplication.mTabsActivity, ga.mIconURL, "", false, true, 
            15000, uniqueId); 
      } else {
        Log.w("genie", "GenieUtils.loadJSONArrayOfGAs()" + ga.mPackageName + " has mIconURL=" + ga.mIconURL + " so not fetching.");
        GenieUtils.setNumIconFailures(ga.mPackageName, 100); // mark it as permanently terrible by setting # icon fails to 100 
      }
    }
  }
  
  /**
   * Returns the category's name in the given language, else its "en" entry.
   */
  private static String getCategoryName(JSONObject category, String language) {
    if (language == null) {
      // The default language is the first two letters of the locale string, for example "fr" from
      // "fr_FR".
      language = Locale.getDefault().toString().substring(0, 2);
    }
    String catName = "";
    try {
      catName = category.getString(language);  
    } catch (JSONException je) {
      try {
        catName = category.getString("en");
      } catch (JSONException je2) {
        // If neither key exists, the exception's text is returned as the name.
        catName = je2.toString();
      }
    }
    
    return catName; 
  }
  
  // falls back to the id as a string if no category has that id
  private static String getEnglishCategoryNameFromId(int categoryId) {
    // Requires the categories text to be loaded. Returns the English name of the first entry with
    // this id, or the id itself as text, for example "100".
    JSONArray catsJSONArray = getCategoriesJSONArray(); 
    int num = catsJSONArray.length();
    for (int i = 0; i < num; i++) {
      try {
        JSONObject cat = catsJSONArray.getJSONObject(i);
        int id = cat.getInt("id");
        if (categoryId == id) {
          return getCategoryName(cat, "en");
        }
      } catch (JSONException je) {
        
      }
    }
    return Integer.toString(categoryId);
  }
  
  // parses and caches the categories, building the lookup tables by id and by english name
  private static JSONArray getCategoriesJSONArray() {
    // A parse failure returns null and caches nothing, so the next call tries again. Entries
    // lacking "id" or "en" are logged and left out of that table. On a duplicate key the later
    // entry wins.
    if (mCategoriesJSONArray != null) return mCategoriesJSONArray;
    if (genieApplication.mGenieCategoriesJSONText != null) {
      try {
        mCategoriesJSONArray = new JSONArray(genieApplication.mGenieCategoriesJSONText);
        if (mCategoriesById == null) {
          mCategoriesById = new Hashtable<Integer, JSONObject>();
          int num = mCategoriesJSONArray.length();
          for (int i = 0; i < num; i++) {
            try {
              JSONObject cjo = mCategoriesJSONArray.getJSONObject(i);
              int id = cjo.getInt("id");
              mCategoriesById.put(id, cjo);
            } catch (JSONException je) {
              Log.e("genie", "getCategoriesJSONArray(): mCategoriesById: " + je.toString());
            }
          }
        }
        if (mCategoriesByEnglishName == null) {
          mCategoriesByEnglishName = new Hashtable<String, JSONObject>();
          int num = mCategoriesJSONArray.length();
          for (int i = 0; i < num; i++) {
            try {
              JSONObject cjo = mCategoriesJSONArray.getJSONObject(i);
              String englishName = cjo.getString("en");
              mCategoriesByEnglishName.put(englishName, cjo);
            } catch (JSONException je) {
              Log.e("genie", "getCategoriesJSONArray(): mCategoriesByEnglishName: " + je.toString());
            }
          }
        }        
        return mCategoriesJSONArray;
      } catch (JSONException je) {
      }
    }
    return null;
  }
  
  // parses and caches the category groupings
  private static JSONArray getBonfireCategoriesJSONArray() {
    // Parsed once and cached; as with the categories, a parse failure returns null and is retried
    // on the next call.
    if (mBonfireCategoriesJSONArray != null) return mBonfireCategoriesJSONArray;
    if (genieApplication.mBonfireCategoryGroupingsJSONText != null) {
      try {
        mBonfireCategoriesJSONArray = new JSONArray(genieApplication.mBonfireCategoryGroupingsJSONText);
        return mBonfireCategoriesJSONArray;
      } catch (JSONException je) {
        
      }
    }
    return null;
  }
  
  /**
   * Only successful lookups are stored, because a Hashtable cannot hold null values; names that
   * map to nothing are searched again on every call.
   */
  private static Hashtable<String/*eng cat anme*/, String/*bonfire cat en name*/> bonfireCategoryCache = new Hashtable<String, String>(); 
  public static String getBonfireCategoryNameForGoogleEnglishCategoryName(String englishCategoryName) {    
    if (bonfireCategoryCache.get(englishCategoryName) != null) return bonfireCategoryCache.get(englishCategoryName); 
    
    if (englishCategoryName.equals("System")) {
      // the System category maps to itself
      bonfireCategoryCache.put("System", "System");
      return "System";
    }
    
    // Called for its side effect of building mCategoriesByEnglishName. An unknown name leaves
    // object null, the getInt call then throws, and the catch block returns null.
    getCategoriesJSONArray(); 
    JSONObject object = mCategoriesByEnglishName.get(englishCategoryName); 
    try {
      int id = object.getInt("id");
      
      JSONArray bonfireCatsJSONArray = getBonfireCategoriesJSONArray();
      int num = bonfireCatsJSONArray.length();
      for (int i = 0; i < num; i++) {
        JSONObject bonfireCat = bonfireCatsJSONArray.getJSONObject(i);
        // Each grouping's "cats" field is a comma list of category ids, and the first grouping
        // containing this id wins. Example: with cats "3, 7,12" and id 7, the trimmed "7" matches.
        // A non-numeric entry throws and ends the lookup with null.
        String[] cats = bonfireCat.getString("cats").split(",");
        for (String c : cats) {
          if (id == Integer.parseInt(c.trim())) {
            String bonfireCatName = bonfireCat.getString("en");
            bonfireCategoryCache.put(englishCategoryName, bonfireCatName);
            return bonfireCatName;
          }
        }
      }
    } catch (Exception exc) {
      Log.e("genie", "getBonfireCategoryNameForGoogleEnglishCategoryName(): " + exc.toString()); 
      return null;
    }
    Log.w("genie", "getBonfireCategoryNameForGoogleEnglishCategoryName(): could not find bonfire category for english cat " + englishCategoryName); 
    return null;
  }
  
  // returns -98 if not found
  private static int getCategoryId(String englishCategoryName) {
    // Also returns -98 for a null name or an entry without "id"; mCategoriesByEnglishName must
    // already exist.
    if (englishCategoryName != null) {
      JSONObject cjo = mCategoriesByEnglishName.get(englishCategoryName); 
      if (cjo != null) {
        try {
          return cjo.getInt("id");  
        } catch (JSONException je) {
          
        }            
      }      
    }
    return -98;
  }

  // returns -98 if not found
  private static int getParentCategoryId(String englishCategoryName) {
    // Same lookup as getCategoryId but reads "parent_id", again returning -98 when the name is
    // null or missing.
    if (englishCategoryName != null) {
      JSONObject cjo = mCategoriesByEnglishName.get(englishCategoryName); 
      if (cjo != null) {
        try {
          return cjo.getInt("parent_id");  
        } catch (JSONException je) {
          
        }            
      }      
    }
    return -98;
  }

  /**
   * Visibility 2 marks a favorite; themes are excluded even when favorited. The fake phone entry
   * qualifies because it is created with visibility 2.
   */
  public static Vector<GenieApp> getAppsForFavoritesTab() {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      for (GenieApp ga : mActuallyInstalledApps) {
        if (ga.mVisibilityStatus == 2 && ga.mIsTheme == false) v.add(ga);
      }
    }
    return v;
    
  }
  
  /**
   * Installed apps flagged as themes, in the label order of the installed list.
   */
  public static Vector<GenieApp> getAppsForInstalled3rdPartyThemesTab() {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      for (GenieApp ga : mActuallyInstalledApps) {
        if (ga.mIsTheme == true) v.add(ga);
      }
    }
    return v;
  }

  /**
   * Installed apps that isSystemInstalled reports as system apps, themes included.
   */
  public static Vector<GenieApp> getAppsForSystemTab() {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      for (GenieApp ga : mActuallyInstalledApps) {
        if (ga.isSystemInstalled()) v.add(ga);
      }
    }
    return v;
  }

  /**
   * An app belongs here if its category matches the English name of id 0, ignoring case, or its
   * parent id is 0; themes are skipped. Native ads (sorted by score, parent id 0, up to
   * mNumNativeAdsToShowAsVPLs) and promoted apps with flag 4 and parent id 0 are appended at the
   * end, not interleaved.
   */
  public static Vector<GenieApp> getAppsForGamesTab() {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      String canonicalCategoryName = GenieUtils.getEnglishCategoryNameFromId(0); // 0 is the games category id
      for (GenieApp ga : mActuallyInstalledApps) {
        if (ga.mIsTheme == true) continue;  // we dont want them in games tab either at this point
        if (ga.mCategory != null) {
          boolean match = false;
          if (ga.mCategory.equalsIgnoreCase(canonicalCategoryName)) match = true; 
          if (getParentCategoryId(ga.mCategory) == 0) match = true;
          if (match) {
            
            v.add(ga);  
          }
        }
      }
      
      // lets look and see if there are some native ad apps in the games category that should show up in the grid of apps
      if (genieApplication.mNumNativeAdsToShowAsVPLs > 0 && mNativeAdsApps.size() > 0) {
        try {
          Collections.sort(mNativeAdsApps, GenieApp.ScoreComparator);
        } catch (Exception e) {
        }
        int numInsertedThisTime = 0;
        for (GenieApp ga_native : GenieUtils.mNativeAdsApps) {
          if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getAppsForAppsTab() might add native ad app " + ga_native.mName);
          if (GenieApp.isPromotable(ga_native)) {
            if (ga_native.mCategory != null && getParentCategoryId(ga_native.mCategory) == 0) {
              v.add(ga_native);
              if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() added native ad app " + ga_native.mName);
              numInsertedThisTime++;
              registerImpressionForNativeAd(ga_native);
              if (numInsertedThisTime >= genieApplication.mNumNativeAdsToShowAsVPLs) break;
            }
          }
        }
      }        
      
      // last of all lets insert some promoted apps (whether we have enough yet or not)
      for (GenieApp ga_promoted : GenieUtils.mPromotedApps) {
        int locations = GenieUtils.mPromotedAppLocations.get(ga_promoted.mPackageName);
        if ((locations % 100 & 4) != 0) {
          if (GenieApp.isPromotable(ga_promoted)) { 
            if (ga_promoted.mCategory != null && getParentCategoryId(ga_promoted.mCategory)  == 0) {
              v.add(ga_promoted);
            }
          }
        }
      }
    }
    return v;
  }
  /**
   * Same structure as the games tab, with category id 100, plus extra filtering of installed apps.
   */
  public static Vector<GenieApp> getAppsForAppsTab() {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      String canonicalCategoryName = GenieUtils.getEnglishCategoryNameFromId(100); // 100 is the apps category id
      for (GenieApp ga : mActuallyInstalledApps) {
        if (ga.mIsTheme == true) continue;  // we dont want them in apps tab
        
        boolean probablySideLoaded = false;
        // System apps appear only with scrape status 0; any other app passes this filter whatever
        // its status. Example: a non-system app with status -1 and no category passes and then
        // matches through the null-category rule, while a system app with status 4 is skipped.
        if (!ga.isSystemInstalled() && ga.mScrapeStatus != 0) probablySideLoaded = true;
        
        boolean succesfullyScraped = (ga.mScrapeStatus == 0);
        if (succesfullyScraped == false && !probablySideLoaded) continue;
                
        boolean match = false;
        if (ga.mCategory == null && !ga.isSystemInstalled()) {
          match = true;
        }
        if (ga.mCategory != null && ga.mCategory.equalsIgnoreCase(canonicalCategoryName)) match = true; 
        if (ga.mCategory != null && 100 == GenieUtils.getParentCategoryId(ga.mCategory)) match = true;
        if (match) {
          v.add(ga);  
        }
      }
      
      // lets look and see if there are some native ad apps in the apps category that should show up in the grid of apps
      if (genieApplication.mNumNativeAdsToShowAsVPLs > 0 && mNativeAdsApps.size() > 0) {
        try {
          Collections.sort(mNativeAdsApps, GenieApp.ScoreComparator);
        } catch (Exception e) {
        }
        int numInsertedThisTime = 0;
        for (GenieApp ga_native : GenieUtils.mNativeAdsApps) {
          if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getAppsForAppsTab() might add native ad app " + ga_native.mName);
          if (GenieApp.isPromotable(ga_native)) {
            if (ga_native.mCategory != null &&  100 == getParentCategoryId(ga_native.mCategory)) {
              v.add(ga_native);
              if (DEBUG_PROMOTED_AND_NATIVE_ADS) Log.d("genie", "getGenieTabApps() added native ad app " + ga_native.mName);
              numInsertedThisTime++;
              registerImpressionForNativeAd(ga_native);
              if (numInsertedThisTime >= genieApplication.mNumNativeAdsToShowAsVPLs) break;
            }
          }
        }
      }        
      
      // last of all lets insert some promoted apps (whether we have enough yet or not)
      for (GenieApp ga_promoted : GenieUtils.mPromotedApps) {
        int locations = GenieUtils.mPromotedAppLocations.get(ga_promoted.mPackageName);
        if ((locations % 100 & 4) != 0) {
          if (GenieApp.isPromotable(ga_promoted)) { 
            if (ga_promoted.mCategory != null && 100 == getParentCategoryId(ga_promoted.mCategory)) {
              v.add(ga_promoted);
            }
          }
        }
      }
    }
    return v;
  }
  
  /**
   * Case-insensitive match against a fixed list of common system and popular packages. It seeds
   * the favorites wizard and, through shouldHaveNoInfluence, keeps these apps from steering
   * recommendations.
   */
  private static boolean isGoodFavoriteCandidate(String packageName) { // a hardcoded list
    return (packageName.equalsIgnoreCase("com.android.browser") ||
        packageName.equalsIgnoreCase("com.android.chrome") ||
        packageName.equalsIgnoreCase("com.chrome.beta") ||
        
        packageName.equalsIgnoreCase("com.google.android.calendar") ||
        packageName.equalsIgnoreCase("com.android.calendar") ||
        packageName.equalsIgnoreCase("com.motorola.calendar") ||
        packageName.equalsIgnoreCase("com.htc.calendar") ||
        
        packageName.equalsIgnoreCase("com.android.camera") || 
        packageName.equalsIgnoreCase("com.motorola.Camera") || 
        packageName.equalsIgnoreCase("com.sec.android.app.camera") ||
        packageName.equalsIgnoreCase("com.lge.camera") ||
        packageName.equalsIgnoreCase("com.sonyericsson.camera") ||
        
        packageName.equalsIgnoreCase("com.android.dialer") ||
        packageName.equalsIgnoreCase("com.android.htcdialer") ||
        packageName.equalsIgnoreCase("com.android.contacts") ||
        packageName.equalsIgnoreCase("com.android.htccontacts") ||
        packageName.equalsIgnoreCase("com.sonyericsson.contacts") ||
                
        packageName.equalsIgnoreCase("com.android.email") ||
        packageName.equalsIgnoreCase("com.motorola.motoemail") ||
        packageName.equalsIgnoreCase("com.htc.android.mail") ||
        packageName.equalsIgnoreCase("com.lge.email") ||
        packageName.equalsIgnoreCase("com.google.android.email") ||
        packageName.equalsIgnoreCase("com.google.android.gm") ||
        
        packageName.equalsIgnoreCase("com.android.mms") || 
        packageName.equalsIgnoreCase("com.motorola.messaging") || 
        packageName.equalsIgnoreCase("com.google.android.talk") ||
        packageName.equalsIgnoreCase("com.motorola.blur.conversations") || 
        packageName.equalsIgnoreCase("com.motorola.blur.messaging") || 
        packageName.equalsIgnoreCase("com.sonyericsson.conversations") ||
 
        packageName.equalsIgnoreCase("com.android.music") ||
        packageName.equalsIgnoreCase("com.htc.music") ||
        packageName.equalsIgnoreCase("com.google.android.music") ||
        packageName.equalsIgnoreCase("com.sec.android.app.music") ||
        
        packageName.equalsIgnoreCase("com.android.settings") ||
        
        packageName.equalsIgnoreCase("com.android.alarmclock") ||
        packageName.equalsIgnoreCase("com.android.deskclock") ||
        packageName.equalsIgnoreCase("com.htc.android.worldclock") ||
        packageName.equalsIgnoreCase("com.sec.android.app.clockpackage") ||
        packageName.equalsIgnoreCase("com.google.android.deskclock") ||
        packageName.equalsIgnoreCase("com.motorola.blur.alarmclock") ||
        
        packageName.equalsIgnoreCase("com.android.gallery") ||
        packageName.equalsIgnoreCase("com.android.gallery3d") ||
        packageName.equalsIgnoreCase("com.motorola.motgallery") ||
        packageName.equalsIgnoreCase("com.sec.android.gallery3d") ||
        packageName.equalsIgnoreCase("com.htc.album") ||
        packageName.equalsIgnoreCase("com.sonyericsson.gallery") ||
        
        packageName.equalsIgnoreCase("com.cooliris.media") ||
        packageName.equalsIgnoreCase("com.cyngn.gallerynext") ||
        
        packageName.equalsIgnoreCase("com.android.vending") ||

        packageName.equalsIgnoreCase("com.google.android.apps.maps") ||
        packageName.equalsIgnoreCase("com.google.android.youtube") ||
        
        packageName.equalsIgnoreCase("com.facebook.katana") ||
        packageName.equalsIgnoreCase("com.whatsapp") ||
        packageName.equalsIgnoreCase("com.instagram.android") ||
        packageName.equalsIgnoreCase("com.skype.raider") ||
        packageName.equalsIgnoreCase("me.pou.app") ||
        packageName.equalsIgnoreCase("com.facebook.orca") ||
        packageName.equalsIgnoreCase("com.twitter.android") ||
        packageName.equalsIgnoreCase("com.viber.voip") ||
        packageName.equalsIgnoreCase("jp.naver.line.android") ||
        
        packageName.equalsIgnoreCase("com.devuni.flashlight") ||
        packageName.equalsIgnoreCase("com.surpax.ledflashlight.panel") ||
        
        packageName.equalsIgnoreCase("com.tencent.mm") || // wechat
        packageName.equalsIgnoreCase("com.pandora.android") ||
        packageName.equalsIgnoreCase("com.spotify.music") ||
        packageName.equalsIgnoreCase("com.snapchat.android") || 
        packageName.equalsIgnoreCase("kik.android") ||
        packageName.equalsIgnoreCase("com.cleanmaster.mguard") ||
        packageName.equalsIgnoreCase("com.weather.Weather") ||
        packageName.equalsIgnoreCase("com.yahoo.mobile.client.android.mail")
        );                
  }
  
  /**
   * True for wizard candidates, package names containing lowercase "launcher", themes, and names
   * containing "Launcher"; the package and name checks are case-sensitive.
   */
  private static boolean shouldHaveNoInfluence(GenieApp ga) {
    // checks to see whether the app that was installed should be included or not
    return isGoodFavoriteCandidate(ga.mPackageName) || ga.mPackageName.contains("launcher") || (ga != null && ga.mIsTheme) 
        || (ga.mName != null && ga.mName.contains("Launcher"));
  }

  /**
   * Built fresh on each call with fixed values. A set category and scrape status -2 keep it out of
   * the info request in prepareAllInstalledApps, and the category "System" maps to itself in the
   * bonfire lookup.
   */
  private static GenieApp CreatePhoneShortcutGA(Context c) {
    GenieApp ga = new GenieApp("__phone__");
    ga.mScrapeStatus = -2;
    ga.mLabel = c.getString(R.string.phone);
    ga.mFlags = 572997;
    ga.mCategory = "System";
    ga.mInstallStatus = 0;
    ga.mVisibilityStatus = 2; // so it shows up in the favorites tab
    return ga;
  }

  /**
   * Hashes the package name with MD5 and folds the first five digest bytes into a long, falling
   * back to the raw name bytes if MD5 is unavailable.
   */
  private static long getDeterministicLongFromString(String packageName) {
    byte[] resultBytes = packageName.getBytes();
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.reset();
      messageDigest.update(resultBytes);
      resultBytes = messageDigest.digest();  
    } catch (Exception e) {
      
    } 
    long result = 0;
    long numBytesToUse = resultBytes.length;
    if (numBytesToUse > 5) numBytesToUse = 5;
    for (int i = 0; i < numBytesToUse; i++) {
      // Bytes are signed (-128 to 127) and weighted by powers of 16, not 256. Example: bytes 1, 2,
      // 0, 0, 0 give 1 + 2*16 = 33. The double product is narrowed back to long by the compound
      // assignment.
      result += resultBytes[i]*Math.pow(16.0, i);
    }
    return result;
  }

  /**
   * Chooses the intent by package: the fake phone entry opens the dialer, the settings package
   * opens system settings as a new task, and anything else uses its launch intent. Nothing happens
   * without an activity or an intent.
   */
  public static void launch(GenieApp ga)
  {
    Activity activity = genieApplication.mTabsActivity;
    if (activity != null) {
      Intent theIntent = null;
      if (ga.mPackageName.equals("__phone__")) {
        theIntent = new Intent(Intent.ACTION_DIAL);
      } else if (ga.mPackageName.equals("com.android.settings")) { // Settings
        theIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        theIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      } else {
        theIntent = activity.getPackageManager().getLaunchIntentForPackage(ga.mPackageName);
      }
      if (theIntent != null) {
        genieApplication.AnalyticsSendEvent("App", "Launch", ga.mPackageName, 0L);

        // The launch count and last-launched time change only after startActivity succeeds; an
        // ActivityNotFoundException is swallowed and leaves them as they were.
        try {
          activity.startActivity(theIntent);
          
          // the launch count only counts launches made from here
          ++ga.mLaunchCount;
          
          ga.mLastLaunched = System.currentTimeMillis();
          if (!ga.UpdateToDB()) {
            Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to update launch count)");
          }
        } catch (ActivityNotFoundException anfe) {
        }                      
      }      
    }
  }
  
  /**
   * Visibility 2 means favorite, 0 normal and 1 hidden throughout this class. The in-memory object
   * is changed before saving, so any list holding it shows the change at once, even if the save
   * fails.
   */
  public static void addtofavorites(GenieApp ga)
  {
    genieApplication.AnalyticsSendEvent("App", "Add to Favorites", ga.mPackageName, 0L);
    ga.mVisibilityStatus = 2;
    if (!ga.UpdateToDB()) {
      Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to add to favorites)");          
    }  
  }

  /**
   * Returns the app to normal visibility 0 and saves it.
   */
  public static void removefromfavorites(GenieApp ga)
  {
    genieApplication.AnalyticsSendEvent("App", "Remove from Favorites", ga.mPackageName, 0L);
    ga.mVisibilityStatus = 0;
    if (!ga.UpdateToDB()) {
      Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to remove from favorites)");          
    }        
  }
  
  /**
   * Opens the system uninstall screen through ACTION_DELETE and a package: URI. The install status
   * is not changed here; the next prepare marks the app with status 2 once the package manager no
   * longer lists it.
   */
  public static void uninstall(GenieApp ga)
  {
    Activity activity = genieApplication.mTabsActivity;
    if (activity != null) {
      genieApplication.AnalyticsSendEvent("App", "Uninstall", ga.mPackageName, 0L);
      Uri packageURI = Uri.parse("package:" + ga.mPackageName);
      Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
      activity.startActivity(uninstallIntent);
    } 
  }

  /**
   * Case-insensitive match against mPackageNamesToTag; stops at the first match and records the
   * app's own spelling of the name.
   */
  private static void checkForSpecialPackageName(GenieApp ga) {
    if (genieApplication.mPackageNamesToTag != null && genieApplication.mPackageNamesToTag.length > 0) {
      for (String packageNameToTag : genieApplication.mPackageNamesToTag) {
        if (packageNameToTag.equalsIgnoreCase(ga.mPackageName)) {
          mSpecialPackageNamesInstalled.put(ga.mPackageName, true);
          return;
        }
      }
    }
  }

  /**
   * Adds the value 1 under each recorded package name to the given tags object.
   */
  public static void setGamethriveTagsForInstalledPackageNames(JSONObject gtTags) throws JSONException {
    // sets a tag for each special package name that is installed onto the gamethrive tags object passed in
    
    for (String packageName : mSpecialPackageNamesInstalled.keySet()) {
      if (mSpecialPackageNamesInstalled.get(packageName)) {
        gtTags.put(packageName, 1);
      }
    }
    
  }

  /**
   * Wraps a plain-text ACTION_SEND in a chooser titled chooserPrompt; does nothing without an
   * activity.
   */
  public static void showSharingPrompt(String chooserPrompt, String subject, String body) {
    if (genieApplication.mTabsActivity != null) {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
      genieApplication.mTabsActivity.startActivity(Intent.createChooser(sharingIntent, chooserPrompt));
    }
  }
  
  /**
   * The branch order sets priority: a promoted click URL wins, then NativeAdDetails, then the
   * plain market URL. A package present in both maps therefore always goes through its promoted
   * URL.
   */
  public static void playstore(GenieApp ga) {
    final Activity activity = genieApplication.mTabsActivity;
    if (activity != null) {
      String url = GenieUtils.mPromotedAppClickURLs.get(ga.mPackageName); 
      if (url != null) {
        // promoted app
        AppsFlyerLib.sendTrackingWithEvent(activity, "PromotedAppClick", "0.03");
        Intent installIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(installIntent);
        genieApplication.AnalyticsSendEvent("App", "Playstore Promoted", ga.mPackageName, 0L);
        return; // dont do anything else
      }
      
      final NativeAdDetails nad = GenieUtils.mNativeAdDetails.get(ga.mPackageName); 
      if (nad != null) {
        Log.d("genie", "playstore() using nad to go to play store");
        // use the nad to go to the play store page
        activity.runOnUiThread(new Runnable() {
          public void run() {
            nad.sendImpression(activity);
            nad.sendClick(activity);
          }
        });
        AppsFlyerLib.sendTrackingWithEvent(activity, "NativeAppClick", "0.03");
        genieApplication.AnalyticsSendEvent("App", "Playstore NativeAd", ga.mPackageName, 0L);     
        return;
      }

      // normal app
      url = "market://details?id=" + ga.mPackageName;
      Intent installIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
      activity.startActivity(installIntent);
      genieApplication.AnalyticsSendEvent("App", "Playstore", ga.mPackageName, 0L);     
      
    }    
  }
  
  /**
   * Hidden apps (visibility 1) are also skipped as similar-app suggestions in ProcessSimilarApps.
   */
  public static void hide(GenieApp ga) {
    genieApplication.AnalyticsSendEvent("App", "Hide", ga.mPackageName, 0L);
    ga.mVisibilityStatus = 1;
    if (!ga.UpdateToDB()) {
      Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to mark as hidden)");                        
    }        
  }

  /**
   * Sets visibility back to 0, which also clears a favorite, and saves it.
   */
  public static void unhide(GenieApp ga) {
    genieApplication.AnalyticsSendEvent("App", "Unhide", ga.mPackageName, 0L);
    ga.mVisibilityStatus = 0;
    if (!ga.UpdateToDB()) {
      Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to unhide)");                        
    }        
  }
  
  public static void addtofavorites_bulk(String commaDelimitedListOfPackageNames) {
    String[] pns = commaDelimitedListOfPackageNames.split(",");
    // The event value is pns.length - 1; for "a,b,c" that is 2. Java's split drops trailing empty
    // strings, so "a,b," also yields two names; empty names elsewhere are skipped below.
    genieApplication.AnalyticsSendEvent("App", "Add to Favorites Bulk", commaDelimitedListOfPackageNames, pns.length - 1);
    
    for (String pn : pns) {
      if (pn.length() <= 0) continue;
      // The object in mActuallyInstalledApps, which must be non-null, is updated so tabs built
      // from it show the change without another prepare; only the database copy is saved.
      GenieApp ga = GenieUtils.findGenieAppInVector(mActuallyInstalledApps, pn);
      if (ga != null) {
        ga.mVisibilityStatus = 2;  
      }
      ga = GenieApp.GetGenieApp(pn);
      if (ga != null) {
        ga.mVisibilityStatus = 2;
        if (!ga.UpdateToDB()) {
          Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to add to favorites in bulk)");                        
        }        
      } else {
        Log.e("genie", "Could not find " + pn + " in DB (trying to add to favorites in bulk)");                        
      }
      
    }
  }
  
  /**
   * The package must be in mPromotedApps or mNativeAdsApps. When the database has a row, that row
   * is hidden and saved and the list object is left unchanged; otherwise the list object is hidden
   * and saved.
   */
  public static void dontRecommendAgain(String packageName) {
    GenieApp ga = GenieUtils.findGenieAppInVector(GenieUtils.mPromotedApps, packageName);
    if (ga == null) ga = GenieUtils.findGenieAppInVector(GenieUtils.mNativeAdsApps, packageName);
    if (ga == null) {
      Log.e("genie", "dontRecommendAgain() could not find " + packageName + " in mPromotedApps or mNativeAdsApps");
      return;
    }
    
    // mark it hidden, preferring the copy already in the DB
    GenieApp gaDb = GenieApp.GetGenieApp(packageName);
    if (gaDb != null) {
      Log.w("genie", "dontRecommendAgain() found " + packageName + " in DB already");
      gaDb.mVisibilityStatus = 1;
      gaDb.UpdateToDB();
    } else {
      ga.mVisibilityStatus = 1;
      ga.UpdateToDB();
    }
  }
  
  /**
   * From Lollipop on, opens the home-app settings screen; older versions get a MAIN/HOME intent,
   * which shows the chooser of home apps.
   */
  public static void showHomeSelector() {
    Activity activity = genieApplication.mTabsActivity;
    if (activity != null) {
      genieApplication.AnalyticsSendEvent("App", "Prompt for default launcher", null, 0L);
      Intent theIntent = null;
      if (genieApplication.mSDKLevel >= Build.VERSION_CODES.LOLLIPOP) {
        theIntent = new Intent(Settings.ACTION_HOME_SETTINGS);
        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } else {
        theIntent = new Intent(Intent.ACTION_MAIN);
        theIntent.addCategory(Intent.CATEGORY_HOME);
        theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      activity.startActivity(theIntent); 
    }
  }

  /**
   * Saves the current system wallpaper, scaled down by ThemeUtils if needed, as _wallpaper.png in
   * Corona's documents directory. A failure to read the drawable is ignored and nothing is
   * written.
   */
  public static void saveSystemWallpaperToCoronaDirectory() {
    WallpaperManager wpm = WallpaperManager.getInstance(genieApplication.mContext);
    if (wpm != null) {
      Drawable d = null;
      try {
        d = wpm.getDrawable();
      } catch (Exception e) {
      }
      if (d != null) {
        File externalDir = CoronaEnvironment.getDocumentsDirectory(genieApplication.mContext);
        File actualFile = new File(externalDir, "_wallpaper.png");
        Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
        if (bitmap != null) {
          bitmap = ThemeUtils.scaleDownIfNecessary(bitmap);
          if (bitmap != null) {
            FileOutputStream out = null;          
            try {
              out = new FileOutputStream(actualFile);
              // PNG is lossless, so the quality argument 100 does not change the output.
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
              out.flush();              
            } catch (Exception e) {
              Log.e("genie", "GenieUtils.saveSystemWallpaperToCoronaDirectory(): _wallpaper.png could not be created because got " + e.toString());
            } finally {
              if (out != null)
                try {
                  out.close();
                } catch (IOException e) {
                  Log.e("genie", "GenieUtils.saveSystemWallpaperToCoronaDirectory(): got IOException when calling out.close() " + e.toString());
                }
            }
          }          
        }
      } 
    }    
  }
  
  /**
   * Rebuilt on each call below: installed-app count per category id, with apps whose category is
   * unknown counted under -98.
   */
  public static Hashtable<Integer/*catId*/, Integer/*count*/> mCategoryCounts = null;
  /**
   * Produces "id:count" pairs joined by commas, for example "5:2,-98:1" for two apps in category 5
   * and one unknown; the pair order follows the Hashtable's keys. mActuallyInstalledApps must be
   * non-null.
   */
  private static String getCategoryCountsAsParameter() {
    // counts the installed apps per category, for servlet calls like Genie_GetPromotedApps
    mCategoryCounts = new Hashtable<Integer, Integer>();
    for (GenieApp ga : mActuallyInstalledApps) {
      int categoryId = getCategoryId(ga.mCategory); 
      Integer integer = mCategoryCounts.get(categoryId); 
      int i = 1;
      if (integer != null) i = integer.intValue() + 1;
      mCategoryCounts.put(categoryId, i);
    }
    StringBuffer sb = new StringBuffer();
    for (Integer catId : mCategoryCounts.keySet()) {
      sb.append(Integer.toString(catId) + ":" + 
          Integer.toString(mCategoryCounts.get(catId)) + ",");
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Click URL per promoted package; playstore uses it ahead of any other way of opening the store.
   */
  public static Hashtable<String/*packageName*/, String/*clickurl*/> mPromotedAppClickURLs = new Hashtable<String, String>();
  /**
   * Per promoted package, an int whose last two digits act as bit flags for which tabs show it and
   * whose size sets the position as 10000 / value.
   */
  public static Hashtable<String/*packageName*/, Integer/*Location where the promoted app goes*/> mPromotedAppLocations = new Hashtable<String, Integer>();

  /**
   * NativeAdDetails per native-ad package, used to send impressions and clicks and to list the
   * packages whose info is requested.
   */
  public static Hashtable<String/*packageName*/, NativeAdDetails> mNativeAdDetails = new Hashtable<String, NativeAdDetails>();
  /**
   * Impressions sent per native-ad package, read and raised by registerImpressionForNativeAd
   * against the per-package maximum.
   */
  public static Hashtable<String/*packageName*/, Integer/*number of times impression registered*/> mNativeAdImpressionsRegistered = new Hashtable<String, Integer>();
  
  
  /**
   * Blocking billing query, queued on mHandlerForNonPrepares by possiblyPrepare. It records the
   * all-themes subscription price when its SKU is set. Any purchase whose SKU contains "allthemes"
   * counts as subscribed, and the result is always sent to Corona unless the query throws.
   */
  public static void queryGooglePlayForSubscriptionInfo() {
    if (genieApplication.mIabHelper != null) {
      ArrayList<String> skuSubList = new ArrayList<String>();    
      if (genieApplication.mSKU_forAllThemesSubcription != null && genieApplication.mSKU_forAllThemesSubcription.length() > 0) {
        skuSubList.add(genieApplication.mSKU_forAllThemesSubcription); 
      }
      try {
        Inventory inv = genieApplication.mIabHelper.queryInventory(null, skuSubList);  
        if (DEBUG_IAP) {
          Log.d("genie", "queryGooglePlayForSubscriptionInfo for " + genieApplication.mSKU_forAllThemesSubcription);
        } 
        if (genieApplication.mSKU_forAllThemesSubcription != null && genieApplication.mSKU_forAllThemesSubcription.length() > 0) {
          SkuDetails skudetails = inv.getSkuDetails(genieApplication.mSKU_forAllThemesSubcription);
          if (skudetails != null) {
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() title=" + skudetails.getTitle() + " for " + genieApplication.mSKU_forAllThemesSubcription);          
            }        
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() description=" + skudetails.getDescription() + " for " + genieApplication.mSKU_forAllThemesSubcription);          
            }
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() price=" + skudetails.getPrice() + " for " + genieApplication.mSKU_forAllThemesSubcription);          
            }
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() type=" + skudetails.getType() + " for " + genieApplication.mSKU_forAllThemesSubcription);          
            }
            genieApplication.mPriceForAllThemesSubscription = skudetails.getPrice();
          }
        }
        if (DEBUG_IAP) {
          Log.d("genie", "queryGooglePlayForSubscriptionInfo for " + genieApplication.mSKU_forAllThemesSubcription + " got price of " + genieApplication.mPriceForAllThemesSubscription);
        }
        
        ArrayList<Purchase> purchases = (ArrayList<Purchase>) inv.getAllPurchases();
        boolean isSubscribedToAllThemes = false; 
        for (Purchase purchase : purchases) {
          if (purchase.getSku().contains("allthemes")) {
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() purchase.getPurchaseState()=" + purchase.getPurchaseState() + " for " + purchase.getSku());          
            }
            if (DEBUG_IAP) {
              Log.d("genie", "queryGooglePlayForSubscriptionInfo() setting isSubscribedToAllThemes to true");          
            }
            isSubscribedToAllThemes = true; 
          }
        }
        Corona.notifyThemeSubscriptionStatus(isSubscribedToAllThemes);
        
      } catch (IabException e) {
        Log.e("genie", "GenieUtils.queryGooglePlayForSubscriptionInfo(): " + e.toString()); 
      }
      // The timestamp is set even after an IabException, so the next attempt waits at least
      // another 3 hours.
      genieApplication.mLastTimeFinishedGettingSubscriptionInfo = System.currentTimeMillis();
    }
  }
  
  /**
   * Queries theme SKUs in batches and sends Corona one table mapping each package to its price or
   * to "free", "deal" or "kill". Owned themes are also reported through notifySkuPurchased.
   */
  public static void queryGooglePlayForIAPThemeInfo(Hashtable<Double/*rating*/, String/*packagename*/> themesHash) {
    if (genieApplication.mIabHelper != null) {
      ArrayList<String> themeList = new ArrayList<String>();
      for (Double key : themesHash.keySet()) {
        themeList.add(themesHash.get(key).toLowerCase());
      }

      Hashtable<String/*themePackageName*/, String/*price or 'free' or 'deal' or 'kill'*/> themePrices = new Hashtable<String, String>();
      while (themeList.size() > 0) {
        // Batches hold up to 9 names, for example 20 names become 9, 9 and 2. removeAll drops
        // every copy of a batched name, so duplicate names are queried only once.
        ArrayList<String> partialThemeList = new ArrayList<String>(themeList.subList(0, Math.min(9, themeList.size())));
        themeList.removeAll(partialThemeList);
        // the try/catch is inside the loop so one failing batch doesn't stop the others from being processed
        try {
          if (DEBUG_IAP) {
            Log.d("genie", "queryGooglePlayForIAPThemeInfo() about to query and loop through " + partialThemeList.size() + " theme package names");          
          }
          Inventory inv = genieApplication.mIabHelper.queryInventory(partialThemeList, null);
          for (String packageName : partialThemeList) {
            SkuDetails skudetails = inv.getSkuDetails(packageName);
            // look for '-free', '-deal' and '-kill' in either title or description
            if (skudetails == null) {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() no skudetails for " + packageName);          
              }
            } else if (skudetails.getTitle().toLowerCase().contains("-free") || skudetails.getDescription().toLowerCase().contains("-free")) {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() title=" + skudetails.getTitle() + " for " + packageName);              
              }
              themePrices.put(packageName, "free");
            } else if (skudetails.getTitle().toLowerCase().contains("-deal") || skudetails.getDescription().toLowerCase().contains("-deal")) {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() title=" + skudetails.getTitle() + " for " + packageName);              
              }
              themePrices.put(packageName, "deal");
            } else if (skudetails.getTitle().toLowerCase().contains("-kill") || skudetails.getDescription().toLowerCase().contains("-kill")) {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() title=" + skudetails.getTitle() + " for " + packageName);          
              }
              themePrices.put(packageName, "kill");
            } else {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() title=" + skudetails.getTitle() + " for " + packageName);          
              }
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() description=" + skudetails.getDescription() + " for " + packageName);          
              }
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() price=" + skudetails.getPrice() + " for " + packageName);          
              }
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() type=" + skudetails.getType() + " for " + packageName);          
              }
              
              themePrices.put(packageName, skudetails.getPrice());
            } 

            // Checked for every batched name, even when no SKU details were returned.
            Purchase purchase = inv.getPurchase(packageName);
            if (purchase != null) {
              if (DEBUG_IAP) {
                Log.d("genie", "queryGooglePlayForIAPThemeInfo() purchase.getOrderId()=" + purchase.getOrderId() + " for " + packageName);          
              }
              Corona.notifySkuPurchased(purchase.getSku());
            }
              
          }
        } catch (Exception exc) {
          Log.e("genie", "GenieUtils.queryGooglePlayForIAPThemeInfo(): " + exc.toString()); 
        }
      }
      // Sent once after all batches, with the entries from every batch that got that far,
      // including those gathered before a batch failed.
      Corona.sendThemePrices(themePrices);
    }
  }

/**
 * Needs both an activity and an IAB helper. The alias "ALL_THEMES_SUB" is replaced by the
 * subscription SKU, and the chosen SKU is stored in genieApplication.mCurrentSKU before the
 * IAB_initiator activity is started.
 */
public static void startPurchaseFlow(String sku) {
    if (genieApplication.mTabsActivity != null && genieApplication.mIabHelper != null) {
      // start IAB_initiator activity
      if (sku.equals("ALL_THEMES_SUB")) genieApplication.mCurrentSKU = genieApplication.mSKU_forAllThemesSubcription;
      else genieApplication.mCurrentSKU = sku;
      Intent iabStarterIntent = new Intent(genieApplication.mTabsActivity, IAB_initiator.class);
      genieApplication.mTabsActivity.startActivity(iabStarterIntent);
    } 
  }

  
}
