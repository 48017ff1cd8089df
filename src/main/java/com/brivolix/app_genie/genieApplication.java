/*
 * Sets up the app's shared state once per process and keeps it in static fields that other classes
 * read and write directly. onCreate fills in device facts, the locale formatters, the database,
 * the counters and flags saved in the "genie" preferences, billing setup, the native-ad listener
 * and a wallpaper receiver. The instance methods write one saved value back through mPrefs, so
 * they depend on onCreate having run. Most static Done methods end a background step: they clear
 * its busy flag, stamp a finish time where one is kept, and push the refreshed lists to the grid
 * through Corona. The message dialog is built from the mDialog fields and empties them when it is
 * dismissed.
 */
package com.brivolix.app_genie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.brivolix.app_genie.activity.IconGridCorona;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.db.DbHelper;
import com.brivolix.app_genie.iap_utils.IabHelper;
import com.brivolix.app_genie.iap_utils.IabResult;
import com.brivolix.app_genie.local.Country;
import com.brivolix.app_genie.util.Corona;
import com.brivolix.app_genie.util.GamethriveNotificationHandler;
import com.brivolix.app_genie.util.GenieUtils;
import com.brivolix.app_genie.util.ThemeUtils;
import com.brivolix.app_genie.util.Utilities;
import com.brivolix.launcher.R;
import com.flurry.android.FlurryAgent;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppNativeAd;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The app's state, shared by every part through static fields, and the steps that end background
 * work and hand its results to the grid.
 */
public class genieApplication extends Application {
	/**
	 * Set first in onCreate and null before that; static so that callbacks and static methods,
	 * such as the posted theme rebuild and AppsFlyerSendEvent, can reach a Context.
	 */
	public static genieApplication mContext;
	public static String mPackageName;
	/**
	 * Stays 0 if the package lookup in onCreate throws, and AddParameters then sends appVersion=0.
	 */
	public static int mAppVersion;
	public static int mSDKLevel;
	/**
	 * onCreate assigns it from the genie_server_url resource on every start, so anything that
	 * points the app at another server must assign it after onCreate.
	 */
	public static String URL_PREFIX;
	public static BitmapFactory.Options mBFOptions;
	public static Vibrator mVibrator;
	/**
	 * Starts empty on each process start; a Hashtable takes no null key or value, so a missing
	 * icon cannot be cached as null.
	 */
	public static Hashtable<String, Drawable> mIconCache;
	public static GenieUtils mGenieUtils;
	public static IconGridCorona mTabsActivity;
	public static GamethriveNotificationHandler mGamethriveNotificationHandler;
	public static String mFlurryAppKey = "YOUR_FLURRY_APP_KEY";
	/**
	 * Set back to null when billing setup reports failure, so callers must check for null. Until
	 * the setup result arrives it is non-null even though the service may not be bound yet.
	 */
	public static IabHelper mIabHelper;
	public static StartAppNativeAd mStartAppNativeAd;
	public static NativeAdPreferences mNativePrefs;
	public static AdEventListener mAdListener;
	public static int mWidth, mHeight;

	// lasting between runs (SharedPreferences)
	public static String mGenieCategoriesJSONText;
	public static String mBonfireCategoryGroupingsJSONText;
	/**
	 * Saved under "firstUseTime" the first time onCreate reads 0; later starts read back that same
	 * value.
	 */
	public static long mFirstUseTime;
	/**
	 * Saved under "nsgs" and raised only by IncrementNSGS, which writes each new value at once.
	 */
	public static int mNumSuccessfulGetSettings;
	/**
	 * Saved under "nua"; IncrementNUA is the only code here that changes it.
	 */
	private static int mNumUsageActions;
	/**
	 * Each flag has its own preference key; the Mark methods only ever set them to true.
	 */
	public static boolean mReportedToGenie, mReportedUsedOnce, mReportedUsedAsDefaultLauncher, mRescrapedAllNullCats;

	// settings from the server, in memory only
	public static long mTimeSettingsReadSuccessfully;
	public static long mLastTimeCalledGetSettings;
	public static long mServerTimeSyncOffset;
	public static int mFirstFeedBackPromptNUAThreshold, mSubsequentFeedBackPromptNUAThreshold, mNumCancelsOnFeedbackPromptToStopAsking;
	public static int mFirstSharePromptNUAThreshold, mSubsequentSharePromptNUAThreshold, mNumCancelsOnSharePromptToStopAsking;
	public static String mShareURL = "";
	public static boolean mUseSubCategories;
	public static int mFirstThresholdForTouchAndHoldTip, mSecondThresholdForTouchAndHoldTip;
	public static boolean mAppLovinInitialize;
	public static int mAppLovinInterstitialChanceForGames, mAppLovinInterstitialChanceForApps;
	public static boolean mSeparateTopAppsAndGames;
	public static String mDefaultTheme = "";
	public static String[] mPackageNamesToTag;
	public static boolean mEnableNativeAds;
	public static int mNumNativeAdsToShowInGenie, mNumNativeAdsToShowInTop50, mNumNativeAdsToShowAsVPLs;
	public static int mMaxImpressionsToRegisterPerNativeAdPerBatch;
	public static String mSKU_forAllThemesSubcription = "";
	public static int mThresholdForLongTimeSinceGoingToSettings, mThresholdForShowingThemeEncouragement;

	// the dialog for a server or push message
	public static String mDialogTitle, mDialogMessage = "", mDialogIntentAction = "", mDialogIntentUri = "";
	/**
	 * When true, CreateDialog makes the dialog non-cancelable, so the back key does not close it.
	 */
	public static boolean mDialogForceIntent;
	public static Drawable mDialogIcon;

	// billing
	public static String mCurrentSKU = "";
	public static String mPriceForAllThemesSubscription = "";
	public static long mLastTimeFinishedGettingSubscriptionInfo;

	// background steps
	public static boolean mAppStartingUp = true, mReportedMainMenu, mWentToTabs;
	/**
	 * Cleared to false by the matching Done method below.
	 */
	public static boolean mCurrentlyPreparingApps, mCurrentlyGettingTopApps, mCurrentlyGettingPromotedApps;
	public static boolean mCurrentlyProcessingSimilarApps, mCurrentlyProcessingThemes;
	/**
	 * Times from System.currentTimeMillis(), 0 until that step first finishes.
	 */
	public static long mLastTimeFinishedPreparingInstalledApps, mLastTimeFinishedGettingTopApps, mLastTimeFinishedGettingPromotedApps;
	public static long mTimeNativeAdsLoadedSuccessfully, mTimeNativeAdsTriedToLoad;

	/**
	 * Null until onCreate runs; every instance method below writes through it.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Runs once per process, before any activity. The locale facts and the id go into Country and
	 * Utilities early, because Utilities.AddParameters reads them for every server query.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mPackageName = getPackageName();
		try {
			// On failure the error is only logged and mAppVersion keeps 0.
			mAppVersion = getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
		} catch (Exception e) {
			Log.e("genie", "genieApplication.onCreate(): " + e);
		}
		mSDKLevel = Build.VERSION.SDK_INT;
		mBFOptions = new BitmapFactory.Options();
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mIconCache = new Hashtable<String, Drawable>();
		mGamethriveNotificationHandler = new GamethriveNotificationHandler();

		Locale locale = Locale.getDefault();
		// The codes the handset reports, for example "US" and "en"; AddParameters sends them as
		// country and lang.
		Country.mCountryCode = locale.getCountry();
		Country.mHandsetLanguage = locale.getLanguage();
		// Integer, decimal and percent formatters for the handset's locale, made once here and
		// reused.
		Country.mNumberFormatter = NumberFormat.getIntegerInstance(locale);
		Country.mDecimalFormatter = NumberFormat.getNumberInstance(locale);
		Country.mPercentageFormatter = NumberFormat.getPercentInstance(locale);
		// The ANDROID_ID value is what AddParameters sends as adid.
		Utilities.mAdvertisingId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		new DbHelper(this).open();
		mGenieUtils = new GenieUtils();
		URL_PREFIX = getString(R.string.genie_server_url);

		mPrefs = getSharedPreferences("genie", Context.MODE_PRIVATE);
		// Both are null until SaveCategories has stored something.
		mGenieCategoriesJSONText = mPrefs.getString("categories", null);
		mBonfireCategoryGroupingsJSONText = mPrefs.getString("categoryGroupings", null);
		mFirstUseTime = mPrefs.getLong("firstUseTime", 0);
		// 0 means no first use has been saved yet, so the current time is saved at once and stays
		// fixed on later starts.
		if (mFirstUseTime == 0) {
			mFirstUseTime = System.currentTimeMillis();
			mPrefs.edit().putLong("firstUseTime", mFirstUseTime).apply();
		}
		mNumUsageActions = mPrefs.getInt("nua", 0);
		mNumSuccessfulGetSettings = mPrefs.getInt("nsgs", 0);
		mReportedToGenie = mPrefs.getBoolean("reportedToGenie", false);
		mReportedUsedOnce = mPrefs.getBoolean("reportedUsedOnce", false);
		mReportedUsedAsDefaultLauncher = mPrefs.getBoolean("reportedUsedAsDefaultLauncher", false);
		mRescrapedAllNullCats = mPrefs.getBoolean("rescrapedAllNullCats", false);

		mIabHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
		// The listener may run before startSetup returns, when the bind is refused, or later when
		// the service connects.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e("genie", "In-app billing setup failed: " + result);
					mIabHelper = null;
				}
			}
		});

		mStartAppNativeAd = new StartAppNativeAd(this);
		mNativePrefs = new NativeAdPreferences();
		// On success every received ad is stored in GenieUtils.mNativeAdDetails by package name,
		// so a later ad for the same package replaces the earlier one. The load time is then
		// stamped before GenieUtils fetches app info for those ads.
		mAdListener = new AdEventListener() {
			public void onReceiveAd(Ad ad) {
				for (NativeAdDetails nad : mStartAppNativeAd.getNativeAds())
					GenieUtils.mNativeAdDetails.put(nad.getPackageName(), nad);
				mTimeNativeAdsLoadedSuccessfully = System.currentTimeMillis();
				GenieUtils.getGenieAppInfoForNativeAds();
			}
			public void onFailedToReceiveAd(Ad ad) {
				Log.w("genie", "genieApplication: no native ads received");
			}
		};

		// Copies the wallpaper once at start. The receiver is registered on the application, so
		// for as long as the process lives every wallpaper change copies it again and tells the
		// grid through Corona.
		GenieUtils.saveSystemWallpaperToCoronaDirectory();
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GenieUtils.saveSystemWallpaperToCoronaDirectory();
				Corona.notifyWallPaperChanged();
			}
		}, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
	}

	/**
	 * Both texts are saved in one edit; a null text makes putString remove that key.
	 */
	public void SaveCategories() {
		mPrefs.edit().putString("categories", mGenieCategoriesJSONText)
				.putString("categoryGroupings", mBonfireCategoryGroupingsJSONText).apply();
	}

	/**
	 * Pre-increment, so the new count is both kept and stored, for example 4 becomes 5 and "nua"
	 * gets 5. apply() writes in the background, but the static value is already current.
	 */
	public void IncrementNUA() {
		mPrefs.edit().putInt("nua", ++mNumUsageActions).apply();
	}

	public void IncrementNSGS() {
		mPrefs.edit().putInt("nsgs", ++mNumSuccessfulGetSettings).apply();
	}

	/**
	 * The flag is set in memory before it is saved, so readers in this process see it at once.
	 */
	public void MarkReportedToGenie() {
		mReportedToGenie = true;
		mPrefs.edit().putBoolean("reportedToGenie", true).apply();
	}

	public void MarkReportedUsedOnce() {
		mReportedUsedOnce = true;
		mPrefs.edit().putBoolean("reportedUsedOnce", true).apply();
	}

	public void MarkReportedUsedAsDefaultLauncher() {
		mReportedUsedAsDefaultLauncher = true;
		mPrefs.edit().putBoolean("reportedUsedAsDefaultLauncher", true).apply();
	}

	public void MarkAsRescrapedAllNullCats() {
		mRescrapedAllNullCats = true;
		mPrefs.edit().putBoolean("rescrapedAllNullCats", true).apply();
	}

	/**
	 * Only the preference is written; no field here holds it, and onCreate does not read it back.
	 */
	public void UserAcceptedEULA() {
		mPrefs.edit().putBoolean("acceptedEULA", true).apply();
	}

	/**
	 * The installed list goes to the grid first, then GenieUtils.possiblyFetchPromotedApps runs.
	 */
	public static void DonePreparingInstalledApps() {
		mCurrentlyPreparingApps = false;
		mLastTimeFinishedPreparingInstalledApps = System.currentTimeMillis();
		Corona.sendInstalledAppList();
		GenieUtils.possiblyFetchPromotedApps();
	}

	public static void DoneGettingFavoritesCandidates() {
		Corona.sendFavoritesCandidates();
	}

	public static void DoneProcessingThemes() {
		mCurrentlyProcessingThemes = false;
		Corona.sendThemeList();
		Corona.sendThemeData();
	}

	/**
	 * When gotThem is false the busy flag is still cleared, but the finish time and themes are
	 * left as they were.
	 */
	public static void DoneGettingTopApps(boolean gotThem) {
		mCurrentlyGettingTopApps = false;
		if (gotThem) {
			mLastTimeFinishedGettingTopApps = System.currentTimeMillis();
			// The answer brings the top themes, so the theme list is rebuilt where prepares run.
			// Theme types are counted up from 0 there, as the prepare resets them first.
			GenieUtils.mHandlerForPrepares.post(new Runnable() {
				public void run() {
					for (GenieApp ga : GenieUtils.mActuallyInstalledApps) ga.mThemeType = 0;
					ThemeUtils.processAllThemes(mContext);
				}
			});
		}
		// Sent whether or not the fetch worked; the theme rebuild above is only posted, not waited
		// for.
		Corona.sendTopApps();
	}

	public static void DoneProcessingSimilarApps() {
		mCurrentlyProcessingSimilarApps = false;
		Corona.sendGenieApps();
	}

	/**
	 * Promoted apps and native ads both end in the same resend of the three lists.
	 */
	public static void DoneGettingPromotedApps() {
		mCurrentlyGettingPromotedApps = false;
		mLastTimeFinishedGettingPromotedApps = System.currentTimeMillis();
		sendListsWithPromotedAppsAndNativeAds();
	}

	public static void DoneGettingNativeAdApps() {
		sendListsWithPromotedAppsAndNativeAds();
	}

	private static void sendListsWithPromotedAppsAndNativeAds() {
		// The Genie list is resent only once GenieUtils has built mAllSimilarNotYetInstalledApps;
		// the top and installed lists are resent every time.
		if (GenieUtils.mAllSimilarNotYetInstalledApps != null) Corona.sendGenieApps();
		Corona.sendTopApps();
		Corona.sendInstalledAppList();
	}

	/** The dialog of a server or push message; however it closes, it is not shown again. */
	public static Dialog CreateDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(mDialogTitle).setMessage(mDialogMessage).setIcon(mDialogIcon)
				.setCancelable(!mDialogForceIntent);
		// An OK button is added only when an action is set. The intent is built here, so later
		// changes to the fields do not change this dialog.
		if (mDialogIntentAction != null && mDialogIntentAction.length() > 0) {
			final Intent intent = new Intent(mDialogIntentAction, Uri.parse(mDialogIntentUri));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(intent);
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// The fields are cleared first so the same message is not built again, then
				// removeDialog(1) drops the activity's managed dialog with id 1.
				ClearDialog();
				activity.removeDialog(1);
			}
		});
		return dialog;
	}

	/**
	 * An empty action makes CreateDialog's check add no OK button.
	 */
	public static void ClearDialog() {
		mDialogTitle = null;
		mDialogMessage = "";
		mDialogIntentAction = "";
		mDialogIntentUri = "";
		mDialogForceIntent = false;
		mDialogIcon = null;
	}

	/**
	 * The category becomes the Flurry event name, and the other three go in as string parameters,
	 * so a value of 3 is sent as "3".
	 */
	public static void AnalyticsSendEvent(String category, String action, String label, long value) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", action);
		parameters.put("label", label);
		parameters.put("value", Long.toString(value));
		FlurryAgent.logEvent(category, parameters);
	}

	public static void AnalyticsSendView(String pageName) {
		// Page views are events named "View " plus the page, for example "View Settings", with no
		// parameters.
		FlurryAgent.logEvent("View " + pageName, null);
	}

	public static void AppsFlyerSendEvent(String eventName) {
		// Uses mContext, so it needs onCreate to have run; the event value sent is empty.
		AppsFlyerLib.sendTrackingWithEvent(mContext, eventName, "");
	}

	public static void LogMemory() {
		Runtime rt = Runtime.getRuntime();
		// Kilobytes by integer division, where used is total minus free: 10485760 total and
		// 4194304 free logs used=6144K total=10240K.
		Log.d("genie", "memory: used=" + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K total=" + rt.totalMemory() / 1024 + "K max=" + rt.maxMemory() / 1024 + "K");
	}
}
