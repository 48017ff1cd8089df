// Stand-in for the StartApp ad SDK's ad base class (com.startapp.android.publish). No ad service is
// rebuilt.
package com.startapp.android.publish;

public class Ad {
}
