package com.velnevio.ringmd.datamodel.model;

import java.util.Map;

public class NotificationSettings {

    public NotificationSettings(Map<String, SettingDetails> allSettings) {
        // Keeps the caller's map itself, not a copy. A null map makes getSettingDetails throw.
        this.settings = allSettings;
    }

    /**
     * Flag key indicating if this user is receiving enabling or disabling the notifications
     */
    public final static String EVENT_RECEIVING_NOTIFICATIONS = "receiving_notifications";

    /**
     * Map structure: <Event name, Details>
     */
    private final Map<String, SettingDetails> settings;

    /**
     * @return all event details, may be empty
     */
    public Map<String, SettingDetails> getAllSettings() {
        return settings;
    }

    public SettingDetails getSettingDetails(String key) {
        SettingDetails settingDetails = settings.get(key);
        // A missing key gives a new all-false SettingDetails, not null. It is not put into the
        // map, so changes to it are not kept.
        return settingDetails == null ? new SettingDetails() : settingDetails;
    }

    public static class SettingDetails {

        private boolean email;

        private boolean notification;

        private boolean sms;

        public boolean isSmsEnabled() {
            return sms;
        }

        public void setSmsEnabled(boolean sms) {
            this.sms = sms;
        }
    }
}
