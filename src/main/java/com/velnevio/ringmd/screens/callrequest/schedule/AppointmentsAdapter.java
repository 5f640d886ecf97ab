/*
 * Renders the first appointment of a scheduling list as one editable card and writes the user's
 * choices of date, time, session type and practice location back into that Appointment object.
 * Every clickable view on the card carries its adapter position as a tag and shares one click
 * listener. That listener records the row in selectedPosition, then opens a date or time picker,
 * toggles the location list, or sets the session type. The picker callbacks read selectedPosition
 * to find the appointment, store the new time as an ISO string and rebind the row. A nested
 * adapter lists practice addresses and reports a chosen address back through the
 * AppointmentCallback so the card is redrawn.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import app.util.FontManager;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingCheckedTextView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.customview.TimePickerDialogForceUseSpinner;
import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the AppointmentCallback of its own LocationAdapter, so picking an address ends in
 * onConfirmed and a full rebind.
 */
class AppointmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScheduleAppointmentsActivity.AppointmentCallback {
    private LayoutInflater inflater;
    private boolean showSessionTitle;
    private int sessionNumber = 1;
    private int extraSlots = 1;
    /**
     * Row last clicked on the card, set by itemClickListener and read later by the picker
     * listeners; -1 until the first click.
     */
    private int selectedPosition = -1;
    /**
     * Row whose location list is open, or -1 when none is. At most one row can be expanded because
     * a single LocationAdapter is shared.
     */
    private int expandedPosition = -1;
    /**
     * Minute step of the time picker and of the rounding before it opens. It must be non-zero,
     * because the rounding uses % and a zero step throws ArithmeticException.
     */
    private int minuteInterval;
    private int sessionOffset;

    private List<Appointment> appointments;

    private final SimpleDateFormat acceptedTimeFormat;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final BaseActivity context;
    private ReliableTime reliableTime;
    private String name;
    private LocationAdapter locationAdapter;
    private final int primaryColor;
    private final int grayColor;
    private final int greenColor;
    /**
     * When true, the session-type checkmark is hidden and no click listener is put on the type
     * view, so the online/offline choice cannot be opened.
     */
    private boolean locked;
    private List<PracticeAddress> addresses;

    /**
     * Keeps the list itself, not a copy, so the setters called on its items change the caller's
     * appointments.
     */
    AppointmentsAdapter(BaseActivity context, int minuteInterval, int sessionOffset, List<Appointment> appointments,
                        int sessionNumber, int extraSlots, ReliableTime reliableTime, boolean showSessionTitle,
                        List<PracticeAddress> addresses, String name, boolean locked) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.addresses = addresses;
        this.showSessionTitle = showSessionTitle;
        this.minuteInterval = minuteInterval;
        this.sessionOffset = sessionOffset;
        this.appointments = appointments;
        this.acceptedTimeFormat = DateTimeUtils.getIsoDateTimeFormat();
        this.dateFormat = DateTimeUtils.getDayMonthYearFormat();
        this.timeFormat = DateTimeUtils.getTimeFormat();
        this.reliableTime = reliableTime;
        this.name = name;
        this.locked = locked;
        this.sessionNumber = sessionNumber;
        this.extraSlots = extraSlots;

        Resources resources = this.context.getResources();
        primaryColor = ResourceHelper.getColorCompat(resources, R.color.primary);
        grayColor = ResourceHelper.getColorCompat(resources, R.color.gray_darker);
        greenColor = ResourceHelper.getColorCompat(resources, R.color.green_dark);

        // Built once and reused for every row, so only the row whose list currently has it
        // attached shows addresses.
        locationAdapter = new LocationAdapter(this.context, this.addresses);
        locationAdapter.setCallback(this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only AppointmentViewHolder rows get bound to data; any other holder only gets the shared
        // click listener, which handles the schedule_another button.
        if (holder instanceof AppointmentViewHolder) {
            bindAppointmentItem((AppointmentViewHolder) holder, position);
            return;
        }

        holder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id itself, so it can be inflated directly without a
        // lookup table.
        View view = inflater.inflate(viewType, parent, false);
        if (viewType == R.layout.schedule_appointment_item_layout) {
            return new AppointmentViewHolder(view, context);
        }
        return new EmptyViewHolder(view);
    }

    @Override
    public void onConfirmed() {
        notifyDataSetChanged();
    }

    /**
     * Both adapters hold their own list reference, so both must be updated before the lists are
     * redrawn.
     */
    void setAddresses(List<PracticeAddress> addresses) {
        this.addresses = addresses;
        this.locationAdapter.setAddresses(addresses);
        notifyDataSetChanged();
    }

    static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        RingTextView titleView;
        RingTextView nameView;
        RingCheckedTextView dateView;
        RingCheckedTextView typeView;
        RingCheckedTextView timeView;
        RingCheckedTextView locationView;
        RecyclerView locationList;
        View typesContainer;
        RingTextView onlineTypeView;
        RingTextView offlineTypeView;
        RingTextView timeWarningView;
        View timeWarningDivider;

        public AppointmentViewHolder(View itemView, BaseActivity context) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
            // The date and time views get their font set explicitly during binding (bold for a set
            // time, regular for the prompt), so automatic font reapplication is turned off for
            // them.
            dateView.setAutoApplyFontAfterInvalidate(false);
            typeView = itemView.findViewById(R.id.type);
            timeView = itemView.findViewById(R.id.time);
            timeView.setAutoApplyFontAfterInvalidate(false);
            locationView = itemView.findViewById(R.id.location);

            locationList = itemView.findViewById(R.id.location_list);
            // Gives the nested location list its own vertical layout manager; its adapter is
            // attached and removed during binding.
            locationList.setLayoutManager(new LinearLayoutManager(context));

            typesContainer = itemView.findViewById(R.id.types_container);

            offlineTypeView = itemView.findViewById(R.id.type_offline);
            onlineTypeView = itemView.findViewById(R.id.type_online);

            timeWarningView = itemView.findViewById(R.id.time_warning);
            timeWarningDivider = itemView.findViewById(R.id.time_warning_divider);
        }
    }

    /**
     * Holders are recycled, so every branch below resets the texts, colours and visibilities it
     * depends on instead of relying on earlier values.
     */
    private void bindAppointmentItem(final AppointmentViewHolder holder, int position) {
        Appointment appointment = appointments.get(position);

        if (showSessionTitle) {
            // The title is numbered from the offset. For example, with sessionOffset 3, position 0
            // and sessionNumber 5, the string resource receives the arguments 3 and 5.
            holder.titleView.setText(context.getString(R.string.schedule_session_title, sessionOffset + position, sessionNumber));
        } else {
            holder.titleView.setText(R.string.appointment);
        }

        holder.nameView.setText(name);

        // A null accepted time means nothing has been scheduled yet, so prompts are shown in place
        // of the date and time.
        String time = appointment.getAcceptedCallTime();
        if (time != null) {
            try {
                Date acceptedTime = acceptedTimeFormat.parse(time);
                holder.timeView.setText(timeFormat.format(acceptedTime));
                holder.dateView.setText(dateFormat.format(acceptedTime));

                // Warnings are hidden first, and only the upcoming offline case below turns them
                // back on.
                holder.timeWarningView.setVisibility(View.GONE);
                holder.timeWarningDivider.setVisibility(View.GONE);
                // Colour order: a finished appointment is gray whatever its time. Otherwise a
                // non-negative minutesBetween from now to the accepted time gives primary, and a
                // negative one gives green.
                if (appointment.isFinished()) {
                    holder.timeView.setTextColor(grayColor);
                    holder.dateView.setTextColor(grayColor);
                } else if (DateTimeUtils.minutesBetween(new Date(reliableTime.getTimeNow()), acceptedTime) >= 0) {
                    holder.dateView.setTextColor(primaryColor);
                    holder.timeView.setTextColor(primaryColor);

                    // The time warning is shown only for offline sessions in this branch.
                    if ("offline".equals(appointment.getSessionType())) {
                        holder.timeWarningView.setVisibility(View.VISIBLE);
                        holder.timeWarningDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.dateView.setTextColor(greenColor);
                    holder.timeView.setTextColor(greenColor);

                    holder.timeWarningView.setVisibility(View.GONE);
                    holder.timeWarningDivider.setVisibility(View.GONE);
                }

                FontManager.INSTANCE.applyFont(holder.dateView, "OpenSans-Bold.ttf");
                FontManager.INSTANCE.applyFont(holder.timeView, "OpenSans-Bold.ttf");

                holder.timeView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                // An accepted time that cannot be parsed hides both values but keeps their space
                // in the layout.
                holder.timeView.setVisibility(View.INVISIBLE);
                holder.dateView.setVisibility(View.INVISIBLE);
                Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
            }
        } else {
            // Prompt state: regular font and gray text, with the select-date and select-time
            // strings.
            FontManager.INSTANCE.applyFont(holder.dateView, "OpenSans-Regular.ttf");
            holder.dateView.setTextColor(grayColor);
            holder.dateView.setText(R.string.select_date);

            FontManager.INSTANCE.applyFont(holder.timeView, "OpenSans-Regular.ttf");
            holder.timeView.setTextColor(grayColor);
            holder.timeView.setText(R.string.select_time);
        }

        // Each tag holds the row position, which itemClickListener casts back to Integer to find
        // the appointment.
        holder.timeView.setOnClickListener(itemClickListener);
        holder.timeView.setTag(position);
        holder.dateView.setOnClickListener(itemClickListener);
        holder.dateView.setTag(position);
        holder.locationView.setOnClickListener(itemClickListener);
        holder.locationView.setTag(position);

        holder.onlineTypeView.setOnClickListener(itemClickListener);
        holder.onlineTypeView.setTag(position);
        holder.offlineTypeView.setOnClickListener(itemClickListener);
        holder.offlineTypeView.setTag(position);
        holder.typeView.setText("offline".equals(appointment.getSessionType()) ? R.string.offline : R.string.online);
        // The type chooser starts collapsed and unchecked on every bind, so any rebind (for
        // example after a type is picked) closes it again.
        holder.typesContainer.setVisibility(View.GONE);
        holder.typeView.setChecked(false);

        if (locked) {
            holder.typeView.setShowCheckMarkDrawable(false);
        } else {
            holder.typeView.setShowCheckMarkDrawable(true);

            // A tap flips the checkmark and shows or hides the online and offline options
            // together, so the two always change at the same time.
            holder.typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView ctv = (RingCheckedTextView) v;
                    ctv.setChecked(!ctv.isChecked());
                    holder.typesContainer.setVisibility(holder.typesContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Only offline sessions show a location. Online rows hide it and detach the address list.
        if ("offline".equals(appointment.getSessionType())) {
            if (expandedPosition == position) {
                holder.locationView.setChecked(true);
                // Attaching the shared adapter here, and setting null on every other row, keeps
                // the address list in only the expanded row.
                holder.locationList.setAdapter(locationAdapter);
            } else {
                holder.locationView.setChecked(false);

                holder.locationList.setAdapter(null);
            }

            holder.locationView.setVisibility(View.VISIBLE);
            // An appointment without an address shows an empty label rather than a leftover name
            // from a recycled holder.
            if (appointment.getAddress() != null) {
                holder.locationView.setText(appointment.getAddress().getName());
            } else {
                holder.locationView.setText("");
            }
        } else {
            holder.locationView.setVisibility(View.GONE);
            holder.locationList.setAdapter(null);
        }
    }

    @Override
    public int getItemCount() {
        // At most one row is shown, so only the first appointment is bound and edited. A fully
        // scheduled package has none.
        return appointments.isEmpty() ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Always the appointment layout, so onCreateViewHolder returns an AppointmentViewHolder
        // for every row.
        return R.layout.schedule_appointment_item_layout;
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by every clickable view on the card; it tells them apart by view id and finds the row
     * through the view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            // The schedule_another view has no position tag, so it is handled before the tag is
            // cast.
            if (viewId == R.id.schedule_another) {
                extraSlots++;
                notifyDataSetChanged();
            } else {
                // Stored in a field because the picker dialogs report back later through separate
                // listeners that need the same row.
                selectedPosition = (Integer) v.getTag();
                Appointment appointment = appointments.get(selectedPosition);
                String time = appointment.getAcceptedCallTime();

                Calendar calendar = Calendar.getInstance();

                switch (viewId) {
                    case R.id.time: {
                        Date date = null;
                        if (time != null) {
                            try {
                                date = acceptedTimeFormat.parse(time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (date != null) {
                            calendar.setTime(date);
                        } else {
                            // With no usable accepted time, the picker starts at the current
                            // ReliableTime.
                            calendar.setTimeInMillis(reliableTime.getTimeNow());
                        }

                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);
                        // Round down to the picker's minute step
                        minutes = minutes - minutes % minuteInterval;

                        // Example: 14:37 with a 15-minute step gives 37 - 37 % 15 = 30, so the
                        // spinner opens at 14:30, a value the step can show.
                        TimePickerDialogForceUseSpinner dialog = new TimePickerDialogForceUseSpinner(context, timeSetListener, hour, minutes, minuteInterval, true);
                        dialog.show();
                    }
                    break;
                    case R.id.date: {
                        Date date = null;
                        if (time != null) {
                            try {
                                date = acceptedTimeFormat.parse(time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (date != null) {
                            calendar.setTime(date);
                        } else {
                            calendar.setTimeInMillis(reliableTime.getTimeNow());
                        }

                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        // Calendar.MONTH is zero-based, the same as DatePickerDialog's month
                        // argument, so it can be passed through unchanged.
                        int day = calendar.get(Calendar.DATE);

                        DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, year, month, day);
                        dialog.show();
                    }
                    break;
                    case R.id.location: {
                        // Toggles the list. A second tap on an expanded row sets -1, and the check
                        // after the switch then rebinds the row to collapse it.
                        expandedPosition = expandedPosition == selectedPosition ? -1 : selectedPosition;

                        // Must happen before the list is shown, because an address tap writes into
                        // this appointment.
                        locationAdapter.setAppointment(appointment);

                        // Opening needs its own rebind here, since the check after the switch only
                        // fires when the two positions differ.
                        if (expandedPosition == selectedPosition) {
                            notifyDataSetChanged();
                        }
                    }
                    break;
                    case R.id.type_online: {
                        // The rebind this triggers shows or hides the location view to match the
                        // new type.
                        appointment.setSessionType("online");
                        notifyItemChanged(selectedPosition);
                    }
                    break;
                    case R.id.type_offline: {
                        appointment.setSessionType("offline");
                        notifyItemChanged(selectedPosition);
                    }
                    break;
                }

                // Any click that does not leave this row expanded closes the open location list.
                // For example, tapping the time on row 0 while row 0 is expanded keeps it open.
                if (expandedPosition != selectedPosition) {
                    expandedPosition = -1;
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Sets the day from the picker but keeps the existing hour and minute. With no time, or one
     * that cannot be parsed, the hour and minute become 00:00.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (selectedPosition >= 0 && selectedPosition < appointments.size()) {
                Calendar calendar = Calendar.getInstance();
                Appointment appointment = appointments.get(selectedPosition);
                String time = appointment.getAcceptedCallTime();

                // Defaults to midnight when there is no earlier time to keep.
                int hour = 0;
                int minutes = 0;

                if (time != null) {
                    try {
                        calendar.setTime(acceptedTimeFormat.parse(appointment.getAcceptedCallTime()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minutes = calendar.get(Calendar.MINUTE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Only the listed fields are overwritten. Seconds and milliseconds stay at
                // whatever the parsed time or the current clock gave the calendar.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minutes);

                // Stored back in the same ISO format that bindAppointmentItem and the listeners
                // parse.
                appointment.setAcceptedCallTime(acceptedTimeFormat.format(calendar.getTime()));
                notifyItemChanged(selectedPosition);
            }
        }
    };

    /**
     * Sets the hour and minute from the picker but keeps the existing day. Without a parseable
     * time the day comes from ReliableTime's current time.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The bounds check skips the update if the list has shrunk since the dialog was
            // opened.
            if (selectedPosition >= 0 && selectedPosition < appointments.size()) {
                Calendar calendar = Calendar.getInstance();
                Appointment appointment = appointments.get(selectedPosition);

                Date date = null;

                if (appointment.getAcceptedCallTime() != null) {
                    try {
                        date = acceptedTimeFormat.parse(appointment.getAcceptedCallTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (date != null) {
                    calendar.setTime(date);
                } else {
                    calendar.setTimeInMillis(reliableTime.getTimeNow());
                }

                // For example, a stored day of the 12th plus a picked 09:30 gives the 12th at
                // 09:30. The seconds are left as they were.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                appointment.setAcceptedCallTime(acceptedTimeFormat.format(calendar.getTime()));
                notifyItemChanged(selectedPosition);
            }
        }
    };

    /**
     * Inner, non-static class, so its click handler can reach the outer adapter only through the
     * callback set on it.
     */
    private class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
        private ScheduleAppointmentsActivity.AppointmentCallback callback;
        private List<PracticeAddress> addresses;
        private LayoutInflater inflater;
        private Appointment selectedAppointment;
        private final BaseActivity context;

        LocationAdapter(BaseActivity context, List<PracticeAddress> addresses) {
            this.addresses = addresses;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // One row per address plus a trailing row for adding a location, so an empty address
            // list still shows that row.
            return addresses.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the addresses use the add-location layout, which onCreateViewHolder
            // inflates directly from this id.
            if (position < addresses.size()) {
                return R.layout.location_list_item;
            }

            return R.layout.add_location_list_item;
        }

        void setAddresses(List<PracticeAddress> addresses) {
            this.addresses = addresses;
            notifyDataSetChanged();
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(viewType, parent, false);

            return new LocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, int position) {
            if (position < addresses.size()) {
                PracticeAddress address = addresses.get(position);

                holder.titleView.setText(address.getName());

                // The address goes in the tag so the shared click handler can tell an address row
                // from the add row, whose tag is null.
                holder.itemView.setTag(address);
                holder.itemView.setOnClickListener(itemClickListener);
            } else {
                // The tag must be cleared because a recycled holder could still carry an address
                // from an earlier bind.
                holder.itemView.setTag(null);
                holder.itemView.setOnClickListener(itemClickListener);
            }
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PracticeAddress address = (PracticeAddress) view.getTag();

                // selectedAppointment is set by the outer location click before this list is
                // attached, so it refers to the expanded row's appointment.
                if (address != null) {
                    selectedAppointment.setAddress(address);

                    // A missing callback still stores the address, but the card is not redrawn to
                    // show it.
                    if (callback != null) {
                        callback.onConfirmed();
                    }
                } else {
                    // The last row opens the screen for adding a new location
                    Intent intent = new Intent(context, AddLocationActivity.class);
                    // The result arrives in the hosting activity under request code 96, not in
                    // this adapter.
                    context.startActivityForResult(intent, 96);
                }
            }
        };

        void setCallback(ScheduleAppointmentsActivity.AppointmentCallback callback) {
            this.callback = callback;
        }

        /**
         * Has to be called before any address row is tapped, since the click handler writes into
         * this appointment.
         */
        public void setAppointment(Appointment appointment) {
            this.selectedAppointment = appointment;
        }

        class LocationViewHolder extends RecyclerView.ViewHolder {
            final RingTextView titleView;

            LocationViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.location_title);
                RingTextView addOtherBtn = view.findViewById(R.id.add_other_btn);
            }
        }
    }
}
