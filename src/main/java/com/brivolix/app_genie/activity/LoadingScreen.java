/*
 * Runs the startup screen that decides whether the settings cached in static `genieApplication`
 * fields are still usable or must be fetched again from the server. `onResume` either opens
 * `IconGridCorona` right away or starts an `HTTPRequestThread` with this activity as its listener.
 * The reply arrives in `onHTTPRequestDone` as a binary stream. That stream is read field by field,
 * in a fixed order, into `genieApplication` statics before the grid is opened. When the request
 * fails or times out, the screen falls back to the cached category JSON if both texts exist;
 * otherwise it finishes.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;
import com.brivolix.launcher.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Also acts as the HTTP listener, so the settings request reports its result back to this
 * activity.
 */
public class LoadingScreen
extends _BonfireActivity
implements HTTPResultListener 
{	
	/**
	 * Only gates extra diagnostic toasts; the shown code never assigns it.
	 */
	private static boolean DEBUGGING = false;
	LinearLayout mTopLevelLinearLayout;
	/**
	 * Kept so a resume while a request is still `kIN_PROGRESS` does not start a second one.
	 */
	HTTPRequestThread mHTTPRequestThread;
	/**
	 * When true, `onResume` skips the fetch and goes straight to the grid.
	 */
	boolean mShowingExitPrompt;
	
	/**
	 * The base class unbinds references under this view in `onDestroy`.
	 */
	@Override
	final int getRootViewId() { return R.id.top_level_linear_layout; }

	/**
	 * The base class applies this title on every resume.
	 */
	@Override
	final String getDefaultWindowTitle() { return getString(R.string.app_name); }
	 
	
    public LoadingScreen()
	{
		super();
		mShowingExitPrompt = false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base `onCreate` requests window features, so it must run before `setContentView`
        // below.
        super.onCreate(savedInstanceState);
        
        Fabric.with(this, new Crashlytics());

		try
		{
		    setContentView(R.layout.loading);
		}
		catch(InflateException e)
		{
	        Log.e("genie", getLocalClassName() + ".onCreate(): "+e);    	
	         
	        // Returning here means the layout lookup is never attempted after a failed inflate.
	        finish();
	        return;
		}
    
        mTopLevelLinearLayout = ((LinearLayout)findViewById(R.id.top_level_linear_layout));
         
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    @Override
    protected void onResume()
    {   	    	    	
    	super.onResume();
    
		// The flag is static on the application, so the startup event is sent once per process
		// rather than once per resume.
		if( ! (genieApplication.mReportedMainMenu))
        {
        	genieApplication.AnalyticsSendEvent("App", "Startup", null, 0L);
        	genieApplication.mReportedMainMenu = true;
        }

        if(genieApplication.mAppStartingUp)
        {        	
        	genieApplication.mAppStartingUp = false;
        }

        // Settings older than 72 hours are considered stale
        boolean LongTimeSinceSuccessfulSettings;
        LongTimeSinceSuccessfulSettings =  System.currentTimeMillis()-genieApplication.mTimeSettingsReadSuccessfully > 259200000L;
        
        // Don't retry fetching settings more often than every 6 hours
        boolean LongTimeSinceCallingGetSettings;
        LongTimeSinceCallingGetSettings = System.currentTimeMillis()-genieApplication.mLastTimeCalledGetSettings > 21600000L;
        
        // A fetch happens only when the settings are stale and the last attempt is old. Example:
        // settings read 80 hours ago and last attempt 2 hours ago makes the second flag false, so
        // the screen goes to the grid without a request.
        if(	mShowingExitPrompt ||
    		(!LongTimeSinceSuccessfulSettings) || (!LongTimeSinceCallingGetSettings)	)
        {
        	GoToTabs();
        }
        else
        {
        	// Don't call getSettings if HTTPRequestThread is running
        	if(mHTTPRequestThread == null || mHTTPRequestThread.getRunningState() != HTTPRequestThread.kIN_PROGRESS)
        	{
        		// Stamped before the request, so a failed or timed-out attempt still blocks
        		// retries for the retry window.
        		genieApplication.mLastTimeCalledGetSettings = System.currentTimeMillis();

        		int timeoutMsec = -1;
        		// Both category texts must be present to count as cached, because the failure
        		// paths need both to fall back to the grid.
        		if(genieApplication.mGenieCategoriesJSONText != null && genieApplication.mBonfireCategoryGroupingsJSONText != null)
        		{
        			// Cached categories exist, so a short timeout is enough
        			timeoutMsec = 3500;
        		}
        		else
        		{
        			// No cached categories, wait longer for the server
        			timeoutMsec = 25000;
        		}

        		// Passing `this` twice makes this activity both the context and the listener, so
        		// the result comes back through `onHTTPRequestDone`.
        		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, genieApplication.URL_PREFIX, "Command=Genie_GetSettings", true, false, timeoutMsec, 1L);
        	}
        }
        
      
        // Sent on every resume, whichever branch was taken.
        genieApplication.AnalyticsSendView("LoadingScreen");
        
    }
    
    private void GoToTabs()
    {
    	genieApplication.mWentToTabs = true;
    	        	
    	startActivity(new Intent(this, IconGridCorona.class));
    }
    
    @Override
    protected void onPause()
    {
    	genieApplication.mTabsActivity = null;
    	super.onPause();	
    }
    @Override
    protected void onDestroy()
    {    		
    	super.onDestroy();
    }
        

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 records EULA acceptance only on `RESULT_OK`; other results and unknown
		// codes are ignored.
		switch(requestCode)
		{
		case 0:
		    if(resultCode == Activity.RESULT_OK)
		    {
		    	((genieApplication)getApplication()).UserAcceptedEULA();
		    }
			break;
		
		case 2:
			// This should never happen
			Log.e("genie", "LoadingScreen.onActivityResult() from tabs should never happen");
			
			break;

		}
		
	}    
    
	@Override
	public final void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		DataInputStream dis = hrt.getReturnedData();
		// The running state doubles as the error code that picks the branch below.
		int threadError = hrt.getRunningState();
		
		// A finished request without a stream is forced onto the connection-failed path, so the kOK
		// case never reads from null.
		if(dis == null && threadError == HTTPRequestThread.kOK) threadError = HTTPRequestThread.kCONNECTION_FAILED;

		switch(threadError)
		{
		 	// The literal 1 shares a path with the two named failures: fall back to the cached
		 	// categories if both texts exist, otherwise log an analytics event and finish.
		 	case 1:
		 	case HTTPRequestThread.kCONNECTION_FAILED:
		 	case HTTPRequestThread.kCUSTOM_ERROR:
				Log.e("genie", "LoadingScreen.onHTTPRequestDone(): FINISHED_NOT_200");
				
		    	Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();

				if(genieApplication.mGenieCategoriesJSONText != null && genieApplication.mBonfireCategoryGroupingsJSONText != null)
				{
					GoToTabs();

					if(DEBUGGING)
						Toast.makeText(this, "Going to tabs after connection failed", Toast.LENGTH_LONG).show();
					
					return;
				}                			
               			
       			// We already showed the "Failed to connect" prompt
        		genieApplication.AnalyticsSendEvent("Error", "Genie_GetSettings failed and we don't have mGenieCategoriesJSONText so we had to exit app!", null, threadError);
        		
				if(DEBUGGING)
					Toast.makeText(this, "Exiting after connection failed", Toast.LENGTH_LONG).show();
				
       			finish();
        		break;

			// A timeout gets the same fallback rule as the failure cases above.
			case HTTPRequestThread.kTIMED_OUT:
		    	Toast.makeText(this, getString(R.string.connection_timed_out), Toast.LENGTH_LONG).show();

				if(genieApplication.mGenieCategoriesJSONText != null && genieApplication.mBonfireCategoryGroupingsJSONText != null)
				{
					Log.e("genie", "LoadingScreen.onHTTPRequestDone(): TIMED_OUT");

					GoToTabs();

					if(DEBUGGING)
						Toast.makeText(this, "Going to tabs after time out", Toast.LENGTH_LONG).show();
						
					return;
				}                 			
               			
        		genieApplication.AnalyticsSendEvent("Error", "Genie_GetSettings timed out and we don't have mGenieCategoriesJSONText so we had to exit app!", null, threadError);
				if(DEBUGGING)
					Toast.makeText(this, "Exiting after time out", Toast.LENGTH_LONG).show();					

				finish();
        		break;
        		
		 	case HTTPRequestThread.kOK:
		 	{
				try
				{
					// The first byte is a status: 0 means settings follow, 9 means an error text
					// and title follow, and any other value is a generic error.
					int returnedStatus = dis.readByte();

		 			switch(returnedStatus)
		 			{
		 				case 0:
		 				{	        								
		                    // Optional dialog message
		                    boolean dialogButtonOptionsValid = false;

		 					// If this read throws, the flag stays false and the dialog fields are
		 					// left untouched.
		 					try
		 					{
		 						dialogButtonOptionsValid = dis.readBoolean();
		 					}
		 					catch(Exception e)
		 					{
		 					}

		 					if(dialogButtonOptionsValid)
		 					{
								genieApplication.mDialogMessage = dis.readUTF();
								genieApplication.mDialogTitle = dis.readUTF();
								
								genieApplication.mDialogIcon = null;

								// An icon is decoded only for lengths 1 through 999998; for any
								// other length `mDialogIcon` stays null.
								int bytesToRead = dis.readInt();
								if(bytesToRead > 0 && bytesToRead < 999999)
		                        {
		                            byte[] bytes = new byte[bytesToRead];
		                            for(int byteIndex=0; byteIndex<bytesToRead; byteIndex++)
		                            {
		                                bytes[byteIndex] = dis.readByte();
		                            }
		                            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, genieApplication.mBFOptions);
		                            genieApplication.mDialogIcon = new BitmapDrawable(bm);
		                        }
                        
								genieApplication.mDialogIntentAction = dis.readUTF();
								
		                        // The URI and force flag are present in the stream only when the
		                        // action is non-empty, so this check must match what the server
		                        // writes.
		                        if(!genieApplication.mDialogIntentAction.equals(""))
		                        {
		        					genieApplication.mDialogIntentUri = dis.readUTF();
		        					genieApplication.mDialogForceIntent = dis.readBoolean();
		                        }
		 					}                            
                            
							genieApplication.mFirstFeedBackPromptNUAThreshold = dis.readInt();
							genieApplication.mSubsequentFeedBackPromptNUAThreshold = dis.readInt();
							// The offset is local time minus server time; for example, local 1000
							// and server 400 give 600.
							genieApplication.mServerTimeSyncOffset = System.currentTimeMillis() - dis.readLong();

							// From here on, every field is read strictly in wire order; inserting,
							// removing or reordering a read shifts every read after it.
							genieApplication.mGenieCategoriesJSONText = dis.readUTF();
							
							genieApplication.mUseSubCategories = dis.readBoolean();
							genieApplication.mFirstThresholdForTouchAndHoldTip = dis.readInt();
							genieApplication.mSecondThresholdForTouchAndHoldTip = dis.readInt();
							genieApplication.mAppLovinInitialize = dis.readBoolean();

							// AppLovin interstitial chances
							genieApplication.mAppLovinInterstitialChanceForGames = dis.readInt();
							genieApplication.mAppLovinInterstitialChanceForApps = dis.readInt();

							genieApplication.mSeparateTopAppsAndGames = dis.readBoolean();
							genieApplication.mDefaultTheme = dis.readUTF();							
							// The save that follows runs only after both category texts have been
							// replaced by the server's values.
							genieApplication.mBonfireCategoryGroupingsJSONText = dis.readUTF();
							
							((genieApplication)getApplication()).SaveCategories();
							
							
						   String nativeAdPackageNames = dis.readUTF();
						   // Splitting on commas turns "a,b" into two names; an empty string
						   // yields a one-element array holding "".
						   genieApplication.mPackageNamesToTag = nativeAdPackageNames.split(",");
						   						   						  							   						   
						   genieApplication.mNumCancelsOnFeedbackPromptToStopAsking = dis.readInt();
						   
						   genieApplication.mFirstSharePromptNUAThreshold = dis.readInt();
						   genieApplication.mSubsequentSharePromptNUAThreshold = dis.readInt();
						   genieApplication.mNumCancelsOnSharePromptToStopAsking = dis.readInt();
						   genieApplication.mShareURL = dis.readUTF();
																
							// Native ad flags
						   genieApplication.mEnableNativeAds = dis.readBoolean();
						   genieApplication.mNumNativeAdsToShowInGenie = dis.readInt();
						   genieApplication.mNumNativeAdsToShowInTop50 = dis.readInt();
						   genieApplication.mNumNativeAdsToShowAsVPLs = dis.readInt();						   
						   genieApplication.mMaxImpressionsToRegisterPerNativeAdPerBatch = dis.readInt();

							genieApplication.mSKU_forAllThemesSubcription = dis.readUTF();
							genieApplication.mThresholdForLongTimeSinceGoingToSettings = dis.readInt();
							genieApplication.mThresholdForShowingThemeEncouragement = dis.readInt();
							// Stamped only after every read succeeded. An `IOException` earlier
							// leaves the old time, so the next resume still treats the settings as
							// stale.
							genieApplication.mTimeSettingsReadSuccessfully  = System.currentTimeMillis();

							((genieApplication) getApplication()).IncrementNSGS();
							
							if(genieApplication.mGenieCategoriesJSONText == null || genieApplication.mBonfireCategoryGroupingsJSONText == null)
							{
								Log.e("genie", "genieApplication.mGenieCategoriesJSONText is null but we need to go to tabs!");
							}
							
							// The grid is opened whether or not the null check above logged.
							GoToTabs();

							if(DEBUGGING)
								Toast.makeText(this, "Going to tabs successful connection", Toast.LENGTH_LONG).show();							
							
							break;
		 		        }
		 		        case 9:
		 		        {
							Log.e("genie", "LoadingScreen.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR");
							
			 				// The message text comes before the title on the wire.
			 				String errorText = dis.readUTF();
			 				String errorTitle = dis.readUTF();
			 				
			 		    	// The toast shows the title before the text.
			 		    	Toast.makeText(this, ""+errorTitle+": "+errorText, Toast.LENGTH_LONG).show();

		 					finish();
		 					break;
		 		        }
		 		        default:
		 		        {
							Log.e("genie", "LoadingScreen.onHTTPRequestDone(): Failed with status="+returnedStatus);
							
		 		        	Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

		 					finish();
		 					break;
		 		        }
		 		  }
		        }
		        catch(IOException e)
		        {
		            // Any short read or bad UTF in any field lands here. Fields assigned before
		            // the failure keep their new values.
		            Log.e("genie", "LoadingScreen.onHTTPRequestDone(): IOException: "+e);
		            
		        	Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

		 			finish();
		 			break;
		        }
		 		break;
		 	}
            // Any other state is ignored and leaves the screen open.
            default:
				break;

		}
	}    
}
