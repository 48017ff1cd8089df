/*
 * Tests the billing path end to end: Corona events sent to IconGridCorona ask for theme prices or
 * start a purchase, and the grid's reply is read back from the events recorded for Corona. A
 * purchase opens IAB_initiator. The test then answers the Play Store request that IAB_initiator
 * started, using the shadow's last intent-sender request. The first test runs under the default
 * Start.Phone application, where purchases come back unpaid. The second runs under PaidPhone,
 * whose billing service records the developer payload so that purchase data can be built with a
 * matching or a foreign payload.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.LocalBillingService;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.Utilities;

import java.util.Hashtable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Theme prices and purchases through the Play Store's billing service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Phone.class)
public class BillingTest {
	/** Test code alone sets the Play Store to paid: the purchase screen comes back with a purchase. */
	static final class PaidPlayStore extends LocalBillingService {
		/**
		 * The developer payload from the latest getBuyIntent call; it stays null until a purchase
		 * has been started.
		 */
		String mPayload;

		PaidPlayStore(Context context) { super(context); }

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// The payload is recorded before delegating, so the bundle the app receives is the
			// base service's own.
			mPayload = developerPayload;
			return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
		}
	}

	public static final class PaidPhone extends genieApplication {
		/**
		 * Static so the test method can reach the instance created in onCreate; it is replaced
		 * each time this application is created.
		 */
		static PaidPlayStore sPlayStore;

		@Override
		public void onCreate() {
			// Registration happens before super.onCreate(), so the base start-up already runs with
			// this paid service; the same assignment keeps it in sPlayStore for the assertions.
			Start.registerPlayStore(this, sPlayStore = new PaidPlayStore(this));
			super.onCreate();
		}
	}

	/**
	 * Builds a set-up grid for purchase commands. It marks settings as just read and sets the
	 * all-themes subscription SKU first, then waits for the billing helper.
	 */
	private IconGridCorona grid() throws Exception {
		genieApplication.mTimeSettingsReadSuccessfully = System.currentTimeMillis();
		genieApplication.mSKU_forAllThemesSubcription = "com.brivolix.launcher.allthemes_sub";
		// Waits for the billing helper to exist before the grid is built, since the price and
		// purchase commands below use it.
		Start.waitFor(() -> genieApplication.mIabHelper != null);
		return Robolectric.buildActivity(IconGridCorona.class).setup().get();
	}

	/** startPurchaseFlow opens IAB_initiator, which starts the Play Store's purchase screen. */
	private IAB_initiator purchase(IconGridCorona grid, String sku) {
		// Sends the command the way the Corona side would; the Hashtable from Start.command
		// carries the sku.
		grid.mCoronaUtils.onReceivedCoronaEvent(grid.mMainView, Start.command("startPurchaseFlow", "sku", sku));
		Intent opened = shadowOf(grid).getNextStartedActivity();
		// Fails unless the grid's next started activity is IAB_initiator.
		assertEquals(IAB_initiator.class.getName(), opened.getComponent().getClassName());
		// Built with the very intent the grid started, so IAB_initiator receives the sku the grid
		// put in it.
		return Robolectric.buildActivity(IAB_initiator.class, opened).setup().get();
	}

	private static void answer(IAB_initiator iab, int resultCode, Intent data) {
		// The last intent-sender request is the purchase screen that IAB_initiator launched. Its
		// request code is passed back unchanged so that the result reaches the handler waiting for
		// that code.
		ShadowActivity.IntentSenderRequest request = shadowOf(iab).getLastIntentSenderRequest();
		shadowOf(iab).callOnActivityResult(request.requestCode, resultCode, data);
	}

	@Test
	public void themePricesComeFromThePlayStoreAndAnUnpaidPurchaseEndsCancelled() throws Exception {
		IconGridCorona grid = grid();
		Hashtable<Double, String> themes = new Hashtable<Double, String>();
		String[] names = { "com.example.theme.neon", "com.example.theme.wood", "com.example.theme.ice", "com.example.theme.lava", "com.example.theme.gone" };
		// Corona arrays arrive as tables keyed by doubles, so index 0 becomes key 0.0 for
		// "com.example.theme.neon", up to 4.0 for "com.example.theme.gone".
		for (int i = 0; i < names.length; i++) themes.put((double) i, names[i]);
		grid.mCoronaUtils.onReceivedCoronaEvent(grid.mMainView, Start.command("queryGooglePlayForIAPThemeInfo", "themesArray", themes));
		// Waits for the subscription reply, which the check at the end of this block shows as a
		// separate event.
		Start.waitFor(() -> PreparedGrid.last("subscriptionStatus") != null);
		// Every price sits in the one event whose payload holds the neon key.
		JSONObject prices = PreparedGrid.last("com.example.theme.neon");
		assertEquals("$0.99 free deal kill", prices.getString(names[0]) + " " + prices.getString(names[1]) + " "
				+ prices.getString(names[2]) + " " + prices.getString(names[3]));
		// A SKU the Play Store does not price is left out of the reply.
		assertFalse(prices.has("com.example.theme.gone"));
		// Without a paid subscription, the status is false, next to its price.
		assertEquals("{\"subscriptionPrice\":\"$3.99\",\"subscriptionStatus\":false}", PreparedGrid.last("subscriptionStatus").toString());

		IAB_initiator iab = purchase(grid, "com.example.theme.neon");
		// A cancelled purchase screen returns no data intent.
		answer(iab, Activity.RESULT_CANCELED, null);
		assertTrue(Start.coronaEvents().contains("toast {\"msg\":\"Purchase canceled\"}"));
		assertTrue(iab.isFinishing());
	}

	@Test
	@Config(application = PaidPhone.class)
	public void aPaidPurchaseCountsOnlyWithThePayloadTheAppGave() throws Exception {
		IconGridCorona grid = grid();
		IAB_initiator iab = purchase(grid, "com.example.theme.wood");
		// The payload is the sku, a slash and the advertising id, e.g. "com.example.theme.wood/"
		// followed by Utilities.mAdvertisingId.
		assertEquals("com.example.theme.wood/" + Utilities.mAdvertisingId, PaidPhone.sPlayStore.mPayload);
		// Response code 0 with a payload made for another user: the purchase must not be reported
		// as successful.
		answer(iab, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
				"{\"orderId\":\"1\",\"productId\":\"com.example.theme.wood\",\"developerPayload\":\"com.example.theme.wood/someone-else\"}"));
		assertFalse(Start.coronaEvents().contains("toast {\"msg\":\"Purchase successful\"}"));

		// A fresh initiator for the same sku; its answer echoes the recorded payload, so both
		// success events follow.
		iab = purchase(grid, "com.example.theme.wood");
		answer(iab, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
				"{\"orderId\":\"2\",\"productId\":\"com.example.theme.wood\",\"developerPayload\":\"" + PaidPhone.sPlayStore.mPayload + "\"}"));
		assertTrue(Start.coronaEvents().contains("toast {\"msg\":\"Purchase successful\"}"));
		assertTrue(Start.coronaEvents().contains("notifySkuPurchased {\"sku\":\"com.example.theme.wood\"}"));
	}
}
