/*
 * Handles a tapped push notification by copying its message, plus the title, intent action, intent
 * URI and force flag from the extra data, into genieApplication's dialog fields, then asking the
 * registered activity to show dialog 1. If the app was active it also vibrates for 100 ms. Any
 * failure, such as a missing key, is logged and genieApplication.ClearDialog() is called.
 */
package com.brivolix.app_genie.util;

import android.app.Activity;
import android.util.Log;

import com.brivolix.app_genie.genieApplication;
import com.gamethrive.NotificationOpenedHandler;

import org.json.JSONObject;

public final class GamethriveNotificationHandler implements NotificationOpenedHandler {
	
	private Activity mActivityForDialog = null;
	
	public GamethriveNotificationHandler() {
	}
	
	/**
	 * Must be set before a notification is opened; with no activity, showDialog throws and control
	 * ends in the catch.
	 */
	public final void setActivityForDialog(Activity activityForDialog) {
		mActivityForDialog = activityForDialog;
	}
	
	// This fires when user presses the Notification
	public final void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
        try {
        	genieApplication.mDialogTitle = additionalData.getString("title");
        	genieApplication.mDialogMessage = message;
        	genieApplication.mDialogIntentAction = additionalData.getString("DialogIntentAction");
        	genieApplication.mDialogIntentUri = additionalData.getString("DialogIntentUri");
        	genieApplication.mDialogForceIntent = additionalData.getBoolean("DialogForceIntent");
        	
			mActivityForDialog.showDialog(1);
            
            if (isActive) {
            	if (genieApplication.mVibrator != null) {
            		genieApplication.mVibrator.vibrate(100L);
            	}
            }
        } catch (Exception e) {
        	Log.w("genie", "notificationOpened() got "+e.toString());
        	genieApplication.ClearDialog();
        }
    }
}
