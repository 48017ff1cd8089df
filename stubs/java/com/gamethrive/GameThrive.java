// Stand-in for the GameThrive push notification SDK (com.gamethrive). It keeps the handler that the
// push service calls when a message is opened, and logs the tags and life cycle it is given.
package com.gamethrive;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class GameThrive {
	private final NotificationOpenedHandler mHandler;

	public GameThrive(Activity activity, String senderId, String appId, NotificationOpenedHandler handler) {
		mHandler = handler;
		Log.i("GameThrive", "init " + appId);
	}

	public void sendTags(JSONObject tags) {
		Log.i("GameThrive", "tags " + tags);
	}

	public void onPaused() {
		Log.i("GameThrive", "paused");
	}

	public void onResumed() {
		Log.i("GameThrive", "resumed");
	}
}
