/*
 * Receives the archive result started by CallEndClickListener. On success, if the activity is
 * still open and the call type is VideoRequest, it broadcasts that the appointment changed;
 * failures are ignored.
 */
package com.velnevio.ringmd.screens.base;

import app.api.RequestCallback;
import app.util.IntentUtils;

class VideoRequestCallback extends RequestCallback<Boolean> {

    final CallEndClickListener callEndListener;

    VideoRequestCallback(CallEndClickListener callEndClickListener) {
        this.callEndListener = callEndClickListener;
    }

    @Override
    public void onSuccess(Boolean object, boolean isRequestFinish)
    {
        if (!callEndListener.activity.isFinishing() && callEndListener.info.callType.equals("VideoRequest"))
        {
            IntentUtils.broadcastAppointmentUpdated(callEndListener.activity, callEndListener.info.callRequestId);
        }
    }

    @Override
    public void onFailure(String reason)
    {

    }
}
