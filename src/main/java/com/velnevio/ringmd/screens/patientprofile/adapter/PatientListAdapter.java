/*
 * Shows a list of patients, one row each, with a name, an avatar and an action that depends on
 * whether the patient has bought anything. Each row and its message and package buttons carry the
 * Patient as a tag and share one click listener. That listener branches on the clicked view's id
 * to open a conversation, a scheduling screen or the patient profile.
 */
package com.velnevio.ringmd.screens.patientprofile.adapter;

import androidx.core.view.ViewCompat;

import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.SelectRequestActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.util.List;

public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.PatientListItemHolder> {
    private List<Patient> patients;

    private BaseActivity activity;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;
    /**
     * Read once from the session when the adapter is built; its role picks the purchase label in
     * each row.
     */
    private User currentUser;

    public PatientListAdapter(BaseActivity activity, List<Patient> patients) {
        this.patients = patients;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        imageLoader = ImageLoader.getInstance();
        imageOptions = ViewUtils.getFadeDisplayOptions();
        Resources res = activity.getResources();
        String sessionText = res.getString(R.string.session_format) + " " + res.getString(R.string.sessions);
        currentUser = SessionManager.getInstance(activity).getUser();
    }

    @Override
    public int getItemCount() {
        return patients.size();
    }

    @Override
    public long getItemId(int i) {
        return patients.get(i).getId();
    }

    public void setPatients(List<Patient> patients) {
        this.patients = patients;
        notifyDataSetChanged();
    }

    @Override
    public PatientListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.provider_item_layout, parent, false);
        return new PatientListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(PatientListItemHolder holder, int position) {
        Patient user = patients.get(position);
        holder.name.setText(user.getName());

        // The avatar first gets its own rendering of the patient; the remote picture replaces it
        // only when network quality is above 0 and the avatar value is an http or https URL.
        holder.avatar.setAvatar(user);
        if (NetworkMonitor.getNetworkQuality() > 0 && URLUtil.isNetworkUrl(user.getAvatar())) {
            imageLoader.displayImage(user.getAvatar(), holder.avatar, imageOptions);
        }
        // A patient with finished sessions or a purchase shows a purchase note and the scheduling
        // action; otherwise the note is hidden but keeps its space, and only the message action
        // shows. The note names a consultation for a doctor and a package for anyone else.
        if (user.getNumberOfFinishedSesions() > 0 || user.isPurchased()) {
            holder.priceValue.setText(Provider.isDoctor(currentUser) ? R.string.has_purchased_a_consultation : R.string.has_purchased_package);
            holder.priceValue.setVisibility(View.VISIBLE);
            holder.packageAction.setVisibility(View.VISIBLE);
            holder.messageAction.setVisibility(View.GONE);
        } else {
            holder.priceValue.setVisibility(View.INVISIBLE);
            holder.packageAction.setVisibility(View.GONE);
            holder.messageAction.setVisibility(View.VISIBLE);
        }
        // The shared listener reads the patient back from the clicked view's tag, so each
        // clickable view is tagged on every bind and recycled rows point at their current patient.
        holder.messageAction.setTag(user);
        holder.messageAction.setOnClickListener(itemClickListener);
        holder.packageAction.setTag(user);
        holder.packageAction.setOnClickListener(itemClickListener);
        holder.itemView.setTag(user);
        holder.itemView.setOnClickListener(itemClickListener);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Patient user = (Patient) view.getTag();
            // Only the two action buttons carry the matched ids; a click on the row itself falls
            // to default and opens the profile.
            switch (view.getId()) {
                case R.id.action_message:
                    // message action
                    IntentUtils.openConversation(activity, user);
                    break;
                case R.id.action_package:
                    // package action
                    Intent packageIntent = new Intent(activity, SelectRequestActivity.class);
                    // Both screens receive only the patient id, under the key X_USER_ID.
                    packageIntent.putExtra("X_USER_ID", user.getId());
                    activity.startActivity(packageIntent);
                    break;
                default:
                    // item click
                    Intent intent = new Intent(activity, PatientProfileActivity.class);
                    intent.putExtra("X_USER_ID", user.getId());
                    activity.startActivity(intent);
                    break;
            }
        }
    };

    static class PatientListItemHolder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        TextView name;
        TextView priceValue;
        TextView messageAction;
        TextView packageAction;

        PatientListItemHolder(final View itemView) {
            super(itemView);
            // The row is drawn flat, its specialty field is hidden, and the package button is
            // relabelled to schedule an appointment.
            ViewCompat.setElevation(itemView, 0);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            itemView.findViewById(R.id.specialty).setVisibility(View.GONE);
            priceValue = (TextView) itemView.findViewById(R.id.price_value);
            messageAction = (TextView) itemView.findViewById(R.id.action_message);
            packageAction = (TextView) itemView.findViewById(R.id.action_package);
            packageAction.setText(R.string.schedule_appointment);
        }
    }
}
