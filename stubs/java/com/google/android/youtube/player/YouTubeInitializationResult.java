/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player), which no registry serves.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * Only SERVICE_MISSING exists here; the library's enum has many more results, SUCCESS among
     * them.
     */
    SERVICE_MISSING
}
