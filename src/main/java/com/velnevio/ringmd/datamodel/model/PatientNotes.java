/*
 * Read-only record of a doctor's note on a patient profile, with its id, patient and doctor
 * profile ids, text and update stamp. It has no setters or constructor, so its fields are filled
 * by reflection, such as JSON parsing.
 */
package com.velnevio.ringmd.datamodel.model;

/**
 * Notes added by a doctor to a patient profile
 */
public class PatientNotes {
    private long id;
    private long patient_profile_id;
    private long doctor_profile_id;
    private String content;
    private String updated_at;

    public String getContent() {
        return content;
    }

    public long getDoctorProfileId() {
        return doctor_profile_id;
    }

    public long getId() {
        return id;
    }

    public long getPatientProfileId() {
        return patient_profile_id;
    }

    public String getUpdatedAt() {
        return updated_at;
    }
}
