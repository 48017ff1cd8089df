// Stand-in for the Corona engine's environment (com.ansca.corona): the runtime listeners and the
// documents folder that the engine's scripts read (under the app's files folder).
package com.ansca.corona;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
	static final List<CoronaRuntimeListener> sListeners = new CopyOnWriteArrayList<CoronaRuntimeListener>();
	static final CoronaRuntime sRuntime = new CoronaRuntime();

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		sListeners.add(listener);
	}

	public static File getDocumentsDirectory(Context context) {
		File dir = new File(context.getFilesDir(), "coronaResources/documents");
		dir.mkdirs();
		return dir;
	}
}
