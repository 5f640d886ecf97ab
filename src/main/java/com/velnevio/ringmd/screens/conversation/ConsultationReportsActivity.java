/*
 * Shows the consultation reports screen inside the app's drawer by putting an appointment list
 * fragment into the layout's container, which is done only when the activity starts fresh.
 */
package com.velnevio.ringmd.screens.conversation;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentListFragment;

public class ConsultationReportsActivity extends DrawerActivity {

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Consultation reports page";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consultations_report_activity);
        setTitle(R.string.consultation_reports);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This runs only on a fresh start, because after recreation the fragment manager puts the
        // list fragment back by itself and adding another would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            AppointmentListFragment reportListFragment = new AppointmentListFragment();
            fragmentTransaction.add(R.id.packages_container, reportListFragment, "ConsultationReports");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
