// Stand-in for GameThrive's callback interface (com.gamethrive), called when a push message is opened.
package com.gamethrive;

import org.json.JSONObject;

public interface NotificationOpenedHandler {
	void notificationOpened(String message, JSONObject additionalData, boolean isActive);
}
