/*
 * Shows purchasable packages in a RecyclerView as single-choice rows with a radio-style selector
 * image. Binding fills name, description, session count, price and currency. Tapping a row stores
 * its position and redraws every row so only that one shows the checked icon. getSelectedPosition
 * lets the caller read which package was chosen.
 */
package com.velnevio.ringmd.screens.doctorslist.adapter;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.doctor.Package;
import com.velnevio.ringmd.evideodoc.R;

import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder> {
    private final LayoutInflater inflater;
    /**
     * -1 means nothing chosen. The first bind turns it into 0, so once rows are drawn the first
     * package is chosen unless the user picks another.
     */
    private int selectedPosition = -1;
    protected List<Package> packages;
    protected Activity activity;

    /**
     * One listener is shared by all rows. It reads back the position stored as the row's tag in
     * onBindViewHolder.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            setSelectedPosition(position);
        }
    };

    public PackageListAdapter(Activity activity, List<Package> packages) {
        this.inflater = LayoutInflater.from(activity);
        this.packages = packages;
        this.activity = activity;
    }

    /**
     * Example: position 4 is selected and a three-item list arrives, so the index drops to -1 and
     * the next bind selects row 0. An empty list also resets an index of 0 to -1.
     */
    public void setPackages(List<Package> packages) {
        this.packages = packages;
        if (selectedPosition >= packages.size()) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the package's own id rather than its position.
        return packages.get(position).getId();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.packages_list_item, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        Package pkg = packages.get(position);
        holder.nameView.setText(pkg.getName());

        // With a description, the sessions line carries both count and duration. Without one, the
        // description line shows the average duration and the sessions line shows only the count.
        if (!TextUtils.isEmpty(pkg.getDescription())) {
            holder.descriptionView.setText(pkg.getDescription());
            // The plural form is chosen by the number of sessions, which is also the first format
            // argument.
            holder.sessionsView.setText(String.format(activity.getResources().getQuantityText(
                    R.plurals.no_of_sessions_and_duration, pkg.getNumberOfSessions()).toString(),
                    pkg.getNumberOfSessions(), pkg.getDurationPerSession()));
        } else {
            holder.descriptionView.setText(
                    String.format(activity.getString(R.string.average_package_duration), pkg.getDurationPerSession()));
            holder.sessionsView.setText(String.format(activity.getResources().getQuantityText(
                    R.plurals.no_of_sessions, pkg.getNumberOfSessions()).toString(),
                    pkg.getNumberOfSessions()));

        }

        // Free packages show the free label and hide the currency view. Paid ones make the
        // currency visible again, which matters because rows are recycled.
        if (pkg.isFree()) {
            holder.priceView.setText(R.string.free);
            holder.currencyView.setVisibility(View.GONE);
        } else {
            holder.priceView.setText(pkg.getPrice());
            holder.currencyView.setVisibility(View.VISIBLE);
            holder.currencyView.setText(pkg.getCurrency());
        }

        // The first package is selected by default
        if (selectedPosition == -1) {
            // setPackages keeps this index while it is still in range, so a selection made on one
            // list carries over when the list is replaced.
            selectedPosition = 0;
        }

        // Because setSelectedPosition refreshes every row, the previously chosen row is rebound
        // with the unchecked icon.
        holder.selectorView.setImageResource((selectedPosition == position)
                ? R.drawable.ic_package_select_chk : R.drawable.ic_package_unselect_unchk);

        // The tag is the position at bind time, which the click listener unboxes back to an int.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(itemClickListener);
    }

    protected void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public class PackageViewHolder extends RecyclerView.ViewHolder {
        public RingTextView nameView, descriptionView, priceView, currencyView, sessionsView;
        public ImageView selectorView;

        public PackageViewHolder(View itemView) {
            super(itemView);
            // Elevation is forced to zero on each inflated row.
            ViewCompat.setElevation(itemView, 0.0f);

            nameView = (RingTextView) itemView.findViewById(R.id.package_name);
            descriptionView = (RingTextView) itemView.findViewById(R.id.package_description);
            priceView = (RingTextView) itemView.findViewById(R.id.package_price);
            currencyView = (RingTextView) itemView.findViewById(R.id.package_price_currency);
            sessionsView = (RingTextView) itemView.findViewById(R.id.package_price_sessions);
            selectorView = (ImageView) itemView.findViewById(R.id.package_selector);
        }
    }
}
