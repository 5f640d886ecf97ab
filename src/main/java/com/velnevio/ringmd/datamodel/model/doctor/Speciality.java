/*
 * Specialty record from the server, parcelled as one JSON string through RequestFacade's Gson and
 * rebuilt by parsing it. Identity is the id alone: equals and hashCode ignore every other field,
 * so lists and sets treat two records with the same id as one. Setters change fields in place, and
 * changing the id changes the hash, so setId must not be called on an instance held in a hash set.
 * toString feeds list adapters, and getDummySpeciality builds a list placeholder.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

/**
 * A specialty of a role at a level (1 = specialty, 2 = sub-specialty); parent_id links a
 * sub-specialty to its specialty.
 */
public class Speciality implements Parcelable {
    private int id;
    private int parent_id;
    private int count;
    private String name;
    private String display_name;
    private String physician_name;
    private String image;
    private int level;
    private String role;
    private String group;

    public static final Parcelable.Creator<Speciality> CREATOR = new Parcelable.Creator<Speciality>() {
        @Override
        public Speciality createFromParcel(Parcel in) {
            return RequestFacade.getGson().fromJson(in.readString(), Speciality.class);
        }

        @Override
        public Speciality[] newArray(int size) {
            return new Speciality[size];
        }
    };

    /**
     * Placeholder entry such as "All specialties", with id -1.
     */
    public static Speciality getDummySpeciality(String displayName) {
        Speciality speciality = new Speciality();
        // Only id, name and display_name are set; the other ints stay 0 and the strings null, so
        // getLevel and getParentId both return 0.
        speciality.id = -1;
        speciality.name = displayName;
        speciality.display_name = displayName;
        return speciality;
    }

    /**
     * Equality is by id alone.
     */
    @Override
    public boolean equals(Object o) {
        // Any other record with id -1 equals the placeholder, including another placeholder with a
        // different name.
        return o instanceof Speciality && ((Speciality) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getGroup() {
        return group;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parent_id;
    }

    public String getPhysicianName() {
        return physician_name;
    }

    public String getRole() {
        return role;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The display name, as list adapters show it.
     */
    @Override
    public String toString() {
        // Returns null when display_name was never set.
        return display_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(RequestFacade.getGson().toJson(this));
    }
}
