/*
 * Hosts a two-page log-in / sign-up pager that stays hidden behind a progress bar until three
 * reference-data requests succeed. Each success decrements pendingLoads, and at zero routeStartup
 * decides whether to log out an existing session, open password reset, or reveal the pager. The
 * fragments call signUp or logIn, which share userCallback; on success handleSignedInUser either
 * sends users needing an update to provider sign-up or finishes, returning a result or opening
 * home, and broadcasts the sign-in. Activity results not handled here go to the current fragment
 * or are parked in fields, which survive recreation, until deliverPendingResult hands them to the
 * sign-up fragment. A failed load shows a non-cancelable dialog that finishes the screen.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.api.RequestCallback;
import app.api.ReferenceDataLoader;
import app.api.UserRequests;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ViewUtils;
import app.util.FontManager;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.customview.RingViewPager;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.service.UploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SignUpInActivity extends BaseActivity {

  private TabLayout tabLayout;
  private RingViewPager viewPager;
  private SignUpFragment signUpFragment;
  private SignInFragment logInFragment;

  private String[] tabTitles;
  /**
   * isSigningUp tells the shared userCallback which fragment shows a failure and whether to log
   * the registration event; the two has-loaded flags make a repeated success count only once
   * toward pendingLoads.
   */
  private boolean isSigningUp, hasLoadedCountryCode, hasLoadedLanguages;
  /**
   * These three fields hold an activity result that arrived when no fragment was current; they are
   * saved in onSaveInstanceState and restored in onCreate.
   */
  private int pendingRequestCode;
  private int pendingResultCode;
  private Intent pendingResultData;
  /**
   * Counts outstanding reference-data loads; it is set to 3 in startLoading and routeStartup runs
   * once it drops to zero or below.
   */
  private int pendingLoads;
  /**
   * Null until the first successful countries load; the null check in that callback ignores later
   * deliveries.
   */
  private List<Country> countries;
  private ProgressBar progressBar;

  /**
   * Positive button of the fatal error dialog, so acknowledging the error closes the screen.
   */
  private final BaseRingDialog.ButtonClickListener finishClickListener = new BaseRingDialog.ButtonClickListener() {
    @Override
    public void onClick(final DialogFragment dialog, final int which) {
      finish();
    }
  };

  private final RequestCallback<User> userCallback = new RequestCallback<User>() {

    @Override
    public void onSuccess(final User result, boolean isRequestFinish) {
      if (isSigningUp) {
        AnalyticsTracker.logEventWithParams("fb_mobile_complete_registration", (Map) null);
      }

      if (!isFinishing()) {
        ViewUtils.hideKeyboard(viewPager, SignUpInActivity.this);

        hideLoading();
        user = result;

        handleSignedInUser();
      }
      // Runs even while finishing, so a chosen avatar is still uploaded after sign-in completes.
      startUploadIfNeeded();
    }

    @Override
    public void onFailure(final String error) {
      if (!isFinishing()) {
        hideLoading();
        if (isSigningUp) {
          signUpFragment.showMessage(error);
        } else {
          logInFragment.setDescription(error);
        }
      }
    }

  };

  @Override
  public void onBackPressed() {
    if (handleBackPress()) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sign_up_in_activity);

    AnalyticsTracker.logEventWithParams("Go to sign in / sign up", AnalyticsTracker.newParamMap());

    // With the extra absent the default true gives tabIndex 1, which selects the log_in title and
    // page 0; tabIndex 0 selects sign_up and page 1, so tabIndex is the reverse of the page index.
    int tabIndex = getIntent().getBooleanExtra("X_IS_LOGGING_IN", true) ? 1 : 0;

    tabTitles = new String[]{getString(R.string.log_in), getString(R.string.sign_up)};

    viewPager = findViewById(R.id.pager);
    viewPager.setSwipeEnabled(false);
    // A limit equal to the page count keeps both pages alive, so instantiateItem fills in both
    // fragment fields.
    viewPager.setOffscreenPageLimit(tabTitles.length);
    final SignUpPagerAdapter pagerAdapter = new SignUpPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    tabLayout = findViewById(R.id.tab);
    tabLayout.setupWithViewPager(viewPager);

    FontManager.INSTANCE.applyFontToTabs(tabLayout, "OpenSans-Semibold.ttf");

    hideTabs(false);

    setTitle(getString(tabIndex == 0 ? R.string.sign_up : R.string.log_in));
    viewPager.setCurrentItem(tabIndex == 0 ? 1 : 0);

    if (savedInstanceState != null) {
      pendingRequestCode = savedInstanceState.getInt("pending_request_code");
      pendingResultCode = savedInstanceState.getInt("pending_result_code");
      pendingResultData = savedInstanceState.getParcelable("pending_result_data");
    }
    progressBar = findViewById(R.id.progressBar);
    // Offline, no load starts, so routeStartup is not reached from here and confirming the dialog
    // finishes the activity.
    if (NetworkMonitor.isOnline(this)) {
      startLoading();
    } else {
      showFatalError(getString(R.string.offline_title));
    }
    deliverPendingResult();
  }

  private void startLoading() {
    // Reset before the three requests fire so each success counts down from 3; a failure shows the
    // fatal dialog instead of counting.
    pendingLoads = 3;
    hasLoadedCountryCode = hasLoadedLanguages = false;
    loadCountryCode();
    loadCountries();
    loadLanguages();
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      // Provider sign up
      case 65:
        // 65 is the request code openProviderSignUp uses; on success the session user is reloaded
        // and routed again.
        if (resultCode == RESULT_OK) {
          user = session.getCurrentUser();
          handleSignedInUser();
        }
        break;
      // Reset password
      case 75:
        // 75 comes from openResetPassword; the returned account and password are used to log in
        // directly.
        if (resultCode == RESULT_OK) {
          logIn(data.getStringExtra("X_ACCOUNT"), data.getStringExtra("X_PASSWORD"));
        }
        break;

      default:
        // Other codes go to the fragment for the current page; if the pager is not set up yet they
        // are stored for deliverPendingResult.
        if (getCurrentFragment() != null) {
          getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else {
          pendingRequestCode = requestCode;
          pendingResultCode = resultCode;
          pendingResultData = data;
        }
        break;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A new intent counts as one finished load, so once the initial loads are done the count drops
    // to -1 and routeStartup reruns, picking up a new reset token; the fragments then re-read
    // their prefill from the new intent.
    onLoadFinished();
    if (logInFragment != null) {
      logInFragment.loadEmailFromIntent();
    }
    if (signUpFragment != null) {
      signUpFragment.prefillFromIntent();
    }
  }

  @Override
  protected void onSignInAgain(String error) {

  }

  private void handleSignedInUser() {
    // Routing follows the session's stored user rather than the object passed in.
    user = session.getCurrentUser();

    // Providers and "temp"-role users with pending updates must finish provider sign-up first; its
    // RESULT_OK returns as request 65 and re-enters this method.
    if ((Provider.isProvider(user) || "temp".equals(user.getRole())) && user.isNeedToUpdate()) {
      openProviderSignUp(user);
    } else {
      if (session.isLoggedIn()) {

        // A caller waiting for a result gets RESULT_OK; otherwise the incoming-intent handler gets
        // the first chance and the home activity is the fallback.
        if (getCallingActivity() != null) {
          setResult(RESULT_OK);
        } else {
          if (!IntentUtils.handleIncomingIntent(this, false, true)) {
            startActivity(new Intent(this, IntentUtils.getHomeActivityClass(this)));
          }
        }
        finish();
        // finish() only requests closing, so the broadcast still goes out after it.
        localBroadcastManager.sendBroadcast(new Intent("com.velnevio.ringmd.ACTION_SIGNED_IN"));
      } else {
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private boolean handleBackPress() {
    // The log-in fragment may consume back first; otherwise the activity finishes, and either way
    // the press counts as handled.
    if (!logInFragment.handleBack()) {
      finish();
    }
    return true;
  }

  private void routeStartup() {
    // When onSignedOut later runs it posts routeStartup again, which takes the other branch once
    // the session is no longer logged in.
    if (session.isLoggedIn()) {
      logOut(null);
    } else {
      final String resetToken = getIntent().getStringExtra("X_RESET_TOKEN");
      // A reset token in the intent takes priority over showing the pager.
      if (!TextUtils.isEmpty(resetToken)) {
        openResetPassword(resetToken);
      } else {
        // The progress bar is hidden and the pager shown only on this branch.
        progressBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        user = session.getCurrentUser();
        if (Provider.isProvider(user) && user.isNeedToUpdate()) {
          openProviderSignUp(user);
        }
      }
    }
  }

  private void deliverPendingResult() {
    // Re-posts itself every 500 ms until the sign-up fragment exists and reports stillShowing,
    // then delivers once and clears the fields; with nothing parked it passes zeros and null.
    viewPager.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (signUpFragment != null && signUpFragment.stillShowing()) {
          signUpFragment.handleImageResult(pendingRequestCode, pendingResultCode, pendingResultData);
          pendingRequestCode = pendingResultCode = 0;
          pendingResultData = null;
        } else {
          deliverPendingResult();
        }
      }
    }, 500);
  }

  private void onLoadFinished() {
    if (!isFinishing()) {
      pendingLoads--;
      // Uses <= rather than == so calls arriving after the count reached zero, such as from
      // onNewIntent, still route.
      if (pendingLoads <= 0) {
        routeStartup();
      }
    }
  }

  private void startUploadIfNeeded() {
    // Page 1 is sign-up, so only a sign-in made from that page with an avatar path starts an
    // upload.
    if (viewPager.getCurrentItem() == 1 && signUpFragment != null) {
      final String avatarPath = signUpFragment.getAvatarPath();
      if (!TextUtils.isEmpty(avatarPath)) {
        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra("file_path", avatarPath);
        intent.putExtra("upload_type", 19);

        IntentUtils.startServiceCompat(this, intent);
      }
    }
  }

  private void loadCountries() {

    ReferenceDataLoader.loadCountries(new RequestCallback<List<Country>>() {

      @Override
      public void onSuccess(final List<Country> result, boolean isRequestFinish) {
        // The result is copied into a new list, so sorting leaves the list passed in unchanged.
        if (!isFinishing() && countries == null) {
          onLoadFinished();
          countries = new ArrayList<>(result);
          // Longest phone codes first
          Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(final Country o1, final Country o2) {
              // The operands are swapped so the result is o2's length minus o1's: comparing "880"
              // with "1" returns 1 - 3 = -2, putting "880" first; equal lengths keep load order
              // since Collections.sort is stable.
              int length1 = o2.getPhoneCode().length();
              int length2 = o1.getPhoneCode().length();
              return length1 - length2;
            }
          });
        }
      }

      @Override
      public void onFailure(String error) {
        if (!isFinishing()) {
          showFatalError(error);
        }
      }
    });
  }

  private void loadCountryCode() {
    ReferenceDataLoader.loadCountryCode(new RequestCallback<String>() {
      @Override
      public void onSuccess(final String result, boolean isRequestFinish) {
        // The code value itself is unused here; only its arrival counts toward pendingLoads.
        if (!isFinishing() && !hasLoadedCountryCode) {
          hasLoadedCountryCode = true;
          onLoadFinished();
        }
      }

      @Override
      public void onFailure(String error) {
        if (!isFinishing()) {
          showFatalError(error);
        }
      }
    });
  }

  private void loadLanguages() {
    ReferenceDataLoader.loadLanguages(new RequestCallback<List<Language>>() {

      @Override
      public void onFailure(String error) {
        if (!isFinishing()) {
          showFatalError(error);
        }
      }

      @Override
      public void onSuccess(final List<Language> result, boolean isRequestFinish) {
        if (!isFinishing() && !hasLoadedLanguages) {
          hasLoadedLanguages = true;
          onLoadFinished();
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.user_sign_up, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // handleBackPress returns true, so Up behaves exactly like back.
        if (handleBackPress()) {
          return true;
        }
        break;
      case R.id.action_skip:
        // Skip continues as a guest: home opens, this screen finishes and the guest broadcast goes
        // out.
        startActivity(new Intent(this, IntentUtils.getHomeActivityClass(this)));
        finish();
        localBroadcastManager.sendBroadcast(new Intent("com.velnevio.ringmd.ACTION_GUEST_USER"));
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("pending_request_code", pendingRequestCode);
    outState.putInt("pending_result_code", pendingResultCode);
    outState.putParcelable("pending_result_data", pendingResultData);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void reloadUser() {
    // Reloading the user here simply closes the screen.
    finish();
  }

  @Override
  protected void onSignedOut() {
    // Posted so routeStartup runs after the current call returns, on the UI thread.
    viewPager.post(new Runnable() {
      @Override
      public void run() {
        routeStartup();
      }
    });
  }

  public void hideTabs(boolean hide) {
    tabLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
  }

  /**
   * Maps the pager index to its fragment field; the result is null before the pager exists or
   * before that page has been instantiated.
   */
  public Fragment getCurrentFragment() {
    if (viewPager != null) {
      if (viewPager.getCurrentItem() == 1) {
        return signUpFragment;
      } else {
        return logInFragment;
      }
    }
    return null;
  }

  private void openProviderSignUp(final User user) {
    final Intent intent = new Intent(this, ProviderSignUpActivity.class);
    intent.putExtra("X_PROVIDER", (Provider) user);
    startActivityForResult(intent, 65);
  }

  private void openResetPassword(String token) {
    Intent intent = new Intent(this, ResetPasswordActivity.class);
    intent.putExtra("X_RESET_TOKEN", token);
    startActivityForResult(intent, 75);
  }

  @Override
  protected boolean usesFocusListener() {
    return true;
  }

  private void showFatalError(String error) {
    if (!isFinishing()) {
      BaseRingDialog errorDialog = new BaseRingDialog();
      errorDialog.setMessage(error);
      errorDialog.setCancelable(false);
      errorDialog.setPositiveButton(android.R.string.ok, finishClickListener, true);
      // Shown allowing state loss only while resumed; otherwise the base activity's
      // showErrorDialog shows the same message.
      if (isActivityResumed()) {
        errorDialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialoglogin_error");
      } else {
        showErrorDialog(null, error, true);
      }
    }
  }

  public void signUp(String role, String email, String password, String fullName, String phoneCode, String phoneNumber, Country selectedCountry, Country.State selectedState, Boolean isSharingData, Boolean isNewsletter) {
    showCancelableLoading(false);
    // Set before the request goes out so userCallback knows which flow it is completing.
    isSigningUp = true;
    UserRequests.signUpFull(getIntent().getStringExtra("X_TOKEN"), email, password, fullName, role, phoneCode, phoneNumber, selectedCountry, selectedState, isSharingData, isNewsletter, userCallback);
  }

  public void logIn(String account, String password) {
    showLoading();
    isSigningUp = false;
    // Log-in goes through signUpBasic, passing the optional X_TOKEN extra like signUp does.
    UserRequests.signUpBasic(getIntent().getStringExtra("X_TOKEN"), account, password, userCallback);
  }

  private class SignUpPagerAdapter extends FragmentPagerAdapter {

    SignUpPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // After recreation the FragmentManager restores existing fragments without calling getItem,
      // so the fields are re-captured here.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);

      if (position == 1) {
        signUpFragment = (SignUpFragment) fragment;
      } else if (position == 0) {
        logInFragment = (SignInFragment) fragment;
      }
      return fragment;
    }

    @Override
    public Fragment getItem(int position) {
      if (position == 1) {
        signUpFragment = SignUpFragment.newInstance();
        Fragment fragment = signUpFragment;
        return fragment;
      } else {
        logInFragment = new SignInFragment();
        Fragment fragment = logInFragment;
        return fragment;
      }
    }

    @Override
    public int getCount() {
      return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      // The modulo keeps the index in range; for positions 0 and 1 it leaves them unchanged.
      return tabTitles[position % tabTitles.length];
    }
  }
}
