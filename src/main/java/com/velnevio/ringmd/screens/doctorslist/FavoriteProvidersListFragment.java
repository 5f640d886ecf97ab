/*
 * Favorites list: before the base onCreate-driven setup loads anything, it defaults the sort to
 * best match and the list type to favorites, so the base fragment requests the favorite list and
 * picks favorite empty-state texts; it also binds the empty view after the base view is built.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnevio.ringmd.evideodoc.R;

public class FavoriteProvidersListFragment extends BaseProvidersListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills values not already set, so a sort or list type assigned earlier is kept.
        if (sortBy == null) {
            sortBy = "best_match";
        }
        if (listType == null) {
            listType = "favorite";
        }
    }

    @Override
    protected String getScreenName() {
        return "Favorites list page";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // Set after the base onCreateView, which may already have tried to show the empty
            // state while emptyView was still null.
            emptyView = v.findViewById(R.id.empty);
        }
        return v;
    }

    @Override
    public int getLayoutId() {
        return R.layout.providers_list_layout;
    }
}
