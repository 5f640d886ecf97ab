/*
 * Shows requests and appointments in a RingCalendarView and reloads them whenever an appointment
 * update broadcast reports one as accepted or finished. Each load clears the shared requests list,
 * starts two fetches and counts them down in pendingRequests. mergeRequests joins the results and
 * hands the list to the calendar only when that count reaches zero. Tapping a cell that holds one
 * entry opens that patient's profile, and a cell in the requested state with several entries opens
 * the request list.
 */
package com.velnevio.ringmd.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.ViewIds
import app.api.RequestCallback
import app.api.RequestService
import app.api.SettingsRequests
import com.velnevio.ringmd.customview.RingCalendarView
import com.velnevio.ringmd.datamodel.model.Request
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.DrawerActivity
import com.velnevio.ringmd.screens.callrequest.ListRequestsActivity
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity

class CalendarActivity : DrawerActivity() {

    private val calendar by lazy { findViewById<RingCalendarView>(ViewIds.calendar) }

    private val requests = ArrayList<Request>()
    private var pendingRequests = 0
    private var firstLoad = true

    private val appointmentReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Updates that arrive while the activity is closing are ignored, so no fetch starts
            // for a screen that is going away.
            if ((intent.getBooleanExtra("accepted", false) || intent.getBooleanExtra("finished", false)) && !isFinishing) {
                loadRequests()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        setTitle(R.string.drawer_calendar)

        calendar
                .setOnCalendarEventListener(object : RingCalendarView.OnCalendarEventListener {
                    override fun onCalendarItemSelected(calendarItem: RingCalendarView.CalendarItem) {
                        if (calendarItem.size() == 1) {
                            val request = calendarItem.get(0)
                            val profileIntent = Intent(this@CalendarActivity, PatientProfileActivity::class.java)
                            val user = request.user
                            profileIntent.putExtra("X_USER_ID", user!!.id)

                            // Requests and appointments are told apart by isRequest: a request
                            // passes only its id as X_REQUEST_ID, while an appointment passes its
                            // id as X_APPOINTMENT_ID together with its session type.
                            if (request.isRequest) {
                                profileIntent.putExtra("X_REQUEST_ID", request.id)
                            } else {
                                profileIntent.putExtra("X_APPOINTMENT_ID", request.id)
                                profileIntent.putExtra("X_SESSION_TYPE", request.sessionType)
                            }
                            startActivity(profileIntent)

                        } else if ("requested" == calendarItem.state) {
                            val listIntent = Intent(this@CalendarActivity, ListRequestsActivity::class.java)
                            // The cell's whole list is forwarded, so the list screen shows exactly
                            // the entries grouped in that cell.
                            listIntent.putParcelableArrayListExtra("X_LIST_REQUEST", calendarItem.requests as ArrayList<Request>)
                            listIntent.putExtra("X_REQUEST_STATE", calendarItem.state)

                            startActivity(listIntent)
                        }
                    }

                    override fun onDurationUpdated(from: Long, to: Long) {

                    }
                })
        loadRequests()

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this activity instance.
        localBroadcastManager!!.registerReceiver(appointmentReceiver, IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_calendar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager!!.unregisterReceiver(appointmentReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The mode numbers used here are 2 for day, 1 for week and 0 for month.
        when (item.itemId) {
            R.id.mode_day -> {
                calendar!!.mode = 2
                return true
            }

            R.id.mode_week -> {
                calendar!!.mode = 1
                return true
            }

            R.id.mode_month -> {
                calendar!!.mode = 0
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    // A new callback for each fetch: one object would carry only the result posted last.
    private val requestsCallback get() = object : RequestCallback<List<Request>>() {
        override fun onSuccess(result: List<Request>, isRequestFinish: Boolean) {
            if (!isFinishing) {
                // Only a finished response is merged. A success reported with isRequestFinish
                // false is dropped and does not count down pendingRequests.
                if (isRequestFinish) {
                    mergeRequests(result)
                }
            }
        }

        override fun onFailure(errorMsg: String) {
            hideLoading()
            showErrorDialog(null, errorMsg, true)
        }
    }

    // Each call accounts for one of the two fetches started in loadRequests. Entries already
    // present are skipped using Request equality, while the first list is taken as it is.
    private fun mergeRequests(list: List<Request>) {
        // With two fetches pending, the first merge leaves 1 and returns without drawing, and the
        // second leaves 0 and draws the combined list.
        pendingRequests--
        if (requests.size == 0) {
            requests.addAll(list)
        } else {
            for (req in list) {
                if (!requests.contains(req)) {
                    requests.add(req)
                }
            }
        }

        if (pendingRequests <= 0) {
            hideLoading()

            // Only the first completed load moves the calendar to the current reliable time, and
            // later reloads leave the shown range unchanged.
            if (firstLoad) {
                val calendarView = calendar!!
                val time: ReliableTime = SettingsRequests.getReliableTime()
                calendarView.setDurationTime(time.getTimeNow())
            }

            firstLoad = false
            val calendarView = calendar!!
            calendarView.setRequests(requests)
        }
    }

    private fun loadRequests() {
        showLoading()

        // Clearing first lets mergeRequests treat an empty list as the start of a new load and
        // copy the first result in whole.
        requests.clear()

        // two lists are loaded; the calendar is filled once both have arrived
        pendingRequests = 2
        // The two fetches start back to back, and the merge gives the same combined list whichever
        // one finishes first: the first result is copied in whole and the second is deduplicated
        // against it.
        RequestService.fetchAllRequests("unscheduled", requestsCallback)
        RequestService.fetchRequestsUpTo(null, requestsCallback)
    }
}
