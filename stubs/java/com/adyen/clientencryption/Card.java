/*
 * Stand-in for the card class of Adyen's client-side encryption library (com.adyen.clientencryption),
 * which no registry serves: holds the card fields and gives toString(), the JSON text that
 * Encrypter encrypts. Only the members the app calls.
 */
package com.adyen.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Card {

    private String number;
    private String cvc;
    private String expiryMonth;
    private String expiryYear;
    private String cardHolderName;
    private Date generationTime;

    public String getNumber() {
        return number;
    }

    public String getCvc() {
        return cvc;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            json.put("generationtime", format.format(generationTime));
            json.put("number", number);
            json.put("holderName", cardHolderName);
            json.put("cvc", cvc);
            json.put("expiryMonth", expiryMonth);
            json.put("expiryYear", expiryYear);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static final class Builder {

        private final Card card = new Card();

        public Builder(Date generationTime) {
            card.generationTime = generationTime;
        }

        public Builder setNumber(String number) {
            card.number = number;
            return this;
        }

        public Builder setCvc(String cvc) {
            card.cvc = cvc;
            return this;
        }

        public Builder setExpiryMonth(String expiryMonth) {
            card.expiryMonth = expiryMonth;
            return this;
        }

        public Builder setExpiryYear(String expiryYear) {
            card.expiryYear = expiryYear;
            return this;
        }

        public Builder setHolderName(String holderName) {
            card.cardHolderName = holderName;
            return this;
        }

        public Card build() {
            return card;
        }
    }
}
