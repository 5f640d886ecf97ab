/*
 * Shows a list to pick from for the user id passed in the intent: a doctor sees that patient's
 * requests, and anyone else sees package requests. onCreate picks the title and fetch, and the
 * matching callback installs PackageListAdapter or SelectRequestAdapter on the same RecyclerView.
 * Tapping a row opens PatientProfileActivity for result code 92, and an OK result from it is
 * passed on to this screen's caller, closing this screen too.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PackageRepository;
import app.api.RequestCallback;
import app.api.RequestService;
import app.api.SettingsRequests;
import app.util.DateTimeUtils;

import com.velnevio.ringmd.customview.DividerItemDecoration;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.adapter.BaseAppointmentsAdapter;
import com.velnevio.ringmd.screens.callrequest.adapter.CallHistoryAdapter;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SelectRequestActivity extends BaseActivity {
  private RecyclerView packageList;

  /**
   * Both callbacks ignore results once the activity is finishing, so a late response does not
   * touch the loading state or the list; a failure shows an error dialog built with a true flag.
   */
  private RequestCallback<List<PackageRequest>> packageCallback = new RequestCallback<List<PackageRequest>>() {
    @Override
    public void onSuccess(List<PackageRequest> packages, boolean isRequestFinish) {
      if (isFinishing()) {
        return;
      }
      hideLoading();

      PackageListAdapter adapter = new PackageListAdapter(SelectRequestActivity.this, packages);
      packageList.setAdapter(adapter);
    }

    @Override
    public void onFailure(String message) {
      if (isFinishing()) {
        return;
      }
      hideLoading();

      showErrorDialog(null, message, true);
    }
  };

  /**
   * Used only on the doctor path; the adapter also gets the current user and the reliable time
   * from settings.
   */
  private RequestCallback<List<Request>> requestCallback = new RequestCallback<List<Request>>() {
    @Override
    public void onSuccess(List<Request> requests, boolean isRequestFinish) {
      if (isFinishing()) {
        return;
      }
      hideLoading();

      SelectRequestAdapter adapter = new SelectRequestAdapter(SelectRequestActivity.this, requests, user, SettingsRequests.getReliableTime());
      packageList.setAdapter(adapter);
    }

    @Override
    public void onFailure(String message) {
      if (isFinishing()) {
        return;
      }
      hideLoading();

      showErrorDialog(null, message, true);
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 92 is handled here without calling super; any other code goes to super, and a non-OK
    // result for 92 leaves the list open.
    switch (requestCode) {
      case 92:
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_request);

    long userId = getIntent().getLongExtra("X_USER_ID", 0);
    // A missing extra reads as the 0 default, which closes the screen before loading starts.
    if (userId == 0) {
      finish();
      return;
    }

    packageList = (RecyclerView) findViewById(R.id.list_packages);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    packageList.setLayoutManager(layoutManager);
    DividerItemDecoration dividerDecoration = new DividerItemDecoration(this, 1, R.drawable.divider_list_dark);
    // The divider's thickness comes from a dimension resource rather than the drawable.
    dividerDecoration.setSize(getResources().getDimensionPixelSize(R.dimen.divider_height));
    packageList.addItemDecoration(dividerDecoration);

    // Hidden again by whichever callback runs, on success or failure.
    showLoading();
    if (Provider.isDoctor(user)) {
      setTitle(R.string.select_appointment);
      RequestService.fetchPatientRequests(userId, requestCallback);
    } else {
      setTitle(R.string.select_package);
      PackageRepository.fetchRequestsForPackage(userId, packageCallback);
    }
  }

  /**
   * Binds PackageRequest rows; the four date formats and the icon are built once per adapter and
   * reused for every row.
   */
  private static class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder> {
    private final BaseActivity activity;

    private final SimpleDateFormat inputFormat;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dayFormat;
    private final SimpleDateFormat timeFormat;
    private final LayoutInflater inflater;

    private List<PackageRequest> packages;
    private Drawable placeholderIcon;

    PackageListAdapter(BaseActivity activity, List<PackageRequest> requests) {
      this.activity = activity;
      this.inflater = LayoutInflater.from(activity);
      // Keeps the list the callback received, so positions here match what that callback
      // delivered.
      this.packages = requests;

      inputFormat = DateTimeUtils.getIsoDateTimeFormat();
      dateFormat = DateTimeUtils.getDayMonthYearFormat();
      dayFormat = DateTimeUtils.getWeekdayFormat();
      timeFormat = DateTimeUtils.getTimeFormat();

      placeholderIcon = new RingIconDrawable(activity)
          .setIcon(10)
          .setIconColor(Color.BLACK);
    }

    @Override
    public long getItemId(int position) {
      return packages.get(position).getId();
    }

    @Override
    public int getItemCount() {
      return packages.size();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.package_item_layout, parent, false);
      return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
      PackageRequest pkg = packages.get(position);
      holder.nameView.setText(pkg.getPackageName());

      // A row shows the next appointment time if there is one; otherwise it shows the purchase
      // date, unless that is empty or the state is exactly "finished".
      String state = pkg.getState();
      String nextTime = pkg.getNextAppointmentTime();
      try {
        if (!TextUtils.isEmpty(nextTime)) {
          Date d = inputFormat.parse(nextTime);

          holder.timeView.setText(activity.getString(R.string.appt_time_format, timeFormat.format(d)));
          holder.dateView.setText(activity.getString(R.string.appt_date_format, dayFormat.format(d), dateFormat.format(d)));

          holder.timeView.setVisibility(View.VISIBLE);
          holder.dateView.setVisibility(View.VISIBLE);
        } else {
          String purchase = pkg.getPurchasedOn();
          if (TextUtils.isEmpty(purchase) || "finished".equals(state)) {
            // GONE removes the time row, while INVISIBLE keeps the date row's space so row heights
            // stay alike.
            holder.timeView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.INVISIBLE);
          } else {
            Date d = inputFormat.parse(purchase);

            holder.timeView.setText(activity.getString(R.string.appt_time_format, timeFormat.format(d)));
            holder.dateView.setText(activity.getString(R.string.appt_date_format, dayFormat.format(d), dateFormat.format(d)));

            holder.timeView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
          }
        }

        holder.iconView.setImageDrawable(placeholderIcon);
      } catch (ParseException e) {
        holder.timeView.setVisibility(View.GONE);
        holder.dateView.setVisibility(View.INVISIBLE);
        Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
      }

      // For example, 6 sessions with 4 scheduled gives 2, which both picks the plural form and
      // fills the number.
      int remainingPackageSessions = pkg.getNumberOfSessions() - pkg.getNumberOfScheduledSessions();
      holder.typeView.setText(activity.getResources().getQuantityString(R.plurals.unscheduled_sessions_format,
          remainingPackageSessions, remainingPackageSessions));

      // The bound position is stored as the tag so one shared listener can find the row's package.
      holder.itemView.setTag(position);
      holder.itemView.setOnClickListener(itemClickListener);
    }

    /**
     * Opens the patient profile with the package's user, request id and session type, for result
     * code 92.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PackageRequest pr = packages.get((Integer) v.getTag());

        Intent i = new Intent(activity, PatientProfileActivity.class);
        i.putExtra("X_USER_ID", pr.getUser().getId());
        i.putExtra("X_REQUEST_ID", pr.getId());
        i.putExtra("X_SESSION_TYPE", pr.getSessionType());
        activity.startActivityForResult(i, 92);
      }
    };

    class PackageViewHolder extends RecyclerView.ViewHolder {
      ImageView iconView;
      RingTextView nameView;
      RingTextView dateView;
      RingTextView timeView;
      RingTextView descriptionView;
      RingTextView typeView;

      public PackageViewHolder(View itemView) {
        super(itemView);
        // Elevation is cleared on the row view so list rows lie flat between the dividers.
        ViewCompat.setElevation(this.itemView, 0);
        nameView = (RingTextView) itemView.findViewById(R.id.name);
        RingTextView topicView = (RingTextView) itemView.findViewById(R.id.topic);
        dateView = (RingTextView) itemView.findViewById(R.id.day);
        descriptionView = (RingTextView) itemView.findViewById(R.id.description);
        //no description in package
        descriptionView.setVisibility(View.GONE);
        timeView = (RingTextView) itemView.findViewById(R.id.time);
        typeView = (RingTextView) itemView.findViewById(R.id.type);
        iconView = (ImageView) itemView.findViewById(R.id.next_img);
      }
    }
  }

  /**
   * Reuses CallHistoryAdapter's binding for Request rows, hides the avatar, and gives each row a
   * click that opens the patient profile.
   */
  private static class SelectRequestAdapter extends CallHistoryAdapter {
    SelectRequestAdapter(BaseActivity activity, List<Request> requests, User user, ReliableTime reliableTime) {
      super(activity, requests, user, reliableTime);
    }

    @Override
    public void bindItem(BaseAppointmentsAdapter.ViewHolder holder, int position) {
      super.bindItem(holder, position);

      holder.avatar.setVisibility(View.GONE);

      holder.itemView.setTag(position);
      holder.itemView.setOnClickListener(openProfileListener);
    }

    private View.OnClickListener openProfileListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the parent adapter's requests by the tagged position and passes the appointment
        // id, where package rows pass the request id.
        Request r = (Request) requests.get((Integer) v.getTag());

        Intent i = new Intent(activity, PatientProfileActivity.class);
        i.putExtra("X_USER_ID", r.getUser().getId());
        i.putExtra("X_APPOINTMENT_ID", r.getAppointmentId());
        i.putExtra("X_SESSION_TYPE", r.getSessionType());
        activity.startActivityForResult(i, 92);
      }
    };
  }
}
