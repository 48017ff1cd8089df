/*
 * Hosts the launcher's Corona-rendered icon grid and relays Android events to it. onCreate builds
 * the CoronaView from "icongrid/", links Corona to it, registers a receiver for package add,
 * remove and change broadcasts, and sends Corona an "onCreate" event with configuration values
 * from genieApplication. The lifecycle methods keep genieApplication.mTabsActivity pointed at this
 * instance and Corona linked to the view. onResume reports the default launcher to analytics,
 * Corona and GameThrive tags. onPostResume then either finishes so settings are re-read or reloads
 * stale native ads. Key presses go to Corona and billing results to the shared IabHelper.
 */
package com.brivolix.app_genie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ansca.corona.CoronaView;
import com.appsflyer.AppsFlyerLib;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.Corona;
import com.brivolix.app_genie.util.GenieUtils;
import com.gamethrive.GameThrive;

import java.util.HashMap;

import org.json.JSONObject;

public class IconGridCorona extends _BonfireActivity 
{
	@Override
	final int getRootViewId()
	{
		return 0;
	}	
	
	@Override
	final String getDefaultWindowTitle()
	{
		return "";
	}

	
	/**
	 * Exposes the same view that Corona is linked to in onCreate, onStart and onResume.
	 */
	public final CoronaView getMainView()
	{	
		return mMainView;
	}
	
	private static boolean DEBUGGING = false;

	CoronaView mMainView;	
	Corona mCoronaUtils;
	
	/**
	 * Static, so one GameThrive instance is created on the first onCreate and reused by any later
	 * instance of this activity.
	 */
	private static GameThrive mGameThrive;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private AppsChangedReceiver mAcr = new AppsChangedReceiver();
	
	public class AppsChangedReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Data of form "package:<package name>" - we only care about the package name
	    	String packageName = intent.getDataString();
    	
	    	// Strips the URI scheme, e.g. "package:com.example.app" becomes "com.example.app".
	    	if ( packageName.startsWith("package:") ) 
	    		packageName = packageName.substring("package:".length());

	        // Only PACKAGE_CHANGED resets stored data for the app; added and removed packages go
	        // straight to possiblyPrepare.
	        if ( intent.getAction().equals( "android.intent.action.PACKAGE_CHANGED" ) ) 
	        {
	        	GenieApp ga = GenieApp.GetGenieApp(packageName);
	        	if (ga!=null)
	        	{
	        		// Sets scrape status 4, drops the icon, saves the record and evicts the cached
	        		// icon, so no stale icon is kept for the changed package.
	        		ga.mScrapeStatus = 4;
	        		ga.mIcon = null;
	        		ga.UpdateToDB();
	        		genieApplication.mIconCache.remove(packageName);
	        	}
	    		else
	    			Log.e("genie", "AppsChangedReceiver.onReceive(): could not find ga for "+packageName);
	    	}
    		
    		// Runs for every received broadcast, whichever of the three actions it carried.
    		genieApplication.mGenieUtils.possiblyPrepare(true);		        		
	    }
	}

	/**
	 * Paired with lastTimeResumed to detect a Home press: a resume arriving soon after a pause is
	 * treated as Home.
	 */
	long lastTimePaused = 0;
	long lastTimeResumed = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        genieApplication.mTabsActivity = this;  
        
        // The view must exist before Corona.init and the event listener, which both take it.
        mMainView = new CoronaView(this);
        mMainView.init("icongrid/");
        this.setContentView(mMainView);  
        mMainView.setBackgroundColor(0x00000000); // transparent 
        
    	Corona.init(mMainView);
    	mCoronaUtils = new Corona();    	
    	mMainView.setCoronaEventListener(mCoronaUtils);
    	
        // listen for installed, removed and changed packages
        final IntentFilter pF = new IntentFilter();
        pF.addAction("android.intent.action.PACKAGE_ADDED");
        pF.addAction("android.intent.action.PACKAGE_REMOVED");
        pF.addAction("android.intent.action.PACKAGE_CHANGED");     
        // Package broadcasts carry a "package:" data URI, so the filter needs this scheme for them
        // to match.
        pF.addDataScheme("package");
        registerReceiver(mAcr, pF);
        
        mMainView.setHapticFeedbackEnabled(true);
          
        // Every configuration value is sent to Corona as a string, with integers converted by
        // Integer.toString.
        HashMap<String, String> map = new HashMap<String, String>();        
        map.put("defaultTheme",genieApplication.mDefaultTheme);        
        map.put("FirstFeedBackPromptNUAThreshold",Integer.toString(genieApplication.mFirstFeedBackPromptNUAThreshold));
        map.put("SubsequentFeedBackPromptNUAThreshold",Integer.toString(genieApplication.mSubsequentFeedBackPromptNUAThreshold));
        map.put("NumCancelsOnFeedbackPromptToStopAsking",Integer.toString(genieApplication.mNumCancelsOnFeedbackPromptToStopAsking));
        map.put("FirstSharePromptNUAThreshold",Integer.toString(genieApplication.mFirstSharePromptNUAThreshold));
        map.put("SubsequentSharePromptNUAThreshold",Integer.toString(genieApplication.mSubsequentSharePromptNUAThreshold));
        map.put("NumCancelsOnSharePromptToStopAsking",Integer.toString(genieApplication.mNumCancelsOnSharePromptToStopAsking));
        map.put("ShareURL",genieApplication.mShareURL);
        map.put("ThresholdForLongTimeSinceGoingToSettings",Integer.toString(genieApplication.mThresholdForLongTimeSinceGoingToSettings));   
        map.put("ThresholdForShowingThemeEncouragement",Integer.toString(genieApplication.mThresholdForShowingThemeEncouragement));   
        Corona.sendEvent("onCreate", new JSONObject(map));
        Corona.notifyWallPaperChanged();
        
        // The null check keeps the static instance from being rebuilt when the activity is
        // recreated.
        if (mGameThrive == null)
        	mGameThrive = new GameThrive(this, "YOUR_GCM_SENDER_ID", "YOUR_GAMETHRIVE_APP_ID", genieApplication.mGamethriveNotificationHandler);

        // Re-pointed on each onCreate so notification dialogs attach to the current activity.
        genieApplication.mGamethriveNotificationHandler.setActivityForDialog(this);        
	}
   
    @Override	
    public boolean onCreateOptionsMenu(Menu menu)
    {   
    	super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {    	
    	super.onPrepareOptionsMenu(menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
        
    @Override
    public void onStart()
    {
    	super.onStart();
        genieApplication.mTabsActivity = this;
        // Corona is relinked here and again in onResume so it always targets this view after the
        // activity returns.
        Corona.linkView(mMainView);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        genieApplication.mTabsActivity = this;
        mMainView.resume();
        Corona.linkView(mMainView);
        
        // Example: paused at 10,000 ms and resumed at 10,300 ms gives 300 < 500, so "onKeyHome" is
        // sent. On the first resume lastTimePaused is 0, so the gap is huge and nothing is sent.
        lastTimeResumed = System.currentTimeMillis();        
        // was Home pressed?
        if (lastTimeResumed- lastTimePaused < 500)  
        	Corona.sendEvent("onKeyHome", null);
        
        genieApplication.AnalyticsSendView("IconGridCorona");
        
        // report which launcher is the default
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Stays "android" if resolving the home activity throws; that is also the package reported
        // when no default home is chosen.
        String defaultLauncherPackageName = "android";
        try {defaultLauncherPackageName = getPackageManager().resolveActivity(intent, 0).activityInfo.packageName;} catch (Exception e) {}
        
        boolean isGenieDefault=false;
        // The analytics value encodes the result: 0 for "android", 100 for this app, -100 for any
        // other launcher.
        if (defaultLauncherPackageName != null)
        {
        	if (defaultLauncherPackageName.equals("android")) 
        		genieApplication.AnalyticsSendEvent("Default launcher report", defaultLauncherPackageName, null, 0);
        	else if (defaultLauncherPackageName.equals(genieApplication.mPackageName))
        	{
        		isGenieDefault=true;
        		genieApplication.AnalyticsSendEvent("Default launcher report", defaultLauncherPackageName, null, 100);
        	}
        	else 
        		genieApplication.AnalyticsSendEvent("Default launcher report", defaultLauncherPackageName, null, -100);
        }
        
        // update 'Goal' for UsedOnce
     	if (!genieApplication.mReportedUsedOnce)
     	{
			// Reported once per install; MarkReportedUsedOnce sets the flag so later resumes skip
			// it.
			genieApplication.AnalyticsSendEvent("Goal", "UsedOnce", null, 0);			
			((genieApplication)getApplication()).MarkReportedUsedOnce();
     	}
     		        
        // update 'Goal' for IsDefaultLauncher
     	if (isGenieDefault)
     	{
	     	// Sent only when this app is the default launcher and only until the flag is marked.
	     	if (!genieApplication.mReportedUsedAsDefaultLauncher)
	     	{
				genieApplication.AnalyticsSendEvent("Goal", "UsedAsDefaultLauncher", null, 0);
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "UsedAsDefaultLauncher", "");
				((genieApplication)getApplication()).MarkReportedUsedAsDefaultLauncher();
	     	}
     	}

     	HashMap<String, String> map = new HashMap<String, String>();        
        map.put("defaultLauncher",defaultLauncherPackageName);
        JSONObject json = new JSONObject(map);
        Corona.sendEvent("defaultLauncher", json);
  	
        // Reduces the package name to one of three tag values: "aero", "android" or "other".
        String defaultLauncherType = "other";
        if (isGenieDefault) 
        	defaultLauncherType="aero";
        if (defaultLauncherPackageName.equals("android")) 
        	defaultLauncherType="android";

        // we want this info to help debug in case the user reports something like "why can't I launch apps". ...It is redundant for notifications, but just so we have everything we need within a single notification.
        JSONObject tags = new JSONObject();
        // Any exception while building or sending the tags is logged, and the rest of onResume
        // still runs.
        try
		{
        	tags.put("av", genieApplication.mAppVersion);
        	tags.put("ftu", genieApplication.mFirstUseTime);
        	tags.put("nsgs", genieApplication.mNumSuccessfulGetSettings);
        	tags.put("ltu", System.currentTimeMillis());
        	tags.put("SDKLevel", genieApplication.mSDKLevel);
        	
        	// numApps is added only once the installed-app list exists.
        	if (GenieUtils.mActuallyInstalledApps != null)
        		tags.put("numApps", GenieUtils.mActuallyInstalledApps.size());
          		
			tags.put("defaultLauncher", defaultLauncherType);			
			GenieUtils.setGamethriveTagsForInstalledPackageNames(tags);
			mGameThrive.sendTags(tags);
		}
        catch (Exception e){ Log.e("genie", "ERROR sending Gamethrive tags"); }
        
        if (genieApplication.mDialogTitle != null)
        	showDialog(1);
        
        // Paired with mGameThrive.onPaused in onPause.
        mGameThrive.onResumed();
    }

    @Override
    public void onPostResume()
    {
    	super.onPostResume();
        genieApplication.mTabsActivity = this;
        
    	// Example: settings read four days ago, last fetch attempt seven hours ago, and no app
    	// preparation running, so the activity finishes. With an attempt two hours ago, it falls
    	// through to the native-ad branch instead.
    	boolean isStale = (System.currentTimeMillis() - genieApplication.mTimeSettingsReadSuccessfully > 259200000); // re-fresh settings once every 3 days
    	boolean notTriedRecently = (System.currentTimeMillis() - genieApplication.mLastTimeCalledGetSettings > 21600000); // do not try more often than every 6 hours

    	if (isStale && notTriedRecently && !genieApplication.mCurrentlyPreparingApps) // if settings are stale, finish so that they get re-read
        {
    		Log.d("genie", "IconGridCorona.onPostResume(): isStale && notTriedRecently && !genieApplication.mCurrentlyPreparingApps");
            genieApplication.AnalyticsSendEvent("App", "Went back to Loading to reread settings", null, 0);
        	if (DEBUGGING) Toast.makeText(this,"Re-reading settings", Toast.LENGTH_LONG).show();        	
        	finish();
        }
        else // otherwise possibly refresh the native ads
        {
         	if (DEBUGGING) Log.d("genie", "IconGridCorona.onPostResume() genieApplication.mEnableNativeAds="+genieApplication.mEnableNativeAds);
        	if (genieApplication.mEnableNativeAds)
        	{
        		// 43,200,000 ms fits in an int; the one-hour retry gap below is 3,600,000 ms.
        		int STARTAPP_NATIVE_READ_INTERVAL_IN_MS=1000*60*60*12; // refresh every 12 hours
        		int STARTAPP_NATIVE_REATTEMPT_INTERVAL_IN_MS=1000*60*60;
		        isStale = (System.currentTimeMillis() - genieApplication.mTimeNativeAdsLoadedSuccessfully > STARTAPP_NATIVE_READ_INTERVAL_IN_MS);
		        notTriedRecently = (System.currentTimeMillis() - genieApplication.mTimeNativeAdsTriedToLoad > STARTAPP_NATIVE_REATTEMPT_INTERVAL_IN_MS); // do not try more often than every 60 minutes  		        
	        	
		        if (DEBUGGING) 
		        {
		        	String logMessage = "IconGridCorona.onPostResume() adsAreStale="+isStale+" notTriedReadingAdsRecently="+notTriedRecently ; 
		        	Log.d("genie", logMessage);
		        }
		                
		        if ( isStale && notTriedRecently )
		        {	        	
		        	genieApplication.mStartAppNativeAd.loadAd(genieApplication.mNativePrefs, genieApplication.mAdListener);
		        	// The attempt time is stamped right after loadAd is called, so a failed load
		        	// is retried no sooner than an hour later.
		        	genieApplication.mTimeNativeAdsTriedToLoad = System.currentTimeMillis();
	        	}
        	}
        }
    }

    @Override
    public void onRestart()
    {
    	super.onRestart();
    	genieApplication.mTabsActivity = this;
    	Corona.sendEvent("onRestart", null); 
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
        // Resumes the view whenever the window regains focus, in addition to the resume in
        // onResume.
        if (hasFocus)
        	mMainView.resume();        
    }   
    
    @Override
    public void onPause()
    {
    	// The view is paused and the pause time recorded before super.onPause, and onResume
    	// compares against that time.
    	mMainView.pause();                 
        lastTimePaused = System.currentTimeMillis();
        super.onPause();
        mGameThrive.onPaused();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        System.gc();
    }
    
    
    @Override
    protected void onDestroy()
    {
    	// Corona is unlinked before the receiver registered in onCreate is removed.
    	Corona.unlinkView();
        unregisterReceiver(mAcr);
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        int nAction = event.getAction();
        int nRepeatCount = event.getRepeatCount();
        
        // Only the first down event of a press is examined. Menu, Home and Back go to Corona and
        // return true, so the system does not act on them. Other keys and repeats go to the base
        // class.
        if (nAction == KeyEvent.ACTION_DOWN && nRepeatCount == 0)
        {
            // Pass key events on to Corona.
        	if (keyCode == KeyEvent.KEYCODE_MENU) 
        		Corona.sendEvent("onKeyMenu", null);
        	else if (keyCode == KeyEvent.KEYCODE_HOME) 
        		Corona.sendEvent("onKeyHome", null);
        	else if (keyCode == KeyEvent.KEYCODE_BACK) 
        		Corona.sendEvent("onKeyBack", null);
        	else
        		result = super.onKeyDown(keyCode, event);
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
        
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // With no helper the result is dropped, and super.onActivityResult is not called either.
	    if (genieApplication.mIabHelper == null) return;
	
	    // Pass on the activity result to the helper for handling
	    if (!genieApplication.mIabHelper.handleActivityResult(requestCode, resultCode, data)) 
	    {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else
	    {
	        Log.d("genie", "onActivityResult handled by IABUtil.");
	    }
	} 
}
