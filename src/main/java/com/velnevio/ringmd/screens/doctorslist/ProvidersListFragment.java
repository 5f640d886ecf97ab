/*
 * Sets up the shared providers list either for the directory screen or for a search result. Both
 * factories store the user and a role; onCreate copies them into fields inherited from
 * BaseProvidersListFragment. A search instance also supplies preloaded providers and sets the
 * search flag. Outside search mode, a default sort and list type are filled in when unset.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ProvidersListFragment extends BaseProvidersListFragment {
    private User user;
    private boolean showInstantCallBanner;

    /**
     * Directory factory. It stores no provider list and no search flag, so onCreate gets null
     * providers and skipInitialLoad false.
     */
    public static ProvidersListFragment newInstance(User user, String userRole, int countryId) {
        ProvidersListFragment fragment = new ProvidersListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("X_USER", user);
        bundle.putString("role", userRole);
        bundle.putInt("country_id", countryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            user = (User) bundle.getParcelable("X_USER");
            searchBy = bundle.getString("role");
            countryId = bundle.getInt("country_id");
            providers = bundle.getParcelableArrayList("X_PROVIDER_LIST");
            skipInitialLoad = bundle.getBoolean("X_IS_SEARCH_MODE", false);
        }
        // The instant-call banner row shows only when instant call is available, the user is a
        // patient, and the list shows doctors (case-insensitive).
        showInstantCallBanner = BaseActivity.isInstantCallAvailable()
                && Patient.isPatient(user)
                && "doctor".equalsIgnoreCase(searchBy);
        // Search instances keep sortBy and listType as they are. Other instances get best_match
        // and all, but only where nothing has set them yet.
        if (!skipInitialLoad) {
            if (sortBy == null) {
                sortBy = "best_match";
            }
            if (listType == null) {
                listType = "all";
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.providers_list_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // Stores the layout's empty-state TextView in the inherited emptyView field.
            emptyView = (TextView) v.findViewById(R.id.empty);
        }
        return v;
    }

    @Override
    protected String getScreenName() {
        return "Directory page";
    }

    @Override
    protected boolean showsInstantCallBanner() {
        return showInstantCallBanner;
    }

    /**
     * results is cast to ArrayList for the bundle, so callers must pass an ArrayList instance or
     * the cast throws. The true search flag makes onCreate skip the default sort and list type.
     */
    public static ProvidersListFragment newSearchInstance(User user, String searchRole, List<Provider> results) {
        ProvidersListFragment fragment = new ProvidersListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("X_USER", user);
        bundle.putString("role", searchRole);
        bundle.putParcelableArrayList("X_PROVIDER_LIST", (ArrayList) results);
        bundle.putBoolean("X_IS_SEARCH_MODE", true);
        fragment.setArguments(bundle);
        return fragment;
    }
}
