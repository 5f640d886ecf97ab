/*
 * Shows a patient's general health profile as a vertical list: a title row followed by one row per
 * filled-in measurement or habit. The fragment reads the patient from its arguments in onCreate
 * and uses a RecyclerView as its whole view. It hands the patient's HealthProfile to the nested
 * adapter from onViewCreated or setPatient. The adapter counts which profile fields are set to
 * size the list, then walks the same fields in the same order to decide what each position shows,
 * so both walks must stay in step.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NumberUtils;

import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class PatientDetailsFragment extends BaseFragment {
    private Patient patient;
    private RecyclerView recyclerView;
    private HealthProfileAdapter adapter;

    /**
     * Build the fragment through this factory so onCreate finds the patient under the "X_USER"
     * argument key; a null patient there makes onCreate show a not-found error and finish the host
     * activity.
     */
    public static PatientDetailsFragment newInstance(Patient patient) {
        PatientDetailsFragment fragment = new PatientDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("X_USER", patient);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the adapter once and attaches it; later calls only swap its profile, which redraws
     * the whole list. Does nothing while the patient or its profile is null. The first creation
     * sets the adapter on recyclerView, so the view must already be inflated by then, as it is for
     * the call from onViewCreated.
     */
    private void updateAdapter() {
        if (patient != null && patient.getHealthProfile() != null) {
            if (adapter == null) {
                adapter = new HealthProfileAdapter(getActivity(), patient.getHealthProfile());
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setProfile(patient.getHealthProfile());
            }
        }
    }

    /**
     * Replaces the shown patient and refreshes the list at once.
     */
    public void setPatient(Patient patient) {
        this.patient = patient;
        updateAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.patient = args.getParcelable("X_USER");
        if (patient == null) {
            showErrorDialog(null, getString(R.string.not_found), true);
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself, so it is cast and returned directly;
        // attachToRoot is false because the fragment adds the view itself.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.patient_details_fragment, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is first built here, once recyclerView exists.
        updateAdapter();
    }

    private static class HealthProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private HealthProfile profile;
        private String[] frequencyOptions;
        private String[] frequencyValues;
        /**
         * Slot 0 tracks the General title row. Slots 1 and 2 are never assigned in this class and
         * keep the int array default of 0, so getItemViewType treats position 0 as a title row in
         * every case.
         */
        private boolean[] headerShown = new boolean[3];
        private int[] headerPositions = new int[3];
        private String inchLabel, ftLabel, cmLabel;

        HealthProfileAdapter(Context context, HealthProfile profile) {
            this.inflater = LayoutInflater.from(context);
            this.profile = profile;
            Resources resources = context.getResources();
            frequencyOptions = resources.getStringArray(R.array.frequency_options);
            // Stored habit values, matched case-insensitively in bindDetails; the index of a match
            // picks the label at the same index in frequency_options, so that resource array must
            // list its labels in this order.
            frequencyValues = new String[]{"daily", "rarely", "none"};
            inchLabel = context.getString(R.string.height_inch);
            ftLabel = context.getString(R.string.height_ft);
            cmLabel = context.getString(R.string.height_cm);
        }

        public void setProfile(HealthProfile profile) {
            this.profile = profile;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Counts one row per set field: a positive height, weight or BMI, and a non-empty
            // alcohol or tobacco value. If any row exists, one more is added for the title at
            // position 0. Example: height and BMI set, the rest empty, gives 2 + 1 = 3 rows:
            // title, height, BMI. With nothing set the list is empty and headerPositions[0]
            // becomes -1.
            int count = 0;
            if (profile.getHeight() > 0) count++;
            if (profile.getWeight() > 0) count++;
            if (profile.getBmi() > 0) count++;
            if (profile.getAlcoholUse() != null && !profile.getAlcoholUse().isEmpty()) count++;
            if (profile.getTobaccoUse() != null && !profile.getTobaccoUse().isEmpty()) count++;
            if (count > 0) {
                count++;
                headerShown[0] = true;
                headerPositions[0] = 0;
            } else {
                headerPositions[0] = -1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for a title row and 1 for a detail row; onCreateViewHolder picks the
            // layout from this value.
            return (position == headerPositions[0] || position == headerPositions[1] || position == headerPositions[2]) ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HealthProfileTitleHolder)
                bindTitle((HealthProfileTitleHolder) holder, position);
            else
                bindDetails((HealthProfileItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.patient_profile_title, parent, false);
                return new HealthProfileTitleHolder(view);
            } else {
                View view = inflater.inflate(R.layout.patient_profile_list_item_view, parent, false);
                return new HealthProfileItemHolder(view);
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        private void bindTitle(HealthProfileTitleHolder holder, int position) {
            if (headerShown[0] && position == headerPositions[0]) {
                holder.title.setText(R.string.general);
            }
        }

        private String formatHeight(String unit, float value) {
            String str;
            // With no unit, or a unit equal to the centimetre label, the stored height is shown
            // with its own unit and no conversion.
            if (TextUtils.isEmpty(unit) || unit.equalsIgnoreCase(cmLabel)) {
                str = NumberUtils.formatNumber(profile.getHeight()) + " " + profile.getHeightUnit();
            } else {
                // Non-metric heights are converted to inches, then shown as feet and inches
                float n = 0;
                if (unit.equalsIgnoreCase(inchLabel)) {
                    n = value;
                } else if (unit.equalsIgnoreCase(ftLabel)) {
                    n = value * 12;
                }

                // The cast applies to the floored total before the integer division. Example: 5.5
                // ft gives n = 66, ft = 5 and inch = 66 - 60 = 6; 70.5 inches gives ft = 5 and
                // inch = 10.5. A unit matching none of the labels leaves n at 0 and shows 0 ft and
                // 0 inches.
                int ft = (int) Math.floor(n) / 12;
                float inch = n - (ft * 12);
                str = String.valueOf(ft) + " " + ftLabel + " " + NumberUtils.formatFloat(inch, 1) + " " + inchLabel;
            }
            return str;
        }

        private void bindDetails(HealthProfileItemHolder holder, int position) {
            if (holder.details != null) {
                // The details line is hidden for every row first and shown again only for the
                // alcohol or tobacco row whose details text is set.
                holder.details.setVisibility(View.GONE);
            }
            if (!headerShown[0]) return;
            // offset starts after the title row and moves past each set field in the order
            // getItemCount counts them, so position p binds the p-th set field. Example: with only
            // weight and tobacco set, weight binds at 1 and tobacco at 2.
            int offset = 1;
            if (profile.getHeight() > 0) {
                if (position == offset) {
                    holder.title.setText(R.string.height);
                    holder.status.setText(formatHeight(profile.getHeightUnit(), profile.getHeight()));
                    holder.status.setVisibility(View.VISIBLE);
                    return;
                }
                offset++;
            }
            if (profile.getWeight() > 0) {
                if (position == offset) {
                    holder.title.setText(R.string.weight);
                    holder.status.setText(NumberUtils.formatNumber(profile.getWeight()) + " " + profile.getWeightUnit());
                    holder.status.setVisibility(View.VISIBLE);
                    return;
                }
                offset++;
            }
            if (profile.getBmi() > 0) {
                if (position == offset) {
                    holder.title.setText(R.string.bmi);
                    holder.status.setText(NumberUtils.formatNumber(profile.getBmi()));
                    holder.status.setVisibility(View.VISIBLE);
                    return;
                }
                offset++;
            }
            String use = profile.getAlcoholUse();
            if (use != null && !use.isEmpty()) {
                if (position == offset) {
                    holder.title.setText(R.string.alcohol_use);
                    // If the stored value matches none of the three known values, the status text
                    // is left as it is.
                    for (int i = 0; i < frequencyValues.length; i++) {
                        if (frequencyValues[i].equalsIgnoreCase(use)) {
                            holder.status.setText(frequencyOptions[i]);
                            holder.status.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(profile.getAlcoholUseDetails())) {
                        holder.details.setVisibility(View.VISIBLE);
                        holder.details.setText(profile.getAlcoholUseDetails());
                    }
                    return;
                }
                offset++;
            }
            use = profile.getTobaccoUse();
            if (use != null && !use.isEmpty()) {
                if (position == offset) {
                    holder.title.setText(R.string.tobacco_use);
                    for (int i = 0; i < frequencyValues.length; i++) {
                        if (frequencyValues[i].equalsIgnoreCase(use)) {
                            holder.status.setText(frequencyOptions[i]);
                            holder.status.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(profile.getTobaccoUseDetails())) {
                        holder.details.setVisibility(View.VISIBLE);
                        holder.details.setText(profile.getTobaccoUseDetails());
                    }
                }
            }

        }

        static class HealthProfileItemHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView status;
            TextView details;

            HealthProfileItemHolder(final View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                status = (TextView) itemView.findViewById(R.id.status);
                details = (TextView) itemView.findViewById(R.id.details);
            }
        }

        static class HealthProfileTitleHolder extends RecyclerView.ViewHolder {
            TextView title;

            HealthProfileTitleHolder(final View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
            }
        }
    }
}
