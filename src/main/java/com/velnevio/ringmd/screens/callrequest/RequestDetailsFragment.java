/*
 * Shows the appointments of one request in a vertical RecyclerView through a RequestAdapter. The
 * data is either a single appointment, wrapped into a one-item list with session progress "1/1",
 * or a package request, whose own appointment list is shown. Arguments are read in onCreate, the
 * list is bound in onViewCreated, and setAppointment and setPackageRequest swap the data later
 * while reusing the same adapter.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.callrequest.adapter.RequestAdapter;

import java.util.ArrayList;
import java.util.List;

public class RequestDetailsFragment extends BaseFragment {

    private Request appointment;
    private PackageRequest packageRequest;
    private RecyclerView recyclerView;
    private RequestAdapter adapter;
    /**
     * Starts empty and is replaced, not changed in place, whenever the source changes.
     */
    private List<Request> appointments = new ArrayList<>();

    public RequestDetailsFragment() {

    }

    public static RequestDetailsFragment newInstance(Request appointment) {
        RequestDetailsFragment fragment = new RequestDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("X_APPOINTMENT", appointment);
        fragment.setArguments(args);
        return fragment;
    }

    public static RequestDetailsFragment newInstance(PackageRequest packageRequest) {
        RequestDetailsFragment fragment = new RequestDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("X_REQUEST", packageRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new list each time, holding only the current appointment, after marking it "1/1".
     */
    private void wrapAppointmentInList() {
        appointments = new ArrayList<>();
        appointment.setSessionProgress("1/1");
        appointments.add(appointment);
    }

    /**
     * The adapter is built once; later calls push the current list and reattach the adapter when
     * the RecyclerView holds a different one, such as a view created after the old one was
     * destroyed. recyclerView must already exist.
     */
    private void refreshAdapter() {
        if(adapter == null) {
            adapter = new RequestAdapter((BaseActivity) getActivity(), appointments);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setRequests(appointments);
            if(recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Calls refreshAdapter, so this works only after onCreateView has set recyclerView.
     */
    public void setAppointment(Request appointment) {
        this.appointment = appointment;
        wrapAppointmentInList();
        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.appointment = arguments.getParcelable("X_APPOINTMENT");
        this.packageRequest = arguments.getParcelable("X_REQUEST");

        // With neither argument present, an error dialog is shown and the host activity is
        // finished.
        if(this.appointment == null && this.packageRequest == null) {
            showErrorDialog(null, getString(R.string.error_unknown), true);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.patient_details_fragment, container, false);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When both arguments are set, the single appointment wins over the package request.
        if(appointment != null) {
            wrapAppointmentInList();
            refreshAdapter();
        } else if(packageRequest != null) {
            appointments = packageRequest.getAppointments();
            refreshAdapter();
        }
    }

    /**
     * request must be non-null and the view must exist, since its appointments are read and bound
     * straight away.
     */
    public void setPackageRequest(PackageRequest request) {
        this.packageRequest = request;
        this.appointments = packageRequest.getAppointments();

        refreshAdapter();
    }
}
