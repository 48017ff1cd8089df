// Stand-in for the Crashlytics crash reporter (com.crashlytics.android), handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
	@Override
	public String toString() {
		return "Crashlytics";
	}
}
