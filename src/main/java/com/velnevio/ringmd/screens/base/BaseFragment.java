/*
 * Base fragment that forwards loading and error UI to a hosting BaseActivity, can log one
 * page-view analytics event when it is created, and hands itself to the application's leak watcher
 * when it is destroyed. hideLoading and showErrorDialog act only when stillShowing() holds and the
 * host is a BaseActivity. showNonCancelableLoading checks only the host type. When a check fails,
 * the call is dropped without any error.
 */
package com.velnevio.ringmd.screens.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.AnalyticsTracker;

import com.velnevio.ringmd.application.RingApplication;

import java.util.HashMap;

public class BaseFragment extends Fragment {

    protected void hideLoading(){
        if (this.stillShowing() && this.getActivity() instanceof BaseActivity){
            ((BaseActivity)this.getActivity()).hideLoading();
        }
    }

    /**
     * The default is the runtime class's simple name, so a subclass named ProfileFragment reports
     * "ProfileFragment" as the "Page name" parameter in trackPageView.
     */
    protected String getScreenName(){
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Tracking is opt-in because shouldTrackPageView returns false here. A subclass that
        // overrides it logs one "View page" event on each onCreate, including when the fragment is
        // recreated.
        if (shouldTrackPageView()){
            this.trackPageView();
        }
    }

    protected void showErrorDialog(String title, String message, boolean shouldLogout){
        if (this.stillShowing() && this.getActivity() instanceof BaseActivity){
            ((BaseActivity)this.getActivity()).showErrorDialog(title, message, shouldLogout);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The component can be null when no watcher is configured, so it is only asked to watch
        // this fragment when one exists.
        com.squareup.leakcanary.RefWatcher refWatcher = RingApplication.Companion.getComponent();
        if (null != refWatcher){
            refWatcher.watch(this);
        }
    }

    protected void trackPageView(){
        HashMap<String, String> parameters = AnalyticsTracker.newParamMap();
        parameters.put("Page name", this.getScreenName());
        AnalyticsTracker.logEventWithParams("View page", parameters);
    }

    protected void showNonCancelableLoading(){
        // Passing false asks the activity for a loading indicator the user cannot cancel.
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getActivity()).showCancelableLoading(false);
        }
    }

    /**
     * True only when the fragment has an activity, that activity is not finishing, and the
     * fragment is added and not detached.
     */
    public boolean stillShowing(){
        return (null != this.getActivity() && !this.getActivity().isFinishing()
                && this.isAdded() && !this.isDetached());
    }

    protected boolean shouldTrackPageView(){
        return false;
    }
}
