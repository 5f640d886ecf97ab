/*
 * Each constructor fills one pair and leaves the other at its defaults, so MedicalSchool("X",
 * "2001").getId() returns 0 and a reference entry's getName returns null. Callers must read the
 * pair the instance was built with.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

/**
 * Either an entry of the reference list (id and label) or a school on a provider's profile (name
 * and year).
 */
public class MedicalSchool {
    private int id;
    private String label;
    private String name;
    private String year;

    public MedicalSchool(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public MedicalSchool(String name, String year) {
        this.name = name;
        this.year = year;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getYear() {
        return year;
    }
}
