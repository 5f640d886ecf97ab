/*
 * Shows specialities as simple text rows for an AdapterView. It keeps its own list instead of
 * ArrayAdapter's storage, with count, item lookup and add all redirected to that list. Rows reuse
 * a holder stored in the view tag, and each bind sets the display name and the gray text colour.
 */
package com.velnevio.ringmd.screens.doctorslist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.List;

public class SpecialityAdapter extends ArrayAdapter<Speciality> {
    private final LayoutInflater inflater;
    /**
     * This list, not ArrayAdapter's internal one, backs the adapter. The empty initial list is
     * replaced in the constructor.
     */
    private List<Speciality> specialities = new ArrayList<>();
    private final int textColor;

    /**
     * The layout passed to super is not used for drawing, because getView inflates the layout
     * itself.
     */
    public SpecialityAdapter(Context context, List<Speciality> specialities) {
        super(context, R.layout.speciality_item_layout);
        this.specialities = specialities;
        this.inflater = LayoutInflater.from(context);
        this.textColor = ResourceHelper.getColorCompat(context.getResources(), R.color.text_gray_default);
    }

    /**
     * Swaps in the new list and redraws.
     */
    public void setSpecialities(List<Speciality> specialities) {
        this.specialities = specialities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return specialities.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpecialityViewHolder h;
        View view = convertView;
        if (convertView == null) {
            h = new SpecialityViewHolder();
            view = inflater.inflate(R.layout.speciality_item_layout, parent, false);
            h.nameView = (TextView) view.findViewById(R.id.name);

            view.setTag(h);
        } else {
            h = (SpecialityViewHolder) convertView.getTag();
        }

        Speciality speciality = specialities.get(position);
        h.nameView.setText(speciality.getDisplayName());
        // The colour is reapplied on every bind, so recycled rows always use the default gray.
        h.nameView.setTextColor(textColor);
        return view;
    }

    @Override
    public Speciality getItem(int position) {
        return specialities.get(position);
    }

    @Override
    public void add(Speciality object) {
        // Appends to the backing list without calling notifyDataSetChanged, so a redraw must be
        // triggered separately.
        specialities.add(object);
    }

    private static class SpecialityViewHolder {
        TextView nameView;
    }
}
