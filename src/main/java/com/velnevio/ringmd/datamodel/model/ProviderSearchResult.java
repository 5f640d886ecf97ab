/*
 * Groups the result of one provider search: lists of doctors and practitioners, the matching
 * specialities, and a key string. The lists are kept by reference, any of them may be null, and
 * isEmpty treats null and empty the same way.
 */
package com.velnevio.ringmd.datamodel.model;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Provider;

import java.util.List;

public class ProviderSearchResult
{
    private String mKey;

    private List<Provider> doctors;

    private List<Provider> practitioners;

    private List<Speciality> specialities;

    /**
     * Stores the given lists as passed, so any later change the caller makes to them shows through
     * here.
     */
    public ProviderSearchResult(final String key, final List<Provider> doctors, final List<Provider> practitioners, final List<Speciality> specialities) {
        this.doctors = doctors;
        this.practitioners = practitioners;
        this.specialities = specialities;
        this.mKey = key;
    }

    public List<Provider> getDoctors() {
        return doctors;
    }

    public String getKey() {
        return mKey;
    }

    public List<Provider> getPractitioners() {
        return practitioners;
    }

    public List<Speciality> getSpecialities() {
        return specialities;
    }

    /**
     * @return true if all lists are empty
     */
    public boolean isEmpty() {
        // Counts a null list the same as an empty one. For example, null doctors with empty
        // speciality and practitioner lists gives true, while a single speciality alone gives
        // false.
        return (doctors == null || doctors.size() <= 0)
                && (specialities == null || specialities.size() <= 0)
                && (practitioners == null || practitioners.size() <= 0);
    }

    public void setDoctors(final List<Provider> doctors) {
        this.doctors = doctors;
    }

    public void setKey(final String key) {
        this.mKey = key;
    }

    public void setPractitioners(final List<Provider> practitioners) {
        this.practitioners = practitioners;
    }

    public void setSpecialities(final List<Speciality> specialities) {
        this.specialities = specialities;
    }
}
