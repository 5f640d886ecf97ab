/*
 * Shows one list of requests taken from the launching intent, using the fragment type that matches
 * the user's role. Only the "requested" state, for a practitioner or a doctor, yields a fragment.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.ArrayList;

public class ListRequestsActivity extends BaseActivity
{
    private ArrayList<Request> requests;
    /**
     * Overwritten in onCreate by the X_REQUEST_STATE extra.
     */
    private String requestState = "accepted";

    public Fragment createFragment(String requestState, ArrayList<Request> requests)
    {
        // requestState must not be null, since equals is called on it. Any other state, or another
        // role, returns null, and the title is set only for "requested".
        if (requestState.equals("requested"))
        {
            setTitle(R.string.unscheduled);
            if (Provider.isPractitioner(user))
                return RequestListFragment2.newInstance("requested", requests, true);
            else if (Provider.isDoctor(user))
                return RequestListFragment.newInstanceWithRequests("requested", requests, true);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_requests);

        Intent intent = getIntent();
        requests = intent.getParcelableArrayListExtra("X_LIST_REQUEST");
        requestState = intent.getStringExtra("X_REQUEST_STATE");

        // The fragment shows the requests passed in X_LIST_REQUEST rather than loading them by
        // position.
        Fragment fragment = createFragment(requestState, requests);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }
}
