/*
 * Drawer side menu that builds a role-dependent list of navigation entries, shows the signed-in
 * user's name and avatar in a list header, and switches top-level screens when an entry is tapped.
 * onCreate reads the user and shared managers, onCreateView wires the header, optional sub menu
 * and (for doctors) the availability switch, then setupMenu fills menuTypes and the adapter in
 * matching order. A tap flows onItemClick, onMenuItemSelected, then an open method that starts the
 * target with CLEAR_TOP, finishes the current activity unless it is the home one, and logs an
 * analytics event. A local broadcast receiver rebuilds the menu on sign-in and redraws the header
 * on user updates until onDestroyView unregisters it.
 */
package com.velnevio.ringmd.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.listener.InstantRequestListener;
import app.listener.ProgressListener;
import app.listener.RealtimeEventManager;
import app.util.AnalyticsTracker;
import app.util.FontManager;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.ConsultationReportsActivity;
import com.velnevio.ringmd.screens.conversation.ConversationsActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallDoctorActivity;
import com.velnevio.ringmd.screens.patientprofile.ClientsActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Drawer Menu fragment. Manage main drawer menu with items and other actions
 *
 */

public class DrawerMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		ProgressListener, CompoundButton.OnCheckedChangeListener, InstantRequestListener {
	/**
	 * Read from SessionManager in onCreate and replaced by userReceiver on sign-in or user update;
	 * its role decides the menu layout, the header and which analytics event name each open method
	 * logs.
	 */
	private User user;
	private AvatarView avatarView;
	private TextView nameView;
	private ListView menuList;
	private SwitchCompat availabilitySwitch;
	private MenuAdapter menuAdapter;
	private DrawerLayout drawerLayout;
	/**
	 * Doctors register this fragment on it as network and instant request listener, and the
	 * availability switch sends subscription changes through it.
	 */
	private RealtimeEventManager availabilityManager;
	private TextView earningsView;
	private ImageView refreshIcon;
	private Animation refreshAnimation;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One MENU_ type per visible entry, in the same order as the titles and icons handed to
	 * menuAdapter; index i here is list position i+1, because the header takes position 0.
	 */
	private int[] menuTypes;
	/***
	 * Creates a new drawer menu fragment.
	 */
	public static DrawerMenuFragment newInstance(){
		// Takes no arguments; all state comes from SessionManager and the host activity in
		// onCreate.
		return new DrawerMenuFragment();
	}

	/**
	 * Role "public" gets the guest text and a fixed drawable through the image loader; anyone else
	 * gets their name and setAvatar, which the loader then replaces only when the avatar string is
	 * an http or https URL.
	 */
	private void refreshUserHeader(){
		ImageLoader loader = ImageLoader.getInstance();
		DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();
		if("public".equals(user.getRole())){
			nameView.setText(R.string.using_as_guest);
			loader.displayImage("drawable://2131230814", avatarView, options);
		}else{
			nameView.setText(user.getName());
			avatarView.setAvatar(user);
			if(URLUtil.isNetworkUrl(user.getAvatar()))
				loader.displayImage(user.getAvatar(), avatarView, options);
		}
	}

	private void onMenuItemSelected(int item){
		// item is the index into menuTypes, not the list position, so a header tap arrives as -1
		// and returns here.
		if(item < 0 || item >= menuTypes.length) return;
		// A "public" user reaches sign-up for every entry except providers; when the layout has no
		// providers entry findMenuIndex gives -1, so every entry goes to sign-up.
		if("public".equals(user.getRole()) && item != findMenuIndex(MENU_PROVIDERS))
			IntentUtils.startSignUp(getActivity(), 0);
		else{
			switch (menuTypes[item]){
				case MENU_INSTANT_CALL:
					openInstantCall();
					break;
				case MENU_MESSAGES:
					openMessages();
					break;
				case MENU_APPOINTMENTS:
					openAppointments();
					break;
				case MENU_CALENDAR:
					openCalendar();
					break;
				case MENU_CONSULTATION_REPORTS:
					openConsultationReports();
					break;
				case MENU_CLIENTS:
					openClients();
					break;
				case MENU_PROVIDERS:
					openProviders();
					break;
				case MENU_SETTINGS:
					openSettings();
					break;
			}
		}
	}

	/**
	 * Chooses one of four layouts: instant doctor, provider, patient when
	 * BaseActivity.isInitialized() is true, and patient otherwise. The three arrays must keep the
	 * same length and order, since MenuAdapter sizes its badges from titles and onMenuItemSelected
	 * reads menuTypes with the same index. Each call builds a new adapter, so all badge counts
	 * start again at zero.
	 */
	private void setupMenu(){
		int[] titles;
		int[] icons;
		if(user.isInstantDoctor()){
			// Instant doctor: messages  appointments  reports  directory  settings
			menuTypes = new int[]{MENU_MESSAGES, MENU_APPOINTMENTS, MENU_CONSULTATION_REPORTS, MENU_PROVIDERS, MENU_SETTINGS};
			icons = new int[]{R.drawable.menu_messages, R.drawable.menu_calendar_appointments,
					R.drawable.menu_consultation_reports, R.drawable.menu_providers, R.drawable.menu_settings};
			titles = new int[]{R.string.drawer_messages, R.string.consultations, R.string.reports,
					R.string.drawer_directory, R.string.drawer_settings};
		}else if(Provider.isProvider(user)){
			// messages  patients/clients  providers  settings
			menuTypes = new int[]{MENU_MESSAGES, MENU_CLIENTS, MENU_PROVIDERS, MENU_SETTINGS};
			icons = new int[]{R.drawable.menu_messages, R.drawable.menu_clients, R.drawable.menu_providers, R.drawable.menu_settings};
			// Doctors and other providers share types and icons; only the second title differs,
			// patients versus clients.
			if(Provider.isDoctor(user))
				titles = new int[]{R.string.drawer_messages, R.string.drawer_patients, R.string.drawer_providers, R.string.drawer_settings};
			else
				titles = new int[]{R.string.drawer_messages, R.string.drawer_clients, R.string.drawer_providers, R.string.drawer_settings};
		}else{
			if(BaseActivity.isInitialized()){
				// messages  appointments  reports  directory  settings
				menuTypes = new int[]{MENU_MESSAGES, MENU_APPOINTMENTS, MENU_CONSULTATION_REPORTS, MENU_PROVIDERS, MENU_SETTINGS};
				icons = new int[]{R.drawable.menu_messages, R.drawable.menu_calendar_appointments,
						R.drawable.menu_consultation_reports,
						R.drawable.menu_providers, R.drawable.menu_settings};
				titles = new int[]{R.string.drawer_messages, R.string.drawer_appointments, R.string.consultation_reports,
						R.string.drawer_directory, R.string.drawer_settings};
			}else{
				// instant call  messages  appointments  reports  settings
				menuTypes = new int[]{MENU_INSTANT_CALL, MENU_MESSAGES, MENU_APPOINTMENTS, MENU_CONSULTATION_REPORTS, MENU_SETTINGS};
				icons = new int[]{R.drawable.ic_instant_call_phone, R.drawable.menu_messages,
						R.drawable.menu_calendar_appointments, R.drawable.menu_consultation_reports, R.drawable.menu_settings};
				titles = new int[]{R.string.instant_call, R.string.drawer_messages, R.string.drawer_appointments,
						R.string.consultation_reports, R.string.drawer_settings};
			}
		}

		// Setting a new adapter replaces the previous entries, which is how a sign-in broadcast
		// swaps the layout for the new user's role.
		menuAdapter = new MenuAdapter(getActivity(), titles, icons);
		menuList.setAdapter(menuAdapter);
		// Called here so a rebuild after sign-in also shows the new user's name and avatar.
		refreshUserHeader();
	}

	/**
	 * Every InstantRequestListener callback and onProgressUpdate funnel here; it has no body, so
	 * those events leave the menu unchanged.
	 */
	public void onDataChanged(){

	}

	public void onUserRefresh(){

	}

	/**
	 * Used only by closeDrawerDelayed after an item tap; onDestroyView clears it, so a recreated
	 * view needs it set again before taps can close the drawer.
	 */
	public void setDrawerLayout(DrawerLayout layout){
		drawerLayout = layout;
	}

	/***
	 * Refresh earnings
	 */
	private void refreshEarnings(){
		// The spinning icon is stopped on success and on failure, but only while the fragment is
		// still showing. The isRequestFinish flag is not used.
		refreshIcon.startAnimation(refreshAnimation);
		// The credit request's response string is shown as it arrives, with no formatting.
		ProviderApi.loadCredit(true, new RequestCallback<String>() {
			@Override
			public void onSuccess(String response, boolean isRequestFinish) {
				// Guards against the view having been destroyed while the request was in flight,
				// since onDestroyView nulls these views.
				if(stillShowing()){
					earningsView.setText(response);
					refreshIcon.clearAnimation();
				}
			}

			@Override
			public void onFailure(String errorText) {
				if(stillShowing()){
					Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG).show();
					refreshIcon.clearAnimation();
				}
			}
		});
	}

	/**
	 * Starts the reports screen unless it is already the host. The same steps recur in each open
	 * method: CLEAR_TOP start, finish the host unless it is the home activity, then log a page
	 * event.
	 */
	private void openConsultationReports(){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof ConsultationReportsActivity)) {
			Intent intent = new Intent(currentActivity, ConsultationReportsActivity.class);
			// With CLEAR_TOP, an instance of the target already in the task is brought forward and
			// the activities above it are removed, instead of another copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Consultation reports");
			// Event name depends on whether the user is a provider; the page name is fixed.
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);


		}
	}

	/**
	 * Opens ClientsActivity unless it is already the current activity.
	 */
	private void openClients(){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof ClientsActivity)) {
			// Built from getActivity(), the same object as currentActivity.
			Intent intent = new Intent(getActivity(), ClientsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Clients");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);


		}
	}

	/**
	 * Opens AppointmentsActivity unless it is already the current activity.
	 */
	private void openAppointments(){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof AppointmentsActivity)) {
			Intent intent = new Intent(currentActivity, AppointmentsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Appointments");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);
		}
	}

	private void openCalendar(){
		Activity currentActivity = getActivity();
		// No branch of setupMenu adds MENU_CALENDAR to menuTypes, so onMenuItemSelected reaches
		// this method only if a layout includes that type.
		if (!(currentActivity instanceof CalendarActivity)) {
			Intent intent = new Intent(currentActivity, CalendarActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Calendar");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);
		}
	}

	private void openProviders(){
		// The host is cast to DrawerActivity before the instanceof check.
		Activity currentActivity = (DrawerActivity)getActivity();
		if (!(currentActivity instanceof ProvidersActivity)) {
			Intent intent = new Intent(currentActivity, ProvidersActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			// Unlike the other open methods, the page name also depends on role: providers log
			// "Doctors", everyone else "Make an Appointment".
			if(Provider.isProvider(user)) {
				paramMap.put("Page", "Doctors");
				AnalyticsTracker.logEventWithParams("Open Provider Page", paramMap);
			}else{
				paramMap.put("Page", "Make an Appointment");
				AnalyticsTracker.logEventWithParams("Open Patient Page", paramMap);
			}
			
		}
	}

	private void openInstantCall(){
		Activity currentActivity = getActivity();
		// Providers and non-providers get different instant call screens and page names; each
		// branch checks only its own target class.
		if(Provider.isProvider(user)){
			if (!(currentActivity instanceof InstantCallDoctorActivity)) {
				Intent intent = new Intent(currentActivity, InstantCallDoctorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// Finish the current activity unless it is the home activity
				if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
					currentActivity.finish();
				}

				HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
				paramMap.put("Page", "Instant Ring");
				AnalyticsTracker.logEventWithParams("Open Provider Page", paramMap);
			}
		}else {
			if (!(currentActivity instanceof InstantCallCallerActivity)) {
				Intent intent = new Intent(currentActivity, InstantCallCallerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// Finish the current activity unless it is the home activity
				if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
					currentActivity.finish();
				}

				HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
				paramMap.put("Page", "Ring a provider now");
				AnalyticsTracker.logEventWithParams("Open Patient Page", paramMap);
			}
		}
	}

	private void openMessages(){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof ConversationsActivity)) {
			Intent intent = new Intent(currentActivity, ConversationsActivity.class);
			// Same start, finish and log steps as the other open methods, for the conversations
			// screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Messages");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);

		}
	}

	private void openSettings(){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof SettingsActivity)) {
			// Same start, finish and log steps as the other open methods, for the settings screen.
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}
			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Settings");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 90 stop here; every other code goes on to the base fragment.
		if(requestCode != 90)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch stays disabled until onProgress reports the new state and re-enables it;
		// checked asks for subscription 2, unchecked for 1.
		availabilitySwitch.setEnabled(false);
		availabilityManager.updateSubscription(isChecked ? 2 : 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ringmd_logo:
				// Opens a website URL from string resources through IntentUtils.
				IntentUtils.openUrl(getContext(), getString(R.string.ringmd_website));
				break;
			case R.id.name:
				// A name tap opens the basic information screen, an avatar tap the full profile.
				openProfile(true);
				break;
			case R.id.avatar:
				openProfile(false);
				break;
			case R.id.how_it_works_txt:
				// The "How it works" and blog links log a "View page" event before opening their
				// URL.
				HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
				paramMap.put("Page name", "How it works page");
				AnalyticsTracker.logEventWithParams("View page", paramMap);
				IntentUtils.openUrl(getContext(),
						RingApplication.getApiInformation().site.how_it_works_url);
				break;
			case R.id.blog_txt:
				paramMap = AnalyticsTracker.newParamMap();
				paramMap.put("Page name", "Blog page");
				AnalyticsTracker.logEventWithParams("View page", paramMap);
				IntentUtils.openUrl(getContext(), getString(R.string.blog_url));
				break;
			case R.id.img_earning_refresh:
				// Restarts the spinning icon and reloads credit on each tap.
				refreshEarnings();
				break;
			case R.id.pair_setting_txt:
				// Unlike the menu entries, this start uses no CLEAR_TOP and leaves the current
				// activity running; the extra is passed as true.
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("redirect_wearable", true);
				startActivity(intent);

				break;
			}

	}

	/**
	 * Logs the page event first, then starts the chosen screen. The guard checks only for
	 * ProfileActivity, so the basic information screen can be opened from any other host,
	 * including BasicInformationActivity itself.
	 */
	private void openProfile(boolean basicInformation){
		Activity currentActivity = getActivity();
		if (!(currentActivity instanceof ProfileActivity)) {
			HashMap<String, String> paramMap = AnalyticsTracker.newParamMap();
			paramMap.put("Page", "Profile");
			AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" :
					"Open Patient Page", paramMap);
			Intent intent;
			if(basicInformation)
				intent = new Intent(getActivity(), BasicInformationActivity.class);
			else
				intent = new Intent(getActivity(), ProfileActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finish the current activity unless it is the home activity
			if (!IntentUtils.getHomeActivityClass(currentActivity).isInstance(currentActivity)) {
				currentActivity.finish();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host is cast to BaseActivity; user may be null, and onCreateView then returns the
		// bare layout.
		BaseActivity activity = (BaseActivity)getActivity();
		user = SessionManager.getInstance(activity).getUser();
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		availabilityManager = RealtimeEventManager.getInstance(activity);
		if(Patient.isPatient(user)) {
			// Init wearable device manager.
			WearableDeviceManager.getInstance(getActivity());
		}
	}

	/**
	 * Registered at the end of onCreateView and unregistered in onDestroyView; broadcasts that
	 * arrive once stillShowing() is false are ignored.
	 */
	private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(stillShowing()) {
				switch (intent.getAction()) {
					case "com.velnevio.ringmd.ACTION_SIGNED_IN":
						user = SessionManager.getInstance(context).getUser();
						// Sign-in can change the role, so the whole menu is rebuilt, header
						// included.
						setupMenu();
						break;
					case "com.velnevio.ringmd.ACTION_USER_INFO_UPDATED":
						user = SessionManager.getInstance(context).getUser();
						// A user info update keeps the layout and only redraws name and avatar.
						refreshUserHeader();
						break;

				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_menu_layout, container, false);
		// With no signed-in user the layout is returned with no listeners, menu or receiver
		// attached.
		if(user == null) return view;
		view.setOnClickListener(this);
		menuList = (ListView)view.findViewById(R.id.menu_items);
		view.findViewById(R.id.ringmd_logo).setOnClickListener(this);
		// Inflated with menuList as parent for layout parameters but not attached; addHeaderView
		// below makes it list position 0.
		RelativeLayout headerView = (RelativeLayout)inflater.inflate(R.layout.drawer_menu_header, menuList, false);
		avatarView = (AvatarView)headerView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		nameView = (TextView)headerView.findViewById(R.id.name);
		nameView.setOnClickListener(this);
		// Patients see the sub menu only when site settings allow it; providers never do. Other
		// roles leave the container as the layout defines it.
		if(Patient.isPatient(user)) {
			// Set subMenu.
			if(RingApplication.getApiInformation().site.is_show_sub_menu_in_drawer()) {
				view.findViewById(R.id.sub_menu_container).setVisibility(View.VISIBLE);
				TextView howItWorkTxt = (TextView) view.findViewById(R.id.how_it_works_txt);
				howItWorkTxt.setOnClickListener(this);
				TextView blogTxt = (TextView) view.findViewById(R.id.blog_txt);
				blogTxt.setOnClickListener(this);
			} else {
				view.findViewById(R.id.sub_menu_container).setVisibility(View.GONE);
			}
		} else if(Provider.isProvider(user)) {
			view.findViewById(R.id.sub_menu_container).setVisibility(View.GONE);
		}
		// Added before setupMenu sets the adapter; ListView on older platform versions rejects
		// headers added after an adapter is set.
		menuList.addHeaderView(headerView);
		menuList.setOnItemClickListener(this);
		// Only doctors get the availability switch and the manager listeners; for other users
		// availabilitySwitch stays null.
		if(Provider.isDoctor(user)){
			view.findViewById(R.id.availability_frame).setVisibility(View.VISIBLE);
			availabilitySwitch = (SwitchCompat)view.findViewById(R.id.availability_switch);
			availabilitySwitch.setOnCheckedChangeListener(this);
			availabilityManager.addNetworkListener(this);
			availabilityManager.addInstantRequestListener(this);
		}
		setupMenu();
		// Both actions go to userReceiver through the local broadcast manager, so only broadcasts
		// sent inside this app reach it.
		IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
		filter.addAction("com.velnevio.ringmd.ACTION_SIGNED_IN");
		broadcastManager.registerReceiver(userReceiver, filter);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Views are released here, while the fragment itself may live on, so later callbacks must
		// check stillShowing() before touching them.
		super.onDestroyView();
		// Providers' network and instant request listeners are removed here, and the receiver
		// registered in onCreateView is unregistered.
		if(user != null && Provider.isProvider(user)) {
			availabilityManager.removeNetworkListener(this);
			availabilityManager.removeInstantRequestListener(this);
		}
		broadcastManager.unregisterReceiver(userReceiver);
		// Views are nulled so the fragment does not hold the destroyed view tree.
		avatarView = null;
		nameView = null;
		menuList = null;
		availabilitySwitch = null;
		menuAdapter = null;
		drawerLayout = null;
		earningsView = null;
		refreshIcon = null;
		refreshAnimation = null;
	}

	/**
	 * Waits 300 ms so the new screen can start before the drawer slides shut; the post goes
	 * through avatarView, and run checks stillShowing() in case the view was destroyed meanwhile.
	 */
	private void closeDrawerDelayed(){
		avatarView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(stillShowing())
					drawerLayout.closeDrawer(GravityCompat.START);
			}
		}, 300);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is header view
		onMenuItemSelected(position - 1);
		closeDrawerDelayed();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onProgress(int progress) {
		// The listener is removed so setChecked below does not call onCheckedChanged and send a
		// subscription update back to the manager.
		availabilitySwitch.setOnCheckedChangeListener(null);
		// Traced: 1 gives enabled and unchecked, 2 enabled and checked, 4 disabled and unchecked,
		// 5 disabled and checked.
		if(progress == 4 || progress == 5)
			availabilitySwitch.setEnabled(false);
		else
			availabilitySwitch.setEnabled(true);
		availabilitySwitch.setChecked(progress != 1 && progress != 4);
		availabilitySwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onProgressUpdate(int mode, long progress) {
		onDataChanged();
	}

	@Override
	public void onRequestReceived(InstantRequest request) {
		onDataChanged();
	}

	@Override
	public void onRequestsReceived(List<InstantRequest> requests) {
		onDataChanged();
	}

	@Override
	public void onRequestAssigned(InstantRequest request, User user) {
		onDataChanged();
	}

	@Override
	public void onRequestUpdated(InstantRequest request) {
		onDataChanged();
	}

	/**
	 *
	 * @param type type of menu item to find
	 * @return index of menu item in menu. Returns -1 if not found.
	 */
	public int findMenuIndex(int type){
		// Linear scan; returns the first match, and types do not repeat within a layout.
		for(int i = 0; i < menuTypes.length; i++){
			if(menuTypes[i] == type) return i;
		}
		return -1;
	}

	/**
	 * The messages entry shows the sum of unread messages and new requests, for example 3 and 2
	 * gives a badge of 5. Does nothing before the view is built or after it is destroyed.
	 */
	public void updateBadge(int unreadCount, int newRequestsCount){
		if(getActivity() == null || menuAdapter == null) return;
		int messagesIndex = findMenuIndex(MENU_MESSAGES);
		menuAdapter.setBadgeCount(messagesIndex, unreadCount + newRequestsCount);
	}

	/**
	 * These are entry types, not positions; where a type appears depends on which layout setupMenu
	 * chose.
	 */
	private final static int MENU_INSTANT_CALL = 0;
	private final static int MENU_MESSAGES = 1;
	private final static int MENU_APPOINTMENTS = 2;
	private final static int MENU_CONSULTATION_REPORTS = 3;
	private final static int MENU_CALENDAR = 4;
	private final static int MENU_CLIENTS = 5;
	private final static int MENU_PROVIDERS = 6;
	private final static int MENU_SETTINGS = 7;

	/**
	 * Binds parallel title and icon resource arrays plus per-entry badge counts; positions are
	 * offsets inside the adapter, so the ListView header is not counted.
	 */
	private static class MenuAdapter extends BaseAdapter{
		private int[] titles;
		private int[] icons;
		private int[] badgeCounts;
		private LayoutInflater inflater;
		private int iconTint;

		MenuAdapter(Context context, int[] titleRes, int[] iconRes){
			inflater = LayoutInflater.from(context);
			titles = titleRes;
			icons = iconRes;
			// One badge slot per title, all starting at zero.
			badgeCounts = new int[titles.length];
			iconTint = ResourceHelper.getColorCompat(context.getResources(), R.color.drawer_item_color);
		}

		/**
		 * menuIndex must be a valid entry index; notifyDataSetChanged rebinds the visible rows so
		 * the new count shows.
		 */
		void setBadgeCount(int menuIndex, int count){
			badgeCounts[menuIndex] = count;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the title resource id, boxed, not the text.
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder holder;
			View view;
			// Holder pattern: a new row is inflated once and keeps its child views in the tag, and
			// recycled rows reuse them.
			if(convertView == null){
				holder = new MenuItemHolder();
				view = inflater.inflate(R.layout.drawer_menu_item, parent, false);
				holder.titleView = (TextView)view.findViewById(R.id.txt_title);
				holder.badgeView = (TextView)view.findViewById(R.id.unread_badge);
				holder.iconView = (ImageView)view.findViewById(R.id.icon);
				view.setTag(holder);
			}else{
				holder = (MenuItemHolder)convertView.getTag();
				view = convertView;
			}
			holder.titleView.setText(titles[position]);
			holder.iconView.setImageResource(icons[position]);
			int badgeCount = badgeCounts[position];
			// A positive count shows the badge and a semibold title; zero or less hides it and
			// uses the regular font.
			if(badgeCount > 0){
				holder.badgeView.setVisibility(View.VISIBLE);
				// Counts above 99 are capped, so 150 shows "99+" and 7 shows "7".
				String text = badgeCount > 99 ? "99+" : Integer.toString(badgeCount);
				holder.badgeView.setText(text);
				FontManager.INSTANCE.applyFont(holder.titleView, "OpenSans-Semibold.ttf");
			}else{
				holder.badgeView.setVisibility(View.GONE);
				FontManager.INSTANCE.applyFont(holder.titleView, "OpenSans-Regular.ttf");
			}
			// Tint and text color are set on every bind, so recycled rows never keep other
			// styling.
			holder.iconView.setColorFilter(iconTint);
			holder.titleView.setTextColor(iconTint);
			return view;
		}

		private class MenuItemHolder{
			ImageView iconView;
			TextView titleView;
			TextView badgeView;
		}
	}
}
