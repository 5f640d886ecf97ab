/*
 * Holds an identifier and a label, read through two getters with no setters.
 */
package com.velnevio.ringmd.datamodel.model;

public class ICD {

    private long id;

    private String label;

    public long getId() {

        return id;
    }

    public String getLabel() {

        return label;
    }
}
