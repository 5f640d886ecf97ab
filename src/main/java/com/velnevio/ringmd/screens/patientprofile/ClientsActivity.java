/*
 * Lists a provider's people in a tab pager. Doctors get two tabs, the patients list and
 * consultations. Everyone else gets a single clients tab with the tab strip hidden. tabTitles sets
 * both the page count and the titles. A boolean intent extra keyed by a tab's title text selects
 * the starting tab. The inner adapter creates ClientsFragment or AppointmentListFragment per
 * position and records each instantiated fragment by position.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.FontManager;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentListFragment;

public class ClientsActivity extends DrawerActivity {
	/**
	 * Built in onCreate before the adapter is set, because the adapter reads its length and
	 * entries.
	 */
	private String[] tabTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clients_layouts);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab);
		FontManager.INSTANCE.applyFontToTabs(tabLayout, "OpenSans-Semibold.ttf");
		if (Provider.isDoctor(user)) {
			setTitle(R.string.drawer_patients);
			tabTitles = new String[]{getString(R.string.drawer_patients), getString(R.string.consultations)};
		} else {
			setTitle(R.string.drawer_clients);
			tabTitles = new String[]{getString(R.string.drawer_clients)};
			tabLayout.setVisibility(View.GONE);
		}
		pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

		tabLayout.setupWithViewPager(pager);

		// Open the tab whose title was passed as a boolean extra
		for (int i = tabTitles.length - 1; i >= 0; i--) {
			if (getIntent().getBooleanExtra(tabTitles[i], false)) {
				pager.setCurrentItem(i);
				break;
			}
		}
	}

	private class TabPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Filled with whatever fragment instantiateItem returns for a position, and overwritten
		 * when that position is instantiated again.
		 */
		private final SparseArray<BaseFragment> fragmentCache = new SparseArray<>();

		TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseFragment fragment;

			if (Provider.isPractitioner(user)) {
				fragment = (ClientsFragment) super.instantiateItem(container, position);
				fragmentCache.put(position, fragment);
			} else {
				if (position == 0) {
					fragment = (ClientsFragment) super.instantiateItem(container, position);
					fragmentCache.put(position, fragment);
				} else {
					fragment = (AppointmentListFragment) super.instantiateItem(container, position);
					fragmentCache.put(position, fragment);
				}
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int i) {
			// Practitioners get ClientsFragment at every position. Others get ClientsFragment at 0
			// and AppointmentListFragment after that.
			if (Provider.isPractitioner(user)) {
				return new ClientsFragment();
			} else {
				if (i == 0) {
					return new ClientsFragment();
				}
			}

			return new AppointmentListFragment();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Because getCount equals tabTitles.length, positions are already in range, and the
			// modulo never wraps here.
			return tabTitles[position % tabTitles.length];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}
	}
}
