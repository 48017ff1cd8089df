// Stand-in for the GameThrive push notification SDK (com.gamethrive). No push service is rebuilt: it
// logs the tags and life cycle it is given.
package com.gamethrive;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class GameThrive {
	public GameThrive(Activity activity, String senderId, String appId, NotificationOpenedHandler handler) {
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
