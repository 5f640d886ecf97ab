/*
 * Shows a list of package requests, one row per package, each built from the profile_package_item
 * layout. The constructor loads the three display strings once so that binding only has to format
 * them. setPackages replaces the whole list and redraws every row. Each row's id is the package
 * request's id, and the numbered label is filled in only when there is more than one package.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    private LayoutInflater inflater;
    private List<PackageRequest> packages;
    private String packageTitle;
    private String packageLabelFormat;
    private String sessionFormat;


    public PackageAdapter(BaseActivity context, List<PackageRequest> packages) {
        inflater = LayoutInflater.from(context);
        this.packages = packages;
        // packageLabelFormat takes one number, the 1-based position, and sessionFormat takes two,
        // scheduled sessions then total sessions, as onBindViewHolder uses them.
        packageTitle = ResourceHelper.getCleanString(context.getResources(), R.string.package_title);
        packageLabelFormat = ResourceHelper.getCleanString(context.getResources(), R.string.package_colon_format);
        sessionFormat = ResourceHelper.getCleanString(context.getResources(), R.string.session_format);
    }

    public void setPackages(List<PackageRequest> packages) {
        this.packages = packages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView only uses this id when stable ids are turned on for the adapter.
        return packages.get(position).getId();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.profile_package_item, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        PackageRequest packageRequest = packages.get(position);
        // Position 0 shows as 1, position 1 as 2, and so on; with a single package, labelView's
        // text is never set here.
        if (packages.size() > 1) {
            holder.labelView.setText(String.format(packageLabelFormat, (position + 1)));
        }
        // The package name and the package title word are joined with one space between them.
        holder.valueView.setText(TextUtils.concat(packageRequest.getPackageName(), " ", packageTitle));
        // Scheduled count comes first, then total: a package with 3 of 10 sessions booked passes 3
        // and 10.
        holder.sessionValueView.setText(String.format(sessionFormat,
                packageRequest.getNumberOfScheduledSessions(),
                packageRequest.getNumberOfSessions()));
    }

    /**
     * Looks up the three text views once per inflated row so that binding does no view searches.
     */
    static class PackageViewHolder extends RecyclerView.ViewHolder {
        final RingTextView labelView;
        final RingTextView valueView;
        final RingTextView sessionValueView;

        PackageViewHolder(View view) {
            super(view);
            labelView = (RingTextView) view.findViewById(R.id.package_label);
            valueView = (RingTextView) view.findViewById(R.id.package_value);
            sessionValueView = (RingTextView) view.findViewById(R.id.session_value);
        }
    }

}
