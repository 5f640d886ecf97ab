/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit host, which no registry
 * serves. Crash reporting is not rebuilt: with() starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
