package com.velnevio.ringmd.datamodel.model;

/**
 * A chatroom's video session: the same session id, token and OpenTok key as a test session.
 */
public class VideoCallInfo extends TestSessionInfo {
}
