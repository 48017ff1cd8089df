/*
 * Provides the shared lifecycle behaviour for the app's activities. Creation requests window
 * progress features and records the display size in static `genieApplication` fields. Each start
 * and stop opens and closes an analytics session, and each resume applies the title, counts a use
 * and hides the spinner when no HTTP threads are active. Subclasses supply a root view id and a
 * title through two abstract methods, which `onResume` and `onDestroy` use.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.Window;

import com.appsflyer.AppsFlyerLib;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.util.Utilities;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

public abstract class _BonfireActivity
extends Activity 
{
    //~ Static fields/initializers
    // ---------------------------------------------
    private static boolean DEBUGGING = false;

    //~ Fields
    // ---------------------------------------------
    private boolean mThisActivityCanShowDowngradeMenu;

    //~ Provided methods ---------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onCreate()");

        // Window features have to be requested before content is set, and subclasses call
        // `setContentView` only after this `super.onCreate` returns.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        Display display = getWindowManager().getDefaultDisplay();
        // Overwritten each time any subclass is created, so the statics hold the size seen by the
        // latest activity.
        genieApplication.mWidth = display.getWidth();
        genieApplication.mHeight = display.getHeight();
                
        AppsFlyerLib.sendTracking(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onSaveInstanceState()");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onStart()");

        FlurryAgent.onStartSession(this, genieApplication.mFlurryAppKey);
        FlurryAgent.setUseHttps(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onResume()");

        // A null title leaves the current window title unchanged.
        if(getDefaultWindowTitle() != null)
        setTitle(getDefaultWindowTitle());

        ((genieApplication)getApplication()).IncrementNUA();

        // The spinner is hidden only when no request thread is active, so one still running keeps
        // it visible.
        if(HTTPRequestThread.getActiveThreads().size()==0)
            setProgressBarIndeterminateVisibility(false);

        // Activation is skipped on SDK levels below Gingerbread.
        if(genieApplication.mSDKLevel >= Build.VERSION_CODES.GINGERBREAD)
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }


    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onWindowFocusChanged() focus="+hasFocus);
    }

    @Override
    protected void onPause()
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onPause()");
        super.onPause();
    }

    protected void onDestroy()
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onDestroy()");

        // A root id of 0 skips unbinding entirely.
        if(getRootViewId() != 0)
        {
            Utilities.unbindReferences(this, getRootViewId());
        }

        // Garbage collection is requested after unbinding and before the framework teardown.
        Runtime.getRuntime().gc();

        super.onDestroy();
    }

    protected void onNewIntent(Intent intent)
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onNewIntent()");

        super.onNewIntent(intent);
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onPostCreate()");

        super.onPostCreate(savedInstanceState);
    }

    protected void onPostResume()
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onPostResume()");

        super.onPostResume();
    }

    protected void onRestart()
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onRestart()");

        super.onRestart();
    }

    protected void onStop()
    {
        if(DEBUGGING) Log.v("genie", getLocalClassName() + ".onStop()");

        super.onStop();

        // Ends the session opened in `onStart`, after the framework's stop has run.
        FlurryAgent.onEndSession(this);
    }

    protected Dialog onCreateDialog(final int id)
    {
        // The id is ignored, so every dialog request gets the dialog built by the application.
        return(genieApplication.CreateDialog(this));
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Package-private, so only subclasses in this package can implement these.
     */
    abstract int getRootViewId();
    abstract String getDefaultWindowTitle();

    


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Returning true keeps the menu shown, without changing its items.
        return(true);
    }


    
}
