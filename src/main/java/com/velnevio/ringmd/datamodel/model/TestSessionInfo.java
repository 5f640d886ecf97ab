/*
 * Carries a session id, token and key; of these only the key can be set here, so the session id
 * and token come from how the object is built.
 */
package com.velnevio.ringmd.datamodel.model;

public class TestSessionInfo {
    private String openTokKey;
    private String session_id;
    private String token;

    private long id;
    private long user_id;
    private String ended_time;
    private String created_at;

    private Object data;

    public String getOpenTokKey() {
        return openTokKey;
    }

    public String getSessionId() {
        return session_id;
    }

    public String getToken() {
        return token;
    }

    public void setOpenTokKey(String openTokKey) {
        this.openTokKey = openTokKey;
    }
}
