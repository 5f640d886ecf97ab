package com.velnevio.ringmd.screens.doctorslist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

/**
 * Directory search by keyword ("keyword"), matched on "search_by" and narrowed by the country,
 * language and sort extras. Each submitted keyword is kept as a recent search suggestion, and a
 * picked suggestion comes back as a search intent.
 */
public class GeneralSearchActivity extends BaseActivity {
    private SearchDoctorListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_frame);
        setTitle(R.string.drawer_directory);
        listFragment = SearchDoctorListFragment.newInstance();
        listFragment.filter = getIntent().getStringExtra("keyword");
        String searchBy = getIntent().getStringExtra("search_by");
        listFragment.setMatchBy(searchBy != null ? searchBy : "name");
        String sortBy = getIntent().getStringExtra("sort_by");
        listFragment.setFilters(getIntent().getIntExtra("country_id", -1), getIntent().getIntExtra("language_id", -1),
                getIntent().getIntExtra("specialty_id", -1), -1, sortBy != null ? sortBy : "best_match");
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, listFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_doctor, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        searchView.setQuery(listFragment.filter, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    private void search(String query) {
        new SearchRecentSuggestions(this, "com.velnevio.ringmd.provider.DoctorSuggestionsProvider", 1)
                .saveRecentQuery(query, null);
        listFragment.filter = query;
        listFragment.reload();
    }
}
