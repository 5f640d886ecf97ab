/*
 * Shows TimeSlot items in a spinner as text built by formatTimeSlot, which parses the slot's ISO
 * start and end strings and fills a string resource with the day and both times. Both the closed
 * row and the list rows come from the base ArrayAdapter and only have their text overwritten. The
 * drop-down layout must be checkable, because the list row is cast to Checkable.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.DateTimeUtils;

import com.velnevio.ringmd.datamodel.model.TimeSlot;
import com.velnevio.ringmd.evideodoc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Spinner adapter for delivery time slots, each shown as its day and its start and end times. The
 * list checks the slot the spinner has selected.
 */
public class TimeSlotAdapter extends ArrayAdapter<TimeSlot> {

    private final Spinner spinner;

    public TimeSlotAdapter(Spinner spinner, Context context, List<TimeSlot> timeSlots) {
        super(context, R.layout.simple_text_row, timeSlots);
        setDropDownViewResource(R.layout.checked_text_view_single_choice);
        this.spinner = spinner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView first fills the row with the item's toString; that text is replaced
        // straight away.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(formatTimeSlot(getItem(position), getContext()));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The Checkable cast relies on the drop-down layout set in the constructor. The row at the
        // spinner's selected position is checked and every other row, recycled ones included, is
        // unchecked.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(formatTimeSlot(getItem(position), getContext()));
        ((Checkable) view).setChecked(position == spinner.getSelectedItemPosition());
        return view;
    }

    public static String formatTimeSlot(TimeSlot timeSlot, Context context) {
        return formatTimeSlot(timeSlot, context, R.string.delivery_time_slot);
    }

    /**
     * formatRes gets the day, the start time and the end time. A time that can't be parsed leaves
     * its parts empty.
     */
    public static String formatTimeSlot(TimeSlot timeSlot, Context context, int formatRes) {
        SimpleDateFormat isoFormat = DateTimeUtils.getIsoDateTimeFormat();
        SimpleDateFormat timeFormat = DateTimeUtils.getTimeFormat();
        String day = "";
        String start = "";
        String end = "";
        try {
            Date startTime = isoFormat.parse(timeSlot.getStartTime());
            // The day comes from the start time only, so a slot that crosses midnight shows the
            // day it starts on.
            day = DateTimeUtils.getDayMonthYearFormat().format(startTime);
            start = timeFormat.format(startTime);
            end = timeFormat.format(isoFormat.parse(timeSlot.getEndTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getString(formatRes, day, start, end);
    }
}
