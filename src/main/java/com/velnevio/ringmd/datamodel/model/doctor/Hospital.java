/*
 * Reference entry pairing a numeric id with the label shown for it; both are set at construction
 * and only read afterwards.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

/**
 * An entry of the hospital reference list.
 */
public class Hospital {
    private int id;
    private String label;

    public Hospital(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
