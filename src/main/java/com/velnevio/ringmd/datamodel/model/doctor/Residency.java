package com.velnevio.ringmd.datamodel.model.doctor;

public class Residency {
    private String name;
    private String year;

    public Residency(String name, String year) {
        this.name = name;
        this.year = year;
    }

    public String getName() {
        return name;
    }

    public String getYear() {
        return year;
    }
}
