/*
 * Session package as the server sends it; the price stays a string, the currency is kept apart
 * from it, and isFree holds the only logic.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

import android.text.TextUtils;

/**
 * A provider's package of sessions.
 */
public class Package {
    private long id;
    private String name;
    private String description;
    private int number_of_sessions;
    private int duration_per_session;
    private String price;
    private String currency;

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public int getDurationPerSession() {
        return duration_per_session;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSessions() {
        return number_of_sessions;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Free when there is no price or it is zero.
     */
    public boolean isFree() {
        try {
            // Null, "" or any number equal to zero, such as "0.00", counts as free; text that
            // isn't a number, such as "abc", counts as not free.
            return TextUtils.isEmpty(price) || Double.parseDouble(price) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
