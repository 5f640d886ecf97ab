/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which no registry serves. Crash
 * reporting is not rebuilt: it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
