/*
 * Shows coach-mark overlays on an activity's decor view and remembers, per key, which ones were
 * shown in a private SharedPreferences file. Callers can check hasShowed(key) before calling
 * createAndShowCoachMark and can reset all flags with clear. One shared instance is created lazily
 * under a lock.
 */
package com.velnevio.ringmd.customview.coachmark;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CoachMarkManager {
	private static final String PREF_NAME = "com.velnevio.ringmd.customview.coachmark";
	
	private static CoachMarkManager instance;
	private static final Object singletonLock = new Object();
	
	/**
	 * Only the context from the first call is used; later calls return the same instance and
	 * ignore their context.
	 */
	public static CoachMarkManager getInstance(Context appContext) {
		synchronized (singletonLock) {
			if (instance == null) {
				instance = new CoachMarkManager(appContext);
			}
			
			return instance;
		}
	}
	
	private SharedPreferences coachMarkPref;
	
	private CoachMarkManager(Context context) {
		coachMarkPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public void clear() {
		coachMarkPref.edit().clear().apply();
	}
	
	public CoachMarkView createAndShowCoachMark(Activity activity, List<Highlight> highlights, String key, CoachMarkView.CoachMarkListener eventListener) {
		View decorView = activity.getWindow().getDecorView();
		CoachMarkView retVal = null;
		
		if (decorView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) decorView;
			
			retVal = new CoachMarkView(activity);
			retVal.setEventListener(eventListener);
			retVal.setHighlights(highlights);
			
			retVal.show(parent);
			
			// The key is marked only after the overlay is attached; if the decor view is not a
			// ViewGroup, the method returns null and hasShowed stays false for that key.
			coachMarkPref.edit().putBoolean(key, true).apply();
		}
		
		return retVal;
	}
	
	public boolean hasShowed(String key) {
		// Keys that were never stored, or were removed by clear, read as false.
		return coachMarkPref.getBoolean(key, false);
	}
}
