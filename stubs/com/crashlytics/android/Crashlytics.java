// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: Fabric.with takes it
// and nothing is reported.
package com.crashlytics.android;

public class Crashlytics {
}
