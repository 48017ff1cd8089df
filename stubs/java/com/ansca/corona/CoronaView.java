// Stand-in for the Corona engine's view (com.ansca.corona), which draws the icon grid from its Lua
// scripts. The engine and the scripts are not rebuilt: this view logs each event the app sends it
// (tag "CoronaView": name and payload) and tells the runtime listeners of its life cycle.
package com.ansca.corona;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.Hashtable;

public class CoronaView extends View {
	public interface CoronaEventListener {
		Object onReceivedCoronaEvent(CoronaView view, Hashtable<Object, Object> event);
	}

	private CoronaEventListener mListener;

	public CoronaView(Context context) {
		super(context);
	}

	public void init(String scriptDirectory) {
		Log.i("CoronaView", "init " + scriptDirectory);
		for (CoronaRuntimeListener l : CoronaEnvironment.sListeners) l.onLoaded(CoronaEnvironment.sRuntime);
		for (CoronaRuntimeListener l : CoronaEnvironment.sListeners) l.onStarted(CoronaEnvironment.sRuntime);
	}

	public void setCoronaEventListener(CoronaEventListener listener) {
		mListener = listener;
	}

	public void sendEvent(Hashtable<Object, Object> event) {
		Object payload = event.get("payload");
		Log.i("CoronaView", event.get("name") + (payload == null ? "" : " " + payload));
	}

	public void pause() {
		for (CoronaRuntimeListener l : CoronaEnvironment.sListeners) l.onSuspended(CoronaEnvironment.sRuntime);
	}

	public void resume() {
		for (CoronaRuntimeListener l : CoronaEnvironment.sListeners) l.onResumed(CoronaEnvironment.sRuntime);
	}
}
