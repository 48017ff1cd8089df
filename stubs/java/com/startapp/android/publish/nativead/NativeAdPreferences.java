// Stand-in for the StartApp native ad request options (com.startapp.android.publish.nativead).
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {
}
