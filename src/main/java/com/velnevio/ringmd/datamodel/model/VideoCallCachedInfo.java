/*
 * Plain public-field holder of a call's ids, the other user, the time and the type, with no
 * behaviour of its own.
 */
package com.velnevio.ringmd.datamodel.model;

import com.velnevio.ringmd.datamodel.model.user.User;

/**
 * The video call in progress, as AppCache keeps it for resuming.
 */
public class VideoCallCachedInfo {
    public long videoCallId;
    public User withUser;
    public long callRequestId;
    public String callTime;
    public String callType;
}
