/*
 * Shows pick-up locations in a spinner through one shared binder. getView and getDropDownView
 * inflate or reuse the same row layout and pass different flags to the static bindLocation, which
 * can fill any view holding the same three child ids. The check in the list comes from comparing a
 * row's position with the spinner's current selection, so the spinner passed in must be the one
 * this adapter is set on.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.delivery.OfficeHoursView;
import com.velnevio.ringmd.datamodel.delivery.Location;
import com.velnevio.ringmd.evideodoc.R;

import java.util.List;

/**
 * Spinner adapter for the places a prescription can be picked up from. The closed spinner shows
 * the chosen place's name with a drop-down arrow; the list shows each place in full and checks the
 * chosen one.
 */
public class PickUpLocationAdapter extends ArrayAdapter<Location> {

    /**
     * Read on every drop-down bind to learn which row gets the check.
     */
    private final Spinner spinner;
    private final int textSize;

    public PickUpLocationAdapter(Spinner spinner, Context context, List<Location> locations) {
        super(context, R.layout.pick_up_location_row, locations);
        this.spinner = spinner;
        // Converted to pixels once here. It only matters in the list rows, since the closed row
        // passes showDetails false and never shows office hours.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_32);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again in full by bindLocation, so no icon, address or hours
        // from the location it showed before survive.
        View view = convertView != null ? convertView : inflateRow(parent);
        bindLocation(view, getItem(position), false, true, false, false, textSize);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflateRow(parent);
        // showDropDownIcon is false here so that bindLocation's else-branch can choose the check.
        // The selection is read as each row is bound.
        bindLocation(view, getItem(position), true, false, true,
                position == spinner.getSelectedItemPosition(), textSize);
        return view;
    }

    private View inflateRow(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.pick_up_location_row, parent, false);
    }

    /**
     * Fills a view holding location_name_txt, location_address_txt and office_hours_view. The
     * address and office hours show only with showDetails; the name carries a drop-down arrow, or
     * a check when checkable and checked. textSize (pixels) is for the office hours.
     */
    public static void bindLocation(View view, Location location, boolean showDetails,
                                    boolean showDropDownIcon, boolean checkable, boolean checked,
                                    int textSize) {
        Context context = view.getContext();
        TextView nameTxt = view.findViewById(R.id.location_name_txt);
        TextView addressTxt = view.findViewById(R.id.location_address_txt);
        OfficeHoursView officeHoursView = view.findViewById(R.id.office_hours_view);

        nameTxt.setText(location.getName());
        Drawable icon = null;
        if (showDropDownIcon) {
            // The arrow takes precedence: a row bound with showDropDownIcon never shows a check,
            // whatever checkable and checked say.
            icon = new RingIconDrawable(context).setIcon(RingIconDrawable.ICON_DROPDOWN).setIconFilled(true)
                    .setIconColor(ResourceHelper.getColorCompat(context.getResources(), R.color.text_gray));
        } else if (checkable && checked) {
            icon = new RingIconDrawable(context).setIcon(RingIconDrawable.ICON_CHECK)
                    .setIconColor(ResourceHelper.getColorCompat(context.getResources(), R.color.primary));
        }
        // Setting the drawable every time, even to null, removes an icon that a reused view held
        // from an earlier location.
        nameTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

        addressTxt.setText(location.getAddress());
        // The address text is set even when the line is hidden; an empty or null address hides the
        // line in the list too.
        addressTxt.setVisibility(showDetails && !TextUtils.isEmpty(location.getAddress()) ? View.VISIBLE : View.GONE);
        // Null office hours hide the view even in the list, and setData only runs when the hours
        // will be shown.
        if (showDetails && location.getOfficeHours() != null) {
            officeHoursView.setData(location.getOfficeHours(), textSize);
            officeHoursView.setVisibility(View.VISIBLE);
        } else {
            officeHoursView.setVisibility(View.GONE);
        }
    }
}
