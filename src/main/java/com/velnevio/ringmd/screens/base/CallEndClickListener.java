/*
 * Handles the cancel button of the resume-call dialog: it removes the cached video call from the
 * activity's call cache, then archives that call's conversation, with VideoRequestCallback
 * receiving the result.
 */
package com.velnevio.ringmd.screens.base;

import androidx.fragment.app.DialogFragment;

import app.api.MessageApi;

import com.velnevio.ringmd.datamodel.model.VideoCallCachedInfo;

class CallEndClickListener implements BaseRingDialog.ButtonClickListener {
    final BaseActivity activity;
    final VideoCallCachedInfo info;

    CallEndClickListener(BaseActivity activity, VideoCallCachedInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogFragment dialog, int which)
    {
        activity.callManager.clearVideoCall();
        MessageApi.archiveConversation(info.videoCallId, new VideoRequestCallback(this));
    }
}
