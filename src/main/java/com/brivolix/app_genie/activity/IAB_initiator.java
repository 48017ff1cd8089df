/*
 * Runs one in-app billing purchase for the SKU in genieApplication.mCurrentSKU, then closes
 * itself. onCreate only builds the purchase-finished listener. onResume starts the flow on the
 * shared genieApplication.mIabHelper, choosing the "subs" or "inapp" item type and sending the SKU
 * joined to Utilities.mAdvertisingId as the payload. onActivityResult hands the billing result to
 * the helper and then finishes the activity. The listener checks the returned payload against that
 * same SKU/advertising-id string before it reports the purchase to Corona and AppsFlyer.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.iap_utils.IabHelper;
import com.brivolix.app_genie.iap_utils.IabResult;
import com.brivolix.app_genie.iap_utils.Purchase;
import com.brivolix.app_genie.util.Corona;
import com.brivolix.app_genie.util.Utilities;

public class IAB_initiator extends Activity
{
	/**
	 * Gates only the verbose logs; error logs and the success log are written regardless.
	 */
	private static boolean DEBUGGING = false;	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Built in onCreate so the listener exists before onResume passes it to
		// launchPurchaseFlow.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
		   @Override
		   public final void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		   {
		       if (DEBUGGING) Log.d("genie", "Purchase finished: " + result + ", purchase: " + purchase);
		
		       // If the shared helper has been cleared, the result is dropped without any toast or
		       // Corona notification.
		       if (genieApplication.mIabHelper == null) return;
		
		       // Only response 7 (Corona is told mCurrentSKU is purchased) and -1005 (a cancel
		       // event and a toast) give the user feedback; any other failure is only logged.
		       if (!result.isSuccess()) 
		       {
		    	   Log.e("genie", "Error purchasing. Got result.isFailure(): " + result);
		    	   
		    	   // 7: item already owned
		    	   if (result.getResponse()==7)
		    	   {
		    		   Corona.notifySkuPurchased(genieApplication.mCurrentSKU);
		    		   Corona.toast("Purchase successful. No charge because already owned.");
		    	   }
		    	   // -1005: user cancelled
		    	   else if (result.getResponse()==-1005)
		    	   {
		    		   AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "Canceled Purchase", "");
		   			   Corona.toast("Purchase canceled");
		    	   }
		
		           return;
		       }
		       // Rebuilds the payload the same way onResume did, e.g. SKU "X" with advertising id
		       // "id1" gives "X/id1". If the advertising id changed between launch and result, the
		       // check fails and the purchase is neither toasted nor reported to Corona.
		       if (!purchase.getDeveloperPayload().equals(
		    		   purchase.getSku()              + "/" +
		    		   Utilities.mAdvertisingId))
		       { 
		           Log.e("genie", "Error verifying purchase. Authenticity verification failed because our payload didn't match");
		           return;
		       }
		
		       Log.d("genie", "Purchase successful of " + purchase.getSku());
		       Corona.toast("Purchase successful");
		    	   
		       // The plan number comes from which all-themes subscription SKU the application has
		       // configured, not from the SKU just bought; it stays 0 when none of the four
		       // strings match.
		       int subscriptionPlan=0;
		       if (genieApplication.mSKU_forAllThemesSubcription.equals("com.brivolix.launcher.allthemes_sub")) 
		    	   subscriptionPlan=1;
		       if (genieApplication.mSKU_forAllThemesSubcription.equals("com.brivolix.launcher.allthemes_sub2")) 
		    	   subscriptionPlan=2;
		       if (genieApplication.mSKU_forAllThemesSubcription.equals("com.brivolix.launcher.allthemes_sub3")) 
		    	   subscriptionPlan=3;
		       if (genieApplication.mSKU_forAllThemesSubcription.equals("com.brivolix.launcher.allthemes_sub4"))
		    	   subscriptionPlan=4;  
		    	   
		       // Branches on mCurrentSKU rather than purchase.getSku(); a single-theme purchase
		       // still carries the plan number in the event name, e.g. plan 2 sends
		       // "UnlockedTheme2".
		       if (!genieApplication.mCurrentSKU.contains("allthemes"))
		       {
		    	   AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "UnlockedTheme"+subscriptionPlan, "0.99");
		       }
		       else
		       {
		    	   // Only plans 1 to 4 send an event, so an all-themes purchase with plan 0
		    	   // reports nothing to AppsFlyer.
		    	   if (subscriptionPlan == 1) AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "UnlockedAllThemes1", "11.97");
		    	   if (subscriptionPlan == 2) AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "UnlockedAllThemes2", "29.97");
		    	   if (subscriptionPlan == 3) AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "UnlockedAllThemes3", "5.97");	
		    	   if (subscriptionPlan == 4) AppsFlyerLib.sendTrackingWithEvent((Activity)IAB_initiator.this, "UnlockedAllThemes4", "2.97");
		       }
		    	   
		       // A single theme is reported by the SKU the purchase returned; an all-themes
		       // purchase only switches the subscription status on.
		       if (!genieApplication.mCurrentSKU.contains("allthemes"))
		       {
		           Corona.notifySkuPurchased(purchase.getSku());
		       }
		       else
		       {
		    	   Corona.notifyThemeSubscriptionStatus(true);
		       }
		   }
		};
	}
		
	
	@Override
	public void onResume()
	{
		super.onResume();
        
    	// onResume runs every time the activity comes to the front, so without a helper the
    	// activity closes immediately instead of launching a flow.
    	if (genieApplication.mIabHelper == null) 
    	{ 
    		finish(); 
    		return; 
    	}
		
		// Any SKU containing "_sub", such as "com.brivolix.launcher.allthemes_sub2", is bought as
		// a subscription; everything else is bought as a one-time in-app item.
		if ( genieApplication.mCurrentSKU.contains("_sub") )
		{
			genieApplication.mIabHelper.launchPurchaseFlow(this, genieApplication.mCurrentSKU, "subs", mPurchaseFinishedListener, genieApplication.mCurrentSKU+"/"+Utilities.mAdvertisingId); // payload is the SKU and the advertising id
	    } 
		else
		{
			genieApplication.mIabHelper.launchPurchaseFlow(this, genieApplication.mCurrentSKU, "inapp", mPurchaseFinishedListener, genieApplication.mCurrentSKU+"/"+Utilities.mAdvertisingId);      
	    }
	}

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		// Without a helper the result cannot be interpreted, so the activity just closes.
		if (genieApplication.mIabHelper == null) 
		{ 
			finish(); 
		}
		else
		{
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
	            if (DEBUGGING) Log.d("genie", "onActivityResult handled by IABUtil.");
	        }
	        
	        if (DEBUGGING) Log.d("genie", "IAB_initiator.onActivityResult() calling finish()");
	        
	        // Finishes whether or not the helper handled the result, so one activity result always
	        // ends this purchase screen.
	        finish();
		}
	}
}
