/*
 * Shows a practice's name and address in two text fields beside a map, and places a marker at the
 * location found for them. Each text change removes the current marker, marks the location dirty
 * and restarts a one-second Timer. When the Timer fires, GeocodeTask looks up "name address" with
 * the platform Geocoder off the UI thread, then on the UI thread adds a marker only if no marker
 * exists and the fields still produce the same query. An address passed to newInstance prefills
 * the fields and, once the map is ready, places its stored coordinates directly. getMarkerPosition
 * returns a position only while the marker matches the current text.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnevio.ringmd.customview.RingClearEditText;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PracticeAddressFragment extends BaseRingDialog implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback, TextWatcher{
    private RingClearEditText nameView, addressView;
    private Geocoder geocoder;
    private GoogleMap googleMap;
    private Marker marker;
    private PracticeAddress practiceAddress;
    /**
     * dirty starts true, so no position is reported until a marker has been placed for the current
     * text. editable stays false unless the arguments set it.
     */
    private boolean dirty = true, editable;
    /**
     * Holds the pending delayed search; it is replaced on every edit that has both a name and an
     * address.
     */
    private Timer searchTimer;

    /**
     * Internal task that should be re-run when any text was changed in the address text window
     */
    class GeocodeTask extends TimerTask{
        private String query;

        /**
         * Create a new geocode task
         *
         * @param query the search query
         */
        public GeocodeTask(String query){
            this.query = query;
        }

        @Override
        public void run(){
            try{
                //geocode the address
                List<Address> geoResults = geocoder.getFromLocationName(query, 5);
                if(geoResults != null && geoResults.size() > 0) {
                    //show the first lat lon on the map
                    final LatLng newLatLng = new LatLng(geoResults.get(0).getLatitude(), geoResults.get(0).getLongitude());

                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(newLatLng);//Centre of map
                    builder.zoom(12.5f);
                    final CameraPosition position = builder.build();//Creating CameraPosition
                    Activity act = getActivity();
                    // The fragment can be detached while the lookup runs; in that case the result
                    // is dropped.
                    if(act != null){
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The query check discards stale results. With name "Clinic" and
                                // address "1 Main St" the query is "Clinic 1 Main St", and if the
                                // fields have changed by the time the result arrives, no marker is
                                // added.
                                if(googleMap != null && marker == null
                                        && query.equals(nameView.getText().toString().trim() + " " + addressView.getText().toString().trim())) {
                                    marker = googleMap.addMarker(new MarkerOptions().position(newLatLng).title(nameView.getText().toString()).snippet(query));
                                }
                                // dirty is cleared even when no marker was added, but
                                // getMarkerPosition also needs a marker, so a discarded result
                                // still yields no position.
                                dirty = false;
                            }
                        });
                        // The camera move is posted separately, so it runs whether or not a marker
                        // was added.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                moveCamera(CameraUpdateFactory.newCameraPosition(position));
                            }
                        });
                    }
                }
            }
            catch(IOException ioe){
                // On a lookup failure, no marker is placed and dirty stays true.
                ioe.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        //search based on name and address
        String name = nameView.getText().toString().trim();
        String address = addressView.getText().toString().trim();
        // Any edit invalidates the previous location at once, so getMarkerPosition returns null
        // until a new search succeeds.
        dirty = true;
        if(marker != null){
            marker.remove();
            marker = null;
        }
        //cancel any existing search timer
        if(searchTimer != null){
            // Timer.cancel drops a task that has not started yet, but a task already running still
            // finishes, which is why the UI-thread step compares the query.
            searchTimer.cancel();
        }

        //new timer search for marker if given name and address
        if(!name.isEmpty() && !address.isEmpty()){
            String query = name + " " + address;
            // A new Timer is created each time because a cancelled Timer cannot schedule tasks
            // again.
            searchTimer = new Timer();
            GeocodeTask geocodeTask = new GeocodeTask(query);
            // The one-second delay means that each edit within a second of the previous one
            // restarts the wait, so only the text left after a pause is looked up.
            searchTimer.schedule(geocodeTask, 1000);
        }
    }

    public String getAddressText(){
        return addressView.getText().toString().trim();
    }

    /**
     * @return the position of the map marker or NUll if has changed
     */
    public LatLng getMarkerPosition(){
        // Returns null after any edit and until a marker exists for the current text.
        if(!dirty && marker != null){
            return marker.getPosition();
        }
        return null;
    }

    public String getNameText(){
        return nameView.getText().toString().trim();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            practiceAddress = args.getParcelable("p_address");
            editable = args.getBoolean("editable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.practice_address_layout, container, false);
        nameView = (RingClearEditText)view.findViewById(R.id.name);
        addressView = (RingClearEditText)view.findViewById(R.id.address);
        nameView.addTextChangedListener(this);
        addressView.addTextChangedListener(this);
        // The text watchers are attached first, so these setText calls also schedule a search for
        // the prefilled text. If onMapReady has already placed the stored marker, that search adds
        // no marker but still moves the camera.
        if(practiceAddress != null){
            nameView.setText(practiceAddress.getName());
            addressView.setText(practiceAddress.getAddress());
        }
        //disable editing of fields if required
        nameView.setEnabled(editable);
        addressView.setEnabled(editable);
        SupportMapFragment mapFragment = new SupportMapFragment();
        FragmentTransaction transaction =
                getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map, mapFragment);
        transaction.commitAllowingStateLoss();
        // The map fragment is added as a child inside R.id.map, and onMapReady is called later
        // once the map is available.
        mapFragment.getMapAsync(this);
        setView(view);
        // The geocoder is created here, after the prefilled text has already scheduled a search;
        // the one-second delay gives it time to exist before that search runs.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameView = null;
        addressView = null;
        geocoder = null;
        googleMap = null;
        marker = null;
        // Cancelling stops a pending search from starting after the views have been released.
        if(searchTimer != null){
            searchTimer.cancel();
            searchTimer = null;
        }
    }

    /**
     * Create a new instance of this dialog with a practice address
     *
     * @param address the practice address
     * @param editable if the address can be edited
     * @return a new dialog
     */
    static public PracticeAddressFragment newInstance(PracticeAddress address, boolean editable){
        PracticeAddressFragment result = new PracticeAddressFragment();
        Bundle args = new Bundle();
        args.putParcelable("p_address", address);
        args.putBoolean("editable", editable);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        if(practiceAddress != null){
            LatLng newLatLng = new LatLng(practiceAddress.getLatitude(), practiceAddress.getLongitude());
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(newLatLng);//Centre of map
            builder.zoom(12.5f);
            CameraPosition position = builder.build();//Creating CameraPosition
            // An existing marker is moved and relabelled instead of a second marker being added.
            if(marker == null) {
                marker = googleMap.addMarker(new MarkerOptions().position(newLatLng).title(practiceAddress.getName()).snippet(practiceAddress.getAddress()));
            }else{
                marker.setPosition(newLatLng);
                marker.setTitle(practiceAddress.getName());
                marker.setSnippet(practiceAddress.getAddress());
            }
            // The stored coordinates count as matching the prefilled text, so getMarkerPosition
            // reports them immediately.
            dirty = false;
            moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
        googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker) {
        // Returning false keeps the map's default marker click behaviour of centring on the marker
        // and showing its info window.
        return false;
    }

    private void moveCamera(CameraUpdate update) {
        moveCameraWithCallback(update, null);
    }

    private void moveCameraWithCallback(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        if (googleMap != null) {
            // Animates over 1000 ms; the update is skipped if the map is not ready yet.
            googleMap.animateCamera(update, Math.max(1000, 1), callback);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
