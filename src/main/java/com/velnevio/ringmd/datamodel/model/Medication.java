/*
 * Holds one doctor-written medication entry together with its Medicine and that medicine's
 * Availability, and passes through a Parcel as a single JSON string built with
 * RequestFacade.getGson(). equals compares entries by content: medicines by id, text fields
 * through HtmlUtils.equalsIgnoreCaseOrBothEmpty, numbers exactly and dose frequencies element by
 * element. isEmpty reports whether any field that describes the medication has been filled in.
 * markDestroy is a plain flag that callers set and read.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.RequestFacade;
import app.util.HtmlUtils;

import java.util.Arrays;

/**
 * Medication model, used for storing Doctor-generated data
 */
public class Medication implements Parcelable {
    /**
     * Medication record ID
     */
    private long id;

    /**
     * Amount of medication
     */
    private float amount;

    /**
     * Dose form,e.g. tablet, bottle,cream
     */
    private String dose_form;

    /**
     * Dose frequency
     */
    private String[] dose_frequency;

    /**
     * Medication duration. Used in conjunction with unit, e.g. 30 days
     */
    private int duration;

    /**
     * Medicine
     */
    private Medicine medicine;

    /**
     * Quantity of medication
     */
    private int quantity;

    /**
     * Route of administration, e.g. oral, intravenous, etc
     */
    private String route_of_administration;

    /**
     * Unit to be used with duration, e.g. days, weeks, months
     */
    private String unit;

    /**
     * Notes on the medications
     */
    private String additional_note;

    /**
     * Flag marking this medication to be destroyed
     */
    private boolean markDestroy;

    /**
     * The record id and markDestroy are not compared, so two entries with different ids but the
     * same content are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Medication)) {
            return false;
        }
        Medication o = (Medication) obj;
        // The medicine check runs only when at least one side has a medicine: two null medicines
        // pass, one null and one set fail, and two set medicines must have the same id.
        if (medicine != null || o.medicine != null) {
            if (medicine == null || !medicine.equals(o.medicine)) {
                return false;
            }
        }
        // amount is compared with ==, so the float values must match exactly. Arrays.equals treats
        // two null frequency arrays as equal but a null array and an empty array as different.
        return duration == o.duration && quantity == o.quantity && amount == o.amount
                && HtmlUtils.equalsIgnoreCaseOrBothEmpty(unit, o.unit)
                && HtmlUtils.equalsIgnoreCaseOrBothEmpty(dose_form, o.dose_form)
                && HtmlUtils.equalsIgnoreCaseOrBothEmpty(route_of_administration, o.route_of_administration)
                && Arrays.equals(dose_frequency, o.dose_frequency)
                && HtmlUtils.equalsIgnoreCaseOrBothEmpty(additional_note, o.additional_note);

    }

    public float getAmount() {
        return amount;
    }

    public String getDoseForm() {
        return dose_form;
    }

    public String[] getDoseFrequency() {
        // Replaces a null array with an empty one and keeps it, so callers never get null. After
        // this call, equals sees an empty array on this side rather than null.
        if (dose_frequency == null) {
            dose_frequency = new String[]{};
        }
        return dose_frequency;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public String getNotes() {
        return additional_note;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getQuantityUnit() {
        // Returns an empty string when there is no medicine; otherwise it returns the medicine's
        // pricing unit, which can itself be null.
        return medicine != null ? medicine.getPriceUnit() : "";
    }

    public String getRouteOfAdmin() {
        return route_of_administration;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isEmpty() {
        // The id and additional_note are not checked, so an entry that holds only a note still
        // counts as empty. Zero or negative numbers count as unset.
        return medicine == null &&
                duration <= 0 &&
                quantity <= 0 &&
                amount <= 0 &&
                TextUtils.isEmpty(unit) &&
                TextUtils.isEmpty(dose_form) &&
                TextUtils.isEmpty(route_of_administration) &&
                (dose_frequency == null || dose_frequency.length == 0);
    }

    public boolean isMarkDestroy() {
        return markDestroy;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDoseForm(String dose_form) {
        this.dose_form = dose_form;
    }

    public void setDoseFrequency(String[] dose_frequency) {
        this.dose_frequency = dose_frequency;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMarkDestroy(boolean markDestroy) {
        this.markDestroy = markDestroy;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    public void setNotes(String additional_note) {
        this.additional_note = additional_note;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRouteOfAdmin(String route_of_administration) {
        this.route_of_administration = route_of_administration;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serialises the whole object, including the nested Medicine and Availability, into one
        // JSON string. The Creator below reads that string back through RequestFacade.getGson(),
        // so both sides must keep using the same Gson setup.
        String json = RequestFacade.getGson().toJson(this);
        dest.writeString(json);
    }

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        public Medication createFromParcel(Parcel in) {
            String json = in.readString();
            return RequestFacade.getGson().fromJson(json, Medication.class);
        }

        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    /**
     * Medicine data that is linked from a medication entry and carried inside its JSON.
     */
    public static class Medicine {

        private long id;

        private String active_ingredients;

        private String company_name;

        private String name;

        private Availability availability;

        /**
         * A medicine's identity is its id alone; name, company and ingredients are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Medicine
                    && id == ((Medicine) obj).id;
        }

        public String getActiveIngredients() {
            return active_ingredients;
        }

        public String getCompanyName() {
            return company_name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPriceUnit() {
            // A missing availability gives an empty string rather than null.
            return availability != null ? availability.getPricingUnit() : "";
        }

        @Override
        public String toString() {
            // Returns the name as is, so the result can be null.
            return name;
        }

        /**
         * Can be parcelled on its own with a field-by-field layout, price first and then
         * pricing_unit. Inside a Medication it travels as part of the JSON string instead.
         */
        public static class Availability implements Parcelable {

            private String price;

            private String pricing_unit;

            /**
             * Reads the fields in the order writeToParcel writes them.
             */
            protected Availability(Parcel in) {
                price = in.readString();
                pricing_unit = in.readString();
            }

            public static final Creator<Availability> CREATOR = new Creator<Availability>() {
                @Override
                public Availability createFromParcel(Parcel in) {
                    return new Availability(in);
                }

                @Override
                public Availability[] newArray(int size) {
                    return new Availability[size];
                }
            };

            public String getPricingUnit() {
                return pricing_unit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(price);
                dest.writeString(pricing_unit);
            }
        }
    }
}
